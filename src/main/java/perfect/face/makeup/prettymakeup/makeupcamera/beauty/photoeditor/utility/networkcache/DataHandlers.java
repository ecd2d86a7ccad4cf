/*
 * Groups the cache strategies the network layer uses, each a CacheStrategies.Strategy with three
 * calls: getCacheConfig sets whether a refresh is forced, getFromCache returns the stored result
 * as an immediate future or a failed one on a miss, and updateCache stores a network response and
 * turns it into the result. Abstract bases hand storage to CacheProviders helpers or a CacheSlot.
 * Other handlers write to SQLite through DAOs, to preference stores or to BcDatabase, and a set of
 * pass-through handlers never store anything. Some state is shared between handlers: the status
 * cache written by StatusDataHandler is read by TreeDataHandler and NoticeDataHandler, and the
 * language keys in PreferenceHelper decide whether makeup rows are still valid.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache;

import static com.pf.common.base.Checks.requireNonNull;

import android.database.sqlite.SQLiteDatabase;

import com.cyberlink.beautycircle.BcSettings;
import com.cyberlink.beautycircle.model.database.BcDatabase;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.Collections2;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.Cache;
import com.perfectcorp.model.Model;
import com.pf.common.cache.ModifiedTimestamp;
import com.pf.common.cache.core.CacheConfig;
import com.pf.common.cache.core.JsonCache;
import com.pf.common.cache.core.ObjectCache;
import com.pf.common.database.SettingStore;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKDbTransaction;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.CursorUtil;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.BeautyFilmMetadataDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.Category;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.CategoryDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.CategoryEntity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.YmkFilm;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.contest.ContestDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.eventtemplate.TemplateEntry;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupCategory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupCategoryDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.BannerRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandPayloadResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryPageResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CollectionResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ColorCodeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ContestListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CustomerInfoByAppResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.DetailResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.DeviceInfoResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.FilmListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GetSubscriptionIdsResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GuidListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GuidListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.PostIdsResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.LuxuryStatusResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupCategoryResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupTreeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.NoticeListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.PageListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.AlbumCountResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.PageListResponse.PageLookup;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProductResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProfileResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.AdUnitResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.RecommendationResult;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ShoppingLinkResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UploadFileResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UrlListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.BrandItemEnvelope;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.BrandPayload;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.ProductListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.SkinCareListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.state.NewBadgeState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuCache;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CacheSlot;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ModifiedDateCacheUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.BannerPrefs;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.BannerUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapPurchaseHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.BeautyTipCategoryActivity;

public final class DataHandlers {

    // --------------------------- abstract class -----------------------------------------------
    abstract static class JsonBackedHandler<Result, NetworkResponse> extends CacheStrategies.Strategy<Result, NetworkResponse> {
        /**
         * The one persisted slot behind all three calls. getCacheConfig reads its expiry,
         * getFromCache reads its value and updateCache writes both value and timestamp.
         */
        private final CacheSlot slot;

        JsonBackedHandler(CacheSlot slot) {
            // A null slot is rejected here, when the handler is built, rather than later on the
            // first cache read.
            this.slot = requireNonNull(slot);
        }

        /**
         * Parses the text of the slot value back into a result. It may throw, because getFromCache
         * turns any throwable into a failed future.
         */
        protected abstract Result fromString(String s);

        /**
         * Builds the value updateCache returns from the network response. The JSON written to the
         * slot is not involved.
         */
        protected abstract Result toResult(NetworkResponse networkResponse);

        /**
         * Gives the JSON that is written into the slot. Whatever it returns must later parse
         * through fromString to read back as a hit.
         */
        protected abstract JSONObject toJson(NetworkResponse networkResponse);


        @Override
        public final CacheConfig getCacheConfig() {
            // forceRefresh follows slot.isExpired() directly, so a slot whose timestamp has
            // expired forces a refresh whether or not it still holds a value.
            return new CacheConfig.Builder().forceRefresh(slot.isExpired()).build();
        }

        @Override
        public final ListenableFuture<Result> getFromCache() {
            try {
                // A slot with no value fails with a NullPointerException, not a
                // CacheMissingException, so callers that check the exception type see a different
                // class from the helper-based handlers.
                if (slot.getValue() != null) {
                    Result result = fromString(slot.getValue().toString());
                    return Futures.immediateFuture(result);
                } else {
                    return Futures.immediateFailedFuture(new NullPointerException());
                }
            } catch (Throwable e) {
                // Parse errors from fromString, including checked exceptions that subclasses
                // rethrow through ExceptionUtils.propagate, end up here as a failed future instead
                // of escaping the call.
                return Futures.immediateFailedFuture(e);
            }
        }

        @Override
        public final Result updateCache(NetworkResponse networkResponse) {
            JSONObject json = toJson(networkResponse);
            // The order is put, then timestamp, then convert. If put throws, the timestamp is not
            // advanced, so the slot keeps its old expiry and its old value.
            slot.put(json);
            slot.updateTimestamp();
            return toResult(networkResponse);
        }
    }



    /**
     * Reads and writes go through the helper. updateCache is not final, so subclasses such as
     * NoticeDataHandler and StatusDataHandler can wrap it with extra steps before or after the
     * store.
     */
    public abstract static class BaseHelperHandler<Result, NetworkResponse, HELPER extends CacheProviders.CacheHelper<Result, NetworkResponse>> extends CacheStrategies.Strategy<Result, NetworkResponse> {
        private final HELPER helper;

        /**
         * There is no null check on the helper here. A null helper shows up as a failed future
         * from getFromCache, where the NPE is caught, and as a thrown NPE from updateCache.
         */
        BaseHelperHandler(HELPER helper) {
            this.helper = helper;
        }

        @Override
        public final ListenableFuture<Result> getFromCache() {
            try {
                // A null from helper.load() is treated as a miss and reported as
                // CacheMissingException. Any exception thrown by load becomes a failed future
                // carrying that exception.
                Result result = helper.load();
                if (result != null) {
                    Log.debug("DataHandlers", "[" + this.getClass().getName() + "]getFromCache:" + result);
                    return Futures.immediateFuture(result);
                } else {
                    return Futures.immediateFailedFuture(new CacheMissingException());
                }
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(e);
            }
        }

        @Override
        public Result updateCache(NetworkResponse networkResponse) {
            Log.debug("DataHandlers", "[" + this.getClass().getName() + "]updateCache:" + networkResponse);
            // The returned value is whatever helper.store builds from the response, so the result
            // may differ from the network object passed in.
            return helper.store(networkResponse);
        }
    }


    /**
     * Helper-backed base whose config comes from the keyed JSON cache's getConfig(). The
     * subclasses differ mainly in the helper type and in which config accessor of the cache they
     * read.
     */
    public abstract static class ProviderBaseHandler<Result extends BaseResponse2, NetworkResponse extends BaseResponse2> extends
            BaseHelperHandler<Result, NetworkResponse, CacheProviders.KeyedJsonCacheHelper<Result, NetworkResponse>> {
        /**
         * The same helper object that was passed to super, kept here with its concrete type so
         * that subclasses can reach getCache() and key.
         */
        protected final CacheProviders.KeyedJsonCacheHelper<Result, NetworkResponse> helper;

        ProviderBaseHandler(CacheProviders.KeyedJsonCacheHelper<Result, NetworkResponse> helper) {
            super(helper);
            this.helper = helper;
        }

        @Override
        public CacheConfig getCacheConfig() {
            return helper.getCache().getConfig();
        }
    }

    /**
     * Same pattern, but the config comes from the JSON cache's getRefreshConfig() instead of
     * getConfig().
     */
    public abstract static class ProviderHandler<Result extends BaseResponse2, NetworkResponse extends BaseResponse2> extends
            BaseHelperHandler<Result, NetworkResponse, CacheProviders.JsonCacheHelper<Result, NetworkResponse>> {
        protected final CacheProviders.JsonCacheHelper<Result, NetworkResponse> helper;

        ProviderHandler(CacheProviders.JsonCacheHelper<Result, NetworkResponse> helper) {
            super(helper);
            this.helper = helper;
        }

        @Override
        public CacheConfig getCacheConfig() {
            return helper.getCache().getRefreshConfig();
        }
    }

    /**
     * Same pattern over a Gson-backed helper, with the config taken from getDefaultConfig().
     */
    public abstract static class ResultHandler<Result, NetworkResponse> extends
            BaseHelperHandler<Result, NetworkResponse, CacheProviders.GsonCacheHelper<Result, NetworkResponse>> {
        protected final CacheProviders.GsonCacheHelper<Result, NetworkResponse> helper;

        protected ResultHandler(CacheProviders.GsonCacheHelper<Result, NetworkResponse> helper) {
            super(helper);
            this.helper = helper;
        }

        @Override
        public CacheConfig getCacheConfig() {
            return helper.getCache().getDefaultConfig();
        }
    }

    /**
     * Same pattern over a keyed Gson helper, with the config taken from getConfig().
     */
    public abstract static class HelperDataHandler<Result, NetworkResponse> extends BaseHelperHandler<Result, NetworkResponse, CacheProviders.KeyedGsonCacheHelper<Result, NetworkResponse>> {
        protected final CacheProviders.KeyedGsonCacheHelper<Result, NetworkResponse> helper;

        HelperDataHandler(CacheProviders.KeyedGsonCacheHelper<Result, NetworkResponse> helper) {
            super(helper);
            this.helper = helper;
        }

        @Override
        public CacheConfig getCacheConfig() {
            return helper.getCache().getConfig();
        }
    }

    // --------------------------------------------------------------------------------------------

    static final class ExpiringHandler
            extends ProviderBaseHandler<CustomerInfoResponse, CustomerInfoResponse> {
        /**
         * The same key handed to CustomerInfoCacheHelper. isExpired uses it to check whether an
         * entry is present.
         */
        private final String key;

        ExpiringHandler(String key) {
            super(new CacheProviders.CustomerInfoCacheHelper(key));
            this.key = key;
        }

        /**
         * Replaces the helper's config with one whose only setting is the computed expiry.
         */
        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder()
                    .forceRefresh(isExpired())
                    .build();
        }

        /**
         * Equal to "no entry under key, or the cache config already forces a refresh". An entry
         * that is present in a cache that does not force a refresh gives false. A missing entry
         * gives true whatever the config says.
         */
        public boolean isExpired() {
            return !(helper.getCache().get(key) != null && !helper.getCache().getConfig().forceRefresh);
        }
    }

    /**
     * Marker exception with no message. Most handlers here use it to signal a cache miss through a
     * failed future.
     */
    public static final class CacheMissingException extends RuntimeException {
    }

    /**
     * Pass-through strategy. It always forces a refresh, getFromCache always fails with
     * CacheMissingException, and updateCache returns the response unchanged without storing it.
     */
    static final class AlternateSimpleResponseHandler extends CacheStrategies.Strategy<UploadFileResponse, UploadFileResponse> {
        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().forceRefresh(true).build();
        }

        @Override
        public ListenableFuture<UploadFileResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public UploadFileResponse updateCache(UploadFileResponse simpleResponse) {
            return simpleResponse;
        }
    }

    /**
     * The same pass-through pattern applied to brand activation responses.
     */
    static final class BrandActivationHandler extends CacheStrategies.Strategy<BrandActivationResponse, BrandActivationResponse> {
        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().forceRefresh(true).build();
        }

        @Override
        public ListenableFuture<BrandActivationResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public BrandActivationResponse updateCache(BrandActivationResponse brandActivationResponse) {
            return brandActivationResponse;
        }
    }

    static final class SimpleResponseHandler extends CacheStrategies.Strategy<UploadFileResponse, UploadFileResponse> {
        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().forceRefresh(true).build();
        }

        @Override
        public ListenableFuture<UploadFileResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public UploadFileResponse updateCache(UploadFileResponse simpleResponse) {
            return simpleResponse;
        }
    }

    /**
     * The same pass-through pattern. Recommendation results are returned exactly as received and
     * never stored.
     */
    static final class RecommendationResultHandler extends CacheStrategies.Strategy<RecommendationResult, RecommendationResult> {
        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().forceRefresh(true).build();
        }

        @Override
        public ListenableFuture<RecommendationResult> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public RecommendationResult updateCache(RecommendationResult recommendationResult) {
            return recommendationResult;
        }
    }

    /**
     * The same pass-through pattern over CategoryListResponse. Unlike StatusDataHandler it writes
     * nothing, so the status cache read elsewhere is not updated by this handler.
     */
    static final class StatusResponseHandler extends CacheStrategies.Strategy<CategoryListResponse, CategoryListResponse> {
        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().forceRefresh(true).build();
        }

        @Override
        public ListenableFuture<CategoryListResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public CategoryListResponse updateCache(CategoryListResponse statusResponse) {
            return statusResponse;
        }
    }

    /** The album count is never cached: every request goes to the network. */
    static final class AlbumCountHandler extends CacheStrategies.Strategy<AlbumCountResponse, AlbumCountResponse> {
        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().forceRefresh(true).build();
        }

        @Override
        public ListenableFuture<AlbumCountResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public AlbumCountResponse updateCache(AlbumCountResponse albumCountResponse) {
            return albumCountResponse;
        }
    }

    /**
     * The same pass-through pattern for brand payload responses.
     */
    static final class BrandPayloadResponseHandler extends CacheStrategies.Strategy<BrandPayloadResponse, BrandPayloadResponse> {
        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().forceRefresh(true).build();
        }

        @Override
        public ListenableFuture<BrandPayloadResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public BrandPayloadResponse updateCache(BrandPayloadResponse brandPayloadResponse) {
            return brandPayloadResponse;
        }
    }

    /**
     * The same pass-through pattern for device info responses.
     */
    static final class ResponseHandler extends CacheStrategies.Strategy<DeviceInfoResponse, DeviceInfoResponse> {
        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().forceRefresh(true).build();
        }

        @Override
        public ListenableFuture<DeviceInfoResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public DeviceInfoResponse updateCache(DeviceInfoResponse deviceInfoResponse) {
            return deviceInfoResponse;
        }
    }

    /**
     * The same pass-through pattern for product responses.
     */
    static final class CategoryResponseHandler extends CacheStrategies.Strategy<ProductResponse, ProductResponse> {
        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().forceRefresh(true).build();
        }

        @Override
        public ListenableFuture<ProductResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public ProductResponse updateCache(ProductResponse productResponse) {
            return productResponse;
        }
    }

    /**
     * The same pass-through pattern for raw strings.
     */
    static final class StringCacheHandler extends CacheStrategies.Strategy<String, String> {
        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().forceRefresh(true).build();
        }

        @Override
        public ListenableFuture<String> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public String updateCache(String value) {
            return value;
        }
    }

    /**
     * Maps a GUID list response onto template entries through FilterListCacheHelper. The helper
     * does both the filtering and the storage.
     */
    static final class ResultListHandler extends CacheStrategies.Strategy<List<TemplateEntry>, GuidListResponse> {
        private final CacheProviders.FilterListCacheHelper helper;

        ResultListHandler(List<String> guids) {
            // Each handler builds its own helper from the given guids, so the guids fix which
            // entries this instance loads and stores.
            helper = new CacheProviders.FilterListCacheHelper(guids);
        }


        @Override
        public CacheConfig getCacheConfig() {
            return helper.getCache().getConfig();
        }

        @Override
        public ListenableFuture<List<TemplateEntry>> getFromCache() {
            List<TemplateEntry> events = helper.loadAll();

            // Only a null list counts as a miss. An empty but non-null list from loadAll is
            // returned as a hit.
            if (events != null) {
                return Futures.immediateFuture(events);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public List<TemplateEntry> updateCache(GuidListResponse response) {
            // Returns the entries the helper produces from the response, not the raw response.
            return helper.store(response);
        }
    }


    /**
     * Keeps subscription ids as the response's JSON text in SettingStore. Reads fall back to an
     * empty list instead of failing.
     */
    static class SubscriptionIdsHandler extends CacheStrategies.Strategy<ArrayList<String>, GetSubscriptionIdsResponse> {

        @Override
        public CacheConfig getCacheConfig() {
            // The refresh is forced only when IapPurchaseHelper.isRefreshDue() says so. That check
            // is tied to the sync time recorded in updateCache.
            return new CacheConfig.Builder().forceRefresh(IapPurchaseHelper.isRefreshDue()).build();
        }

        @Override
        public ListenableFuture<ArrayList<String>> getFromCache() {

            ArrayList<String> results;
            try {
                // Reads back the string that updateCache stored under the same preference key and
                // parses it into the response model.
                results = Model.parseFromJSON(GetSubscriptionIdsResponse.class, SettingStore.getPrefs().get("KEY_YMK_SUBSCRIPTION_ID")).result;
                if (results == null) {
                    results = new ArrayList<>();
                }
            } catch (Exception e) {
                // A missing or malformed stored value throws here and gives an empty list, so the
                // future succeeds whenever the failure is an Exception.
                results = new ArrayList<>();
            }
            return Futures.immediateFuture(results);
        }

        @Override
        public ArrayList<String> updateCache(GetSubscriptionIdsResponse response) {
            // The sync time is recorded before the store, so a response with a null result still
            // counts as a sync.
            IapPurchaseHelper.setLastSyncTime(System.currentTimeMillis());
            // The response's toString() output is what getFromCache later parses as JSON. Both
            // calls use this same key.
            SettingStore.getPrefs().put("KEY_YMK_SUBSCRIPTION_ID", response.toString());
            if (response.result != null) {
                return response.result;
            } else {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Generic pass-through. Its miss is a plain RuntimeException rather than
     * CacheMissingException, so code that checks for CacheMissingException will not match it.
     */
    public static final class NoCacheHandler<T> extends CacheStrategies.Strategy<T, T> {
        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().forceRefresh(true).build();
        }

        @Override
        public ListenableFuture<T> getFromCache() {
            return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
        }

        @Override
        public T updateCache(T networkResponse) {
            return networkResponse;
        }
    }

    /**
     * Forces a refresh every time and returns the network value unchanged from updateCache.
     */
    static class NullCacheHandler<T> extends CacheStrategies.Strategy<T, T> {
        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().forceRefresh(true).build();
        }

        @Override
        public T updateCache(T networkResponse) {
            return networkResponse;
        }

        @Override
        public ListenableFuture<T> getFromCache() {
            return null;
        }
    }

    /**
     * Caches promotion pages one per id in a single shared JSON cache and builds a PageLookup
     * across the requested ids.
     */
    static class PromotionPageHandler extends CacheStrategies.Strategy<PageLookup, PageListResponse> {

        private final Collection<String> ids;
        /**
         * The one cache instance from JSONCacheProviders is shared by every handler, with entries
         * keyed by page id.
         */
        private final JsonCache cache = CacheProviders.JSONCacheProviders.INSTANCE.promotionPageCache;

        PromotionPageHandler(Collection<String> ids) {
            this.ids = requireNonNull(ids);
        }

        @Override
        public CacheConfig getCacheConfig() {
            // No flags are set, so refresh behaviour is left to the CacheConfig.Builder defaults.
            return new CacheConfig.Builder()
                    .build();
        }

        @Override
        public ListenableFuture<PageLookup> getFromCache() {
            try {
                Map<String, PageListResponse.Page> pageMap = new HashMap<>();
                for (String id : ids) {
                    // cache.get may return null for an id that was never stored. What Page does
                    // with that decides the outcome, and any throwable leaves through the catch
                    // below as a failed future.
                    JSONObject json = cache.get(id);
                    pageMap.put(id, new PageListResponse.Page(json));
                }
                return Futures.<PageLookup>immediateFuture(PageLookup.of(pageMap));
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(e);
            }
        }

        @Override
        public PageLookup updateCache(PageListResponse response) {
            // Only the requested ids that the response actually contains are written. Missing
            // pages keep whatever was cached before, and extra pages in the response are not
            // cached.
            for (String id : ids) {
                PageListResponse.Page page = response.getPage(id);
                if (page != null) {
                    cache.put(id, page.json);
                }
            }

            // The returned lookup is built from the whole response, so it can hold pages beyond
            // the requested ids.
            return PageLookup.of(response);
        }
    }


    /**
     * Banner strategy that writes results both to BannerPrefs per key and, for a single key, to
     * the shared banner helper.
     */
    static class BannerHandler extends CacheStrategies.Strategy<ItemListResponse2, ItemListResponse2> {

        private final CacheProviders.BannerCacheHelper helper;
        private final String key;
        private final String locale;

        BannerHandler(String key, String locale) {
            // A shared helper from JSONCacheProviders. Every BannerHandler reads the same helper
            // no matter which key or locale it was built with.
            this.helper = CacheProviders.JSONCacheProviders.INSTANCE.bannerCacheHelper;
            this.key = key;
            this.locale = locale;
        }

        @Override
        public CacheConfig getCacheConfig() {
            return helper.getCache().getDefaultConfig();
        }

        @Override
        public ListenableFuture<ItemListResponse2> getFromCache() {
            // Wraps helper.load() as it is. There is no miss path here, and the key and locale
            // play no part in the read.
            return Futures.immediateFuture(helper.load());
        }

        @Override
        public ItemListResponse2 updateCache(ItemListResponse2 response) {
            // The result and request time go to BannerPrefs only when BannerUtils.needsRefresh
            // reports false for this key, locale and response.
            if (!BannerUtils.needsRefresh(key, locale, response)) {
                String jsonString = BannerRequests.gson.toJson(response, ItemListResponse2.class);
                BannerPrefs.saveResult(key, jsonString);
                BannerPrefs.setLastRequestTime(key, System.currentTimeMillis());
            }
            // The shared helper is written only for the default landing brand key, yet
            // getFromCache reads that helper for every key.
            if (BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType().equals(key)) {
                helper.store(response);
            }
            return response;
        }
    }


    /**
     * Uses the racing-mode helper shared through JSONCacheProviders, so all instances read and
     * write one cache.
     */
    static class RacingModeHandler
            extends ResultHandler<AdUnitResponse, AdUnitResponse> {

        RacingModeHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.racingModeHelper);
        }
    }


    static class ProductsForPerfectColorHandler
            extends ResultHandler<GuidListResponse2, GuidListResponse2> {

        ProductsForPerfectColorHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.productsForPerfectColorCacheHelper);
        }
    }


    static class SkincareStatusHandler
            extends ResultHandler<SkinCareListResponse, SkinCareListResponse> {

        SkincareStatusHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skincareStatusCacheHelper);
        }
    }


    static class SkincareDataListHandler
            extends ResultHandler<BrandPayload, BrandPayload> {

        SkincareDataListHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skincareDataListCacheHelper);
        }
    }


    /**
     * Caches skincare products one per product id as Gson JSON. A read is a hit only when every
     * entry's stored lastModified matches.
     */
    static final class SkincareProductHandler
            extends CacheStrategies.Strategy<ProductListResponse, ProductListResponse> {

        /**
         * A shared ObjectCache keyed by product id whose values are GSON JSON strings of
         * ProductEnvelope.
         */
        private final ObjectCache cache = CacheProviders.JSONCacheProviders.INSTANCE.skincareProductCache;
        /**
         * The expected product ids with their lastModified values. getFromCache compares the
         * stored envelopes against these.
         */
        private final Collection<BrandPayload.ProductEntry> entries;

        SkincareProductHandler(Collection<BrandPayload.ProductEntry> entries) {
            this.entries = entries;
        }

        @Override
        public CacheConfig getCacheConfig() {
            return cache.getConfig();
        }

        @Override
        public ListenableFuture<ProductListResponse> getFromCache() {

            List<ProductListResponse.ProductEnvelope> products = new ArrayList<>();
            for (BrandPayload.ProductEntry e : entries) {
                // A product that was never stored gives null here, because Gson's fromJson returns
                // null for null input, and the check below then treats it as a miss.
                ProductListResponse.ProductEnvelope product = BaseResponse.GSON.fromJson(
                        cache.get(e.getProductId()),
                        ProductListResponse.ProductEnvelope.class);

                // The loop stops at the first missing or out-of-date product, so the size check
                // below fails. For example, 3 entries with the second stale give a list of 1 and a
                // miss.
                if (product == null || product.getLastModified() != e.getLastModified()) {
                    break;
                }
                products.add(product);
            }

            // An empty entries collection matches 0 to 0, so the result is a hit with an empty
            // product list.
            if (products.size() == entries.size()) {
                return Futures.immediateFuture(new ProductListResponse(products));
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public ProductListResponse updateCache(ProductListResponse value) {

            // Every returned envelope is written, overwriting by id. Products absent from the
            // response are left in the cache.
            for (ProductListResponse.ProductEnvelope p : value.getProductIds()) {
                saveProduct(p);
            }

            return value;
        }

        private void saveProduct(ProductListResponse.ProductEnvelope p) {

            // A failure on one product is swallowed, so it does not stop the others from being
            // saved or change the returned value.
            try {
                String id = p.getProductId();
                String json = BaseResponse.GSON.toJson(p, ProductListResponse.ProductEnvelope.class);
                cache.put(id, json);
            } catch (Throwable ignored) {
            }
        }

    }


    /**
     * The same scheme as SkincareProductHandler, for brand headers keyed by brand id.
     */
    static final class SkincareBrandHandler
            extends CacheStrategies.Strategy<BrandItemEnvelope, BrandItemEnvelope> {

        private final ObjectCache cache = CacheProviders.JSONCacheProviders.INSTANCE.skincareBrandCache;
        private final Collection<BrandPayload.BrandStatus> entries;

        SkincareBrandHandler(Collection<BrandPayload.BrandStatus> entries) {
            this.entries = entries;
        }

        @Override
        public CacheConfig getCacheConfig() {
            return cache.getConfig();
        }

        @Override
        public ListenableFuture<BrandItemEnvelope> getFromCache() {

            List<BrandItemEnvelope.EnvelopeHeader> headers = new ArrayList<>();
            for (BrandPayload.BrandStatus e : entries) {
                BrandItemEnvelope.EnvelopeHeader header = BaseResponse.GSON.fromJson(
                        cache.get(e.getBrandId()),
                        BrandItemEnvelope.EnvelopeHeader.class);

                // The loop stops at the first missing or stale header, so a partial list fails the
                // size check below.
                if (header == null || header.getLastModified() != e.getLastModified()) {
                    break;
                }
                headers.add(header);
            }

            if (headers.size() == entries.size()) {
                return Futures.immediateFuture(new BrandItemEnvelope(headers));
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public BrandItemEnvelope updateCache(BrandItemEnvelope value) {

            // Every header in the response is written, overwriting by brand id.
            for (BrandItemEnvelope.EnvelopeHeader h : value.getBrandIds()) {
                saveHeader(h);
            }

            return value;
        }

        private void saveHeader(BrandItemEnvelope.EnvelopeHeader h) {

            try {
                String id = h.getBrandId();
                String json = BaseResponse.GSON.toJson(h, BrandItemEnvelope.EnvelopeHeader.class);
                cache.put(id, json);
            } catch (Throwable ignored) {
            }
        }

    }


    /**
     * Keeps contests in the ContestDao table and clears that table whenever the signed-in account
     * differs from the one stored with the rows.
     */
    static final class SkuListHandler
            extends CacheStrategies.Strategy<ContestListResponse, ContestListResponse> {

        private final List<String> ids;

        SkuListHandler(List<String> ids) {
            this.ids = requireNonNull(ids);
        }

        @Override
        public CacheConfig getCacheConfig() {
            // isAccountChanged does more than test: on a change it deletes every stored contest,
            // so this config call empties the table as a side effect.
            return new CacheConfig.Builder()
                    .forceRefresh(isAccountChanged())
                    .build();
        }

        @Override
        public ListenableFuture<ContestListResponse> getFromCache() {
            // A hit needs one row for each requested id. For example, asking for 4 ids with 3
            // stored gives a miss.
            List<ContestListResponse.Contest2> result
                    = ContestDao.query(AppContextHolder.getReadableDatabase(), ids);

            if (result.size() == ids.size()) {
                return Futures.immediateFuture(new ContestListResponse(result));
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public ContestListResponse updateCache(ContestListResponse response) {
            // The account is read before the rows are written. It is then recorded after them, so
            // the stored account always names the account whose rows were saved.
            String account = AccountManager.getAccountId();

            for (ContestListResponse.Contest2 contest : response.getContests()) {
                ContestDao.save(AppContextHolder.getWritableDatabase(), contest);
            }

            PreferenceHelper.saveAccount(account);
            return response;
        }

        /**
         * Compares the current account id with the one saved by updateCache. A mismatch, including
         * one where nothing was saved yet, wipes all contests and returns true.
         */
        private static boolean isAccountChanged() {
            String currentAccount = AccountManager.getAccountId();
            String lastAccount = PreferenceHelper.getAccount();

            if (!currentAccount.equals(lastAccount)) {
                ContestDao.deleteAll(AppContextHolder.getWritableDatabase());
                return true;
            }

            return false;
        }

    }


    /**
     * Each instance builds a new MakeupCollectionCacheHelper for its key. The config and storage
     * come from HelperDataHandler.
     */
    static class MakeupCollectionHandler extends HelperDataHandler<MakeupCollectionResponse, MakeupCollectionResponse> {
        MakeupCollectionHandler(String key) {
            super(new CacheProviders.MakeupCollectionCacheHelper(key));
        }
    }

    static class SkincareConfigHandler
            extends HelperDataHandler<BrandItem, BrandItem> {

        /**
         * Same pattern, keyed by the skincare config id.
         */
        SkincareConfigHandler(String id) {
            super(new CacheProviders.SkincareConfigCacheHelper(id));
        }
    }

    /**
     * Stores profile responses as JSON in a CacheSlot and rebuilds them by parsing the stored
     * text.
     */
    static final class ProfileJsonHandler extends JsonBackedHandler<ProfileResponse, ProfileResponse> {
        ProfileJsonHandler(CacheSlot slot) {
            super(slot);
        }

        /**
         * The response's own JSON is what goes into the slot, so fromString can rebuild an equal
         * response from it.
         */
        protected JSONObject toJson(ProfileResponse profileResponse) {
            return profileResponse.getJson();
        }

        @Override
        protected ProfileResponse toResult(ProfileResponse profileResponse) {
            return profileResponse;
        }

        @Override
        protected ProfileResponse fromString(String s) {
            return this.parse(s);
        }

        /**
         * Checked exceptions from the constructor are rethrown unchecked.
         * JsonBackedHandler.getFromCache catches them as a failed future.
         */
        protected ProfileResponse parse(String s) {
            try {
                return new ProfileResponse(s);
            } catch (Throwable e) {
                throw ExceptionUtils.propagate(e);
            }
        }
    }

    /**
     * The same JSON slot scheme for detail responses.
     */
    static final class DetailJsonHandler extends JsonBackedHandler<DetailResponse, DetailResponse> {
        DetailJsonHandler(CacheSlot slot) {
            super(slot);
        }

        protected JSONObject toJson(DetailResponse detailPopulateResponse) {
            return detailPopulateResponse.getJson();
        }

        @Override
        protected DetailResponse toResult(DetailResponse detailPopulateResponse) {
            return detailPopulateResponse;
        }

        @Override
        protected DetailResponse fromString(String s) {
            return this.parse(s);
        }

        protected DetailResponse parse(String s) {
            try {
                return new DetailResponse(s);
            } catch (Throwable e) {
                throw ExceptionUtils.propagate(e);
            }
        }
    }

    /**
     * The same JSON slot scheme for shopping link responses.
     */
    static final class ProductJsonHandler extends JsonBackedHandler<ShoppingLinkResponse, ShoppingLinkResponse> {
        ProductJsonHandler(CacheSlot slot) {
            super(slot);
        }

        protected JSONObject toJson(ShoppingLinkResponse shoppingLinkResponse) {
            return shoppingLinkResponse.getJson();
        }

        @Override
        protected ShoppingLinkResponse toResult(ShoppingLinkResponse shoppingLinkResponse) {
            return shoppingLinkResponse;
        }

        @Override
        protected ShoppingLinkResponse fromString(String s) {
            return this.parse(s);
        }

        protected ShoppingLinkResponse parse(String s) {
            try {
                return new ShoppingLinkResponse(s);
            } catch (Throwable e) {
                throw ExceptionUtils.propagate(e);
            }
        }
    }

    /**
     * The same JSON slot scheme for post id responses.
     */
    static final class HoroscopeJsonHandler extends JsonBackedHandler<PostIdsResponse, PostIdsResponse> {
        HoroscopeJsonHandler(CacheSlot slot) {
            super(slot);
        }

        protected JSONObject toJson(PostIdsResponse horoscopePopulateResponse) {
            return horoscopePopulateResponse.getJson();
        }

        @Override
        protected PostIdsResponse toResult(PostIdsResponse horoscopePopulateResponse) {
            return horoscopePopulateResponse;
        }

        @Override
        protected PostIdsResponse fromString(String s) {
            return this.parse(s);
        }

        protected PostIdsResponse parse(String s) {
            try {
                return new PostIdsResponse(s);
            } catch (Throwable e) {
                throw ExceptionUtils.propagate(e);
            }
        }
    }


    /**
     * A separate store-setting cache is created for each shop id and sku pair, so handlers for
     * different pairs do not share entries.
     */
    static final class SkuHandler extends ResultHandler<StoreSettingResponse, StoreSettingResponse> {

        SkuHandler(String shopId, String sku) {
            super(SkuCache.BrandStoreSettingCache.create(shopId, sku));
        }
    }

    /**
     * Uses the shared top-N collection helper.
     */
    static class TopNMakeupCollectionHandler extends ResultHandler<CollectionResponse, CollectionResponse> {

        TopNMakeupCollectionHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.topNMakeupCollectionHelper);
        }
    }

    static class SkuBrandOrderHandler extends ResultHandler<BrandListResponse, BrandListResponse> {

        SkuBrandOrderHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skuBrandOrderCacheHelper);
        }
    }

    static class SkuSetIdListHandler extends ResultHandler<SkuSetListResponse, SkuSetListResponse> {

        SkuSetIdListHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skuSetIDListHelper);
        }
    }

    /**
     * Pages through one film category, storing films in BeautyFilmMetadataDao by position and
     * tracking the category's last-modified time and film total in preferences.
     */
    static final class FilmListHandler extends CacheStrategies.Strategy<Collection<YmkFilm>, FilmListResponse> {
        private final long categoryId;
        /**
         * The first position requested. Positions run from startIndex to startIndex + count − 1 in
         * both reads and writes.
         */
        private final int startIndex;
        private final int count;
        /**
         * The status response that supplies the category's current lastModified value. It must not
         * be null.
         */
        private final CategoryListResponse status;

        FilmListHandler(CategoryListResponse status, long categoryId, int startIndex, int count) {
            this.categoryId = categoryId;
            this.startIndex = startIndex;
            this.count = count;
            this.status = requireNonNull(status);
        }

        @Override
        public CacheConfig getCacheConfig() {
            // A refresh is forced when the status reports a newer lastModified for this category
            // than the one last stored.
            return new CacheConfig.Builder().forceRefresh(isCategoryModified()).build();
        }

        @Override
        public ListenableFuture<Collection<YmkFilm>> getFromCache() {
            SQLiteDatabase database = AppContextHolder.getReadableDatabase();
            Collection<YmkFilm> films = new ArrayList<>();
            // Each position is looked up separately, and missing positions are skipped, so gaps
            // shrink the list instead of leaving nulls in it.
            for (int i = 0; i < count; i++) {
                YmkFilm film = BeautyFilmMetadataDao.query(database, startIndex + i, categoryId);
                if (film != null) {
                    films.add(film);
                }
            }
            // The total stored by updateCache, or 0 when none has been stored. A total of 0 or
            // less turns off the short-page rule below.
            long total = PreferenceHelper.getFilmTotal(categoryId, 0L);
            // A short page is still a hit when it reaches the end of the known list.
            if (films.size() != count && (total <= 0L || startIndex + films.size() != total + 1L)) {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
            return Futures.immediateFuture(films);
        }

        @Override
        public Collection<YmkFilm> updateCache(FilmListResponse response) {
            SQLiteDatabase database = AppContextHolder.getWritableDatabase();
            // A changed category loses all its rows before any inserts. This runs ahead of the
            // emptiness check, so an empty response still leaves the category cleared.
            if (isCategoryModified()) {
                BeautyFilmMetadataDao.delete(database, categoryId);
            }
            Collection<YmkFilm> films = response.getFilms();
            // An empty list throws before the modified time and total are recorded, so the
            // category still reads as modified on the next call.
            if (CollectionUtils.isEmpty(films)) {
                throw new NullPointerException("film list is empty");
            }
            // Films take consecutive positions starting at startIndex, in the order the response
            // lists them.
            int index = startIndex;
            for (YmkFilm film : films) {
                BeautyFilmMetadataDao.insert(database, index, categoryId, film);
                index++;
            }
            // The last-modified time is recorded only after every insert succeeds, so a failure
            // partway keeps the category marked as modified.
            PreferenceHelper.setCategoryModifiedTime(String.valueOf(categoryId), getCategoryLastModified());
            PreferenceHelper.setFilmTotal(categoryId, response.getTotal());
            return films;
        }

        private boolean isCategoryModified() {
            // For example, stored 100 against status 150 gives true. A category missing from the
            // status gives 0, and 0 < 0 is false, so no refresh is forced for it.
            return PreferenceHelper.getCategoryModifiedTime(String.valueOf(categoryId), 0L) < getCategoryLastModified();
        }

        private long getCategoryLastModified() {
            Collection<Category> categories = status.getCategories();
            // A null or empty category list, or no matching id, falls through to 0.
            if ((CollectionUtils.isEmpty(categories) ? 0 : categories.size()) > 0) {
                for (Category category : categories) {
                    if (category.getCategoryId() == categoryId) {
                        return category.getLastModified();
                    }
                }
            }
            return 0L;
        }
    }

    /**
     * Stores the whole beauty category list in CategoryDao. Freshness is judged by a single static
     * timestamp compared with the status response.
     */
    static final class BeautyCategoryHandler extends CacheStrategies.Strategy<CategoryPageResponse, CategoryPageResponse> {
        /**
         * A static timestamp, so all instances share one last-modified value kept in the
         * "ListBeautyCategory" preference store.
         */
        private static final ModifiedTimestamp LAST_MODIFIED = new ModifiedTimestamp.Builder(new PreferenceStore("ListBeautyCategory"),
                "LAST_MODIFIED").useDefaults().build();
        private final CategoryListResponse status;

        BeautyCategoryHandler(CategoryListResponse status) {
            this.status = requireNonNull(status);
        }

        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder().forceRefresh(isModified(status)).build();
        }

        @Override
        public ListenableFuture<CategoryPageResponse> getFromCache() {
            // Any non-empty table is a hit, and the total is set to the number of rows found.
            Collection<CategoryEntity> categories = CategoryDao.queryAll(AppContextHolder.getReadableDatabase());
            if (!CollectionUtils.isEmpty(categories)) {
                CategoryPageResponse response = new CategoryPageResponse();
                response.setCategories(categories);
                response.setTotal(categories.size());
                return Futures.immediateFuture(response);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public CategoryPageResponse updateCache(CategoryPageResponse response) {
            Collection<CategoryEntity> categories = response.getCategories();
            // Old rows are deleted only when the response has categories, so an empty response
            // keeps the previous list.
            if (!categories.isEmpty()) {
                CategoryDao.deleteAll(AppContextHolder.getWritableDatabase());
            }
            // Rows are numbered from 1 in response order.
            int index = 1;
            for (CategoryEntity category : categories) {
                CategoryDao.insert(AppContextHolder.getWritableDatabase(), index, category);
                index++;
            }
            // The stored timestamp comes from the status response, not from the category page, so
            // a later isModified compares like with like.
            LAST_MODIFIED.update(String.valueOf(status.getCategoryLastModified()));
            return response;
        }

        private static boolean isModified(CategoryListResponse status) {
            // A refresh is forced when the stored timestamp has expired or holds a smaller value
            // than the status. For example, a stored "120" against a status of 130 forces a
            // refresh.
            return LAST_MODIFIED.isExpired() || NumberUtils.toLong(LAST_MODIFIED.getValue()) < status.getCategoryLastModified();
        }
    }

    public static final class LauncherFeedHandler extends CacheStrategies.Strategy<List<String>, GetLauncherFeedResponse> {
        private final CacheProviders.LauncherFeedCacheHelper helper = new CacheProviders.LauncherFeedCacheHelper();
        /**
         * The cards used when there is no feed or the feed has no items.
         */
        private final String[] defaultCards = {"card_horoscope", "card_live_brand_schedule", "card_live_schedule", "card_target",
                "card_feature_room", "card_trending"};

        @Override
        public CacheConfig getCacheConfig() {
            return helper.getCache().getRefreshConfig();
        }

        @Override
        public ListenableFuture<List<String>> getFromCache() {
            // Nothing cached gives the default cards instead of a failed future.
            return Futures.immediateFuture(toCardList(helper.loadCached()));
        }

        @Override
        public List<String> updateCache(GetLauncherFeedResponse response) {
            // The raw response is stored, so later reads map it to card keys again.
            helper.store(response);
            return toCardList(response);
        }

        private List<String> toCardList(GetLauncherFeedResponse response) {
            // A fixed-size list backed by the array, so callers cannot add to or remove from the
            // defaults.
            List<String> defaults = Arrays.asList(defaultCards);
            // Falls back to the defaults only when the result list is null or empty. A non-empty
            // list with no recognised ids gives an empty card list instead.
            return response != null && !CollectionUtils.isEmpty((Collection) response.getResultList()) ? toCardIds(response.getResultList()) : defaults;
        }

        // Maps the feed's card ids to launcher card keys.
        private static List<String> toCardIds(Iterable<GetLauncherFeedResponse.ResultListItem> items) {
            List<String> cards = new ArrayList<>();
            if (items != null) {
                for (GetLauncherFeedResponse.ResultListItem item : items) {
                    if (item != null && item.cardId != null) {
                        // Unknown ids are dropped. "action_card" expands to two cards, so three
                        // feed items can give four cards.
                        switch (item.cardId) {
                            case "daily_horoscope":
                                cards.add("card_horoscope");
                                break;
                            case "live_banner_1":
                                cards.add("card_live_schedule");
                                break;
                            case "action_card":
                                cards.add("card_target");
                                cards.add("card_feature_room");
                                break;
                            case "trending":
                                cards.add("card_trending");
                                break;
                            case "training":
                                cards.add("card_live_brand_schedule");
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            Log.debugMessage("LaunchCard original:" + cards);
            // With the force preference set, a missing live schedule card is added. This applies
            // to mapped feed lists only, not to the defaults.
            if (BcSettings.getPreferences().getBoolean("pref_force_enable", false)) {
                if (!cards.contains("card_live_schedule")) {
                    // For example, [card_horoscope, card_live_brand_schedule, card_trending]
                    // becomes [card_horoscope, card_live_brand_schedule, card_live_schedule,
                    // card_trending]. Without the brand card, the live card goes at the end.
                    int brandScheduleIndex = cards.indexOf("card_live_brand_schedule");
                    if (brandScheduleIndex != -1) {
                        int position = brandScheduleIndex + 1;
                        cards.add(position, "card_live_schedule");
                        Log.debugMessage("LaunchCard No Live Card, insert After card_live_schedule, Pos:" + position);
                    } else {
                        cards.add("card_live_schedule");
                        Log.debugMessage("LaunchCard No Live Card, Add card at last Pos.");
                    }
                }
                Log.debugMessage("LaunchCard (Force Live):" + cards);
            }
            return cards;
        }
    }

    /**
     * Caches customer info under CUSTOMER_STATUS, refreshed when the given modified date passes
     * the stored one.
     */
    static final class CustomerStatusHandler extends ModifiedDateHandler<CustomerInfoByAppResponse> {
        CustomerStatusHandler(long modifiedDate) {
            super(modifiedDate, ModifiedDateCacheUtils.CUSTOMER_STATUS, new JsonConverter<CustomerInfoByAppResponse>() {
                @Override
                public JSONObject toJson(CustomerInfoByAppResponse response) {
                    // A response without customers is refused. ModifiedDateHandler swallows that
                    // failure, so nothing is saved and the stored date stays where it was.
                    if (CollectionUtils.isEmpty(response.getCustomers())) {
                        throw new IllegalArgumentException("No customer");
                    }
                    return requireNonNull(response.getJson());
                }

                @Override
                public CustomerInfoByAppResponse fromJson(JSONObject object) {
                    try {
                        // The JSON is rebuilt through its string form, and constructor exceptions
                        // are rethrown unchecked for getFromCache to catch.
                        return new CustomerInfoByAppResponse(object.toString());
                    } catch (Throwable e) {
                        throw ExceptionUtils.propagate(e);
                    }
                }
            });
        }
    }

    /**
     * The same scheme for luxury status under LUXURY_STATUS, refusing responses with no customer
     * ids.
     */
    static final class LuxuryStatusHandler extends ModifiedDateHandler<LuxuryStatusResponse> {
        LuxuryStatusHandler(long modifiedDate) {
            super(modifiedDate, ModifiedDateCacheUtils.LUXURY_STATUS, new JsonConverter<LuxuryStatusResponse>() {
                @Override
                public JSONObject toJson(LuxuryStatusResponse response) {
                    if (CollectionUtils.isEmpty((Collection) response.getCustomerIds())) {
                        throw new IllegalArgumentException("No customer id");
                    }
                    return requireNonNull(response.getJson());
                }

                @Override
                public LuxuryStatusResponse fromJson(JSONObject object) {
                    try {
                        return new LuxuryStatusResponse(object.toString());
                    } catch (Throwable e) {
                        throw ExceptionUtils.propagate(e);
                    }
                }
            });
        }
    }

    /**
     * Keeps one JSON object in ModifiedDateCacheUtils and refreshes it when the modified date
     * given at construction is newer than the stored date.
     */
    static class ModifiedDateHandler<Response> extends CacheStrategies.Strategy<Response, Response> {
        /**
         * The server-side date given by the caller. It is written as the new stored date after a
         * successful save.
         */
        private final long modifiedDate;
        private final ModifiedDateCacheUtils cacheUtils;
        private final JsonConverter<Response> converter;

        ModifiedDateHandler(long modifiedDate, ModifiedDateCacheUtils cacheUtils, JsonConverter<Response> converter) {
            this.modifiedDate = modifiedDate;
            this.cacheUtils = requireNonNull(cacheUtils);
            this.converter = requireNonNull(converter);
        }

        @Override
        public CacheConfig getCacheConfig() {
            // For example, a stored date of 500 with 600 given forces a refresh. Equal dates do
            // not.
            return new CacheConfig.Builder().forceRefresh(modifiedDate > cacheUtils.getModifiedDate()).build();
        }

        @Override
        public ListenableFuture<Response> getFromCache() {
            try {
                // When nothing is stored, requireNonNull throws and the catch turns that into a
                // failed future.
                return Futures.immediateFuture(converter.fromJson(requireNonNull(cacheUtils.loadCache())));
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(e);
            }
        }

        @Override
        public Response updateCache(Response response) {
            // A null response throws straight out. Only failures after this point are swallowed.
            requireNonNull(response);
            try {
                // The cache is saved before the date. If conversion or saving throws, the date is
                // not advanced, so the next call refreshes again while the response is still
                // returned.
                JSONObject object = converter.toJson(response);
                cacheUtils.saveCache(object);
                cacheUtils.setModifiedDate(modifiedDate);
            } catch (Throwable ignored) {
            }
            return response;
        }
    }

    /**
     * Converts a response to and from the JSON that ModifiedDateCacheUtils stores. toJson may
     * throw to refuse a response.
     */
    private interface JsonConverter<Response> {
        JSONObject toJson(Response response);

        Response fromJson(JSONObject object);
    }

    static final class DefaultHandler extends ProviderHandler<ColorCodeResponse, ColorCodeResponse> {
        DefaultHandler() {
            // A new built-in color helper is created for each handler.
            super(new CacheProviders.BuiltInColorCacheHelper());
        }
    }

    /**
     * Caches the makeup tree for one display type and forces a refresh when the cached status or
     * the stored tree version shows the tree is out of date.
     */
    public static class TreeDataHandler extends ProviderHandler<MakeupTreeResponse, MakeupTreeResponse> {
        private final MakeupItemTreeManager.DisplayMakeupType displayType;

        TreeDataHandler(MakeupItemTreeManager.DisplayMakeupType displayType) {
            super(new CacheProviders.MakeupTreeCacheHelper(displayType));
            this.displayType = displayType;
        }

        private boolean isTreeStale() {
            // Reads the status that StatusDataHandler stored, so this check depends on that
            // handler having run earlier.
            CategoryListResponse response = CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.loadCached();
            CategoryListResponse.MakeupStatus status = (response != null) ? response.getMakeupStatus() : null;
            CategoryListResponse.TreeVersion version = (response != null) ? response.getTreeVersion() : null;
            MakeupItemTreeManager treeManager = MakeupItemTreeManager.INSTANCE;
            float treeVersion = PreferenceHelper.getFloat("MAKEUP_TREE_VERSION", 0.0f);
            // With no cached status or tree version, Long.MAX_VALUE is passed to isUpToDate in its
            // place.
            long versionValue = version != null ? version.getValue() : Long.MAX_VALUE;

            long statusValue = status != null ? status.getVersion() : Long.MAX_VALUE;
            // The tree is stale unless the manager reports it up to date and the stored tree
            // version is at least TemplateUtils.VERSION. A stored value of 0.0 (never
            // set) is stale whenever that minimum is above 0.
            return !(treeManager.isUpToDate(displayType, statusValue, versionValue) && TemplateUtils.VERSION <= treeVersion);
        }

        @Override
        public CacheConfig getCacheConfig() {
            // A refresh is forced by staleness or by the helper's own refresh config. Either one
            // is enough.
            return new CacheConfig.Builder()
                    .forceRefresh(isTreeStale() || helper.getCache().getRefreshConfig().forceRefresh)
                    .build();


        }

        @Override
        public String toString() {
            return "[GetTreeDataHandler, key:" + displayType.name() + "]";
        }
    }

    /**
     * Caches notices per language and clears the notice cache when the category version in the
     * cached status goes up.
     */
    public static class NoticeDataHandler extends ProviderBaseHandler<NoticeListResponse, NoticeListResponse> {
        NoticeDataHandler(String language) {
            super(new CacheProviders.NoticeCacheHelper(language));
        }

        /**
         * Not a pure check: when the status version exceeds the stored one, it clears the cache
         * (unless the stored version is 0), saves the new version and returns true.
         */
        private boolean isNoticeStale() {
            CategoryListResponse response = CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.loadCached();
            CategoryListResponse.CategoryVersion version = (response == null) ? null : response.getCategoryVersion();
            long oldVersion;
            // No cached status or category version gives 0, which is never greater than a stored
            // version that is 0 or more, so nothing becomes stale.
            long newVersion = (version == null) ? 0 : version.getValue();

            oldVersion = PreferenceHelper.getNoticeVersion(0L);
            if (oldVersion < newVersion) {
                // For example, stored 0 and status 5 saves 5 without clearing. Stored 3 and status
                // 5 clears the cache, then saves 5. A second call with 5 returns false.
                if (oldVersion != 0) {
                    helper.getCache().clear();
                }

                PreferenceHelper.setNoticeVersion(newVersion);
                return true;
            }
            return false;
        }


        @Override
        public CacheConfig getCacheConfig() {
            // Because isNoticeStale saves the new version, only the first config call after a
            // version bump sees it as stale.
            return new CacheConfig.Builder()
                    .forceRefresh(isNoticeStale() || helper.getCache().getConfig().forceRefresh)
                    .build();
        }


        @Override
        public NoticeListResponse updateCache(NoticeListResponse noticeResponse) {
            // Run before the store so that any clear triggered by a version bump happens first and
            // cannot wipe the notices about to be written.
            isNoticeStale();
            NoticeListResponse response = super.updateCache(noticeResponse);
            // The id is taken from the stored result that the helper returns, not from the raw
            // response.
            PreferenceHelper.setNoticeId(response.getNoticeId());
            return response;
        }

        @Override
        public String toString() {
            return "[GetNoticeDataHandler, key:" + helper.key + "]";
        }
    }

    /**
     * Stores the status response in the shared status helper that other handlers read, then pushes
     * version data into the new-badge state.
     */
    public static class StatusDataHandler extends ProviderHandler<CategoryListResponse, CategoryListResponse> {
        StatusDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.statusHelper);
        }

        @Override
        public CacheConfig getCacheConfig() {
            return super.getCacheConfig();
        }

        @Override
        public CategoryListResponse updateCache(CategoryListResponse categoryListResponse) {
            // The response is stored first, so the badge updates below run only after a successful
            // store.
            CategoryListResponse result = super.updateCache(categoryListResponse);

            NetworkManager manager = NetworkManager.getInstance();
            long ver = categoryListResponse.getVersion();
            // Maps each category id to its highest film id. If a category id repeats, the later
            // entry wins.
            Map<Long, Long> idMap = new HashMap<>();
            Collection<Category> categories = categoryListResponse.getCategories();
            if (categories != null) {
                for (Category category : categories) {
                    long maxFilmId = category.getMaxFilmId();
                    idMap.put(category.getCategoryId(), maxFilmId);
                }
            }
            // The BeautyTip badge receives the status version and the map of category id to
            // highest film id, which may be empty.
            manager.getNewBadgeState().update(NewBadgeState.BadgeDataType.BeautyTip, ver, BeautyTipCategoryActivity.BADGE_TYPE, idMap);

            long extraVer = categoryListResponse.getExtraVersion();
            // The extra badge tracks its own version field, separate from the one used above.
            manager.getNewBadgeState().updateVersion(NewBadgeState.BadgeDataType.Extra, extraVer);

            releaseStatus(result);
            return result;
        }

        private void releaseStatus(CategoryListResponse response) {

            CategoryListResponse.MakeupStatus status = (response != null) ? response.getMakeupStatus() : null;
            CategoryListResponse.TreeVersion treeVersion = (response != null) ? response.getTreeVersion() : null;
            if (treeVersion != null) {
                treeVersion.getValue();
            }
            if (status != null) {
                status.getVersion();
            }
        }

        @Override
        public String toString() {
            return "[GetStatusDataHandler]";
        }

    }


    /**
     * Caches download URL lists per key through DownloadItemCacheHelper.
     */
    public static class DownloadItemDataHandler extends ProviderBaseHandler<UrlListResponse, UrlListResponse> {
        DownloadItemDataHandler(String key) {
            super(new CacheProviders.DownloadItemCacheHelper(key));
        }

        @Override
        public String toString() {
            return "[GetDownloadItemDataHandler, key:" + helper.key + "]";
        }

    }


    /**
     * Reads makeup item metadata for the given tree nodes from MakeupItemDao. Rows are valid only
     * for the language stored with them.
     */
    public static class MakeupItemTreeMetadataHandler extends CacheStrategies.Strategy<List<MakeupItemMetadata>, MakeupItemListResponse> {
        private final List<MakeupItemTreeManager.ItemNode> items;
        private final List<Long> ids;
        /**
         * Filled by getFromCache and never cleared, so on a reused instance, rows found in earlier
         * calls count towards later ones.
         */
        private final Map<Long, MakeupItemMetadata> itemMap;

        MakeupItemTreeMetadataHandler(List<MakeupItemTreeManager.ItemNode> items) {
            this.items = items;
            // Node ids, used for toString. A null node throws here, at construction.
            this.ids = new ArrayList<>(Collections2.transform(items, item -> toId(item)));
            this.itemMap = new HashMap<>();
        }

        private static Long toId(MakeupItemTreeManager.ItemNode item) {
            return requireNonNull(item).id;
        }


        @Override
        public CacheConfig getCacheConfig() {
            // No refresh is forced here, so staleness is handled only by the language check and
            // the row count in getFromCache.
            return new CacheConfig.Builder()
                    .forceRefresh(false)
                    .build();
        }

        /** The items as cached; {@link #getFromCache()}. */
        public ListenableFuture<List<MakeupItemMetadata>> query() {
            return getFromCache();
        }

        @Override
        public ListenableFuture<List<MakeupItemMetadata>> getFromCache() {
            String lastLocale = PreferenceHelper.getString("MAKEUP_TEMPLATE_LANGUAGE", "");
            String language = Value.getLanguage();
            // A language change wipes every stored item and fails at once. The rows come back once
            // updateCache saves them and records the new language.
            if (!lastLocale.equals(language)) {
                MakeupItemDao.deleteAll(AppContextHolder.getWritableDatabase());
                return Futures.immediateFailedFuture(new RuntimeException("language changed"));
            }
            // The per-item lookups run through CursorUtil.runInTransaction with the
            // GET_MAKEUP_ITEM source.
            CursorUtil.runInTransaction(AppContextHolder.getReadableDatabase(), () -> loadMetadataIntoMap(), YMKDbTransaction.Source.GET_MAKEUP_ITEM);
            // A hit needs one found row for each node. Duplicate node ids shrink the map, so for
            // ids [7, 7, 9] the map holds 2 entries against 3 nodes and the read misses.
            if (itemMap.size() == items.size()) {
                List<MakeupItemMetadata> metadata = getOrderedMetadata();
                Log.debug(getClass().getName(), " getFromCache:" + metadata);
                return Futures.immediateFuture(metadata);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        private void loadMetadataIntoMap() {
            for (int i = 0; i < items.size(); i++) {
                MakeupItemTreeManager.ItemNode item = items.get(i);
                SQLiteDatabase database = AppContextHolder.getReadableDatabase();
                MakeupItemMetadata metadata = MakeupItemDao.findById(database, item.id);
                if (metadata != null) {
                    itemMap.put(item.id, metadata);
                }
            }
        }

        @Override
        public List<MakeupItemMetadata> updateCache(MakeupItemListResponse response) {
            if (response == null) {
                throw new RuntimeException("getMakeupItemListResponse is null");
            }
            List<MakeupItemMetadata> metadataList = response.getItems();
            // A null or empty list throws, leaving both the stored rows and the stored language as
            // they were.
            if (CollectionUtils.isEmpty((Collection) metadataList)) {
                throw new RuntimeException("Makeup item metadata list is empty");
            }
            // Saves run through CursorUtil.runInTransaction with the UPDATE_MAKEUP_ITEM source.
            // Unlike MakeupItemMetadataHandler, every non-null item is saved whatever its status.
            CursorUtil.runInTransaction(AppContextHolder.getWritableDatabase(), () -> saveMetadata(metadataList), YMKDbTransaction.Source.UPDATE_MAKEUP_ITEM);
            String language = Value.getLanguage();
            // The language is recorded only after the saves, so a failed save leaves the old
            // language and the next read still wipes the table.
            PreferenceHelper.putString("MAKEUP_TEMPLATE_LANGUAGE", language);
            return metadataList;
        }

        private static void saveMetadata(List<MakeupItemMetadata> metadataList) {
            for (MakeupItemMetadata metadata : metadataList) {
                if (metadata != null) {
                    SQLiteDatabase db = AppContextHolder.getWritableDatabase();
                    MakeupItemDao.save(db, metadata.getGuid(), metadata);
                }
            }
        }

        /**
         * Follows the node order rather than the map's order, skipping nodes without a row.
         */
        private List<MakeupItemMetadata> getOrderedMetadata() {
            List<MakeupItemMetadata> metadata = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                MakeupItemTreeManager.ItemNode item = items.get(i);
                long itemId = item.id;
                if (itemMap.containsKey(itemId)) {
                    metadata.add(itemMap.get(itemId));
                }
            }
            return metadata;
        }

        @Override
        public String toString() {
            return "[GetMKItemMetadataHandler, key:" + ids + "]";
        }
    }


    /**
     * Looks up makeup item metadata by GUID in MakeupItemDao and saves only items whose status is
     * 0.
     */
    public static class MakeupItemMetadataHandler extends CacheStrategies.Strategy<List<MakeupItemMetadata>, MakeupItemListResponse> {

        private final Collection<String> ids;

        public MakeupItemMetadataHandler(Collection<String> ids) {
            this.ids = requireNonNull(ids);
        }

        /** The items as stored in the local database; fails with a cache miss when any id is not stored. */
        public ListenableFuture<List<MakeupItemMetadata>> query() {
            return getFromCache();
        }

        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder()
                    .forceRefresh(false)
                    .build();
        }

        @Override
        public ListenableFuture<List<MakeupItemMetadata>> getFromCache() {
            String lastLocale = PreferenceHelper.getString("MAKEUP_TEMPLATE_LANGUAGE", "");
            String language = Value.getLanguage();

            // Unlike the tree variant, a language change deletes every row and then carries on, so
            // the lookups below find nothing and miss, unless ids is empty.
            if (!lastLocale.equals(language)) {
                MakeupItemDao.deleteAll(AppContextHolder.getWritableDatabase());
            }
            List<MakeupItemMetadata> metadata = new ArrayList<>();
            for (String id : ids) {
                SQLiteDatabase database = AppContextHolder.getReadableDatabase();
                MakeupItemMetadata item = MakeupItemDao.find(database, id);
                if (item != null) {
                    metadata.add(item);
                }
            }

            // An empty id collection matches 0 to 0 and gives a hit with an empty list. Duplicate
            // ids are each looked up and added, so they still match.
            if (metadata.size() == ids.size()) {
                return Futures.immediateFuture(metadata);
            } else {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }

        @Override
        public List<MakeupItemMetadata> updateCache(MakeupItemListResponse getMakeupItemListResponse) {
            if (getMakeupItemListResponse == null) {
                throw new RuntimeException("getMakeupItemListResponse is null");
            }

            List<MakeupItemMetadata> metadataList = getMakeupItemListResponse.getItems();

            if (CollectionUtils.isEmpty((Collection) metadataList)) {
                throw new RuntimeException("Makeup item metadata list is empty");
            }

            for (MakeupItemMetadata metadata : metadataList) {
                if (metadata != null) {
                    // Only items with status 0 are stored, so items with any other status never
                    // become cache hits and keep causing misses for their ids.
                    if (metadata.getStatus() == 0) {
                        SQLiteDatabase database = AppContextHolder.getWritableDatabase();
                        MakeupItemDao.save(database, metadata.getGuid(), metadata);
                    }
                }
            }

            String language = Value.getLanguage();
            // The language is recorded after the saves, marking the stored rows as belonging to
            // it.
            PreferenceHelper.putString("MAKEUP_TEMPLATE_LANGUAGE", language);
            return metadataList;
        }

        @Override
        public String toString() {
            return "[GetMKItemMetadataHandler, key:" + ids + "]";
        }
    }

    /**
     * Keeps makeup category metadata in MakeupCategoryDao and an in-memory map. The map links
     * getFromCache, the version-based staleness check and the change flags set in updateCache.
     */
    public static class CategoryMetadataHandler extends CacheStrategies.Strategy<List<MakeupCategory>, MakeupCategoryResponse> {

        /**
         * Filled by getFromCache and read by isCacheStale and updateCache, so those two see only
         * what an earlier getFromCache on this same instance loaded.
         */
        private final Map<Long, MakeupCategory> cache = new HashMap<>();

        private final List<MakeupItemTreeManager.CategoryNode> categories;
        private final List<Long> categoryIds;

        CategoryMetadataHandler(List<MakeupItemTreeManager.CategoryNode> categories) {
            this.categories = categories;
            // Category ids in node order, used to order the result. A null node throws here, at
            // construction.
            this.categoryIds = new ArrayList<>(Collections2.transform(categories, category -> toId(category)));
        }

        private static Long toId(MakeupItemTreeManager.CategoryNode categoryNode) {
            return requireNonNull(categoryNode).id;
        }

        @Override
        public ListenableFuture<List<MakeupCategory>> getFromCache() {
            String lastLocale = PreferenceHelper.getString("MAKEUP_CATEGORY_LANGUAGE", "");
            String language = Value.getLanguage();
            // A language change wipes both the table and the map and fails at once.
            if (!lastLocale.equals(language)) {
                MakeupCategoryDao.deleteAll(AppContextHolder.getWritableDatabase());
                cache.clear();
                return Futures.immediateFailedFuture(new RuntimeException("language changed"));
            }
            for (int i = 0, size = categories.size(); i < size; i++) {
                MakeupItemTreeManager.CategoryNode item = categories.get(i);
                SQLiteDatabase database = AppContextHolder.getReadableDatabase();
                MakeupCategory metadata = MakeupCategoryDao.find(database, item.id);
                if (metadata != null) {
                    cache.put(item.id, metadata);
                }
            }
            // A hit needs one row for each node. Duplicate node ids shrink the map and make it
            // miss.
            if (cache.size() == categories.size()) {
                List<MakeupCategory> metadata = getOrderedCategories();
                Log.debug(getClass().getName(), " getFromCache:" + metadata);
                return Futures.immediateFuture(metadata);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        private List<MakeupCategory> getOrderedCategories() {
            List<MakeupCategory> metadata = new ArrayList<>();
            for (long id : categoryIds) {
                if (cache.containsKey(id)) {
                    metadata.add(cache.get(id));
                }
            }
            return metadata;
        }

        @Override
        public List<MakeupCategory> updateCache(MakeupCategoryResponse getCategoryResponse) {
            // A null response or an empty category list throws before anything is written.
            if ((getCategoryResponse == null) || CollectionUtils.isEmpty((Collection) getCategoryResponse.getCategories())) {
                throw new NullPointerException("getCategoryResponse is null");
            }
            List<MakeupCategory> metadataList = getCategoryResponse.getCategories();
            if (CollectionUtils.isEmpty((Collection) metadataList)) {
                throw new RuntimeException("category metadata response is empty");
            }
            for (int i = 0; i < metadataList.size(); i++) {
                MakeupCategory category = metadataList.get(i);
                if (category != null) {
                    // Categories already in the map are updated and flagged as changed when their
                    // version differs. For example, old version 3 and new version 4 sets the flag.
                    // Categories not in the map are saved as new.
                    MakeupCategory old = cache.get(category.getId());
                    if (old != null) {
                        category.setChanged(old.getVersion() != category.getVersion());
                        SQLiteDatabase database = AppContextHolder.getWritableDatabase();
                        MakeupCategoryDao.update(database, category);
                    } else {
                        MakeupCategoryDao.save(AppContextHolder.getWritableDatabase(), category.getId(), category);
                    }
                }
            }
            String language = Value.getLanguage();
            PreferenceHelper.putString("MAKEUP_CATEGORY_LANGUAGE", language);
            return metadataList;
        }

        private static boolean isSameVersion(MakeupCategory category, MakeupItemTreeManager.CategoryNode node) {
            return category != null && category.getVersion() == node.version;
        }

        /**
         * Stale when any node has no map entry or a version different from its entry. Before
         * getFromCache fills the map, any non-empty node list counts as stale.
         */
        private boolean isCacheStale() {
            for (MakeupItemTreeManager.CategoryNode node : categories) {
                if (!(cache.containsKey(node.id) && isSameVersion(cache.get(node.id), node))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public CacheConfig getCacheConfig() {
            // Depends on the map, so the result changes once getFromCache has run on this
            // instance.
            return new CacheConfig.Builder()
                    .forceRefresh(isCacheStale())
                    .build();
        }


        @Override
        public String toString() {
            return "[GetMKCategoryMetadataHandler, key:" + categoryIds + "]";
        }
    }


    static class MakeupItemListHandler extends ProviderBaseHandler<MakeupItemListResponse, MakeupItemListResponse> {

        MakeupItemListHandler(String key) {
            super(new CacheProviders.MakeupItemListCacheHelper(key));
        }

        /**
         * Copies only the forceRefresh flag from the helper's config and drops any other settings.
         */
        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder()
                    .forceRefresh(helper.getCache().getConfig().forceRefresh)
                    .build();
        }


        @Override
        public String toString() {
            return "[GetMakeupItemListDataHandler, key:" + helper.key + "]";
        }

    }


    /**
     * Caches result pages in BcDatabase under an id built from the page ids, and treats the entry
     * as out of date once the calendar day has changed.
     */
    public static final class ResultPagesHandler extends CacheStrategies.Strategy<GetResultPagesResponse, GetResultPagesResponse> {

        private final Collection<String> ids;

        ResultPagesHandler(Collection<String> ids) {
            this.ids = ids;
        }

        @Override
        public CacheConfig getCacheConfig() {
            return new CacheConfig.Builder()
                    .forceRefresh(isOutdated())
                    .build();
        }

        @Override
        public ListenableFuture<GetResultPagesResponse> getFromCache() {

            // The same id built the same way as in isOutdated, so both look up one row.
            String cacheId = GetResultPagesResponse.buildCacheId(ids);
            Cache cache = BcDatabase.getCacheDao().get(cacheId);

            try {
                // A missing row leaves cache null, and the resulting NPE, like any parse error,
                // becomes a CacheMissingException here.
                return Futures.immediateFuture(new GetResultPagesResponse(cache.data));
            } catch (Throwable e) {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }

        @Override
        public GetResultPagesResponse updateCache(GetResultPagesResponse response) {
            // A null response is returned without storing anything.
            if (response != null) {
                // The requested ids are set on the response before toCache, so the stored row
                // matches the lookup id.
                response.setPages(ids);
                Cache cache = response.toCache();
                BcDatabase.getCacheDao().put(cache);
            }
            return response;
        }

        private boolean isOutdated() {
            String cacheId = GetResultPagesResponse.buildCacheId(ids);
            Cache cache = BcDatabase.getCacheDao().get(cacheId);

            if (cache == null) {
                return true;
            }

            Calendar calNow = Calendar.getInstance();
            Calendar calCache = Calendar.getInstance();
            calCache.setTimeInMillis(cache.lastModified.getTime());
            // Compares year and day of year in the device time zone. For example, a row saved at
            // 23:50 is out of date at 00:10 the next day, ten minutes later.
            return !(calCache.get(Calendar.YEAR) == calNow.get(Calendar.YEAR)
                    && calCache.get(Calendar.DAY_OF_YEAR) == calNow.get(Calendar.DAY_OF_YEAR));
        }
    }
}
