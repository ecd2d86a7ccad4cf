package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache;

import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.network.DownloadHandle;
import com.pf.common.network.NetworkDownload;
import com.pf.common.network.NetworkDownloader;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.download.NetworkDownloadProgress;

import java.io.File;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

/**
 * A download task of its own making: a subclass starts it on a task manager and completes the
 * task's future with the resulting file; the task reports its progress and works in a temp folder
 * of its own.
 */
public abstract class BaseNetworkTask implements DownloadHandle {
    private final NetworkDownload.Key key;
    private final File tempFile;
    private final SettableFuture<File> future = SettableFuture.create();
    /**
     * A BehaviorSubject replays the latest progress to a subscriber that joins late.
     */
    private final BehaviorSubject<NetworkDownloadProgress> progressSubject = BehaviorSubject.create();
    private volatile double progress;

    protected BaseNetworkTask(NetworkDownload.Key key, File tempFile) {
        this.key = key;
        this.tempFile = tempFile;
        // When the future completes, fails or is cancelled, the progress stream completes too,
        // which ends any progress subscription. Runnable::run runs this on the thread that
        // completes the future.
        future.addListener(progressSubject::onComplete, Runnable::run);
    }

    /** Starts the work; it ends by completing getFuture(). */
    public abstract void startTask(NetworkTaskManager manager);

    public NetworkDownload.Key getKey() {
        return key;
    }

    /** The future of the resulting file, completed by the subclass. */
    protected SettableFuture<File> getFuture() {
        return future;
    }

    /** The folder that the task works in. */
    protected File getTempFile() {
        return tempFile;
    }

    /** How far the task has got, 0 to 1. */
    public double getProgress() {
        return progress;
    }

    protected void setProgress(double progress) {
        this.progress = progress;
        // Every call emits, with no range check, so the 0 to 1 range is up to the subclass.
        progressSubject.onNext(new NetworkDownloader.NetworkDownloadProgress(key, progress));
    }

    @Override
    public boolean cancel() {
        // Cancelling completes the future, so isDownloading turns false and observeProgress fails
        // instead of waiting.
        return future.cancel(true);
    }

    /** Running until the subclass completes the future (or it is cancelled). */
    @Override
    public boolean isDownloading() {
        return !future.isDone();
    }

    @Override
    public Single<NetworkDownloader.NetworkDownloadResult> observeProgress() {
        // Single.fromFuture blocks the subscribing thread on future.get() until the subclass
        // completes the future, so it should be subscribed off the main thread.
        return Single.fromFuture(future)
                .map(file -> new NetworkDownloader.NetworkDownloadResult(key, file, null));
    }

    @Override
    public Single<NetworkDownloader.NetworkDownloadResult> toSingle(Consumer<NetworkDownloadProgress> onProgress) {
        return withProgressOf(progressSubject, onProgress);
    }

    @Override
    public Single<NetworkDownloader.NetworkDownloadResult> toSingle(Consumer<NetworkDownloadProgress> onProgress,
                                                                   Scheduler scheduler) {
        // With a null scheduler, progress is delivered on the thread that calls setProgress.
        return withProgressOf(scheduler != null ? progressSubject.observeOn(scheduler) : progressSubject, onProgress);
    }

    @Override
    public Single<NetworkDownloader.NetworkDownloadResult> asSingle() {
        return observeProgress();
    }

    private Single<NetworkDownloader.NetworkDownloadResult> withProgressOf(
            io.reactivex.Observable<NetworkDownloadProgress> progresses, Consumer<NetworkDownloadProgress> onProgress) {
        // Deferred, so each subscription gets its own progress subscription. It is disposed in
        // doFinally on result, error or disposal. Progress errors are ignored.
        return Single.defer(() -> {
            io.reactivex.disposables.Disposable d = onProgress == null ? null
                    : progresses.subscribe(onProgress, e -> { });
            return observeProgress().doFinally(() -> {
                if (d != null) {
                    d.dispose();
                }
            });
        });
    }
}
