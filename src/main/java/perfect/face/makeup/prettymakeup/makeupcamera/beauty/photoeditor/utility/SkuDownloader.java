/*
 * Downloads a set of SKUs and then their series logos, reporting the outcome through a Guava
 * future; it also holds the static settings for consultation mode and colour picker mode. Each
 * subclass builds its Observable of per-SKU results in its own way: one batch call, chunks of 30,
 * metadata by language, or a single forced fetch. Every subclass hands that Observable to
 * subscribeSkuDownloads. That method advances an optional progress dialog, fails the whole run
 * unless every id in skuIds succeeded, downloads the series logos and then completes
 * downloadFuture. SkuListDownloader and ColorPickerSkuDownloader keep their mode settings in
 * static fields that mirror QuickLaunchPreferenceHelper. Their saveConfigAsync clears the earlier
 * settings before applying new ones on an io thread.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.app.Activity;
import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.callback.CallbackBinder;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.SkuDatabase;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuResult;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuTaskParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ProductItemInfoUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationLogger;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.CustomerLogoUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.ProgressDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.PhotoChooser;

public class SkuDownloader {
    /** The language of the colour picker's SKU config, as the looks panel asks for it. */
    public static final LanguageConfig INSTANCE = new LanguageConfig();

    /** Tells the language the colour picker's SKU config names (see {@link ColorPickerSkuDownloader}). */
    public static final class LanguageConfig {
        private LanguageConfig() {
        }

        /**
         * Holds no state. Each call reads ColorPickerSkuDownloader's current static config, so the
         * answers change whenever that config is saved or cleared.
         */
        public boolean hasLanguage() {
            return ColorPickerSkuDownloader.hasLanguage();
        }

        public String getLanguage() {
            return ColorPickerSkuDownloader.getLanguage();
        }
    }

    /**
     * The ids to download. Because this is a Set, duplicate ids collapse to one, and the success
     * check compares against its size. LanguageSkuDownloader fills it only when its download runs.
     */
    protected Set<String> skuIds = Sets.newHashSet();
    protected final Activity activity;
    /**
     * Completed once per instance by subscribeSkuDownloads. A SettableFuture keeps its first
     * result, so running download again on the same instance does not change what callers of this
     * future see.
     */
    protected final SettableFuture<Void> downloadFuture = SettableFuture.create();

    private ProgressDialog progressDialog;
    private final Set<String> failedSkuIds = Sets.newHashSet();
    /**
     * Counts results as they arrive. It is updated on the main thread and pushed into the progress
     * dialog.
     */
    private int completedCount;

    /**
     * The dialog maximum is the size of skuIds when this is called, so the ids must already be in
     * place; LanguageSkuDownloader never calls it.
     */
    protected void showProgressDialog() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMax(skuIds.size());
        progressDialog.show();
    }

    public ListenableFuture<Void> download(final boolean showProgressDialog) {
        return download(showProgressDialog, ConsultationModeUnit.ActionCallback.NONE);
    }

    /**
     * Downloads the SKUs and then their series logos.
     *
     * @param showProgressDialog indicates show a progress dialog
     * @param callback           notified for each downloaded SKU and when the download ends
     * @return future of downloads
     */
    public ListenableFuture<Void> download(final boolean showProgressDialog,
                                           final ConsultationModeUnit.ActionCallback callback) {
        if (showProgressDialog) {
            showProgressDialog();
        }
        // The base class downloads all ids in one SkuManager2.downloadSkus call. Each subclass
        // overrides this method with a different source.
        final Observable<SkuResult<String>>
                o = SkuManager2.getInstance().downloadSkus(skuIds);
        subscribeSkuDownloads(o, callback);
        return downloadFuture;
    }

    /**
     * Shared by every subclass. It subscribes at once and returns without waiting; the outcome
     * arrives only through downloadFuture.
     */
    void subscribeSkuDownloads(final Observable<SkuResult<String>> o,
                               final ConsultationModeUnit.ActionCallback callback) {
        // observeOn(mainThread) comes first, so the per-result step, the dialog updates and the
        // final callbacks all run on the main thread.
        o
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<SkuResult<String>>() {
                    @Override
                    public void accept(final SkuResult<String> result) throws Exception {
                        // onEnter fires and the count rises for every result, failed ones
                        // included. For example, three ids with one failure still reach progress
                        // 3.
                        callback.onEnter();
                        completedCount += 1;
                        if (progressDialog != null) {
                            progressDialog.setProgress(completedCount);
                        }
                    }
                })
                .toList()
                .map(new Function<List<SkuResult<String>>, Collection<String>>() {
                    @Override
                    public Collection<String> apply(final List<SkuResult<String>> results) throws Exception {
                        // toList waits for all results, so this runs once after the source
                        // completes. An error from the source goes straight to the error handler
                        // and skips this step.
                        final Collection<String> collection = new ArrayList<>();
                        for (final SkuResult<String> result : results) {
                            if (result.isSuccess()) {
                                collection.add(result.getResult());
                            } else {
                                Log.debugWithError("SkuDownloader", "download sku failed", result.getError());
                                ConsultationLogger
                                        .logDebugWithError("SkuDownloader", "download sku failed", result.getError());
                            }
                        }

                        // Any shortfall fails the whole run. For example, 5 ids with 4 successes
                        // throws DownloadFailedException, so no logos are fetched and
                        // downloadFuture receives the exception.
                        if (collection.size() != skuIds.size()) {
                            failedSkuIds.addAll(Collections2.filter(skuIds, new Predicate<String>() {
                                @Override
                                public boolean apply(String input) {
                                    return collection.contains(input);
                                }
                            }));
                            throw new YMKNetworkAPI.DownloadFailedException();
                        }

                        return collection;
                    }
                })
                .flatMap(new Function<Collection<String>, io.reactivex.SingleSource<Collection<String>>>() {
                    @Override
                    public io.reactivex.SingleSource<Collection<String>> apply(
                            final Collection<String> collection) throws Exception {
                        ConsultationLogger.logDebug("SkuDownloader", "download sku success");

                        // Looks up the stored metadata for each downloaded id, using options
                        // SkuController chooses per id, as input to the logo download.
                        final Collection<SkuMetadata> skuMetadataList = new ArrayList<>();
                        for (final String skuId : collection) {
                            final SkuMetadata skuMetadata = SkuManager2.getMetadataStore()
                                    .getMetadata(skuId, SkuController.getMetadataOption(skuId));
                            skuMetadataList.add(skuMetadata);
                        }

                        // Consultation mode uses CustomerLogoUnit and every other mode uses
                        // ProductItemInfoUnit. A logo error is only logged in doOnError and then
                        // still fails the run. After the logos complete, andThen passes the same
                        // id collection on.
                        return (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ?
                                CustomerLogoUnit.downloadSkuSeriesLogos(skuMetadataList) :
                                ProductItemInfoUnit.downloadSkuSeriesLogos(skuMetadataList))
                                .doOnComplete(new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        Log.debug("SkuDownloader", "finished download sku series logo");
                                        ConsultationLogger.logDebug("SkuDownloader", "finished download sku series logo");
                                    }
                                })
                                .doOnError(new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable e) throws Exception {
                                        ConsultationLogger.logDebugWithError("SkuDownloader", "failed download sku series logo", e);
                                    }
                                })
                                .andThen(io.reactivex.Single.fromCallable(new Callable<Collection<String>>() {
                                    @Override
                                    public Collection<String> call() throws Exception {
                                        return collection;
                                    }
                                }));
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs after both success and error, so onExit always pairs with the run.
                        // The dialog is dismissed only while it is showing and the permission
                        // check passes.
                        callback.onExit();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            if (PermissionChecker.of(activity).pass()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                })
                .subscribe(new Consumer<Collection<String>>() {
                    @Override
                    public void accept(final Collection<String> strings) throws Exception {
                        ConsultationLogger.logDebug("SkuDownloader", "download sku and logo finish");
                        // Success carries no value; callers learn only that all SKUs and logos
                        // finished.
                        downloadFuture.set(null);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable e) throws Exception {
                        ConsultationLogger.logDebugWithError("SkuDownloader", "download sku and logo failed", e);
                        downloadFuture.setException(e);
                    }
                });
    }

    /**
     * Copies the ids into the set; the list itself is not kept.
     */
    private SkuDownloader(final Activity activity, final List<String> skuIds) {
        this.activity = activity;
        this.skuIds.addAll(skuIds);
    }

    /**
     * Starts with no ids, for subclasses that collect them later.
     */
    private SkuDownloader(final Activity activity) {
        this(activity, Collections.<String>emptyList());
    }

    public static int getErrorResId(final Throwable e) {
        return getErrorResId(e, 0);
    }

    /**
     * Known template errors map to their own messages. Anything else gets defaultResId, or
     * network_not_available when that is 0. For example, an IOException with default 0 gives
     * network_not_available.
     */
    public static int getErrorResId(final Throwable e, final int defaultResId) {
        if (e instanceof YMKNetworkAPI.TemplateNotFoundException) {
            return R.string.common_error_item_does_not_exist;
        } else if (e instanceof YMKNetworkAPI.TemplateNotSupportException) {
            return R.string.Message_Dialog_update_app_to_try;
        } else if (e instanceof YMKNetworkAPI.TemplateOutOfDateException) {
            return R.string.Message_Dialog_link_out_of_date;
        }

        return defaultResId == 0 ? R.string.network_not_available : defaultResId;
    }

    /**
     * A cached result of the two preference checks. isConsultationFlag returns the value from the
     * last updateConsultationFlag call, and false if it was never called.
     */
    private static boolean sConsultationOrColorPicker = false;

    public static void updateConsultationFlag() {
        sConsultationOrColorPicker = QuickLaunchPreferenceHelper.isColorPickerModeEnabled()
                || QuickLaunchPreferenceHelper.isConsultationModeEnabled();
    }

    public static boolean isConsultationFlag() {
        return sConsultationOrColorPicker;
    }

    public static class SkuListDownloader extends SkuDownloader {

        public SkuListDownloader(final Activity activity, final Collection<String> skuIds) {
            // ImmutableList.copyOf takes a snapshot of the collection and throws on null elements.
            super(activity, ImmutableList.copyOf(skuIds));
        }

        @Override
        public ListenableFuture<Void> download(final boolean showProgressDialog,
                                               final ConsultationModeUnit.ActionCallback callback) {
            if (showProgressDialog) {
                showProgressDialog();
            }

            // Splits the ids into lists of at most 30: 65 ids become lists of 30, 30 and 5. Each
            // list is fetched with high priority and forced download. flatMap merges their results
            // as they arrive, and the later toList does not depend on that order.
            final Observable<SkuResult<String>> o = Observable.fromIterable(Lists.partition(ImmutableList.copyOf(skuIds), 30))
                    .flatMap(new Function<List<String>, ObservableSource<SkuResult<String>>>() {
                        @Override
                        public ObservableSource<SkuResult<String>> apply(final List<String> list) throws Exception {
                            final SkuTaskParams params = new SkuTaskParams.SkuTaskParamsBuilder()
                                    .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                                    .setForceDownload(true)
                                    .build();
                            return SkuManager2.getInstance().fetchSkus(list, params);
                        }
                    });

            subscribeSkuDownloads(o, callback);

            return downloadFuture;
        }

        public static class DownloadConfig {
            /**
             * All three strings are empty.
             */
            static final DownloadConfig DEFAULT = new DownloadConfigBuilder().build();

            public DownloadConfig(final DownloadConfigBuilder builder) {
                this.title = builder.title;
                this.subtitle = builder.subtitle;
                this.languageCode = builder.languageCode;
            }

            public final String title;
            public final String subtitle;
            public final String languageCode;

            public static class DownloadConfigBuilder {
                String title = "";
                String subtitle = "";
                String languageCode = "";

                public DownloadConfigBuilder setTitle(final String title) {
                    this.title = title;
                    return this;
                }

                public DownloadConfigBuilder setSubtitle(final String subtitle) {
                    this.subtitle = subtitle;
                    return this;
                }

                public DownloadConfigBuilder setLanguageCode(final String languageCode) {
                    this.languageCode = languageCode;
                    return this;
                }

                public DownloadConfig build() {
                    return new DownloadConfig(this);
                }
            }
        }

        /**
         * applyConfig replaces this and clearConfig resets it to DEFAULT; getConfig returns
         * whichever is current.
         */
        private static DownloadConfig sConfig = DownloadConfig.DEFAULT;

        /**
         * Written by applyConfig on an io thread; volatile makes that write visible to readers on
         * other threads.
         */
        private static volatile boolean sConsultationActive = false;

        /**
         * Lazy: nothing changes until the Completable is subscribed. Then applyConfig runs on
         * Schedulers.io().
         */
        public static io.reactivex.Completable saveConfigAsync(final DownloadConfig config) {
            return io.reactivex.Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    applyConfig(config);
                }
            }).subscribeOn(Schedulers.io());
        }

        private static void applyConfig(final DownloadConfig config) {
            // Clearing first deletes the previous package's SKU records while the old consultation
            // id is still stored.
            clearConfig();

            QuickLaunchPreferenceHelper.setConsultationModeEnabled(true);
            // The language code is stored as the consultation id. clearConfig later uses that id
            // as the guid of the SKU records it deletes.
            QuickLaunchPreferenceHelper.setConsultationId(config.languageCode);
            sConsultationActive = true;
            sConfig = config;
            // Calls YMKNetworkAPI.initServer and binds the result with CallbackBinder, then clears
            // the cached network and SKU data.
            CallbackBinder.bind(YMKNetworkAPI.initServer());
            CleanHelper.clearNetworkAndSkuData();
        }

        public static boolean isConsultationActive() {
            return sConsultationActive;
        }

        public static void clearConfig() {
            // Does nothing unless the consultation mode preference is on. When it is off, sConfig
            // and sConsultationActive are left unchanged.
            if (QuickLaunchPreferenceHelper.isConsultationModeEnabled()) {
                // The id is read before it is reset below. An empty id skips the database delete,
                // and requireNonNull throws if no writable database is returned.
                final String packageGuid = QuickLaunchPreferenceHelper.getConsultationId();
                if (!TextUtils.isEmpty(packageGuid)) {
                    SkuDatabase.SkuRecords.deleteByGuid(Objects.requireNonNull(AppContextHolder.getWritableDatabase()), packageGuid);
                }
                CleanHelper.clearNetworkAndSkuData();
                sConfig = DownloadConfig.DEFAULT;
                sConsultationActive = false;
                QuickLaunchPreferenceHelper.setConsultationId("");
                QuickLaunchPreferenceHelper.setConsultationModeEnabled(false);

            }
        }

        public static DownloadConfig getConfig() {
            return sConfig;
        }
    }

    public static class LanguageSkuDownloader extends SkuDownloader {
        /**
         * Metadata whose guids become skuIds when download runs.
         */
        private final Collection<SkuMetadata> skus;
        private final String language;

        public LanguageSkuDownloader(final Activity activity, final String language, final Collection<SkuMetadata> skus) {
            super(activity);
            this.language = language;
            this.skus = skus;
        }

        @Override
        public ListenableFuture<Void> download(final boolean showProgressDialog,
                                               final ConsultationModeUnit.ActionCallback callback) {
            // showProgressDialog is ignored, so no dialog is shown. The trace span closes once the
            // ids are collected and startDownload has subscribed, not when the downloads finish.
            final DebugTrace.TraceSpan span = DebugTrace.begin("SkuDownloader", "downloadSku with language " + language);
            ConsultationLogger.logDebug("SkuDownloader", "downloadSku with language " + language);

            // collectSkuIds runs first so that skuIds is full before subscribeSkuDownloads checks
            // that every id succeeded. An error thrown there reaches downloadFuture.setException.
            io.reactivex.Single.just(skus)
                    .map(this::collectSkuIds)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(span::close)
                    .subscribe(collection -> startDownload(callback, collection), downloadFuture::setException);

            return downloadFuture;
        }

        private Collection collectSkuIds(final Collection collection) throws Exception {
            // Adds each metadata guid to skuIds and passes the collection on unchanged.
            skuIds.addAll(Collections2.transform(collection, SkuMetadata::getGuid));
            return collection;
        }

        private void startDownload(final ConsultationModeUnit.ActionCallback callback, final Collection collection) throws Exception {
            // All three conditions must hold. For example, on the test server with consultation
            // already activated, ignoreStatus is false.
            final boolean isConsultationDemo = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() &&
                    YMKNetworkAPI.isTestServer() &&
                    !ConsultationModeUnit.isActivated();
            final boolean ignoreStatus = isConsultationDemo;
            ConsultationLogger.logDebug("SkuDownloader", "start download sku, ignoreStatus=" + ignoreStatus +
                    ", consultation enable=" + QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() +
                    ", isTestServer=" + YMKNetworkAPI.isTestServer() +
                    ", isActivate=" + ConsultationModeUnit.isActivated());

            final SkuTaskParams params = new SkuTaskParams.SkuTaskParamsBuilder()
                    .setPriority(NetworkTaskManager.TaskPriority.LOW)
                    .setIgnoreStatus(ignoreStatus)
                    .setLanguage(language)
                    .build();

            // Fetches metadata in the chosen language at low priority, unlike the high-priority
            // forced fetches of the other subclasses.
            final Observable<SkuResult<String>>
                    o = SkuManager2.getInstance().downloadSkuMetadata(collection, params, true);
            subscribeSkuDownloads(o, callback);
        }
    }

    public static final class ColorPickerSkuDownloader extends SkuDownloader {

        public ColorPickerSkuDownloader(Activity activity, List<String> skuEntries) {
            super(activity, skuEntries);
        }

        @Override
        public ListenableFuture<Void> download(final boolean showProgressDialog,
                                               final ConsultationModeUnit.ActionCallback callback) {
            if (showProgressDialog) {
                showProgressDialog();
            }

            final SkuTaskParams params = new SkuTaskParams.SkuTaskParamsBuilder()
                    .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                    .setForceDownload(true)
                    .build();

            // All ids go into one fetchSkus call, with high priority and forced download and no
            // chunking.
            final Observable<SkuResult<String>>
                    o = SkuManager2.getInstance().fetchSkus(skuIds, params);
            subscribeSkuDownloads(o, callback);

            return downloadFuture;
        }

        /**
         * Follows the same lazy pattern as SkuListDownloader.saveConfigAsync: applyConfig runs on
         * Schedulers.io() once the Completable is subscribed.
         */
        public static io.reactivex.Completable saveConfigAsync(final ColorPickerConfig config) {
            return io.reactivex.Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    applyConfig(config);
                }
            }).subscribeOn(Schedulers.io());
        }

        private static void applyConfig(ColorPickerConfig config) {
            // Clearing first drops the picker states, session and photos of any earlier config.
            // Normal mode is then turned off while picker mode is on.
            clearConfig();

            QuickLaunchPreferenceHelper.setColorPickerModeEnabled(true);
            QuickLaunchPreferenceHelper.setNormalModeEnabled(false);

            sColorPickerActive = true;

            sConfig = config;
            CallbackBinder.bind(YMKNetworkAPI.initServer());
            CleanHelper.clearNetworkAndSkuData();
            PhotoChooser.clearPhotos();
        }

        public static class ColorPickerConfig {
            static final ColorPickerConfig DEFAULT = new ColorPickerConfigBuilder().build();

            public ColorPickerConfig(ColorPickerConfigBuilder builder) {
                consoleEnv = builder.consoleEnv;
                // The list fields are copied into immutable lists, so later changes to the
                // builder's lists do not reach the config. copyOf throws on null elements.
                skuIds = ImmutableList.copyOf(builder.skuIds);
                skuSetGuids = ImmutableList.copyOf(builder.skuSetGuids);
                newPicker = builder.newPicker;
                language = builder.language;
                ignoreStatus = builder.ignoreStatus;
                // An empty priority list becomes Collections.emptyList() instead of a copy.
                if (!CollectionUtils.isEmpty((Collection<?>) builder.prioritySkus)) {
                    prioritySkus = ImmutableList.copyOf(builder.prioritySkus);
                } else {
                    prioritySkus = Collections.emptyList();
                }
            }

            final List<String> skuIds;

            /**
             * The SKU sets the picker edits; empty when it edits single SKUs.
             */
            final List<String> skuSetGuids;

            /**
             * Whether the picker shows the separate adjust and upload buttons.
             */
            final boolean newPicker;

            /**
             * Empty unless the builder was given a non-empty list.
             */
            final List<String> prioritySkus;

            final ColorPickerUnit.ConsoleEnv consoleEnv;

            final String language;

            final boolean ignoreStatus;

            public static class ColorPickerConfigBuilder {
                /**
                 * Defaults are the NONE environment, empty lists, an empty language and both flags
                 * false; DEFAULT holds exactly these values.
                 */
                ColorPickerUnit.ConsoleEnv consoleEnv = ColorPickerUnit.ConsoleEnv.NONE;
                List<String> skuIds = Collections.emptyList();
                List<String> skuSetGuids = Collections.emptyList();
                boolean newPicker;
                String language = "";
                List<String> prioritySkus = Collections.emptyList();
                boolean ignoreStatus;

                public ColorPickerConfigBuilder setConsoleEnv(ColorPickerUnit.ConsoleEnv consoleEnv) {
                    this.consoleEnv = consoleEnv;
                    return this;
                }

                public ColorPickerConfigBuilder setSkuIds(List<String> skuIds) {
                    this.skuIds = skuIds;
                    return this;
                }

                public ColorPickerConfigBuilder setSkuSetGuids(List<String> skuSetGuids) {
                    this.skuSetGuids = skuSetGuids;
                    return this;
                }

                public ColorPickerConfigBuilder setNewPicker(boolean newPicker) {
                    this.newPicker = newPicker;
                    return this;
                }

                public ColorPickerConfigBuilder setLanguage(String language) {
                    this.language = language;
                    return this;
                }

                public ColorPickerConfigBuilder setIgnoreStatus(boolean ignoreStatus) {
                    this.ignoreStatus = ignoreStatus;
                    return this;
                }

                public ColorPickerConfigBuilder setPrioritySkus(List<String> prioritySkus) {
                    this.prioritySkus = prioritySkus;
                    return this;
                }

                public ColorPickerConfig build() {
                    return new ColorPickerConfig(this);
                }
            }
        }

        /**
         * The current picker configuration. Every static getter below reads it, so they return
         * DEFAULT values after clearConfig.
         */
        private static ColorPickerConfig sConfig = ColorPickerConfig.DEFAULT;

        private static volatile boolean sColorPickerActive = false;

        public static boolean isActive() {
            return sColorPickerActive;
        }

        public static void clearConfig() {
            // Guarded by the preference: when colour picker mode is off, nothing is reset,
            // sColorPickerActive included.
            if (QuickLaunchPreferenceHelper.isColorPickerModeEnabled()) {
                sColorPickerActive = false;
                sConfig = ColorPickerConfig.DEFAULT;

                // Turns normal mode back on, reversing what applyConfig set.
                QuickLaunchPreferenceHelper.setColorPickerModeEnabled(false);
                QuickLaunchPreferenceHelper.setNormalModeEnabled(true);

                ColorPickerManager.getInstance()
                        .clearStates();
                ColorPickerSession.getInstance()
                        .clear();
                CleanHelper.clearNetworkAndSkuData();
                PhotoChooser.clearPhotos();
            }
        }

        public static ColorPickerUnit.ConsoleEnv getConsoleEnv() {
            return sConfig.consoleEnv;
        }

        /** The console environment the picker's SKU sets are uploaded to; same as {@link #getConsoleEnv()}. */
        public static ColorPickerUnit.ConsoleEnv getType() {
            return getConsoleEnv();
        }

        public static List<String> getSkuIds() {
            return sConfig.skuIds;
        }

        public static List<String> getSkuSetGuids() {
            return sConfig.skuSetGuids;
        }

        public static boolean isNewPicker() {
            return sConfig.newPicker;
        }

        public static List<String> getPrioritySkus() {
            return ColorPickerSkuDownloader.sConfig.prioritySkus;
        }

        public static String getLanguage() {
            return sConfig.language;
        }

        public static boolean isIgnoreStatus() {
            return sConfig.ignoreStatus;
        }

        public static boolean hasLanguage() {
            // False until a config with a non-empty language is applied.
            return !TextUtils.isEmpty(sConfig.language);
        }
    }
}
