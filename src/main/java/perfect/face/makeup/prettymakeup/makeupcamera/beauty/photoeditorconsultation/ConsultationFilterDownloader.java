/*
 * Fetches the store's camera filter for the consultation brand and store, keeps one downloaded
 * copy under a fixed download folder, and remembers its path in quick-launch preferences.
 * downloadFilters chains a store-setting request, a metadata lookup for the filter guids, and a
 * FilterDownloadTask that reuses the cached file when it still exists. FilterCache ties the folder
 * to the preference-backed path through FilterCacheCallbacks, and getFilterPath and
 * clearFilterCache read or wipe that same state. countFilters reports 0 or 1 for progress counting
 * without downloading anything.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.text.TextUtils;

import com.pf.common.android.DeviceUtils;
import com.pf.common.network.download.DownloadResult;
import com.pf.common.network.downloader.DownloadTaskBuilder;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.StreamUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.template.TemplateMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuCache;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi.FetchMakeupTask;

public final class ConsultationFilterDownloader {

    public static Completable downloadFilters(final ConsultationModeUnit.SimpleListener listener) {
        String brandId = ConsultationModeUnit.getSetting().getBrandId();
        String storeId = ConsultationModeUnit.getStoreId();
        // Both ids are needed by the store-setting request, so either one being empty fails
        // immediately without a network call.
        if (TextUtils.isEmpty(brandId) || TextUtils.isEmpty(storeId)) {
            return Completable.error(new RuntimeException("brand and store id should not be empty"));
        }

        // ALWAYS_NETWORK makes the store setting come from the server rather than a cache; the
        // final doFinally calls the listener on completion, error or disposal, so the caller
        // proceeds even when a step failed.
        return new FetchMakeupTask(brandId, storeId)
                .setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .build()
                .doOnError(ConsultationFilterDownloader::logStoreSettingError)
                .flatMap(response -> fetchFilterTemplates(brandId, storeId, response))
                .flatMapCompletable(new Function<Collection<TemplateMetadata>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(final Collection<TemplateMetadata> collection) throws Exception {
                        // Only the first metadata entry is downloaded; an empty collection, or a
                        // first entry whose URI is null or has an empty path, completes without
                        // downloading.
                        if (!CollectionUtils.isEmpty(collection) && !isInvalidUri(collection.iterator().next().getDownloadUri())) {
                            TemplateMetadata metadata = collection.iterator().next();
                            String downloadUrl = metadata.getDownloadUri().toString();
                            ConsultationModeUnit.log("Test_Log","begin download live frame with type= " + metadata.getType() + ", download url=" + downloadUrl);
                            // A new FilterCache is built for each download, but its state lives in
                            // the folder and the preference, so it sees what earlier calls stored.
                            return new FilterDownloadTask(downloadUrl, createFilterCache()).fetch().ignoreElement();
                        } else {
                            return Completable.complete();
                        }
                    }

                    private boolean isInvalidUri(final URI uri) {
                        return uri == null || TextUtils.isEmpty(uri.getPath());
                    }
                }).doOnError(ConsultationFilterDownloader::logFilterFailure)
                .doFinally(listener::onEnter);
    }

    private static void logStoreSettingError(final Throwable e) throws Exception {
        ConsultationModeUnit.logError("Test_Log","getBrandStoreSetting error",e);
    }

    private static SingleSource fetchFilterTemplates(final String brandId, final String storeId, final StoreSettingResponse response) throws Exception {
        // The SKU manager is updated from the cached brand store setting before the guids are
        // checked, so this happens even when the call then fails for lack of guids.
        SkuManager2.getInstance().setSkuResponse(SkuCache.getBrandStoreSetting(brandId, storeId));

        List<String> guids;
        boolean isTablet = DeviceUtils.isTablet();
        // Tablets prefer the high-resolution guids and fall back to the normal list, while phones
        // do the reverse, so either device type gets the other list when its own is empty.
        if (isTablet) {
             guids = pickGuids(response.getFilterHighResolutionGuids(), response.getFilterGuids());
        } else {
            guids = pickGuids(response.getFilterGuids(), response.getFilterHighResolutionGuids());
        }
        if (CollectionUtils.isEmpty(guids)) {
            return Single.error(new IllegalArgumentException("no filter guids"));
        }

        ConsultationModeUnit.log("Test_Log","get live frame is tablet: " + isTablet + " with guids " + guids);
        return new CollageTemplateRequest.GuidsRequest(guids, brandId).fetch();
    }

    private static void logFilterFailure(final Throwable t) throws Exception {
        ConsultationModeUnit.logError("Test_Log","downloadFilter failed",t);
    }

    /**
     * Returns listA unless it is empty; e.g. an empty listA and a listB holding two guids gives
     * listB, and when both are empty listB is returned and the caller then rejects it.
     */
    private static List<String> pickGuids(final List<String> listA,
                                          final List<String> listB) {
        return CollectionUtils.isEmpty(listA) ? listB : listA;
    }

    /**
     * Yields 0 without a request when either id is missing; otherwise the count depends only on
     * the normal-resolution filter guids in the store setting.
     */
    static Single<Integer> countFilters() {
        String brandId = ConsultationModeUnit.getSetting().getBrandId();
        String storeId = ConsultationModeUnit.getStoreId();
        if (TextUtils.isEmpty(brandId) || TextUtils.isEmpty(storeId)) {
            return Single.just(0);
        } else {
            return RequestBuilderHelper.b(brandId, storeId)
                    .execute(NetworkTaskManagerProvider.getNetworkTaskManager(), Schedulers.io())
                    .map(ConsultationFilterDownloader::resolveCount);
        }
    }

    private static Integer resolveCount(final StoreSettingResponse response) throws Exception {
        // At most one filter is ever downloaded, so any non-empty guid list counts as 1.
        return CollectionUtils.isEmpty(response.getFilterGuids()) ? 0 : 1;
    }

    public static String getFilterPath() {
        final File filterFile = getFilterFile();
        // An empty string stands for no cached filter, which is the case when the stored path does
        // not point to an existing file.
        return filterFile != null ? filterFile.getAbsolutePath() : "";
    }

    /**
     * Returns a lazy Completable: nothing is deleted until it is subscribed, and the work then
     * runs on the io scheduler.
     */
    public static Completable clearFilterCache() {
        return createFilterCache().clear()
                .subscribeOn(Schedulers.io());
    }

    private static File getFilterFile() {
        return createFilterCache().getExistingFile();
    }

    private static FilterCache createFilterCache() {
        // Every call builds a fresh instance over the same folder and the same preference entry,
        // so instances never diverge.
        return new FilterCache(new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_filter/CAMERA_FILTER"),
                new FilterCacheCallbacks() {
                    @Override
                    public String getCachedPath() {
                        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.getFilterPath();
                    }

                    @Override
                    public void setCachedPath(final String path) {
                        QuickLaunchPreferenceHelper.QuickLaunchDefaults.setFilterPath(path);
                    }

                    @Override
                    public void clearCachedPath() {
                        QuickLaunchPreferenceHelper.QuickLaunchDefaults.clearFilterPath();
                    }
                });
    }

    private static final class FilterDownloadTask {
        private final FilterCache cache;
        private final String url;

        FilterDownloadTask(final String url, final FilterCache cache) {
            this.url = Objects.requireNonNull(url);
            this.cache = Objects.requireNonNull(cache);
        }

        /**
         * Resolves to the local path of the filter, downloading only when needed; the directory is
         * captured when fetch() is called, and the checks run at subscription.
         */
        Single<String> fetch() {
            return Single.just(cache.getDirectory())
                    .flatMap(new Function<File, SingleSource<String>>() {
                        @Override
                        public SingleSource<String> apply(final File input) throws Exception {
                            File downloadDir = input;
                            final File importedFile = cache.getExistingFile();
                            // A download happens when the folder is missing, no stored path points
                            // to a file, or that file is gone; otherwise the stored path is
                            // returned without network access.
                            if (!downloadDir.exists() || importedFile == null || !importedFile.exists()) {
                                return downloadFile(downloadDir).map(new Function<String, String>() {
                                    @Override
                                    public String apply(final String path) throws Exception {
                                        // The stored path is the download result path plus the
                                        // URL's base name, e.g. a URL ending in frame.zip appends
                                        // /frame; the path is persisted before being emitted.
                                        final String resultPath = path + "/" + fileName();
                                        cache.storePath(resultPath);
                                        return resultPath;
                                    }

                                    private String fileName() {
                                        return FilenameUtils.getBaseName(url);
                                    }
                                });
                            } else {
                                return Single.just(importedFile.getPath());
                            }
                        }

                        // The file is fetched into downloadDir through a temporary cache file
                        // derived from the URI, and the Single emits the path of the resulting
                        // file.
                        private Single<String> downloadFile(final File downloadDir) throws IOException {
                            final URI uri = URI.create(url);
                            return new DownloadTaskBuilder()
                                    .url(uri)
                                    .cacheFile(DownloadFolderHelper.createTempDownloadFile(uri))
                                    .folder(downloadDir)
                                    .build(NetworkTaskManagerProvider.getNetworkTaskManager())
                                    .start()
                                    .map(this::getResultPath);
                        }

                        private String getResultPath(final DownloadResult response) throws Exception {
                            return response.getFile().getPath();
                        }
                    });
        }
    }

    private static final class FilterCache {
        private final File directory;
        private final FilterCacheCallbacks callbacks;

        FilterCache(final File directory, final FilterCacheCallbacks callbacks) {
            this.directory = Objects.requireNonNull(directory);
            this.callbacks = Objects.requireNonNull(callbacks);
        }

        File getDirectory() {
            return directory;
        }

        /**
         * Returns null when the stored path names no existing file; getCachedPath must not return
         * null, because new File(null) throws.
         */
        File getExistingFile() {
            final File file = new File(callbacks.getCachedPath());
            return file.exists() ? file : null;
        }

        public void storePath(final String dir) {
            callbacks.setCachedPath(dir);
        }

        /**
         * Clears the preference entry first and then deletes the whole folder, including any
         * downloaded filter.
         */
        Completable clear() {
            return Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    callbacks.clearCachedPath();
                    StreamUtils.deleteRecursively(directory);
                }
            });
        }
    }

    /**
     * Keeps FilterCache independent of where the path is persisted; createFilterCache maps the
     * three operations to the quick-launch filter path preference.
     */
    interface FilterCacheCallbacks {
        String getCachedPath();

        void setCachedPath(String path);

        void clearCachedPath();
    }
}
