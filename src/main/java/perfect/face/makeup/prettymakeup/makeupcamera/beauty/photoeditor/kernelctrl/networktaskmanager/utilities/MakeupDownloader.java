/*
 * Downloads makeup templates and their parts, parses them and records them in the database. Static
 * helpers turn a GUID into a download URI through a metadata fetch, and downloadEffects fetches
 * only a panel's effects that are not cached yet. DownloadOptions builds a GuidDownload, which
 * finds or builds a handle per GUID through DownloadBuilder, plus an optional filter download, and
 * runs the deferred persist steps once the downloads resolve to a GUID. A MakeupDownloadHandle
 * downloads a zip, unzips it into its temp folder, parses the template, fetches the template's
 * sub-components and then persists; BatchDownloadHandle spreads this over a folder list and a
 * filter. Each handle built through DownloadBuilder.build also republishes its successful result
 * on a shared stream.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities;

import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.check.Checks;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.futures.FutureChain;
import com.pf.common.json.JsonKeep;
import com.pf.common.json.JsonUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.BaseNetworkTask;
import com.pf.common.network.DownloadHandle;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadUnitHolder;
import com.pf.common.network.FileDownloadTask;
import com.pf.common.network.NetworkDownload;
import com.pf.common.network.NetworkDownloader;
import com.pf.common.network.NetworkProgressListener;
import com.pf.common.network.NetworkStrategy;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.SingleUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StreamUtils;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.LookTemplate;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKDbTransaction;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.CursorUtil;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.event.EventTemplateDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.eventtemplate.TemplateEntry;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.event.EventTemplateRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.look.LookInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.look.LookInfoDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.unzipped.UnzippedFolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.TaskLimits;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UrlListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.download.DownloadLookEventBuilder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateStorage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuInfo3;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.FileDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi.FetchConsultationItemsTask;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi.FetchGuidsBaseTask;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi.FetchFilteredTask;

/**
 * Download helper for makeup templates.
 */
public final class MakeupDownloader {
    /**
     * One core thread and an unbounded queue, so work submitted here runs strictly one task after
     * another, in submission order.
     */
    private static final Executor EXECUTOR = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.MINUTES
        , new LinkedBlockingQueue<Runnable>(), ThreadFactories.named("DownloadMakeupHelper"));
    /**
     * Rx view of EXECUTOR; downloadEffects subscribes on it, so the cache lookups in
     * collectEffectUrls for different panels never run at the same time.
     */
    private static final Scheduler SCHEDULER;
    static {
        ((ThreadPoolExecutor)EXECUTOR).allowCoreThreadTimeOut(true);
        SCHEDULER = Schedulers.from(EXECUTOR);
    }

    /**
     * Bridges an Rx metadata fetch to a Guava future for one GUID. The fetch fails with
     * TemplateNotFoundException when the response is empty or when items have status 1, and with
     * TemplateVersionTooLowException when an item with status 2 is reached in the loop. Example:
     * statuses [0, 1] fail as not found with the second item's GUID in the message; statuses [1,
     * 2] fail as too low, because status 2 throws during the loop before the collected list is
     * checked.
     */
    public static ListenableFuture<URI> getDownloadUriByGuid(String guid) {
        final SettableFuture<URI> future = SettableFuture.create();
        final List<String> guids = Lists.newArrayList(guid);
        new FetchFilteredTask(guids)
            .fetch()
            .map(new io.reactivex.functions.Function<List<MakeupItemMetadata>, URI>() {
                @Override
                public URI apply(List<MakeupItemMetadata> makeupItemMetadatas) throws Exception {
                    if (makeupItemMetadatas.size() <= 0) {
                        throw new YMKNetworkAPI.TemplateNotFoundException("getMakeupDownloadURIByGuid response size is zero");
                    }

                    Collection<String> issueGuids = new LinkedList<>();
                    for (MakeupItemMetadata metadata : makeupItemMetadatas) {
                        // Status 1 is collected so that every affected GUID is reported together,
                        // while status 2 aborts at once.
                        switch (metadata.getStatus()) {
                            case 1:
                                issueGuids.add(metadata.getGuid());
                                break;
                            case 2:
                                throw new YMKNetworkAPI.TemplateVersionTooLowException();
                            default:
                                break;
                        }
                    }

                    if (!issueGuids.isEmpty()) {
                        throw new YMKNetworkAPI.TemplateNotFoundException(issueGuids.toString());
                    }

                    // The checks above cover every item, but only the first item's URI is
                    // returned.
                    return makeupItemMetadatas.get(0).getUri();
                }
            })
            .subscribe(new Consumer<URI>() {
            @Override
            public void accept(URI uri) throws Exception {
                future.set(uri);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                future.setException(throwable);
            }
        });
        return future;
    }

    /**
     * Same future bridge as getDownloadUriByGuid, but it reads a URL list response instead of item
     * metadata and applies no status checks. An empty item list fails with
     * IllegalArgumentException; otherwise the first item's URL is the result.
     */
    public static ListenableFuture<URI> getDownloadUri(String guid) {
        final SettableFuture<URI> future = SettableFuture.create();
        final List<String> guids = Lists.newArrayList(guid);
        // observeOn moves the map and both consumers onto the computation scheduler, so the future
        // completes there.
        new FetchGuidsBaseTask(guids).fetch()
            .observeOn(Schedulers.computation())
            .map(new io.reactivex.functions.Function<UrlListResponse, URI>() {
                @Override
                public URI apply(UrlListResponse response) throws Exception {
                    if (response.getItems().isEmpty()) {
                        throw new IllegalArgumentException("download item is empty");
                    }

                    return response.getItems().get(0).url;
                }
            }).subscribe(new Consumer<URI>() {
            @Override
            public void accept(URI uri) throws Exception {
                future.set(uri);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                future.setException(throwable);
            }
        });

        return future;
    }

    /**
     * Downloads the effects of a look (kept under the look's GUID, see
     * {@link PanelDataCenter#registerEffects}); the result is the look itself.
     */
    public static ListenableFuture<YMKPrimitiveData.Look> downloadEffects(final YMKPrimitiveData.Look look) {
        // Reuses the panel overload with a panel built from the look's GUID. The direct executor
        // maps the result back to the look on whatever thread completes the panel future. Because
        // the panel overload completes normally even when the download fails, so does this future.
        return Futures.transform(downloadEffects(new YMKPrimitiveData.Panel(look.getGuid())),
                panel -> look, com.google.common.util.concurrent.MoreExecutors.directExecutor());
    }

    /**
     * Downloads the effects of the look that are not cached yet (see
     * {@link #downloadEffects(YMKPrimitiveData.Panel)}); the result is the look data itself. An
     * unknown (null) look fails.
     */
    public static ListenableFuture<YMKPrimitiveData.LookData> checkLookAndDownloadMissingComponent(final YMKPrimitiveData.LookData lookData) {
        // Null is rejected before any work; lookData.getGuid() below would otherwise throw on the
        // caller's thread.
        if (lookData == null) {
            return Futures.immediateFailedFuture(new IllegalArgumentException("unknown look"));
        }
        return Futures.transform(downloadEffects(new YMKPrimitiveData.Panel(lookData.getGuid())),
                panel -> lookData, com.google.common.util.concurrent.MoreExecutors.directExecutor());
    }

    /**
     * With no network the panel is returned at once and nothing is fetched. Otherwise the GUIDs of
     * uncached effects are collected on SCHEDULER, downloaded through a GuidDownload, and the
     * future is completed with the same panel whether the download succeeded or failed, so callers
     * learn the outcome only by checking the cache afterwards.
     */
    public static ListenableFuture<YMKPrimitiveData.Panel> downloadEffects(final YMKPrimitiveData.Panel panelData) {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            return Futures.immediateFuture(panelData);
        }

        final SettableFuture<YMKPrimitiveData.Panel> future = SettableFuture.create();
        // Deferred into a Callable so the cache lookups run on SCHEDULER and not on the caller's
        // thread.
        final Callable<Collection<String>> callable = () -> collectEffectUrls(panelData);
        final io.reactivex.functions.Function<Collection<String>, SingleSource<String>> singleSingleSource = (guids) -> {
            return downloadUrls(guids);
        };

        Consumer<String> consumer = (guid) -> {
            onDownloaded(future, panelData, guid);
        };

        Consumer<Throwable> throwableConsumer = (throwable1) -> {
            onError(future, panelData, throwable1);
        };

        // subscribeOn places only the fromCallable step on SCHEDULER; flatMap continues on
        // whatever thread downloadUrls' Single emits from.
        Single.fromCallable(callable)
            .subscribeOn(SCHEDULER)
            .flatMap(singleSingleSource)
            .subscribe(consumer, throwableConsumer);
        return future;
    }

    /**
     * Gathers GUIDs (not URLs) that still need a download. Null effects are skipped; for each
     * effect its GUID is added when not cached and its fun GUID when not fun-cached, so one effect
     * can add two entries. Example: an effect whose GUID is cached but whose fun GUID is not adds
     * only the fun GUID. Duplicates across effects are kept as they are.
     */
    private static Collection<String> collectEffectUrls(YMKPrimitiveData.Panel panelData) throws Exception {
        List<YMKPrimitiveData.Effect> effects = PanelDataCenter.getEffects(panelData);

        Collection<String> urls = new ArrayList<>();
        for (YMKPrimitiveData.Effect effect : effects) {
            if (effect == null) {
                continue;
            }

            if (!TextUtils.isEmpty(effect.getGuid())) {
                if (!PanelDataCenter.isCached(effect.getGuid())) {
                    urls.add(effect.getGuid());
                }
            }

            if (!TextUtils.isEmpty(effect.getFunGuid())) {
                if (!PanelDataCenter.isFunCached(effect.getFunGuid())) {
                    urls.add(effect.getFunGuid());
                }
            }
        }

        return urls;
    }

    /**
     * An empty list short-circuits to Single.just(""), so the panel future completes without
     * touching the network. Otherwise a GuidDownload is built with its minimum version equal to
     * TemplateUtils.VERSION, which makes the version check in download pass, and download(false)
     * leaves autoPlay off so no look is prepared.
     */
    private static SingleSource<String> downloadUrls(Collection<String> guids) throws Exception {
        if (guids.isEmpty()) {
            return Single.just("");
        }
        List<String> guidList = Lists.newArrayList(guids);
        return DownloadOptions.fromGuids(guidList)
            .setMinVersion(TemplateUtils.VERSION)
            .build()
            .download(false);
    }

    /**
     * The downloaded GUID is not used; the future only signals completion and carries the original
     * panel.
     */
    private static void onDownloaded(final SettableFuture<YMKPrimitiveData.Panel> finalFuture,
                                     final YMKPrimitiveData.Panel finalPanelData, final String guid) throws Exception {

        finalFuture.set(finalPanelData);
    }

    /**
     * The throwable is dropped and the future still completes with the panel rather than failing.
     */
    private static void onError(final SettableFuture<YMKPrimitiveData.Panel> finalFuture,
                               final YMKPrimitiveData.Panel finalPanelData, final Throwable throwable) throws Exception {
        finalFuture.set(finalPanelData);
    }

    /**
     * A folder list or a filter GUID in the metadata selects BatchDownloadHandle, which fans out
     * into several downloads; anything else gets a single MakeupDownloadHandle.
     */
    private static MakeupDownloadHandle createHandle(DownloadBuilder builder) {
        return (builder.metadata != null
            && (!CollectionUtils.isEmpty(builder.metadata.getFolderList())
                || !TextUtils.isEmpty(builder.metadata.getFilterGuid())))
            ? new MakeupDownloader.BatchDownloadHandle(builder)
            : new MakeupDownloader.MakeupDownloadHandle(builder);
    }

    /**
     * hide() keeps callers from casting back to the Subject and pushing values. The subject is a
     * plain PublishSubject, so a subscriber only sees results emitted after it subscribes.
     */
    public static Observable<NetworkDownloader.NetworkDownloadResult> getResultStream() {
        return relay.resultSubject.hide();
    }

    /**
     * Shared by every handle built through DownloadBuilder.build; downloadMakeupComponent's nested
     * handles are built that way too, so their results also appear on the stream.
     */
    private static final ResultRelay relay = new ResultRelay();

    private static final class ResultRelay {
        /**
         * toSerialized makes onNext calls arriving from different download threads run one at a
         * time, as the Subject contract requires.
         */
        private final Subject<NetworkDownloader.NetworkDownloadResult> resultSubject =
                PublishSubject.<NetworkDownloader.NetworkDownloadResult>create().toSerialized();

        private void subscribe(NetworkTask task) {
            // Errors go to an empty consumer, so failed downloads never reach the stream and never
            // terminate it; only successful results are published.
            task.asSingle().subscribe(new Consumer<NetworkDownloader.NetworkDownloadResult>() {
                @Override
                public void accept(NetworkDownloader.NetworkDownloadResult result) throws Exception {
                    resultSubject.onNext(result);
                }
            }, Functions.emptyConsumer());
        }
    }

    /**
     * Listener notified when a downloaded template has been parsed.
     */
    @FunctionalInterface
    public interface ParseListener {
        /**
         * Default listener for both DownloadOptions and DownloadBuilder, so a handle can always
         * call onFinishedParsing without a null check.
         */
        ParseListener NO_OP = result -> noOp(result);

        static void noOp(TemplateUtils.TemplateParseResult result) {
        }

        void onFinishedParsing(TemplateUtils.TemplateParseResult result);
    }

    /**
     * One template download as a network task. startTask chains zip download, unzip into the
     * task's temp folder, parse on UNZIP_EXECUTOR, sub-component downloads and persistence, and
     * feeds the result folder or failure into getFuture().
     */
    static class MakeupDownloadHandle extends BaseNetworkTask {
        /**
         * A single thread shared by all handles, so template parsing from concurrent downloads
         * runs one at a time.
         */
        private static final Executor UNZIP_EXECUTOR = Executors.newSingleThreadExecutor(
                        ThreadFactories.named("DownloadMakeupHandle"));
        /**
         * Set by insertToDb on a future thread and read later by persist, which HandleRestarter
         * may call from another thread.
         */
        private volatile TemplateFolder downloadedFolder;
        private final int maxConnections;
        final NetworkTaskManager.TaskPriority priority;
        private final NetworkDownload.Key downloadKey;
        private TemplateUtils.TemplateParseResult template;
        private final long categoryId;
        private final String sourceGuid;
        private final String filterGuid;
        /**
         * Written when the zip download starts and read by getProgress from any thread; null
         * before then.
         */
        private volatile NetworkDownload downloader;
        protected final YMKPrimitiveData.SourceType sourceType;
        private final MakeupItemMetadata metadata;
        private final NetworkStrategy listener;
        private final URI uri;
        private final boolean replaceExisting;
        private final boolean saveToDb;
        private final List<String> guidList;
        /**
         * Guards downloadStarted and pairs with cancel(), so cancellation and the start of
         * unzipping cannot interleave.
         */
        private final Object lock;
        /**
         * Becomes true once the zip has arrived and unzipping begins; from then on cancel()
         * refuses.
         */
        private boolean downloadStarted;

        private final ParseListener parseListener;

        /**
         * resolveUri runs here, so a builder with neither a URI nor metadata makes the constructor
         * throw before any task is started.
         */
        private MakeupDownloadHandle(DownloadBuilder builder) {
            super(builder.key, builder.folder);
            this.lock = new Object();
            this.categoryId = builder.metadataId;
            this.metadata = builder.metadata;
            this.priority = builder.priority;
            this.downloadKey = builder.key;
            this.listener = builder.strategy;
            this.uri = resolveUri(builder);
            // The builder's autoStart flag is what parseTemplate receives as its replace flag and
            // what makes insertTemplateRecords update the look's filter.
            this.replaceExisting = builder.autoStart;
            // DownloadBuilder leaves threadCount at 0 unless setThreadCount is called; the value
            // goes unchanged to the downloader's maximum connection count.
            this.maxConnections = builder.threadCount;
            this.saveToDb = builder.persist;
            this.filterGuid = builder.filterGuid;
            this.sourceGuid = builder.categoryGuid;
            this.parseListener = builder.parseListener;
            this.guidList = builder.guids;
            this.sourceType = builder.sourceType;
        }

        /**
         * The manager argument is not used; the zip download is submitted to the provider's global
         * manager in getZipFileDownload. Any failure along the chain passes through handleFailure,
         * which deletes partial files and rethrows, so the task future still fails with the
         * original cause.
         */
        public void startTask(NetworkTaskManager manager) {
            getFuture().setFuture(FutureChain.from(downloadAndParse())
                .catching(Throwable.class, new Function<Throwable, File>() {
                    @Override
                    public File apply(Throwable throwable) {
                        return handleFailure(throwable);
                    }
                }));
        }

        /**
         * Removes the file getZipFile yields for this URI and the temp folder that may hold a
         * partial unzip, then rethrows through ExceptionUtils.wrap so the catching step propagates
         * the failure instead of recovering.
         */
        private File handleFailure(Throwable throwable) {
            File downloaded = getZipFile(uri);
            if (downloaded != null) {
                StreamUtils.delete(downloaded);
            }

            if (getTempFile() != null) {
                StreamUtils.delete(getTempFile());
            }

            throw ExceptionUtils.wrap(throwable);
        }

        @Override
        public double getProgress() {
            // Reports 0 until getZipFileDownload has created the downloader; afterwards it mirrors
            // the zip download only, not the parse or sub-component steps.
            return downloader != null ? downloader.getProgress() : 0.0D;
        }

        // Once the zip file has been downloaded the task can no longer be cancelled.
        @Override
        public boolean cancel() {
            // Holding lock while reading downloadStarted pairs with the check in
            // getZipFileDownload: either cancel wins and the continuation sees the cancelled
            // future, or the flag is set first and cancel returns false.
            synchronized (lock) {
                if (!downloadStarted) {
                    return super.cancel();
                } else {
                    return false;
                }
            }
        }

        /**
         * Null until checkAndDownload stores the parse result; a failed parse leaves it null.
         */
        public TemplateUtils.TemplateParseResult getTemplate() {
            return template;
        }

        /**
         * An explicit URI wins over metadata. Without a URI, empty metadata throws
         * IllegalArgumentException; otherwise the metadata's URI is used.
         */
        private static URI resolveUri(DownloadBuilder builder) {
            if (builder.uri != null) {
                return builder.uri;
            }

            if (MakeupItemMetadata.isEmpty(builder.metadata)) {
                throw new IllegalArgumentException("Didn't provide metadata, or uri for download");
            }

            return builder.metadata.getUri();
        }

        /**
         * Steps run strictly in order: zip download and unzip, parse on UNZIP_EXECUTOR,
         * sub-component downloads, then insertToDb. The chain's result is the template folder,
         * which becomes the task's output file.
         */
        private ListenableFuture<File> downloadAndParse() {
            return FutureChain.from(getZipFileDownload(uri))
                    .transformAsync(new AsyncFunction<File, TemplateUtils.TemplateParseResult>() {
                        @Override
                        public ListenableFuture<TemplateUtils.TemplateParseResult> apply(File file) throws Exception {
                            return parseMakeup(file);
                        }
                    }, UNZIP_EXECUTOR)
                    .transformAsync(new AsyncFunction<TemplateUtils.TemplateParseResult, TemplateFolder>() {
                        @Override
                        public ListenableFuture<TemplateFolder> apply(TemplateUtils.TemplateParseResult result) throws Exception {
                            return checkAndDownload(result);
                        }
                    }).transform(new Function<TemplateFolder, File>() {
                        @Override
                        public File apply(TemplateFolder folder) {
                            return insertToDb(folder);
                        }
                    });
        }

        /**
         * The file argument is not read; parsing works on the temp folder, where the unzip step
         * has already placed the content. The log call is gated on the consultation flag.
         */
        private ListenableFuture<TemplateUtils.TemplateParseResult> parseMakeup(File file) throws Exception {
            if (VideoConsultationUtility.isEnabled()) {
                Log.log("YMK183912-0009", "parsingMakeup");
            }

            return parseTemplateFile();
        }

        /**
         * Stores the parse result before notifying the listener, so getTemplate already returns it
         * inside onFinishedParsing. BatchDownloadHandle passes a listener that appends each
         * child's result to its templates list here.
         */
        private ListenableFuture<TemplateFolder> checkAndDownload(final TemplateUtils.TemplateParseResult result) throws Exception {
            template = result;
            parseListener.onFinishedParsing(template);
            if (VideoConsultationUtility.isEnabled()) {
                Log.log("YMK183912-0009", "checkAndDownloadInnerFile");
            }

            return downloadAll(Checks.notNull(result));
        }

        /**
         * Keeps the folder for a later persist call. With saveToDb false, records are written only
         * when something calls persist afterwards, which is how GuidDownload and
         * BatchDownloadHandle defer them until all downloads succeed.
         */
        private File insertToDb(TemplateFolder folder) {
            if (VideoConsultationUtility.isEnabled()) {
                Log.log("YMK183912-0009", "insertToDb");
            }

            downloadedFolder = folder;
            if (saveToDb) {
                persist();
            }

            return Checks.notNull(folder).folder;
        }

        /**
         * Requires downloadedFolder to be set, i.e. the chain has reached insertToDb. Database
         * records come first in one transaction; then, for non-empty metadata, the download is
         * reported and the metadata files are written into the folder; the strategy's
         * onDownloadFinished is called last.
         */
        void persist() {
            insertTemplateRecords(downloadedFolder, this);

            if (!MakeupItemMetadata.isEmpty(metadata)) {
                reportDownload(metadata);
                writeMetadataFiles(downloadedFolder.folder, this);
            }

            listener.onDownloadFinished();
        }

        /**
         * A null temp file fails at once with IOException and no network request is made.
         * Otherwise the NetworkDownload carries this handle's key, priority, connection limit and
         * strategy, and forwards its progress to the task's own progress.
         */
        private ListenableFuture<File> getZipFileDownload(final URI uri) {
            final File file = getZipFile(uri);
            if (file == null) {
                return Futures.<File>immediateFailedFuture(new IOException("Create zip file failed"));
            }

            downloader = new NetworkDownload.Builder(uri, file)
                .setMaxConnections(maxConnections)
                .setPriority(priority)
                .setLimit(TaskLimits.getDefaultLimit())
                .setKey(downloadKey)
                .setStrategy(this.listener)
                .build();
            downloader.setProgressListener(new NetworkProgressListener() {
                @Override
                public void onProgress(double progress) {
                    setProgress(progress);
                }
            });

            // Submitted to the provider's global manager; the continuation runs when the zip file
            // is complete.
            return FutureChain.from(NetworkTaskManagerProvider.getNetworkTaskManager().submit(downloader))
                    .transformAsync(new AsyncFunction<File, File>() {
                        @Override
                        public ListenableFuture<File> apply(File file) throws Exception {
                            synchronized (lock) {
                                // A cancellation that arrived during the download turns into a
                                // CancellationException here, so handleFailure cleans up and no
                                // unzip is attempted.
                                if (getFuture().isCancelled()) {
                                    return Futures.immediateFailedFuture(new CancellationException());
                                }

                                downloadStarted = true;
                            }

                            // The zip is unzipped into a sibling folder first; for a temp folder
                            // named abc that is abc_temp, which is then moved or copied onto abc.
                            File tempFile = new File(getTempFile().getAbsolutePath() + "_temp");
                            return FutureChain.from(FileDownloader.unzipAsync(downloader.getFileFuture(), tempFile))
                                    .transform(new Function<File, File>() {
                                        @Override
                                        public File apply(File zipFile) {
                                            if (VideoConsultationUtility.isEnabled()) {
                                                Log.log("YMK183912-0009", "unzip");
                                            }
                                            File dst = getTempFile();

                                            try {
                                                // If the temp folder does not exist yet a rename
                                                // moves the unzipped folder in one step; if it
                                                // already exists the content is copied over it
                                                // instead. A rename that returns false is turned
                                                // into an IOException.
                                                if (!dst.exists()) {
                                                    if (!zipFile.renameTo(dst)) {
                                                        throw new IOException("Can't rename src=\"" + zipFile + "\" to dst=\"" + dst + "\"");
                                                    }
                                                } else {
                                                    StreamUtils.copy(zipFile, dst);
                                                }
                                            } catch (Throwable ex) {
                                                // Any failure deletes the partly filled destination
                                                // so a later parse cannot see half a template; the
                                                // finally block removes the staging folder on both
                                                // paths.
                                                StreamUtils.delete(dst);
                                                throw ExceptionUtils.wrap(ex);
                                            } finally {
                                                StreamUtils.delete(zipFile);
                                            }

                                            return dst;
                                        }
                                    }).addCallback(new CallbackAdapter<File>() {
                                        @Override
                                        public void onSuccess(File file) {
                                        }

                                        @Override
                                        public void onFailure(Throwable throwable) {
                                        }

                                        // Runs after success or failure and deletes the downloaded
                                        // zip; a failure here is only logged and does not change
                                        // the task's result.
                                        @Override
                                        public void onComplete() {
                                            try {
                                                StreamUtils.delete(downloader.getFileFuture().get());
                                            } catch (Throwable ex) {
                                                Log.log("DownloadMakeupHandle", "delete zip file failed", ex);
                                            }
                                        }
                                    }, CallingThread.ANY);
                        }
                    });
        }

        /**
         * Parses makeup_template.xml inside the temp folder; the path ends with a separator
         * because the parser receives the folder and the file name apart. An error inside the
         * parse result becomes a failed future, which handleFailure later turns into cleanup.
         */
        private ListenableFuture<TemplateUtils.TemplateParseResult> parseTemplateFile() {
            TemplateUtils.TemplateParseResult result = TemplateUtils.parseTemplate(getTempFile().getAbsolutePath() + File.separator, "makeup_template.xml", sourceType, replaceExisting, sourceGuid, guidList);
            if (result.getError() != null) {
                return Futures.immediateFailedFuture(result.getError());
            } else {
                return Futures.immediateFuture(result);
            }
        }

        /**
         * Returns the folder at once when there are no components and no fun filter. Otherwise
         * MAKEUP components become nested template downloads, ACCESSORY components become file
         * downloads into the in-place folder, and other types are skipped. With a fun filter, the
         * look matching the metadata GUID also gets its thumbnail downloaded.
         */
        private ListenableFuture<TemplateFolder> downloadAll(final TemplateUtils.TemplateParseResult result) {
            if (CollectionUtils.isEmpty(result.getComponents()) && !hasFunFilter()) {
                return Futures.immediateFuture(new TemplateFolder(result, getTempFile()));
            }

            Collection<ListenableFuture<File>> subTasks = new ArrayList<>();
            for (TemplateUtils.DownloadComponent component : result.getComponents()) {
                switch (component.getType()) {
                    case MAKEUP:
                        subTasks.add(downloadMakeupComponent(component, sourceType));
                        break;
                    case ACCESSORY:
                        subTasks.add(downloadAccessory(component));
                        break;
                    default:
                        break;
                }
            }

            // Each list is searched separately and stops at its first match, so up to two
            // thumbnail downloads are started, one per list.
            if (hasFunFilter()) {
                for (LookInfo look : result.getLookInfos()) {
                    if (metadata.getGuid().equals(look.getGuid())) {
                        subTasks.add(downloadLookFile(metadata.getFunGuid(), metadata.getGuid(), look.getThumbnailPath()));
                        break;
                    }
                }

                for (LookTemplate look : result.getTemplates()) {
                    if (metadata.getGuid().equals(look.getGuid())) {
                        subTasks.add(downloadLookFile(metadata.getFunGuid(), metadata.getGuid(), look.getThumbnailPath()));
                        break;
                    }
                }
            }

            // successfulAsList turns a failed sub-download into a null entry instead of a failure,
            // and the catching step maps any remaining error to an empty list. The files are
            // ignored and the template folder is returned, so a failed sub-component never fails
            // the handle.
            return FutureChain.from(Futures.successfulAsList(subTasks))
                .catching(Throwable.class, new Function<Throwable, List<File>>() {
                    @Override
                    public List<File> apply(Throwable throwable) {
                        return Collections.emptyList();
                    }
                }).transform(new Function<List<File>, TemplateFolder>() {
                    @Override
                    public TemplateFolder apply(List<File> files) {
                        return new TemplateFolder(result, MakeupDownloader.MakeupDownloadHandle.this.getTempFile());
                    }
                });
        }

        /**
         * Reads metadata directly; a handle built without metadata carries
         * MakeupItemMetadata.EMPTY from DownloadBuilder, and what that returns here decides
         * whether downloadAll takes its early path.
         */
        private boolean hasFunFilter() {
            return !TextUtils.isEmpty(metadata.getFunGuid());
        }

        /**
         * Resolves the component GUID to a URI with the status checks of getDownloadUriByGuid,
         * then builds a full nested handle in the download folder under the component GUID. That
         * builder keeps the default persist flag of true, so the nested template writes its own
         * records as soon as it finishes. The result is that handle's output folder.
         */
        private static ListenableFuture<File> downloadMakeupComponent(final TemplateUtils.DownloadComponent component, final YMKPrimitiveData.SourceType sourceType) {
            return FutureChain.from(getDownloadUriByGuid(component.getGuid()))
                .transformAsync(new AsyncFunction<URI, NetworkDownloader.NetworkDownloadResult>() {
                    @Override
                    public ListenableFuture<NetworkDownloader.NetworkDownloadResult> apply(URI uri) throws Exception {
                        return new DownloadBuilder()
                                .setUri(uri)
                                .setFolder(new File(DownloadFolderHelper.getDownloadFolder() + "/" + component.getGuid()))
                                .setSourceType(sourceType)
                                .build()
                                .toFuture((NetworkProgressListener) null);
                    }
                }).transform(new Function<NetworkDownloader.NetworkDownloadResult, File>() {
                    @Override
                    public File apply(NetworkDownloader.NetworkDownloadResult result) {
                        return result.getOutputFile();
                    }
                });
        }

        /**
         * Resolves the URI through the URL-list fetch, downloads the zip to a temp file with a
         * NO_OP strategy, unzips it into tmp/<guid> under the download folder, deletes the zip,
         * moves every unzipped entry into the in-place folder, and returns the in-place folder
         * itself.
         */
        private static ListenableFuture<File> downloadAccessory(final TemplateUtils.DownloadComponent component) {
            return FutureChain.from(getDownloadUri(component.getGuid()))
                    .transformAsync(new AsyncFunction<URI, NetworkDownloader.NetworkDownloadResult>() {
                        @Override
                        public ListenableFuture<NetworkDownloader.NetworkDownloadResult> apply(URI uri) throws Exception {
                            return new FileDownloadTask.NetworkDownloadBuilderHelper()
                                    .setUri(uri)
                                    .setDownloadFile(DownloadFolderHelper.createTempDownloadFileOrNull(uri))
                                    .setStrategy(DownloadLookEventBuilder.NO_OP)
                                    .setLimit(TaskLimits.getDefaultLimit())
                                    .build(NetworkTaskManagerProvider.getNetworkTaskManager())
                                    .toFuture((NetworkProgressListener) null);
                        }
                    }).transformAsync(new AsyncFunction<NetworkDownloader.NetworkDownloadResult, File>() {
                        @Override
                        public ListenableFuture<File> apply(NetworkDownloader.NetworkDownloadResult result) throws Exception {
                            File tmpFolder = new File(DownloadFolderHelper.getDownloadFolder() + "/tmp/" + component.getGuid());
                            // Unzipping runs on the thread that completes the download, since this
                            // step is given no executor.
                            UnzipHelper.unzip(result.getDownloadedFile(), tmpFolder);
                            StreamUtils.delete(result.getDownloadedFile());
                            return Futures.immediateFuture(tmpFolder);
                        }
                    }).transformAsync(new AsyncFunction<File, File>() {
                        @Override
                        public ListenableFuture<File> apply(File file) {
                            File inPlaceFolder = new File(DownloadFolderHelper.getInplaceFolder());
                            // mkdir creates only the last path element, so the in-place folder's
                            // parent has to exist already.
                            if (!inPlaceFolder.exists()) {
                                inPlaceFolder.mkdir();
                            }

                            for (File child : file.listFiles()) {
                                File dstFile = new File(DownloadFolderHelper.getInplaceFolder() + "/" + child.getName());
                                // An existing entry with the same name is deleted first, so the
                                // accessory replaces it.
                                if (dstFile.exists()) {
                                    StreamUtils.delete(dstFile);
                                }

                                // A failed rename deletes the tmp folder with its remaining
                                // entries and fails the future; entries moved earlier stay in the
                                // in-place folder.
                                if (!child.renameTo(dstFile)) {
                                    StreamUtils.delete(file);
                                    return Futures.immediateFailedFuture(new RuntimeException("Failed to rename accessory file"));
                                }
                            }

                            StreamUtils.delete(file);
                            return Futures.immediateFuture(new File(DownloadFolderHelper.getInplaceFolder()));
                        }
                    });
        }

        /**
         * The fun GUID is used directly as the download URI, so a malformed value makes URI.create
         * throw IllegalArgumentException before the download starts. The file lands at tmp/<guid>
         * under the download folder and is then renamed onto the look's thumbnail path, replacing
         * any existing file.
         */
        private static ListenableFuture<File> downloadLookFile(String funGuid, final String guid, final String dstPath) {
            File file = new File(DownloadFolderHelper.getDownloadFolder() + "/tmp/");
            // mkdirs makes sure the tmp folder exists before the downloader writes into it.
            file.mkdirs();
            return FutureChain.from(new FileDownloadTask.NetworkDownloadBuilderHelper()
                .setUri(URI.create(funGuid))
                .setDownloadFile(new File(DownloadFolderHelper.getDownloadFolder() + "/tmp/" + guid))
                .setStrategy(DownloadLookEventBuilder.NO_OP)
                .setLimit(TaskLimits.getDefaultLimit())
                .build(NetworkTaskManagerProvider.getNetworkTaskManager())
                .toFuture((NetworkProgressListener) null))
                .transformAsync(new AsyncFunction<NetworkDownloader.NetworkDownloadResult, File>() {
                    @Override
                    public ListenableFuture<File> apply(final NetworkDownloader.NetworkDownloadResult result) {
                        File zip = result.getDownloadedFile();
                        File dst = new File(dstPath);
                        if (dst.exists()) {
                            StreamUtils.delete(dst);
                        }

                        // On a failed rename the downloaded file is deleted and the future fails;
                        // the old thumbnail has already been removed by then.
                        if (!zip.renameTo(dst)) {
                            StreamUtils.delete(zip);
                            return Futures.immediateFailedFuture(new RuntimeException("Failed to rename look thumbnail file"));
                        }

                        StreamUtils.delete(zip);
                        return Futures.immediateFuture(dst);
                    }
                });
        }

        /**
         * Used both to create the zip target before the download and to locate it again in
         * handleFailure.
         */
        private static File getZipFile(URI uri) {
            return DownloadFolderHelper.createTempDownloadFileOrNull(uri);
        }

        /**
         * Everything runs in one transaction, so either all rows are written or none. The parsed
         * template is always persisted. With metadata, the filter is updated when replaceExisting
         * is set and an event template record is inserted; without metadata, a builder filter GUID
         * is applied only when the template holds exactly one look. The filterGuid read here is
         * this handle's field, and persist passes this handle too.
         */
        private void insertTemplateRecords(final TemplateFolder templateFolder, final MakeupDownloadHandle handle) {
            CursorUtil.runInTransaction(AppContextHolder.getWritableDatabase(), new Runnable() {
                @Override
                public void run() {
                    TemplateUtils.persist(templateFolder.template);
                    if (!MakeupItemMetadata.isEmpty(handle.metadata)) {
                        if (handle.replaceExisting) {
                            LookInfoDao.updateFilter(AppContextHolder.getWritableDatabase(), handle.metadata.getGuid(), handle.metadata.getFilterGuid());
                        }

                        UnzippedFolder unzippedFolder = new UnzippedFolder(templateFolder.folder.getAbsoluteFile(), 0);
                        // The builder's id, set through setId and 0 by default, is mapped to a
                        // category type here.
                        CategoryType type = CategoryType.fromId(handle.categoryId);
                        // The insert time is taken when the transaction runs, not when the
                        // download started.
                        long now = (new Date()).getTime();
                        EventTemplateRecord item = new EventTemplateRecord(handle.metadata.getId(), handle.metadata.getGuid(), now, unzippedFolder, type, handle.metadata.getLabel(), handle.metadata.getDetail(), false, SkuInfo3.DEFAULT.getOrder(), "");
                        EventTemplateDao.insert(AppContextHolder.getWritableDatabase(), item);
                    } else if (!TextUtils.isEmpty(filterGuid) && !CollectionUtils.isEmpty(templateFolder.template.getLookInfos()) && templateFolder.template.getLookInfos().size() == 1) {
                        LookInfo look = templateFolder.template.getLookInfos().get(0);
                        LookInfoDao.updateFilter(AppContextHolder.getWritableDatabase(), look.getGuid(), filterGuid);
                    }

                }
            }, YMKDbTransaction.Source.ADD_DOWNLOAD_TEMPLATE);
        }

        /**
         * Fire and forget: the request is built from the item's id, runs at LOW priority on the io
         * scheduler, and both its result and its errors are ignored.
         */
        private static void reportDownload(MakeupItemMetadata metadata) {
            RequestBuilderHelper.c(Lists.newArrayList(metadata.getId()))
                .priority(NetworkTaskManager.TaskPriority.LOW)
                .execute(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
        }

        // Each file is written on its own; an I/O failure only skips that file.
        private static void writeMetadataFiles(File folder, MakeupDownloadHandle handle) {
            try (Writer writer = new FileWriter(folder + File.separator + "makeup_metadata.json");
                 BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
                // The full metadata JSON is stored beside the template.
                bufferedWriter.write(handle.metadata.getJson().toString());
            } catch (IOException ex) {
            }

            try (Writer writer = new FileWriter(folder + File.separator + "makeup_category_id");
                 BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
                // The category id file always gets this fixed value; handle.categoryId is not used
                // here.
                bufferedWriter.write(Long.toString(1420059L));
            } catch (IOException ex) {
            }

            try (Writer writer = new FileWriter(folder + File.separator + "data_backup.json");
                 BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
                // Records the source type so it can be read back from the folder; SerializedSource
                // keeps the JSON shape stable.
                bufferedWriter.write(JsonUtils.mapper.toJson(new SerializedSource(handle.sourceType)));
            } catch (IOException ex) {
            }
        }

        /**
         * Pairs the parse result with the folder it came from, so persistence can write both the
         * template rows and the folder path.
         */
        private static final class TemplateFolder {
            private final TemplateUtils.TemplateParseResult template;
            private final File folder;

            TemplateFolder(TemplateUtils.TemplateParseResult template, File folder) {
                this.template = template;
                this.folder = folder;
            }
        }
    }

    /**
     * Downloads the main item plus each folder-list item as a separate child handle and an
     * optional filter as a file task. It combines their progress weighted by size and defers every
     * child's persistence until all of them have succeeded.
     */
    static final class BatchDownloadHandle extends MakeupDownloader.MakeupDownloadHandle {
        /**
         * Volatile because onProgress writes it from download threads while getProgress may read
         * it from any thread.
         */
        private volatile double progress;
        /**
         * Main GUID first, then the folder items; this is the list the metadata fetch asks for.
         */
        private final List<String> guids = new ArrayList<>();
        /**
         * Copy-on-write because checkFunFilter appends an entry while onProgress iterates the list
         * from download threads.
         */
        private final List<FileProgress> progressItems = new CopyOnWriteArrayList<>();
        /**
         * Starts false only when a filter is present, and becomes true in checkFunFilter once the
         * filter's size entry exists; until then progress is not recomputed.
         */
        private final AtomicBoolean ready = new AtomicBoolean(false);
        /**
         * Holds the deferred persist steps, one per created task, which persist() runs after all
         * downloads succeed.
         */
        private final List<Task> cancelables = new CopyOnWriteArrayList<>();
        private final List<TemplateUtils.TemplateParseResult> templates = new CopyOnWriteArrayList<>();
        /**
         * Only the folder item GUIDs, without the main GUID; each child handle receives this list
         * for parsing.
         */
        private final List<String> funFilterGuids = new ArrayList<>();
        private final Consumer<NetworkDownloader.NetworkDownloadProgress> progressListener;
        private final String funFilterGuid;
        private final boolean includeFilters;
        private final boolean autoPersist;

        /**
         * One progress entry is added per known item. Example: a main item of size 100 and two
         * folder items of size 50 each give three entries with a total weight of 200.
         */
        private BatchDownloadHandle(DownloadBuilder builder) {
            super(builder);
            progressListener = downloadProgress -> onProgress(downloadProgress);
            guids.add(builder.metadata.getGuid());
            progressItems.add(new FileProgress(builder.metadata.getGuid(), builder.metadata.getSize()));
            for (MakeupItemMetadata.UrlItem item : builder.metadata.getFolderList()) {
                guids.add(item.getGuid());
                progressItems.add(new FileProgress(item.getGuid(), item.getSize()));
                funFilterGuids.add(item.getGuid());
            }

            this.funFilterGuid = builder.metadata.getFilterGuid();
            if (TextUtils.isEmpty(funFilterGuid)) {
                ready.set(true);
            }

            // autoPersist takes the builder's persist flag; the inherited saveToDb gets the same
            // flag, but startTask is overridden, so the inherited insertToDb path never runs for a
            // batch.
            includeFilters = builder.includeFilters;
            autoPersist = builder.persist;
        }

        @Override
        public double getProgress() {
            return progress;
        }

        public List<TemplateUtils.TemplateParseResult> getTemplates() {
            return templates;
        }

        /**
         * Updates the entry whose GUID key matches the event, then recomputes progress as the sum
         * of progress times size over the sum of sizes. Example: sizes 100, 50 and 50 with only
         * the main item at 0.5 give 50 / 200 = 0.25. If every size is 0 the division gives NaN.
         * Before ready is set, the last stored value is reported again.
         */
        private void onProgress(NetworkDownloader.NetworkDownloadProgress downloadProgress) throws Exception {
            if (ready.get()) {
                double downloadSize = 0.0D;
                int allSize = 0;

                for (int index = 0; index < progressItems.size(); index++) {
                    if (DownloadKey.Key.of(progressItems.get(index).getGuid()).equals(downloadProgress.getKey())) {
                        progressItems.get(index).setProgress(downloadProgress.getProgress());
                    }

                    downloadSize = downloadSize + progressItems.get(index).getProgress() * progressItems.get(index).getSize();
                    // Sizes are summed in an int, while each term keeps the long size in the
                    // numerator.
                    allSize = (int) (allSize + progressItems.get(index).getSize());
                }

                progress = downloadSize / allSize;
            }

            setProgress(progress);
        }

        /**
         * Fetches folder metadata and filter entries, builds one task per returned item and zips
         * their results. Any failing child fails the zip and with it the batch future; on success
         * the first task's output file becomes the batch result.
         */
        @Override
        public void startTask(final NetworkTaskManager manager) {
            this.getDownloadAll()
                    .flatMap(new io.reactivex.functions.Function<List<Object>, Single<NetworkDownloader.NetworkDownloadResult>>() {
                        @Override
                        public Single<NetworkDownloader.NetworkDownloadResult> apply(List<Object> list) {
                            // Tasks and singles come back index-aligned; the tasks are kept for
                            // the deferred persist.
                            Pair<List<Task>, List<Single<NetworkDownloader.NetworkDownloadResult>>> pair = createTasks(list);
                            BatchDownloadHandle.this.cancelables.addAll(pair.first);
                            // onAllDownloaded runs only after every single has succeeded, so the
                            // deferred persist never sees a partial batch.
                            return Single.zip(pair.second, objects -> onAllDownloaded(objects));
                        }

                        private NetworkDownloader.NetworkDownloadResult onAllDownloaded(Object[] objects) throws Exception {
                            if (autoPersist) {
                                BatchDownloadHandle.this.persist();
                            }

                            // The first created task's result stands for the whole batch; combine
                            // puts folder items before filter entries.
                            return (NetworkDownloader.NetworkDownloadResult) objects[0];
                        }

                        // Metadata items become child handles and filter entries become file
                        // tasks; other types are ignored, and a null pair from a failed build is
                        // dropped, so that item is simply left out of the zip.
                        private Pair<List<Task>, List<Single<NetworkDownloader.NetworkDownloadResult>>> createTasks(List<Object> items) {
                            List<Single<NetworkDownloader.NetworkDownloadResult>> singles = new ArrayList<>();
                            List<Task> tasks = new ArrayList<>();
                            for (Object item : items) {
                                Pair<Task, Single<NetworkDownloader.NetworkDownloadResult>> pair = null;
                                if (item instanceof MakeupItemMetadata) {
                                    pair = createTask((MakeupItemMetadata) item);
                                } else if (item instanceof TemplateEntry) {
                                    pair = createTask((TemplateEntry) item);
                                }

                                if (pair != null) {
                                    tasks.add(pair.first);
                                    singles.add(pair.second);
                                }
                            }

                            return new Pair<>(tasks, singles);
                        }

                        // Each child is built with persist off, so its records wait for the batch;
                        // its parse listener appends to the batch's templates list, and its key is
                        // the metadata GUID, which matches the progress entries. Children are
                        // constructed directly, so they are not pinned and do not publish to the
                        // shared result stream.
                        private Pair<Task, Single<NetworkDownloader.NetworkDownloadResult>> createTask(MakeupItemMetadata metadata) {
                            MakeupDownloadHandle handle = new MakeupDownloadHandle(DownloadBuilder.forMetadata(metadata)
                                .setFilterGuid(metadata.getItemFilterGuid())
                                .setPriority(BatchDownloadHandle.this.priority)
                                .setKey(DownloadKey.Key.of(metadata.getGuid()))
                                .setStrategy(DownloadLookEventBuilder.NO_OP)
                                .setParseListener(BatchDownloadHandle.this.templates::add)
                                .setGuids(BatchDownloadHandle.this.funFilterGuids)
                                .setSourceType(BatchDownloadHandle.this.sourceType)
                                .setPersist(false));

                            // Started explicitly because the constructor, unlike
                            // DownloadBuilder.build, does not start anything.
                            handle.startTask(manager);
                            cancelWithFuture(handle);
                            // HandleRestarter runs the child's persist later; progress events go
                            // to the batch's weighted progress on the io scheduler.
                            return new Pair<>(new HandleRestarter(handle), handle.asSingle(BatchDownloadHandle.this.progressListener, Schedulers.io()));
                        }

                        // Builds a file task that unzips the filter into its own folder and defers
                        // a DbInsertTask for the file named after the filter GUID in that folder.
                        // Any exception while building returns null, so the filter is left out
                        // instead of failing the batch.
                        private Pair<Task, Single<NetworkDownloader.NetworkDownloadResult>> createTask(TemplateEntry filter) {
                            File folder = new File(DownloadFolderHelper.getDownloadFolder(filter));
                            folder.mkdirs();

                            try {
                                NetworkTask task = new FileDownloadTask.NetworkDownloadBuilderHelper()
                                        .setUri(filter.getUri())
                                        .setSize((int) filter.getSize())
                                        .setUnzipFolder(folder)
                                        .setDownloadFile(DownloadFolderHelper.createTempDownloadFileOrNull(filter.getUri()))
                                        .setPriority(BatchDownloadHandle.this.priority)
                                        .setKey(DownloadKey.Key.of(filter.getGuid()))
                                        .setStrategy(DownloadLookEventBuilder.NO_OP)
                                        .build(manager);
                                cancelWithFuture(task);
                                Single<NetworkDownloader.NetworkDownloadResult> downloaded = task.asSingle(BatchDownloadHandle.this.progressListener, Schedulers.io());
                                String folderPath = folder.getAbsolutePath();
                                File filterFile = new File(folderPath + "/" + filter.getGuid());
                                return new Pair<>(new DbInsertTask(filter, filterFile), downloaded);
                            } catch (Throwable error) {
                                return null;
                            }
                        }

                        // Propagates cancellation from the batch to one child: the callback fires
                        // on any failure of the batch future, but only an actual cancellation
                        // cancels the child, so ordinary failures leave the other children
                        // running.
                        private void cancelWithFuture(final NetworkTask task) {
                            CallbackBinder.bind(BatchDownloadHandle.this.getFuture(), new CallbackAdapter<File>() {
                                @Override
                                public void onFailure(Throwable error) {
                                    if (BatchDownloadHandle.this.getFuture().isCancelled()) {
                                        task.cancel();
                                    }
                                }
                            }, CallingThread.ANY);
                        }
                    }).subscribe(new SingleObserver<NetworkDownloader.NetworkDownloadResult>() {
                        @Override
                        public void onSuccess(NetworkDownloader.NetworkDownloadResult result) {
                            // Sets the future only if nothing has set it before; a cancelled
                            // future keeps its cancelled state.
                            BatchDownloadHandle.this.getFuture().set(result.getOutputFile());
                        }

                        @Override
                        public void onError(Throwable error) {
                            BatchDownloadHandle.this.getFuture().setException(error);
                        }

                        // The disposable is not kept, so the chain can only be stopped by
                        // cancelling the children through the batch future.
                        @Override
                        public void onSubscribe(Disposable disposable) {
                        }
                    });
        }

        /**
         * Asks for every GUID in one request, honouring includeFilters and the batch priority; the
         * empty branch returns an empty list without a request.
         */
        private SingleSource<List<MakeupItemMetadata>> getFolderTemplates() {
            if (CollectionUtils.isEmpty(guids)) {
                return Single.just(Collections.<MakeupItemMetadata>emptyList());
            }
            return new FetchFilteredTask(guids, includeFilters).setPriority(priority).fetch();
        }

        /**
         * With no filter GUID this returns an empty list, so the zip in getDownloadAll still
         * completes.
         */
        private SingleSource<List<TemplateEntry>> getFunFilterTemplates() {
            if (TextUtils.isEmpty(funFilterGuid)) {
                return Single.just(Collections.<TemplateEntry>emptyList());
            }
            return new FetchConsultationItemsTask(Collections.singletonList(funFilterGuid)).setPriority(priority).fetch();
        }

        /**
         * Both fetches run together; the combined list puts folder items first and filter entries
         * after them, and checkFunFilter validates it before any download starts.
         */
        private Single<List<Object>> getDownloadAll() {
            return Single.zip(getFolderTemplates(), getFunFilterTemplates(), (folderTemplates, funFilterTemplates) -> combine(folderTemplates, funFilterTemplates))
                .doOnSuccess(list -> checkFunFilter(list));
        }

        /**
         * Guava's ImmutableList rejects null elements, so a null item in either list fails the
         * chain here.
         */
        private static List<Object> combine(List<?> folderTemplates, List<?> funFilterTemplates) throws Exception {
            return ImmutableList.builder().addAll(folderTemplates).addAll(funFilterTemplates).build();
        }

        /**
         * When a filter was requested, each returned filter entry adds a progress entry keyed by
         * the requested filter GUID with the entry's size; none at all fails the batch with
         * TemplateNotFoundException. ready is set last, so onProgress starts weighting only after
         * every entry is present.
         */
        private void checkFunFilter(List<Object> list) throws Exception {
            if (!TextUtils.isEmpty(funFilterGuid)) {
                boolean found = false;

                for (Object item : list) {
                    if (item instanceof TemplateEntry) {
                        TemplateEntry filter = (TemplateEntry) item;
                        progressItems.add(new FileProgress(funFilterGuid, filter.getSize()));
                        found = true;
                    }
                }

                if (!found) {
                    throw new YMKNetworkAPI.TemplateNotFoundException("fun filter not found!");
                }
            }

            ready.set(true);
        }

        /**
         * Replaces the single-handle persist: it runs each deferred task, HandleRestarter
         * persisting a child and DbInsertTask writing a filter row, and writes no record for the
         * batch handle itself.
         */
        @Override
        void persist() {
            for (Task task : cancelables) {
                task.run();
            }
        }
    }

    /**
     * Deferred database insert for a downloaded filter, linking its template entry to the local
     * file.
     */
    private static final class DbInsertTask implements Task {
        private final TemplateEntry metadataFile;
        private final File file;

        private DbInsertTask(TemplateEntry metadataFile, File file) {
            this.metadataFile = metadataFile;
            this.file = file;
        }

        @Override
        public void run() {
            EventTemplateDao.insert(AppContextHolder.getWritableDatabase(), file, metadataFile);
        }
    }

    /**
     * A deferred step that GuidDownload and BatchDownloadHandle run only after all their downloads
     * have succeeded.
     */
    interface Task {
        void run();
    }

    /**
     * Deferred step that calls persist on a handle built with persist off, writing its records
     * once the whole download has succeeded.
     */
    static final class HandleRestarter implements Task {
        private final MakeupDownloader.MakeupDownloadHandle handle;

        HandleRestarter(MakeupDownloader.MakeupDownloadHandle handle) {
            this.handle = handle;
        }

        @Override
        public void run() {
            handle.persist();
        }
    }

    /**
     * Per-item weight and progress for BatchDownloadHandle's weighted average; progress is written
     * from download threads through onProgress.
     */
    private static class FileProgress {
        private final String guid;
        private final long sizeBytes;
        private double progress;

        FileProgress(String guid, long sizeBytes) {
            this.guid = guid;
            this.sizeBytes = sizeBytes;
            this.progress = 0.0D;
        }

        public void setProgress(double progress) {
            this.progress = progress;
        }

        public double getProgress() {
            return progress;
        }

        public String getGuid() {
            return guid;
        }

        public long getSize() {
            return sizeBytes;
        }
    }

    /**
     * One user-level download request over a list of GUIDs. A direct URI downloads a single
     * template; otherwise metadata is fetched and one handle per item is found or built. Tasks are
     * kept so they can be cancelled, and deferred persist steps run in handleResult once a GUID is
     * resolved.
     */
    public static final class GuidDownload {
        private final String url;
        /**
         * Set by pin(); every handle this download builds is then pinned, i.e. registered in
         * DownloadUnitHolder under its key.
         */
        private boolean downloadingFlag;
        /**
         * A set, so a task found again by key is held once and cancelled once.
         */
        private final Collection<NetworkTask> tasks;
        private final List<String> guids;
        private final float minVersion;
        private final boolean includeFilters;
        private final String filterGuid;
        private final NetworkTaskManager.TaskPriority priority;
        private final Consumer<NetworkDownloader.NetworkDownloadProgress> listener;
        /**
         * Filled while tasks are built and drained in handleResult; only tasks this object built
         * appear here, so tasks found already running elsewhere are not persisted by it.
         */
        private final List<Task> handles;
        private final boolean persist;
        /**
         * Written by isDownloading and read under this object's lock in pinGuidList to stop
         * creating further tasks.
         */
        private boolean cancelled;
        private YMKPrimitiveData.SourceType sourceType;
        private final ParseListener parseListener;

        private GuidDownload(DownloadOptions builder) {
            this.tasks = new CopyOnWriteArraySet<>();
            this.handles = Lists.newArrayList();
            this.guids = builder.guids;
            this.url = builder.guid;
            this.minVersion = builder.minVersion;
            this.includeFilters = builder.includeFilters;
            this.persist = builder.persist;
            this.filterGuid = builder.filterGuid;
            this.priority = builder.priority;
            this.sourceType = builder.sourceType;
            this.listener = builder.listener;
            this.parseListener = builder.parseListener;
        }

        public GuidDownload pin() {
            downloadingFlag = true;
            return this;
        }

        /**
         * Empty GUIDs fail with IllegalArgumentException and a minimum version above
         * TemplateUtils.VERSION fails with TemplateVersionTooLowException, both before any network
         * call. With a direct URI a single handle is used, otherwise the GUID list is fetched; the
         * filter download runs alongside, then deferred persist steps run, the look is optionally
         * prepared, and the result arrives on the main thread.
         */
        public Single<String> download(final boolean autoPlay) {
            if (CollectionUtils.isEmpty(guids)) {
                return Single.error(new IllegalArgumentException("guid is empty"));
            }

            if (TemplateUtils.VERSION < minVersion) {
                return Single.error(new YMKNetworkAPI.TemplateVersionTooLowException());
            }

            Single<String> downloadTemplate;
            // url holds the options' guid field, set through setGuid or fromGuid.
            if (!Strings.isNullOrEmpty(url)) {
                downloadTemplate = downloadByGuid(autoPlay);
            } else {
                downloadTemplate = downloadGuidList(autoPlay);
            }

            // Single.zip waits for both the template and the filter; either failing fails the
            // whole download. resolveGuid keeps the template's GUID and drops the filter's.
            return Single.zip(downloadTemplate, downloadFilters(), (guid, s1) -> resolveGuid(guid, s1))
                .map(guid -> handleResult(guid))
                .flatMap((io.reactivex.functions.Function<String, Single<String>>) guid -> pinIfNeeded(autoPlay, guid))
                .observeOn(AndroidSchedulers.mainThread());
        }

        /**
         * Runs every deferred persist step in the order the tasks were built, then applies the
         * extra handling for user-made looks to the resolved GUID.
         */
        private String handleResult(String guid) throws Exception {
            for (Task task : handles) {
                task.run();
            }

            if (PanelDataCenter.getLookType(guid) == PanelDataCenter.LookType.USERMADE) {
                TemplateStorage.handleUserMadeLook(guid);
            }

            return guid;
        }

        /**
         * Only when both autoPlay and persist are true is the look prepared, and the GUID is
         * emitted after that preparation completes.
         */
        private Single pinIfNeeded(boolean autoPlay, String guid) throws Exception {
            if (autoPlay && persist) {
                return PanelDataCenter.prepareLook(guid).andThen(Single.just(guid));
            }
            return Single.just(guid);
        }

        /**
         * No filter GUID yields an empty string right away, so the zip in download is not held
         * back.
         */
        private Single<String> downloadFilters() {
            if (TextUtils.isEmpty(filterGuid)) {
                return Single.just("");
            }

            return fetchFilters()
                .flatMap(list -> fetchFirst(list));
        }

        /**
         * An empty list makes get(0) throw IndexOutOfBoundsException, which fails the whole
         * download.
         */
        private SingleSource<String> fetchFirst(List<TemplateEntry> list) throws Exception {
            return downloadFilterItem(list.get(0));
        }

        /**
         * A task already registered under the filter's key is reused; otherwise a pinned file task
         * is built that unzips into the filter's folder, and a DbInsertTask is deferred for it. A
         * failure while building becomes a failed Single.
         */
        private Single<String> downloadFilterItem(final TemplateEntry filter) {
            NetworkTask task = FileDownloadTask.find(DownloadKey.Key.of(filter.getGuid()));
            if (task == null) {
                File folder = new File(DownloadFolderHelper.getDownloadFolder(filter));
                folder.mkdirs();

                try {
                    task = new FileDownloadTask.NetworkDownloadBuilderHelper()
                        .setUri(filter.getUri())
                        .setSize((int) filter.getSize())
                        .setUnzipFolder(folder)
                        .setDownloadFile(DownloadFolderHelper.createTempDownloadFileOrNull(filter.getUri()))
                        .setPriority(priority)
                        .setKey(DownloadKey.Key.of(filter.getGuid()))
                        .setStrategy(DownloadLookEventBuilder.NO_OP)
                        .pin()
                        .build(NetworkTaskManagerProvider.getNetworkTaskManager());
                    String folderPath = folder.getAbsolutePath();
                    File filterFile = new File(folderPath + "/" + filter.getGuid());
                    handles.add(new DbInsertTask(filter, filterFile));
                } catch (Throwable error) {
                    return Single.error(error);
                }
            }

            // Kept even when the task was found rather than built, so cancel also stops a reused
            // task.
            tasks.add(task);
            return task.asSingle()
                .map(result -> resolveDownloadedGuid(filter, result));
        }

        /**
         * The download result is ignored; the filter GUID is the value passed on.
         */
        private static String resolveDownloadedGuid(TemplateEntry filter, NetworkDownloader.NetworkDownloadResult result) throws Exception {
            return filter.getGuid();
        }

        private Single<List<TemplateEntry>> fetchFilters() {
            if (TextUtils.isEmpty(filterGuid)) {
                return Single.just(Collections.<TemplateEntry>emptyList());
            }
            return new FetchConsultationItemsTask(Collections.singletonList(filterGuid))
                    .setPriority(priority).fetch();
        }

        /**
         * The URI comes from url while the key and folder name come from the first entry of guids;
         * a task already known under that key is reused. A new handle is built with persist off,
         * so its records wait for handleResult, and carries this download's filter GUID, autoPlay,
         * source type and parse listener.
         */
        private Single<String> downloadByGuid(boolean autoPlay) {
            NetworkTask task = FileDownloadTask.find(DownloadKey.Key.of(guids.get(0)));
            if (task == null) {
                DownloadBuilder builder = new DownloadBuilder()
                    .setUri(URI.create(url))
                    .setFolder(new File(DownloadFolderHelper.getDownloadFolder() + "/" + guids.get(0)))
                    .setPriority(priority)
                    .setKey(DownloadKey.Key.of(guids.get(0)))
                    .setIncludeFilters(includeFilters)
                    .setAutoStart(autoPlay)
                    .setPersist(false)
                    .setFilterGuid(filterGuid)
                    .setSourceType(sourceType)
                    .setParseListener(parseListener);
                if (downloadingFlag) {
                    builder.pin();
                }

                task = builder.build();
                // The deferred persist is queued only for handles built here, not for reused ones.
                handles.add(new HandleRestarter((MakeupDownloadHandle) task));
            }

            tasks.add(task);
            // The progress listener is whatever setListener gave, and null if it was never set.
            return task.asSingle(listener)
                .observeOn(Schedulers.computation())
                .map(result -> resolveKey(result));
        }

        /**
         * Relies on the result's key being the DownloadKey.Key set when the task was built, and
         * returns its value as the GUID.
         */
        private static String resolveKey(NetworkDownloader.NetworkDownloadResult result) throws Exception {
            return ((DownloadKey.Key) result.getKey()).getValue();
        }

        /**
         * Fetches metadata for all GUIDs, rejects bad responses, finds or builds a task per item,
         * then resolves to the first non-empty GUID among the results.
         */
        private Single<String> downloadGuidList(final boolean autoPlay) {
            return new FetchFilteredTask(guids, includeFilters)
                .setPriority(priority)
                .fetch()
                .observeOn(Schedulers.computation())
                .map(list -> checkGuidList(list))
                .map(list -> pinGuidList(autoPlay, list))
                .flatMap(list -> firstNonEmpty(list));
        }

        /**
         * An empty response fails as not found and any item with status 2 fails as too low. Status
         * 1 is not rejected here, unlike getDownloadUriByGuid.
         */
        private static List<MakeupItemMetadata> checkGuidList(List<MakeupItemMetadata> list) throws Exception {
            if (list.size() <= 0) {
                throw new YMKNetworkAPI.TemplateNotFoundException("downloadGuids response size is zero");
            }

            for (MakeupItemMetadata metadata : list) {
                if (metadata.getStatus() == 2) {
                    throw new YMKNetworkAPI.TemplateVersionTooLowException();
                }
            }

            return list;
        }

        /**
         * Builds or reuses one task per item under this object's lock. Once cancelled is set, the
         * loop returns the Singles made so far; example: a cancel after the first item leaves a
         * list of one.
         */
        private List<Single<String>> pinGuidList(boolean autoPlay, List<MakeupItemMetadata> list) throws Exception {
            List<Single<String>> downloads = new ArrayList<>();

            for (MakeupItemMetadata metadata : list) {
                NetworkTask task;
                // Shares the lock with isDownloading, so a task is either added before a cancel
                // sweeps the set or never created after it.
                synchronized (this) {
                    if (cancelled) {
                        return downloads;
                    }

                    task = FileDownloadTask.find(DownloadKey.Key.of(metadata.getGuid()));
                    if (task == null) {
                        DownloadBuilder builder = DownloadBuilder.forMetadata(metadata)
                            .setPriority(priority)
                            .setKey(DownloadKey.Key.of(metadata.getGuid()))
                            .setAutoStart(autoPlay)
                            .setIncludeFilters(includeFilters)
                            .setPersist(false)
                            .setSourceType(sourceType);
                        if (downloadingFlag) {
                            builder.pin();
                        }

                        task = builder.build();
                        handles.add(new HandleRestarter((MakeupDownloadHandle) task));
                    }

                    tasks.add(task);
                }
                // The Single is built outside the lock; the key value becomes the GUID for this
                // item.
                downloads.add(task.asSingle().observeOn(Schedulers.computation()).map(result -> resolveMetadataKey(result)));
            }

            return downloads;
        }

        private static String resolveMetadataKey(NetworkDownloader.NetworkDownloadResult result) throws Exception {
            return ((DownloadKey.Key) result.getKey()).getValue();
        }

        /**
         * Reduces the collected results to the first non-empty GUID; pickFirst does the choosing.
         */
        private static Single<String> firstNonEmpty(List<Single<String>> downloads) throws Exception {
            return SingleUtils.successfulAsList(downloads).map(strings -> pickFirst(strings));
        }

        /**
         * Example: results ["", "abc"] give "abc". An empty list, as left by an early cancel, or
         * only empty strings fail with DownloadFailedException.
         */
        private static String pickFirst(List<String> guids) throws Exception {
            for (String guid : guids) {
                if (!TextUtils.isEmpty(guid)) {
                    return guid;
                }
            }

            throw new YMKNetworkAPI.DownloadFailedException();
        }

        /**
         * Calls cancel on every task under the lock and returns true if any of them accepted it,
         * so calling this cancels the download. The outcome is stored in cancelled, which stops
         * pinGuidList from creating more tasks.
         */
        public boolean isDownloading() {
            boolean downloading;
            synchronized (this) {
                downloading = false;
                for (NetworkTask task : tasks) {
                    downloading |= task.cancel();
                }
            }

            cancelled = downloading;
            return downloading;
        }

        /** Cancels the download's tasks; true if any of them was still running. */
        public boolean cancel() {
            return isDownloading();
        }

        /**
         * Keeps the template's GUID; the filter's GUID is passed in but not used.
         */
        private static String resolveGuid(String guid, String filterGuid) throws Exception {
            return guid;
        }
    }

    /**
     * Options for a GuidDownload. Defaults: minimum version equal to TemplateUtils.VERSION, NORMAL
     * priority, DOWNLOAD source type, NO_OP parse listener, persist off and no filter.
     */
    public static final class DownloadOptions {
        private List<String> guids;
        private String guid;
        private boolean includeFilters;
        private boolean persist;
        private String filterGuid;
        private Consumer<NetworkDownloader.NetworkDownloadProgress> listener;
        private float minVersion;
        private NetworkTaskManager.TaskPriority priority;
        private YMKPrimitiveData.SourceType sourceType;
        private ParseListener parseListener;

        public DownloadOptions() {
            minVersion = TemplateUtils.VERSION;
            priority = NetworkTaskManager.TaskPriority.NORMAL;
            sourceType = YMKPrimitiveData.SourceType.DOWNLOAD;
            parseListener = MakeupDownloader.ParseListener.NO_OP;
        }

        /**
         * The usual entry point; the GUIDs are fetched as metadata unless setGuid is also called.
         */
        public static DownloadOptions fromGuids(List<String> guids) {
            return (new DownloadOptions()).setGuids(guids);
        }

        /**
         * Example: fromGuid(u, g) sets url to u and guids to [g], so downloadByGuid takes u as the
         * URI and keys the task and names its folder by g. The filterGuid field itself stays
         * unset, so no filter is downloaded. Arrays.asList gives a fixed-size list.
         */
        public static DownloadOptions fromGuid(String guid, String filterGuid) {
            return (new DownloadOptions()).setGuid(guid).setGuids(Arrays.asList(new String[]{filterGuid}));
        }

        public DownloadOptions setGuids(List<String> guids) {
            // Null is refused at once; an empty list is accepted here and rejected later by
            // download.
            this.guids = Checks.notNull(guids);
            return this;
        }

        public DownloadOptions setGuid(String guid) {
            this.guid = Checks.notNull(guid);
            return this;
        }

        public DownloadOptions setMinVersion(float minVersion) {
            this.minVersion = minVersion;
            return this;
        }

        public DownloadOptions setPersist(boolean persist) {
            this.persist = persist;
            return this;
        }

        public DownloadOptions setFilterGuid(String filterGuid) {
            this.filterGuid = filterGuid;
            return this;
        }

        public DownloadOptions setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public DownloadOptions setSourceType(YMKPrimitiveData.SourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public DownloadOptions setListener(Consumer<NetworkDownloader.NetworkDownloadProgress> listener) {
            this.listener = listener;
            return this;
        }

        public DownloadOptions setParseListener(ParseListener parseListener) {
            this.parseListener = parseListener;
            return this;
        }

        /**
         * Only captures the options; nothing is fetched or started until download is called.
         */
        public GuidDownload build() {
            return new GuidDownload(this);
        }
    }

    /**
     * Configures and builds a template download handle. build() chooses the single or batch
     * handle, starts it at once, optionally pins it and publishes its result on the shared stream.
     */
    public static final class DownloadBuilder {
        private NetworkDownload.Key key;
        private MakeupItemMetadata metadata;
        private URI uri;
        private NetworkTaskManager.TaskPriority priority;
        private boolean pinned;
        private NetworkStrategy strategy;
        private File folder;
        private int threadCount;
        private long metadataId;
        private boolean includeFilters;
        private boolean autoStart;
        private String categoryGuid;
        private boolean persist;
        private String filterGuid;
        private ParseListener parseListener;
        private List<String> guids;
        private YMKPrimitiveData.SourceType sourceType;

        /**
         * Defaults: DownloadKey.DEFAULT as key, EMPTY metadata, NORMAL priority, NO_OP strategy,
         * persist on, NO_OP parse listener and DOWNLOAD source type. Without setUri or metadata,
         * build fails in the handle constructor.
         */
        public DownloadBuilder() {
            key = DownloadKey.DEFAULT;
            metadata = MakeupItemMetadata.EMPTY;
            priority = NetworkTaskManager.TaskPriority.NORMAL;
            strategy = DownloadLookEventBuilder.NO_OP;
            persist = true;
            parseListener = MakeupDownloader.ParseListener.NO_OP;
            sourceType = YMKPrimitiveData.SourceType.DOWNLOAD;
        }

        /**
         * The folder comes from the metadata, and the metadata's URI is used unless setUri is also
         * called.
         */
        public static DownloadBuilder forMetadata(MakeupItemMetadata metadata) {
            // The connection count and the category id (setId, which the caller gives) keep their defaults.
            return (new DownloadBuilder()).setMetadata(metadata).setFolder(new File(DownloadFolderHelper.getDownloadFolder(metadata)));
        }

        public DownloadBuilder setMetadata(MakeupItemMetadata metadata) {
            this.metadata = Checks.notNull(metadata, "metadata can't be null");
            return this;
        }

        public DownloadBuilder setUri(URI uri) {
            this.uri = Checks.notNull(uri);
            return this;
        }

        public DownloadBuilder setId(long id) {
            this.metadataId = id;
            return this;
        }

        public DownloadBuilder setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = Checks.notNull(priority, "priority can't be null");
            return this;
        }

        /**
         * Same as setKey.
         */
        public DownloadBuilder key(NetworkDownload.Key key) {
            return setKey(key);
        }

        /** Builds and starts the task, as a handle that can be watched and cancelled. */
        public DownloadHandle startDownload() {
            return (DownloadHandle) build();
        }

        public DownloadBuilder setKey(NetworkDownload.Key key) {
            this.key = Checks.notNull(key, "key can't be null");
            return this;
        }

        /**
         * Pinned tasks are registered in DownloadUnitHolder under their key when build runs.
         */
        public DownloadBuilder pin() {
            pinned = true;
            return this;
        }

        /** The key the download is known (and, pinned, found again) by; {@link #setKey}. */
        public DownloadBuilder setDownloadKey(NetworkDownload.Key key) {
            return setKey(key);
        }

        /** The listener that reports the download's events once its template is parsed; {@link #setParseListener}. */
        public DownloadBuilder setEventBuilder(ParseListener listener) {
            return setParseListener(listener);
        }

        public DownloadBuilder setStrategy(NetworkStrategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public DownloadBuilder setFolder(File folder) {
            this.folder = Checks.notNull(folder);
            return this;
        }

        /**
         * Left at 0 unless set; the value goes unchanged to the downloader's maximum connection
         * count.
         */
        public DownloadBuilder setThreadCount(int threadCount) {
            this.threadCount = threadCount;
            return this;
        }

        public DownloadBuilder setIncludeFilters(boolean includeFilters) {
            this.includeFilters = includeFilters;
            return this;
        }

        /**
         * Becomes the handle's replace flag for parsing and for updating the look's filter.
         */
        public DownloadBuilder setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        /**
         * Becomes the source GUID passed to the template parser.
         */
        public DownloadBuilder setCategoryGuid(String categoryGuid) {
            this.categoryGuid = categoryGuid;
            return this;
        }

        /**
         * With persist off the handle writes no records after downloading; a caller must run
         * persist itself, as GuidDownload does through HandleRestarter.
         */
        public DownloadBuilder setPersist(boolean persist) {
            this.persist = persist;
            return this;
        }

        public DownloadBuilder setFilterGuid(String filterGuid) {
            this.filterGuid = filterGuid;
            return this;
        }

        public DownloadBuilder setParseListener(ParseListener listener) {
            this.parseListener = listener;
            return this;
        }

        /**
         * Becomes the GUID list passed to the template parser; left null unless set.
         */
        public DownloadBuilder setGuids(List<String> guids) {
            this.guids = guids;
            return this;
        }

        public DownloadBuilder setSourceType(YMKPrimitiveData.SourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        /**
         * Starts the download before returning, so any settings changed afterwards have no effect.
         * A constructor exception from a missing URI propagates to the caller before any
         * registration.
         */
        public NetworkTask build() {
            MakeupDownloader.MakeupDownloadHandle networkTask = MakeupDownloader.createHandle(this);
            networkTask.startTask(NetworkTaskManagerProvider.getNetworkTaskManager());
            if (pinned) {
                // Registration happens after the start, so a task cancelled or failed very early
                // is still registered under its key.
                DownloadUnitHolder.INSTANCE.register(key, networkTask);
            }

            // Every built handle reports its successful result to getResultStream's subscribers.
            MakeupDownloader.relay.subscribe(networkTask);
            return networkTask;
        }
    }

    /**
     * JSON shape of data_backup.json. The public field is what the mapper writes; the no-argument
     * constructor defaults to DOWNLOAD, which leaves the field set when a file is read back
     * without it.
     */
    @JsonKeep
    public static class SerializedSource {
        public String sourceType;

        SerializedSource() {
            this.sourceType = YMKPrimitiveData.SourceType.DOWNLOAD.name();
        }

        SerializedSource(YMKPrimitiveData.SourceType type) {
            this.sourceType = type.name();
        }
    }
}
