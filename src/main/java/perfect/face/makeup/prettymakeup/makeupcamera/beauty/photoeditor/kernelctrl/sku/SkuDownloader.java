/*
 * Downloads the image, content and DFP zips of one SKU as RxJava streams and succeeds only once
 * all three succeed. The constructor builds one Downloader per DownloadType, and download() merges
 * their Singles, marking each type finished as it succeeds. pause() and cancel() act only on types
 * not yet finished: a paused download restarts once at high priority, while a cancelled one lets
 * its CancellationException fail the merged stream. Each Downloader writes to its task file path,
 * checks the MD5 on one shared background thread and retries failures. Static helpers build the
 * per-type task descriptors and check or clean finished files through SkuDownloadHandlers.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.pf.common.check.Preconditions;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.download.DownloadTaskBuilder;
import com.pf.common.network.result.DownloadResult;
import com.pf.common.utility.Log;
import com.pf.common.utility.StreamUtils;

import io.reactivex.Single;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.TaskLimits;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.download.DownloadLookEventBuilder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.task.TaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.MediaUtils;

public final class SkuDownloader
{
    /**
     * One static single-threaded background scheduler, so result mapping, MD5 checks, file deletes
     * and retry decisions of every SkuDownloader instance run one after another on that thread.
     */
    private static final io.reactivex.Scheduler SCHEDULER = io.reactivex.schedulers.Schedulers.from(Executors.newSingleThreadExecutor(new com.pf.common.concurrent.ThreadFactoryBuilder()
            .setName("SkuDownloaderThread").setPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND).build()));

    private final SkuMetadata metadata;
    /**
     * One Downloader per DownloadType, filled in the constructor; download(), pause() and cancel()
     * all walk this map.
     */
    private final Map<DownloadType, Downloader> downloaders = new ConcurrentHashMap<>();
    /**
     * Per-type flag, false until that type's download emits its file; pause() and cancel() skip
     * types already true.
     */
    private final Map<DownloadType, Boolean> finished = new ConcurrentHashMap<>();
    private final NetworkTaskManager.TaskPriority priority;
    private final SkuTaskParams config;
    /**
     * Holds the last combined stream built by download().
     */
    private Single<SkuMetadata> pendingDownload;
    /**
     * Set by cancel() and checked after the cached result, so any later subscriber sees a
     * CancellationException even if all downloads completed.
     */
    private volatile boolean cancelled;

    // Moves the folder aside, recreates it and moves the old content into the named subfolder.
    public static boolean moveFolderToNewPath(SkuMetadata sku, String subFolder) {
        // Returns false only when something throws; the boolean results of renameTo and mkdirs do
        // not change the outcome.
        try {
            for (DownloadType type : DownloadType.values()) {
                // CONTENT_ZIP is skipped because createTask ignores the folder name for it, so it
                // has no separate named subfolder.
                if (DownloadType.CONTENT_ZIP != type) {
                    // A null folder name makes createTask pick the unnamed task, so this is the
                    // old path without a subfolder.
                    File fromDir = new File(getTypeFolderPath(sku, type, null));
                    if (fromDir.exists()) {
                        File toDir = new File(fromDir.getAbsolutePath() + "_");
                        // The rename comes first so the original path can be recreated empty and
                        // then receive the old content under the named subfolder path.
                        fromDir.renameTo(toDir);
                        fromDir.mkdirs();
                        toDir.renameTo(new File(getTypeFolderPath(sku, type, subFolder)));
                    }
                }
            }
            return true;
        } catch (Throwable t) {
            Log.error("SkuDownloader", "moveFolderToNewPath " + sku.getGuid() + " failed", t);
            return false;
        }
    }

    /**
     * Builds all three downloaders up front; IMAGE_ZIP and DFP_ZIP use the named tasks under
     * skuFolderName, CONTENT_ZIP the unnamed one, and each gets the expected MD5 from the
     * metadata.
     */
    SkuDownloader(SkuMetadata metadata, String skuFolderName, SkuTaskParams config) {
        this.metadata = Preconditions.checkNotNull(metadata);
        this.priority = Preconditions.checkNotNull(config.priority);
        this.config = Preconditions.checkNotNull(config);

        this.downloaders.put(DownloadType.IMAGE_ZIP, new ImageZipDownloader(new ImageZipNamedTask(metadata, skuFolderName), metadata.getImageZipMd5()));
        this.downloaders.put(DownloadType.CONTENT_ZIP, new ContentZipDownloader(new ContentZipTask(metadata), metadata.getContentZipMd5()));
        this.downloaders.put(DownloadType.DFP_ZIP, new OptionalUrlDownloader(new DfpZipNamedTask(metadata, skuFolderName), metadata.getDfpZipMd5()));

        this.finished.put(DownloadType.IMAGE_ZIP, false);
        this.finished.put(DownloadType.CONTENT_ZIP, false);
        this.finished.put(DownloadType.DFP_ZIP, false);
    }

    /**
     * Returns a Single that emits the metadata once every type has downloaded and passed its MD5
     * check; if any type fails after its retries, the whole Single fails.
     */
    Single<SkuMetadata> download() {
        // When the SKU manager reports empty items for this GUID, no download starts and the
        // caller gets a CancellationException failure.
        if (SkuManager2.getInstance().hasEmptyItemsFor(metadata.getGuid())) {
            return Single.error(new CancellationException());
        }

        final Collection downloaders = new ArrayList<>();
        for (final DownloadType type : this.downloaders.keySet()) {
            Downloader downloader = this.downloaders.get(type);
            if (downloader != null) {
                Object typedDownload;
                typedDownload = downloader.startDownload()
                    .doOnSuccess(new io.reactivex.functions.Consumer<File>()
                    {
                        @Override
                        public void accept(File file) throws Exception
                        {
                            // Marked before the file is wrapped, so pause() and cancel() leave
                            // this type alone even while others are still running.
                            SkuDownloader.this.finished.put(type, true);
                        }
                    })
                    .map(new io.reactivex.functions.Function<File, TypedDownload>()
                    {
                        @Override
                        public TypedDownload apply(File file) throws Exception
                        {
                            return new TypedDownload(type, file);
                        }
                    })
                    .toObservable()
                ;
                downloaders.add(typedDownload);
            }
        }

        // merge subscribes to all downloads at once; toList waits for every one of them and fails
        // on the first error.
        pendingDownload = io.reactivex.Observable.merge(downloaders)
            .toList()
            .map(new io.reactivex.functions.Function<List<TypedDownload>, SkuMetadata>()
            {
                @Override
                public SkuMetadata apply(List<TypedDownload> results) throws Exception
                {
                    return metadata;
                }
            })
            .cache()
            .map(new io.reactivex.functions.Function<SkuMetadata, SkuMetadata>()
            {
                @Override
                public SkuMetadata apply(SkuMetadata metadata) throws Exception {
                    if (cancelled) {
                        throw new CancellationException();
                    }

                    return metadata;
                }
            });

        return pendingDownload;
    }

    /**
     * Cancels the network task of each unfinished type with cancelRequested set, so its retry
     * predicate restarts it at HIGH priority instead of failing.
     */
    void pause() {
        for (DownloadType type : downloaders.keySet()) {
            Boolean all = finished.get(type);
            if (all != null && !all) {
                Downloader downloader = downloaders.get(type);
                if (downloader != null) {
                    downloader.pauseTask();
                }
            }
        }
    }

    /**
     * Unlike pause(), cancelRequested stays false here, so the CancellationException of the
     * cancelled task is not retried and fails download().
     */
    void cancel() {
        cancelled = true;

        for (DownloadType type : downloaders.keySet()) {
            Boolean all = finished.get(type);
            if (all != null && !all) {
                Downloader downloader = downloaders.get(type);
                if (downloader != null) {
                    downloader.isTaskRunning();
                }
            }
        }
    }

    /**
     * An empty or null folder name selects the unnamed IMAGE_ZIP or DFP_ZIP task; for GUID "abc"
     * and folder "f1" the image task is named "abc_IMAGE_ZIP/f1", and without a folder
     * "abc_IMAGE_ZIP".
     */
    static SkuDownloadTask createTask(SkuMetadata metadata, DownloadType type, String skuFolderName) {
        switch (type) {
            case CONTENT_ZIP:
                return new ContentZipTask(metadata);
            case IMAGE_ZIP:
                return TextUtils.isEmpty(skuFolderName) ? new ImageZipTask(metadata) : new ImageZipNamedTask(metadata, skuFolderName);
            case DFP_ZIP:
                return TextUtils.isEmpty(skuFolderName) ? new DfpZipTask(metadata) : new DfpZipNamedTask(metadata, skuFolderName);
            default:
                throw new UnsupportedOperationException("DownloadType doesn't match");
        }
    }

    /**
     * Resolves the folder of a type by building a throwaway task descriptor and passing it to
     * DownloadFolderHelper.
     */
    static String getTypeFolderPath(SkuMetadata sku, DownloadType type, String skuFolderName) {
        return DownloadFolderHelper.getAlternateThumbnailPath(createTask(sku, type, skuFolderName));
    }

    static String getFolderPath(TaskInfo task) {
        return DownloadFolderHelper.getAlternateThumbnailPath(task);
    }

    static String getFolderPathOf(TaskInfo task) {
        return DownloadFolderHelper.getTaskFilePath(task);
    }

    /**
     * Steps whose handler has no URL are skipped, so an SKU with no DFP URL can still be complete;
     * one URL-backed step that is not valid makes it incomplete.
     */
    static boolean isComplete(SkuMetadata sku, String skuFolderName) {
        for (SkuDownloadHandlers.SkuDownloadStep step : ImmutableList.of(
                new SkuDownloadHandlers.SkuImageZipHandler(sku, skuFolderName),
                new SkuDownloadHandlers.SkuTemplateHandler(sku),
                new SkuDownloadHandlers.SkuDfpZipHandler(sku, skuFolderName)
        )) {
            if (step.hasUrl() && !step.isValid()) {
                return false;
            }
        }

        return true;
    }

    /**
     * True as soon as one URL-backed step reports its file missing; steps without a URL never
     * count.
     */
    static boolean isAnyActive(SkuMetadata sku, String skuFolderName) {
        for (SkuDownloadHandlers.SkuDownloadStep step : ImmutableList.of(
                new SkuDownloadHandlers.SkuImageZipHandler(sku, skuFolderName),
                new SkuDownloadHandlers.SkuTemplateHandler(sku),
                new SkuDownloadHandlers.SkuDfpZipHandler(sku, skuFolderName)
        )) {
            if (step.hasUrl() && step.isMissing()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Deletes the zip of each URL-backed step that is not valid, leaving valid and URL-less steps
     * untouched.
     */
    static void cancelIncomplete(SkuMetadata sku, String skuFolderName) {
        for (SkuDownloadHandlers.SkuDownloadStep step : ImmutableList.of(
                new SkuDownloadHandlers.SkuImageZipHandler(sku, skuFolderName),
                new SkuDownloadHandlers.SkuTemplateHandler(sku),
                new SkuDownloadHandlers.SkuDfpZipHandler(sku, skuFolderName)
        )) {
            if (step.hasUrl() && !step.isValid()) {
                step.deleteZip();
            }
        }
    }

    /**
     * Never returns false: a mismatch throws, which makes the calling stream delete the file and
     * go through the retry predicate. TextUtils.equals also treats two nulls as equal.
     */
    static boolean verifyMd5(String md5, File target) {
        final String targetMd5 = MediaUtils.getMd5(target.getPath());
        if (!TextUtils.equals(md5, targetMd5)) {
            throw new RuntimeException("MD5 check failed");
        }

        return true;
    }

    static class DfpZipTask extends SkuDownloadTask {
        DfpZipTask(SkuMetadata sku) {
            // Every task descriptor uses category "sku" and the SKU's GUID as id source, so all
            // types of one SKU share one id and differ only by name.
            super(sku.getGuid(), sku.getGuid() + "_" + DownloadType.DFP_ZIP, "sku", sku.getDfpUrl(), sku);
        }
    }

    static class DfpZipNamedTask extends SkuDownloadTask {
        DfpZipNamedTask(SkuMetadata sku, String localFolderName) {
            super(sku.getGuid(), sku.getGuid() + "_" + DownloadType.DFP_ZIP + "/" + localFolderName, "sku", sku.getDfpUrl(), sku);
        }
    }

    static class ContentZipTask extends SkuDownloadTask {
        ContentZipTask(SkuMetadata sku) {
            super(sku.getGuid(), sku.getGuid() + "_" + DownloadType.CONTENT_ZIP, "sku", sku.getContentZipUrl(), sku);
        }
    }

    static class ImageZipTask extends SkuDownloadTask {
        ImageZipTask(SkuMetadata sku) {
            super(sku.getGuid(), sku.getGuid() + "_" + DownloadType.IMAGE_ZIP, "sku", sku.getImageZipUrl(), sku);
        }
    }

    static class ImageZipNamedTask extends SkuDownloadTask {
        ImageZipNamedTask(SkuMetadata sku, String localFolderName) {
            super(sku.getGuid(), sku.getGuid() + "_" + DownloadType.IMAGE_ZIP + "/" + localFolderName, "sku", sku.getImageZipUrl(), sku);
        }
    }

    // The url is optional here; without a host the placeholder file is emitted instead of downloading.
    private final class OptionalUrlDownloader extends Downloader {
        private OptionalUrlDownloader(TaskInfo task, String target) {
            super(task, target);
        }

        @Override
        protected io.reactivex.MaybeSource<File> fetchFile() {
            if (request.getUri() != null && request.getUri().getHost() != null) {
                return super.fetchFile();
            }

            // The placeholder file still passes through doOnSuccess in download(), so this type
            // counts as finished without a network call.
            return io.reactivex.Maybe.just(SkuInfo.EMPTY_FILE);
        }

        @Override
        protected boolean validateUrl() {
            // Always true, turning off the base check that would throw when the host is missing;
            // fetchFile above handles that case itself.
            return true;
        }

    }

    // Downloads one zip of the SKU and checks it against the expected MD5.
    private class Downloader {
        protected final TaskInfo request;
        /**
         * Holds the expected MD5 passed in by the outer constructor; fetchFile compares the
         * downloaded file against it.
         */
        private final String name;

        /**
         * Replaced by every fetchFile call, so pauses and cancels always reach the most recent
         * attempt.
         */
        private volatile NetworkTask task;
        private volatile boolean cancelRequested;
        /**
         * Starts from the outer priority and is raised to HIGH after a pause, which also removes
         * the task limit on the next fetch.
         */
        private volatile NetworkTaskManager.TaskPriority priority = SkuDownloader.this.priority;
        /**
         * Never reset, so the two-retry budget is shared by every startDownload call on this
         * Downloader.
         */
        private int retryCount;

        private Downloader(TaskInfo task, String type) {
            this.request = Preconditions.checkNotNull(task);
            this.name = Preconditions.checkNotNull(type);
        }

        private Single<File> startDownload() {
            // filter turns the Single into a Maybe; validateUrl either passes or throws, so the
            // request reaches fetchFile unless the URL check throws.
            return Single.just(request)
                .filter(new io.reactivex.functions.Predicate<TaskInfo>() {
                    @Override
                    public boolean test(TaskInfo request) throws Exception {
                        return validateUrl();
                    }
                })
                .compose(new io.reactivex.MaybeTransformer<TaskInfo, File>() {
                    @Override
                    public io.reactivex.MaybeSource<File> apply(io.reactivex.Maybe<TaskInfo> upstream) {
                        return upstream.flatMap(new io.reactivex.functions.Function<TaskInfo, io.reactivex.MaybeSource<File>>() {
                            @Override
                            public io.reactivex.MaybeSource<File> apply(TaskInfo request) throws Exception {
                                return fetchFile();
                            }
                        });
                    }
                })
                .observeOn(SCHEDULER)
                .retry(new io.reactivex.functions.Predicate<Throwable>()
                {
                    @Override
                    public boolean test(Throwable throwable) throws Exception
                    {
                        // A paused task is restarted once at high priority; other failures retry up to twice.
                        if (cancelRequested && throwable instanceof CancellationException) {
                            cancelRequested = false;
                            priority = NetworkTaskManager.TaskPriority.HIGH;
                            return true;
                        }

                        // With retryCount starting at 0, the checks 0<2 and 1<2 allow two retries
                        // and 2<2 stops, giving three attempts at most; a CancellationException
                        // not caused by a pause is never retried.
                        return retryCount++ < 2 && !(throwable instanceof CancellationException);
                    }
                })
                .toSingle();
        }

        /**
         * Sets the flag before cancelling so the retry predicate recognises the resulting
         * CancellationException as a pause.
         */
        private void pauseTask() {
            this.cancelRequested = true;
            isTaskRunning();
        }

        protected boolean validateUrl() {
            // A null URI or one without a host throws here, and the base retry predicate then
            // allows up to two more attempts.
            if (request.getUri() == null || request.getUri().getHost() == null) {
                throw new IllegalArgumentException("metadata url is not valid, please check");
            }

            return true;
        }

        /**
         * Deletes any leftover file and creates the parent folders, so each attempt starts with an
         * empty target.
         */
        private File getTargetFile() {
            final File target = new File(getFolderPathOf(this.request));
            StreamUtils.delete(target);
            target.getParentFile().mkdirs();
            return target;
        }

        protected io.reactivex.MaybeSource<File> fetchFile() {
            DownloadTaskBuilder builder = new DownloadTaskBuilder()
                    .url(request.getUri())
                    .file(getTargetFile())
                    .priority(priority)
                    .eventBuilder(DownloadLookEventBuilder.NO_OP);
            // Only non-HIGH downloads are held to the default task limit; a download resumed after
            // a pause runs without it.
            if (priority != NetworkTaskManager.TaskPriority.HIGH) {
                builder.taskLimit(TaskLimits.getDefaultLimit());
            }

            task = builder.build(NetworkTaskManagerProvider.getNetworkTaskManager());

            // Emits the file only after it passes the MD5 check on SCHEDULER.
            return task.getResponse()
                    .observeOn(SCHEDULER)
                    .map(new io.reactivex.functions.Function<DownloadResult, File>() {
                        @Override
                        public File apply(DownloadResult result) throws Exception {
                            return result.getFile();
                        }
                    })
                    .filter(new io.reactivex.functions.Predicate<File>() {
                        @Override
                        public boolean test(File file) throws Exception {
                            return verifyMd5(name, file);
                        }
                    })
                    .doOnError(new io.reactivex.functions.Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable notUsed) throws Exception {
                            // Any failure, including an MD5 mismatch, removes the partial or bad
                            // file before the retry predicate runs.
                            StreamUtils.delete(getTargetFile());
                        }
                    });
        }

        /**
         * Cancels the current network task and returns what cancel reports; returns false when no
         * fetch has started.
         */
        boolean isTaskRunning() {
            if (task != null) {
                return task.cancel();
            }

            return false;
        }
    }

    private final class ImageZipDownloader extends Downloader {
        private ImageZipDownloader(TaskInfo task, String skuFolderName) {
            super(task, skuFolderName);
        }
    }
    private final class ContentZipDownloader extends Downloader {
        private ContentZipDownloader(TaskInfo task, String skuFolderName) {
            super(task, skuFolderName);
        }
    }

    /**
     * Pairs a file with its type inside download(); the combined result only uses the metadata,
     * not these pairs.
     */
    private static final class TypedDownload {
        private final DownloadType type;
        private final File file;

        private TypedDownload(DownloadType type, File file) {
            this.type = type;
            this.file = file;
        }
    }

    public enum DownloadType {
        CONTENT_ZIP,
        IMAGE_ZIP,
        DFP_ZIP
    }

    /**
     * Plain TaskInfo holder passed to the network task manager and DownloadFolderHelper; the
     * subclasses above differ only in the name and URL they pass in.
     */
    public static class SkuDownloadTask implements TaskInfo {
        private final long taskId;
        private final String taskName;
        private final String category;
        private final URI uri;
        private final SkuMetadata metadata;

        SkuDownloadTask(long id, String name, String category, URI uri, SkuMetadata metadata) {
            this.taskId = id;
            this.taskName = name;
            this.category = category;
            this.uri = uri;
            this.metadata = metadata;
        }

        /** A task named by the SKU's GUID; its id is derived from the GUID. */
        SkuDownloadTask(String guid, String name, String category, URI uri, SkuMetadata metadata) {
            this(idOf(guid), name, category, uri, metadata);
        }

        /** The 64-bit id of a GUID: the bits of a UUID-form GUID, else its text hash. */
        private static long idOf(String guid) {
            try {
                final java.util.UUID uuid = java.util.UUID.fromString(guid);
                // A UUID-form GUID gives the XOR of its two 64-bit halves; other text falls back
                // to String.hashCode widened to long, so "abc" yields 96354.
                return uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits();
            } catch (IllegalArgumentException e) {
                return guid == null ? 0L : guid.hashCode();
            }
        }

        @Override
        public Long getId() {
            return taskId;
        }

        @Override
        public String getName() {
            return taskName;
        }

        @Override
        public String getCategory() {
            return category;
        }

        @Override
        public URI getUri() {
            return uri;
        }

        public SkuMetadata getMetadata() {
            return metadata;
        }
    }
}
