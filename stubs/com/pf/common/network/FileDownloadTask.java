// Stands in for com.pf.common.network.FileDownloadTask of the vendor common library: the download of a url into a file
// (then unzipped into a folder, when one is given), run by a NetworkTaskManager; pinned tasks can be found by key.
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.download.NetworkDownloadProgress;

import java.io.File;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.SingleSubject;

public class FileDownloadTask implements DownloadHandle {
    private static final Map<NetworkDownload.Key, FileDownloadTask> PINNED = new ConcurrentHashMap<>();

    private final NetworkDownload.Key key;
    private final SingleSubject<NetworkDownloader.NetworkDownloadResult> result = SingleSubject.create();
    private final BehaviorSubject<NetworkDownloadProgress> progress = BehaviorSubject.create();
    private volatile java.util.concurrent.Future<?> running;

    FileDownloadTask(final Settings s) {
        this.key = s.key != null ? s.key : DownloadKey.Factory.create(s.uri);
        if (s.pin) {
            PINNED.put(key, this);
        }
        running = s.manager.submit(() -> {
            if (s.strategy instanceof FunctionAction) {
                ((FunctionAction) s.strategy).onDownloadStarted();
            }
            try {
                File file = s.manager.download(s.uri.toString(), s.file,
                        p -> progress.onNext(new NetworkDownloader.NetworkDownloadProgress(key, p)));
                if (s.folder != null) {
                    UnzipHelper.unzip(file, s.folder);
                }
                if (s.strategy != null) {
                    s.strategy.onDownloadFinished();
                }
                progress.onComplete();
                result.onSuccess(new NetworkDownloader.NetworkDownloadResult(key, file, s.folder));
            } catch (Exception e) {
                if (s.strategy instanceof FunctionAction) {
                    ((FunctionAction) s.strategy).onError(e);
                }
                progress.onError(e);
                result.onError(e);
            } finally {
                PINNED.remove(key, this);
            }
            return null;
        }, s.priority);
    }

    /** The pinned task of the key that is still running, or null. */
    public static FileDownloadTask find(NetworkDownload.Key key) {
        return PINNED.get(key);
    }

    public NetworkDownload.Key getKey() {
        return key;
    }

    @Override
    public double getProgress() {
        final NetworkDownloadProgress last = progress.getValue();
        return last != null ? last.getProgress() : 0.0;
    }

    @Override
    public boolean isDownloading() {
        java.util.concurrent.Future<?> f = running;
        return f != null && !f.isDone();
    }

    @Override
    public boolean cancel() {
        PINNED.remove(key, this);
        java.util.concurrent.Future<?> f = running;
        return f != null && f.cancel(true);
    }

    @Override
    public ListenableFuture<NetworkDownloader.NetworkDownloadResult> toFuture(final NetworkProgressListener listener) {
        final SettableFuture<NetworkDownloader.NetworkDownloadResult> future = SettableFuture.create();
        toSingle(p -> {
            if (listener != null) {
                listener.onProgress(p.getProgress());
            }
        }).subscribe(future::set, future::setException);
        return future;
    }

    /** The result (started already). */
    public Single<NetworkDownloader.NetworkDownloadResult> start() {
        return result;
    }

    @Override
    public Single<NetworkDownloader.NetworkDownloadResult> observeProgress() {
        return result;
    }

    @Override
    public Single<NetworkDownloader.NetworkDownloadResult> toSingle() {
        return result;
    }

    @Override
    public Single<NetworkDownloader.NetworkDownloadResult> getResponse() {
        return result;
    }

    @Override
    public Single<NetworkDownloader.NetworkDownloadResult> toSingle(Consumer<NetworkDownloadProgress> onProgress) {
        return Single.defer(() -> {
            Disposable d = progress.subscribe(onProgress, e -> { });
            return result.doFinally(d::dispose);
        });
    }

    @Override
    public Single<NetworkDownloader.NetworkDownloadResult> toSingle(Consumer<NetworkDownloadProgress> onProgress,
                                                                    Scheduler scheduler) {
        return Single.defer(() -> {
            Disposable d = (scheduler != null ? progress.observeOn(scheduler) : progress).subscribe(onProgress, e -> { });
            return result.doFinally(d::dispose);
        });
    }

    /** What a download builder has gathered. */
    static final class Settings {
        URI uri;
        File file;
        File folder;
        NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        NetworkDownload.Key key;
        NetworkStrategy strategy;
        NetworkTaskManager manager;
        boolean pin;
        int limit;
        int size;
    }

    /** Builds a download task. */
    public static class NetworkDownloadBuilderHelper {
        final Settings s = new Settings();

        public NetworkDownloadBuilderHelper setUri(URI uri) {
            s.uri = uri;
            return this;
        }

        public NetworkDownloadBuilderHelper setDownloadFile(File file) {
            s.file = file;
            return this;
        }

        /** The folder the downloaded zip is extracted to. */
        public NetworkDownloadBuilderHelper setUnzipFolder(File folder) {
            s.folder = folder;
            return this;
        }

        public NetworkDownloadBuilderHelper setPriority(NetworkTaskManager.TaskPriority priority) {
            s.priority = priority;
            return this;
        }

        public NetworkDownloadBuilderHelper setKey(NetworkDownload.Key key) {
            s.key = key;
            return this;
        }

        public NetworkDownloadBuilderHelper setStrategy(NetworkStrategy strategy) {
            s.strategy = strategy;
            return this;
        }

        /** The expected size in bytes. */
        public NetworkDownloadBuilderHelper setSize(int size) {
            s.size = size;
            return this;
        }

        public NetworkDownloadBuilderHelper setLimit(int limit) {
            s.limit = limit;
            return this;
        }

        public NetworkDownloadBuilderHelper setUri(String url) { return setUri(URI.create(url)); }
        public NetworkDownloadBuilderHelper uri(URI uri) { return setUri(uri); }
        public NetworkDownloadBuilderHelper url(URI uri) { return setUri(uri); }
        public NetworkDownloadBuilderHelper url(String url) { return setUri(URI.create(url)); }
        public NetworkDownloadBuilderHelper file(File file) { return setDownloadFile(file); }
        public NetworkDownloadBuilderHelper cacheFile(File file) { return setDownloadFile(file); }
        public NetworkDownloadBuilderHelper destination(File file) { return setDownloadFile(file); }
        public NetworkDownloadBuilderHelper setTargetFolder(File folder) { return setUnzipFolder(folder); }
        public NetworkDownloadBuilderHelper folder(File folder) { return setUnzipFolder(folder); }
        public NetworkDownloadBuilderHelper priority(NetworkTaskManager.TaskPriority priority) { return setPriority(priority); }
        /** A numeric priority: 0 and below low, 1 normal, 2 and above high. */
        public NetworkDownloadBuilderHelper priority(int priority) {
            return setPriority(priority <= 0 ? NetworkTaskManager.TaskPriority.LOW
                    : priority == 1 ? NetworkTaskManager.TaskPriority.NORMAL : NetworkTaskManager.TaskPriority.HIGH);
        }
        public NetworkDownloadBuilderHelper key(NetworkDownload.Key key) { return setKey(key); }
        public NetworkDownloadBuilderHelper setFile(File file) { return setDownloadFile(file); }
        public NetworkDownloadBuilderHelper setNetworkTaskManager(NetworkTaskManager manager) { return setNetworkManager(manager); }
        /** The defaults: normal priority, no key, no unzip folder. */
        public NetworkDownloadBuilderHelper applyDefaults() {
            s.priority = NetworkTaskManager.TaskPriority.NORMAL;
            return this;
        }
        /** Starts the download on the manager given before; returns its result. */
        public Single<NetworkDownloader.NetworkDownloadResult> start() {
            return build();
        }
        public NetworkDownloadBuilderHelper eventBuilder(NetworkStrategy strategy) { return setStrategy(strategy); }
        public NetworkDownloadBuilderHelper taskLimit(int limit) { return setLimit(limit); }
        /** The number of downloads that may run at once (the manager's pool bounds it). */
        public NetworkDownloadBuilderHelper setMaxConcurrency(int limit) { return setLimit(limit); }
        public NetworkDownloadBuilderHelper maxConcurrency(int limit) { return setLimit(limit); }

        public NetworkDownloadBuilderHelper setNetworkManager(NetworkTaskManager manager) {
            s.manager = manager;
            return this;
        }

        public NetworkDownloadBuilderHelper taskManager(NetworkTaskManager manager) { return setNetworkManager(manager); }
        public NetworkDownloadBuilderHelper networkTaskManager(NetworkTaskManager manager) { return setNetworkManager(manager); }

        /** The download's result; it starts on the given manager when subscribed. */
        public Single<NetworkDownloader.NetworkDownloadResult> build() {
            return Single.defer(() -> new FileDownloadTask(s).start());
        }

        /** Keeps the task findable by its key while it runs. */
        public NetworkDownloadBuilderHelper pin() {
            s.pin = true;
            return this;
        }

        /** Starts the download on the manager. */
        public FileDownloadTask build(NetworkTaskManager manager) {
            s.manager = manager;
            return new FileDownloadTask(s);
        }
    }
}
