/*
 * Starts the network fetches that keep SKU, brand, banner, customer and preview-product data
 * current. loadSkuData fetches the category status first and fans out from its result: it updates
 * new-badge state, downloads generic SKUs either directly or after the SKU set list is stored,
 * fetches the brand list, banners and customer logos, and marks the extras badge once. Generic SKU
 * downloads are serialized through genericSkuRequest, which holds the running request and is
 * cleared when it finishes. ProductPreviewSync pages through preview SKU IDs, feeding each page to
 * SkuManager2 and caching the full list, while startProductPreviewSync reuses that cache until it
 * expires.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import android.app.Activity;
import android.text.TextUtils;

import com.cyberlink.beautycircle.model.Sku;
import com.cyberlink.beautycircle.model.network.NetworkCommon;
import com.cyberlink.beautycircle.model.network.NetworkProduct;
import com.perfectcorp.model.Model;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayNameResolver;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ads.AdUnitBundle;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.BannerRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CustomerInfoByAppResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupTreeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.state.NewBadgeState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ProductItemInfoUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuSetUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CacheSlot;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.MakeupImageLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ProductListHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.BannerPrefs;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.BannerUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.MakeupItemTreeManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;

public final class SkuRequester {
    /**
     * Holds the in-flight generic SKU observable, or null when none runs; downloadGenericSku sets
     * it only through compareAndSet from null, and onGenericSkuDownloadFinished resets it, so at
     * most one download is subscribed at a time.
     */
    private static final AtomicReference<io.reactivex.Observable<SkuResult<String>>> genericSkuRequest = new AtomicReference<>();

    static void loadBanners() {
        requestBanners();
    }

    public static void loadSkuData(final Activity activity) {
        new NetworkApi.FetchAllTask().fetch().subscribe(new Consumer<CategoryListResponse>() {
            @Override
            public void accept(CategoryListResponse statusResult) throws Exception {
                // With video consultation enabled, none of the follow-up work below runs,
                // including the badge update.
                if (VideoConsultationUtility.isEnabled()) {
                    return;
                }
                NetworkManager.getInstance().getNewBadgeState().updateStatus(statusResult);

                // Generic SKU downloads only start once the splash screen has started; in
                // consultation mode the direct call reaches downloadGenericSku, whose own
                // consultation check makes it return without downloading.
                if (SplashActivity.hasStarted()) {
                    if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode())
                    {
                        downloadGenericSku(statusResult);

                    }
                    else{
                        // doFinally runs the download whether the SKU set query succeeds or fails,
                        // so a failing set list is only logged and does not hold back the generic
                        // SKU download.
                        SkuSetUnit.querySkuSetListAndInsertToDB().doFinally(() -> downloadStatus(statusResult))
                                .subscribe(com.pf.common.rx.Observers.withErrorHandler(this::logSkuSetListError));
                    }
                }

                // statusResult is dereferenced below for its update times, so brands, banners and
                // customer logos are all skipped when it is null.
                if (statusResult != null) {
                    ProductListHelper.fetchItems().subscribe(new Consumer<BrandListResponse>() {
                        @Override
                        public void accept(BrandListResponse brandListResponse) throws Exception {

                            ProductListHelper.getInstance().setItems(brandListResponse.getBrands());
                            // An empty brand list triggers a count fetch keyed by the status's SKU
                            // update time, whose results and errors are ignored.
                            if (CollectionUtils.isEmpty(brandListResponse.getBrands())) {
                                refreshSkuState(statusResult.getSkuUpdateTime());
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Log.e("SkuRequester", "GetSkuBrandOrderHelper " + throwable);
                        }
                    });

                    // Request banner
                    loadBanners();
                    refreshPreviewUnit(statusResult.getCustomerUpdateTime());
                }

                MakeupImageLoader.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All).subscribe(new Consumer<MakeupTreeResponse>() {
                    @Override
                    public void accept(MakeupTreeResponse makeupTreeResponse) throws Exception {

                        // The extras badge is added only while HAS_SET_SEEN is unset; setting it
                        // to true right after means later makeup tree responses skip this block.
                        if (!PreferenceHelper.getBoolean("HAS_SET_SEEN", false)) {
                            List<NewBadgeState.BadgeItemType> list = new ArrayList<>();
                            list.add(NewBadgeState.BadgeItemType.ExtrasItem);

                            NetworkManager.getInstance().getNewBadgeState().updateBadgeItems(list);
                            PreferenceHelper.setBoolean("HAS_SET_SEEN", true);
                        }
                    }
                }, io.reactivex.internal.functions.Functions.emptyConsumer());
            }

            private void logSkuSetListError(Throwable throwable) throws Exception {
                Log.debug("SkuRequester", "Something wrong when querySkuSetListAndInsertToDB", throwable);
            }

            private void downloadStatus(CategoryListResponse statusResult) throws Exception {
                downloadGenericSku(statusResult);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e("SkuRequester", "GetStatus#onFailure", throwable);
            }
        });
    }

    /**
     * Starts the generic SKU download unless there is no status, the color-picker preview
     * downloader is active, a download is already held in genericSkuRequest, or either
     * consultation mode is on; when it skips, every flag is logged.
     */
    private static void downloadGenericSku(CategoryListResponse statusResult) {
        boolean statusResultIsNull = statusResult == null;
        boolean isPreviewMode = SkuDownloader.ColorPickerSkuDownloader.isActive();
        boolean stillDownloadingSku = genericSkuRequest.get() != null;
        boolean isVideoConsultationEnabled = VideoConsultationUtility.isEnabled();
        boolean isConsultationEnabled = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode();
        if (statusResultIsNull || isPreviewMode || stillDownloadingSku|| isVideoConsultationEnabled || isConsultationEnabled) {
            Log.debug("SkuManager", "statusResultIsNull = " + statusResultIsNull +
                    " isPreviewMode " + isPreviewMode + " stillDownloadingSku= " + stillDownloadingSku+" isVideoConsultationEnabled= "+isVideoConsultationEnabled+" isConsultationEnabled= "+isConsultationEnabled);
            return;
        }

        Log.debug("SkuManager", "start download generic sku");

        SkuTaskParams params = new SkuTaskParams.SkuTaskParamsBuilder()
                .displayName(DisplayNameResolver.resolveDisplayName())
                .priority(NetworkTaskManager.TaskPriority.LOW).build();

        final io.reactivex.Observable<SkuResult<String>> skuRequest = SkuManager2.getInstance().initGenericSku(statusResult, params);
        // The earlier get() check can race with another caller; compareAndSet lets only the first
        // caller store and subscribe its request, and the other returns without subscribing.
        if (!genericSkuRequest.compareAndSet(null, skuRequest)) {
            return;
        }
        // doFinally clears genericSkuRequest on success, error or disposal, so a later loadSkuData
        // can start a new download.
        skuRequest.doFinally(SkuRequester::onGenericSkuDownloadFinished)
                .subscribe(SkuRequester::onGenericSkuDownloadSuccess, SkuRequester::onGenericSkuDownloadFailed);

    }

    private static void onGenericSkuDownloadFinished() throws Exception {
        Log.debug("SkuManager", "download generic sku finish");
        genericSkuRequest.set(null);
    }

    private static void onGenericSkuDownloadFailed(Throwable throwable) throws Exception {
        Log.debug("SkuManager", "download generic sku failed", throwable);
    }

    private static void onGenericSkuDownloadSuccess(SkuResult<String> skuResult) throws Exception {
        Log.debug("SkuManager", "download generic sku success");
    }

    private static void refreshSkuState(long snapshotTime) {

        // Fire-and-forget count fetch: both the result and any error go to empty consumers.
        new NetworkApi.FetchCountTask(snapshotTime).fetch().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    private static void requestBanners() {
        new NetworkApi.FetchResultTask(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND, Value.getCountryCode()).fetch()
                .subscribe(new Consumer<ItemListResponse2>() {
                    @Override
                    public void accept(ItemListResponse2 brandListResponse) throws Exception {
                        // Maps each ad unit name to its banner list, skipping units with no
                        // banners; a later unit with the same name replaces an earlier one.
                        final Map adUnitToBannerMap = new HashMap<>();
                        for (AdUnitBundle adUnitBundle : brandListResponse.getResult()) {
                            if (!CollectionUtils.isEmpty(adUnitBundle.getBanners())) {
                                adUnitToBannerMap.put(adUnitBundle.getAdUnit().getName(), adUnitBundle.getBanners());
                            }
                        }
                        // The whole map is stored as one JSON string through BannerPrefs; an error
                        // response is only logged and stores nothing.
                        final String defaultLandingBannerList = BannerRequests.gson.toJson(adUnitToBannerMap);
                        BannerPrefs.saveDefaultLandingBrand(defaultLandingBannerList);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("SkuRequester", "requestGetBanners " + throwable);
                    }
                });
    }

    public static void startProductPreviewSync() {
        // Returns at once while a sync is running, so overlapping calls do not start a second
        // paging run.
        if (ProductPreviewSync.syncing) {
            return;
        }
        ProductPreviewSync.syncing = true;
        // An expired cache starts a network sync from offset 0; otherwise syncing is cleared at
        // once and the cached IDs are handed to SkuManager2 without any request.
        if (CacheSlot.PRODUCT_PREVIEW.isExpired()) {
            new ProductPreviewSync().startSync();
        } else {
            ProductPreviewSync.syncing = false;
            // Reuse the cached Sku list
            JSONArray cachedSkuIds = CacheSlot.PRODUCT_PREVIEW.getJsonArray();
            // The do/while(false) lets break skip the clear: a null cached array, or one whose
            // JSON text is empty, falls through to clearing the slot.
            do {
                if (cachedSkuIds != null) {
                    String jsonSkuIds = cachedSkuIds.toString();
                    if (!TextUtils.isEmpty(jsonSkuIds)) {
                        List<Sku.SkuId> list = Model.parseList(Sku.SkuId.class, jsonSkuIds);
                        SkuManager2.getInstance().addPreviewSkuIds(list);
                        break;
                    }
                }
                CacheSlot.PRODUCT_PREVIEW.clear();
            } while (false);
        }
    }

    private static void refreshPreviewUnit(long snapshotTime) {
        // Fetches customer info for the given update time and, unless video consultation is on,
        // downloads customer logos; errors are ignored.
        new NetworkApi.FetchMessageTask(snapshotTime).fetch().subscribe(new Consumer<CustomerInfoByAppResponse>() {
            @Override
            public void accept(CustomerInfoByAppResponse customerInfoByAppResponse) throws Exception {
                if (VideoConsultationUtility.isEnabled()) {
                    return;
                }
                ProductItemInfoUnit.downloadCustomerLogos();
            }
        }, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    public static class ProductPreviewSync {
        /**
         * Collects the IDs from every page of this sync so the full list can be cached once paging
         * ends.
         */
        private final List<Sku.SkuId> skuIds = new LinkedList<>();
        private static boolean syncing = false;
        /**
         * Decremented by every page request, successful or not, and only read on error; once it
         * reaches zero an error no longer restarts the sync.
         */
        private static int retriesLeft = 3;

        private void startSync() {
            // Pages hold up to 100 IDs each, starting at offset 0.
            requestPage(0, 100);
        }

        private void requestPage(final int offset, final int limit) {
            retriesLeft--;
            NetworkProduct.querySkuIds(offset, limit).done(new PromisedTask.TaskCallback<NetworkCommon.ResultList<Sku.SkuId>>() {
                @Override
                protected void onDone(NetworkCommon.ResultList<Sku.SkuId> result) {
                    handleResponse(result);
                }

                protected void handleResponse(NetworkCommon.ResultList<Sku.SkuId> response) {
                    if (response == null || response.results == null || response.totalSize == null) {
                        // A missing response, result list or total size is treated as a failure
                        // through fail with a fixed code, and nothing from that page is kept.
                        fail(-2147483644);
                        return;
                    }
                    skuIds.addAll(response.results);
                    // Each page is pushed to SkuManager2 as it arrives, so its IDs are usable
                    // before the whole sync ends.
                    SkuManager2.getInstance().addPreviewSkuIds(response.results);
                    // The next offset follows the count actually returned, e.g. offset 100 with
                    // 100 results gives 200; paging stops once it reaches totalSize or a page comes
                    // back empty.
                    int nextOffset = offset + response.results.size();
                    // Request next page
                    if (!response.results.isEmpty() && nextOffset < response.totalSize) {
                        requestPage(nextOffset, 100);
                    } else {
                        // Only the last page writes the cache, with a fresh timestamp and the IDs
                        // of every page; syncing is cleared last.
                        CacheSlot.PRODUCT_PREVIEW.updateTimestamp();
                        CacheSlot.PRODUCT_PREVIEW.put(Model.toJsonArray(skuIds));
                        Log.info("RequestProductPreview", "Done! total size is " + skuIds.size());
                        syncing = false;
                    }
                }

                @Override
                protected void onError(int errorCode) {
                    // Clearing syncing first lets the retry below pass the guard in
                    // startProductPreviewSync; while the cache is still expired, the retry builds
                    // a new ProductPreviewSync that starts again at offset 0, because IDs fetched
                    // so far were never cached.
                    syncing = false;
                    Log.e("RequestProductPreview", "query failed with offset=" + offset + " limit=" + limit + " errorCode=" + errorCode);
                    if (retriesLeft > 0) {
                        SkuRequester.startProductPreviewSync();
                    }
                }
            });
        }

        public static void resetPreviewCache() {
            // Clears both the cached ID list and the previews held by SkuManager2.
            CacheSlot.PRODUCT_PREVIEW.clear();
            SkuManager2.getInstance().clearProductPreviews();
        }
    }

}
