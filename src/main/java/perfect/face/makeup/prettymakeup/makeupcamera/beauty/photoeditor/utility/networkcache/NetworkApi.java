package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pf.common.check.Checks;
import com.pf.common.json.JsonKeep;
import com.pf.common.json.JsonUtils;
import com.pf.common.network.NetworkRequest;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.RequestFactory;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.UrlBuilder;

import io.reactivex.t;
import io.reactivex.u;
import io.reactivex.y;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.eventtemplate.EventTemplate;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.YmkFilm;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupCategoryMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.AlbumCountRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.BannerAdRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.BrandActivationRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.BrandPayloadRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.CustomerRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.DateRangeRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.DetailRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.DeviceInfoRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.FileUploadRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.GetMakeupItemByGuids;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.MakeupCollectionRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.NameRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.PhotoUploadRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.PlainTextRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.ProductRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.S3UploadRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.SendMessageRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.SkuSetRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.SubscriptionIdsRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.SwitchBrandRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.AlbumCountResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandPayloadResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryPageResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CollectionResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ConfigResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ContestResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CustomerInfoByAppResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.DatedResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.DeviceInfoResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.LangResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.LookResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupTreeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProductResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.PromotionPageResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.RacingModeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.RecommendationResult;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ResultData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ResultListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ShoppingLinkResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SkuBrandOrderResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SkuDataResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SkuSetResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SwitchBrandResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UploadResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UrlListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.VersionResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.BrandItemEnvelope;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.BrandPayload;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.SkincareProductResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.SkincareStatusResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skus.SkuTreeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuCacheResult;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuCollectionCacheStrategy;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuIdCacheStrategy;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuListCacheStrategy;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuTreeDataHandler;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.query.SkuRequestParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CacheSlot;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.BannerUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

public final class NetworkApi {
    private static final t ioScheduler = io.reactivex.f.a_2.b();

    private static final RequestTask.ResponseCheck responseChecker = (url, response) -> {
        checkStatus(url, response);
    };

    /**
     * Runs as the response check on every task built by newTask. It only logs and never throws, so
     * a bad status does not fail the request; the converter still receives the body.
     */
    private static void checkStatus(String url, String response) {
        // An empty body is logged and skipped before parsing, because there is nothing to read a
        // status from.
        if (StringUtils.isEmpty(response)) {
            Log.e("RequestTask", "URL:" + url + ", failed with empty response");
            return;
        }
        ResponseStatus status = JsonUtils.PARSER.fromJson(response, ResponseStatus.class);
        // A missing "status" field keeps the constructor default "", so it fails the "ok" test
        // just as a wrong value would. The comparison ignores case, so "OK" passes.
        if (status == null ||
                !"ok".equalsIgnoreCase(status.status)) {
            Log.e("RequestTask", "URL:" + url + ", failed with wrong status. " + response);
        }
    }

    /**
     * Use this instead of building RequestTask.Builder directly, so the shared status logging is
     * attached to the task.
     */
    public static <Result> RequestTask.Builder<Result> newTask(RequestFactory request, ResponseConverter<Result> listener) {
        return new RequestTask.Builder<Result>(request, listener)
                .responseCheck(responseChecker);
    }

    /**
     * Base for every task in this file. Subclasses build their request in fetch() and pass it
     * through send(), so priority and request options are applied in one place.
     */
    public abstract static class BaseNetworkTask<T> extends NetworkRequest<T> {
        /**
         * The request is executed lazily inside the Callable. Priority and option are copied from
         * the task when the returned u is subscribed, not when send() is called. Setters called
         * after fetch() but before subscribing still take effect. Each subscription reconfigures
         * and executes the same builder again.
         */
        final <NetworkResponse> u<NetworkResponse> send(final RequestTask.Builder<NetworkResponse> request) {
            return u.a(new Callable<y<? extends NetworkResponse>>() {
                @Override
                public y<? extends NetworkResponse> call() throws Exception {
                    request.priority(BaseNetworkTask.this.priority);
                    // The option is applied only when one was set, so the builder's own default is
                    // left alone otherwise.
                    if (BaseNetworkTask.this.requestOption != null) {
                        request.option(BaseNetworkTask.this.requestOption);
                    }
                    // Execution always goes through the shared task manager and ioScheduler,
                    // whatever thread subscribes.
                    return request.execute(NetworkTaskManagerProvider.getNetworkTaskManager(), ioScheduler);
                }
            });
        }
    }

    /**
     * Always bypasses the cache and runs at normal priority. Both the subscribe and observe
     * schedulers are set to the same io.reactivex.f.a_2.a() scheduler.
     */
    public static u<ArrayList<String>> fetchAllUrls() {
        return new FetchAllUrlsTask().setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).setPriority(NetworkTaskManager.TaskPriority.NORMAL).fetch()
                .b(io.reactivex.f.a_2.a()).a(io.reactivex.f.a_2.a());
    }

    private static class FetchAllUrlsTask extends BaseNetworkTask<ArrayList<String>> {
        @Override
        public u<ArrayList<String>> fetch() {
            return cacheStrategy.apply(new DataHandlers.SubscriptionIdsHandler(),
                    send(SubscriptionIdsRequest.loadSubscriptionIds()));
        }
    }

    public static class FetchPlainTextTask extends BaseNetworkTask<String> {
        @Override
        public u<String> fetch() {
            return cacheStrategy.apply(new DataHandlers.StringCacheHandler(),
                    send(newTask(PlainTextRequests.plainTextRequest(), new ResponseConverter.StringConverter()).method(RequestTask.RequestMethod.GET)));
        }
    }

    public static class FetchConfigTask extends BaseNetworkTask<CollectionResponse> {
        @Override
        public u<CollectionResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.TopNMakeupCollectionHandler(),
                    send(RequestBuilderHelper.buildDefaultListRequest()));
        }
    }

    public static final class FetchConfigListTask extends BaseNetworkTask<SkuSetListResponse> {
        @Override
        public u<SkuSetListResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.SkuSetIdListHandler(),
                    send(newTask(SkuSetRequest.createSkuSetRequest(),
                            SkuSetRequest.skuSetConverter())));
        }
    }

    /**
     * Fetches SKU sets for the given ids. Details are off unless withDetails() is called, and mode
     * starts as DEFAULT.
     */
    public static final class FetchSkuSetTask extends BaseNetworkTask<SkuSetResponse> {
        private final Collection<String> ids;
        private boolean withDetails;
        private GetSkuSetList.Mode mode = GetSkuSetList.Mode.DEFAULT;

        public FetchSkuSetTask(Collection<String> ids) {
            this.ids = ids;
        }

        public FetchSkuSetTask withDetails() {
            withDetails = true;
            return this;
        }

        /**
         * Passing null resets the mode to DEFAULT rather than storing null, so the request builder
         * never receives a null mode.
         */
        public FetchSkuSetTask mode(GetSkuSetList.Mode newMode) {
            if (newMode == null) {
                mode = GetSkuSetList.Mode.DEFAULT;
            } else {
                mode = newMode;
            }
            return this;
        }

        @Override
        public u<SkuSetResponse> fetch() {
            // The pass-through handler means the cache strategy gets the network result unchanged.
            return cacheStrategy.apply(new DataHandlers.PassThroughHandler<SkuSetResponse>(),
                    send(newTask(GetSkuSetList.createSkuSetListRequest(ids, withDetails, mode),
                            GetSkuSetList.skuSetListConverter())));
        }
    }

    /**
     * Sends the request directly, with no cache strategy applied, so every fetch goes to the
     * network.
     */
    public static final class FetchTemplatesTask extends BaseNetworkTask<TemplateLoader.TemplateResult> {
        private final List<String> ids;

        public FetchTemplatesTask(List<String> list) {
            // The id list is required; null fails here at construction rather than later when the
            // request is built.
            ids = Checks.checkNotNull(list);
        }

        @Override
        public u<TemplateLoader.TemplateResult> fetch() {
            return send(RequestBuilderHelper.buildTemplateIdsRequest(ids));
        }
    }

    public static class FetchMakeupTask extends BaseNetworkTask<SkuDataResponse> {
        private final String key;
        private final String value;

        /**
         * Both parts of the pair are required. They feed the cache handler and the request, so the
         * cached entry and the request are keyed by the same pair.
         */
        public FetchMakeupTask(String key, String value) {
            this.key = Checks.checkNotNull(key);
            this.value = Checks.checkNotNull(value);
        }

        @Override
        public u<SkuDataResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.SkuHandler(key, value),
                    send(RequestBuilderHelper.buildTemplateRequest(key, value)));
        }
    }

    public static final class FetchUserTask extends BaseNetworkTask<ShoppingLinkResponse> {
        private final CacheSlot slot;

        public FetchUserTask(CacheSlot slot) {
            this.slot = Checks.checkNotNull(slot);
        }

        @Override
        public u<ShoppingLinkResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.ProductJsonHandler(slot),
                    send(RequestBuilderHelper.buildLocalizedInfoRequest()));
        }
    }

    /**
     * Uploads with no cache strategy. None of the constructor arguments are null-checked here.
     */
    public static class UploadPhotoTask extends BaseNetworkTask<BaseResponse2> {
        private final String key;
        private final File file;
        private final String name;
        private final String description;

        public UploadPhotoTask(String key, File file, String name, String description) {
            this.key = key;
            this.file = file;
            this.name = name;
            this.description = description;
        }

        @Override
        public u<BaseResponse2> fetch() {
            return send(RequestBuilderHelper.buildZipUploadRequest(key, file, name, description));
        }
    }

    public static class FetchPolicyTask extends BaseNetworkTask<SkuBrandOrderResponse> {
        @Override
        public u<SkuBrandOrderResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.SkuBrandOrderHandler(),
                    send(RequestBuilderHelper.buildCollectionRequest()));
        }
    }

    public static class FetchPairTask extends BaseNetworkTask<BrandPayloadResponse> {
        private final String key;
        private final String value;

        public FetchPairTask(String key, String value) {
            this.key = Checks.checkNotNull(key);
            this.value = Checks.checkNotNull(value);
        }

        @Override
        public u<BrandPayloadResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.BrandPayloadHandler(),
                    send(newTask(BrandPayloadRequest.createBrandPayloadBuilder(key, value),
                            BrandPayloadRequest.createBrandPayloadConverter())));
        }
    }

    public static class FetchVersionTask extends BaseNetworkTask<VersionResponse> {
        @Override
        public u<VersionResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.ProductsForPerfectColorHandler(),
                    send(RequestBuilderHelper.buildVersionRequest()));
        }
    }

    public static class FetchSkuItemsTask extends BaseNetworkTask<Object> {
        private final String key;
        private final Collection<String> ids;
        private final String value;
        private final String extra;

        /**
         * All four arguments are required and are passed unchanged to the message request. The
         * no-cache handler means nothing is stored from the reply.
         */
        public FetchSkuItemsTask(String key, Collection<String> collection, String value, String extra) {
            this.key = Checks.checkNotNull(key);
            ids = Checks.checkNotNull(collection);
            this.value = Checks.checkNotNull(value);
            this.extra = Checks.checkNotNull(extra);
        }

        @Override
        public u<Object> fetch() {
            return cacheStrategy.apply(new DataHandlers.NoCacheHandler<Object>(),
                    send(newTask(SendMessageRequest.createMessageBuilder(key, ids, value, extra),
                            SendMessageRequest.createMessageConverter())));
        }
    }

    /**
     * The constructor sets ALWAYS_NETWORK as the default. A caller who sets another strategy
     * afterwards replaces it, but the no-cache handler still stores nothing.
     */
    public static class FetchPairedItemTask extends BaseNetworkTask<SwitchBrandResponse> {
        private final String key;
        private final String value;

        public FetchPairedItemTask(String key, String value) {
            this.key = Checks.checkNotNull(key);
            this.value = Checks.checkNotNull(value);
            setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }

        @Override
        public u<SwitchBrandResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.NoCacheHandler<SwitchBrandResponse>(),
                    send(newTask(SwitchBrandRequests.switchBrandRequest(key, value),
                            SwitchBrandRequests.switchBrandResponse())));
        }
    }

    public static final class FetchSetupTask extends BaseNetworkTask<StoreSettingResponse> {
        @Override
        public u<StoreSettingResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.DefaultHandler(),
                    send(RequestBuilderHelper.buildLangCountryRequest()));
        }
    }

    public static final class FetchMessageTask extends BaseNetworkTask<CustomerInfoByAppResponse> {
        private final long id;

        public FetchMessageTask(long id) {
            this.id = id;
        }

        @Override
        public u<CustomerInfoByAppResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.CustomerStatusHandler(id),
                    send(RequestBuilderHelper.buildInfoRequest()));
        }
    }

    public static final class FetchCountTask extends BaseNetworkTask<ConfigResponse> {
        private final long id;

        public FetchCountTask(long id) {
            this.id = id;
        }

        @Override
        public u<ConfigResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.LuxuryStatusHandler(id),
                    send(RequestBuilderHelper.buildConfigRequest()));
        }
    }

    public static final class FetchCollectionTask extends BaseNetworkTask<CustomerInfoResponse> {
        private final Collection<String> ids;

        public FetchCollectionTask(Collection<String> ids) {
            this.ids = ids;
        }

        /**
         * The cache key is the URL built from CustomerRequests for the same ids. That keeps
         * entries for different id sets apart.
         */
        @Override
        public u<CustomerInfoResponse> fetch() {
            UrlBuilder urlBuilder = CustomerRequests.customerRequest(ids).get();
            return cacheStrategy.apply(new DataHandlers.ExpiringHandler(urlBuilder.build()),
                    send(RequestBuilderHelper.buildCustomerIdsRequest(ids)));
        }
    }

    public static class FetchConsultationItemsTask extends BaseNetworkTask<List<EventTemplate>> {
        private final List<String> ids;

        public FetchConsultationItemsTask(List<String> list) {
            ids = Checks.checkNotNull(list);
        }

        @Override
        public u<List<EventTemplate>> fetch() {
            // The brand id is read when fetch() runs, not when the task is built. The constant "5"
            // is sent as the last request parameter.
            return cacheStrategy.apply(new DataHandlers.ResultListHandler(ids),
                    send(RequestBuilderHelper.buildGuidBrandRequest(ids, ConsultationModeUnit.getBrandId(),
                            String.valueOf(5))));
        }
    }

    public static class FetchContestTask extends BaseNetworkTask<ContestResponse> {
        private final List<String> ids;
        private final RequestBuilderHelper.ContestType type;

        public FetchContestTask(List<String> list, RequestBuilderHelper.ContestType type) {
            ids = Checks.checkNotNull(list);
            this.type = Checks.checkNotNull(type);
        }

        @Override
        public u<ContestResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.SkuListHandler(ids),
                    send(RequestBuilderHelper.buildContestRequest(ids, type)));
        }
    }

    public static final class FetchLookTask extends BaseNetworkTask<LookResponse> {
        private final CacheSlot slot;
        private final String key;
        private final boolean extended;
        private final boolean refresh;

        /**
         * Convenience form that uses the key "look" with extended off.
         */
        public FetchLookTask(CacheSlot slot, boolean refresh) {
            this(slot, "look", false, refresh);
        }

        public FetchLookTask(CacheSlot slot, String key, boolean extended, boolean refresh) {
            this.slot = Checks.checkNotNull(slot);
            this.key = Checks.checkNotNull(key);
            this.extended = extended;
            this.refresh = refresh;
        }

        @Override
        public u<LookResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.ProfileJsonHandler(slot),
                    send(RequestBuilderHelper.buildTypeContentRequest(key, extended, refresh)));
        }
    }

    public static final class FetchStatusTask extends BaseNetworkTask<LangResponse> {
        private final CacheSlot slot;

        public FetchStatusTask(CacheSlot slot) {
            this.slot = Checks.checkNotNull(slot);
        }

        @Override
        public u<LangResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.HoroscopeJsonHandler(slot),
                    send(RequestBuilderHelper.buildLangRequest()));
        }
    }

    public static final class FetchHistoryTask extends BaseNetworkTask<Collection<YmkFilm>> {
        private final CategoryListResponse slot;
        private final long id;
        private final int offset;
        private final int limit;

        public FetchHistoryTask(CategoryListResponse slot, long id, int offset, int limit) {
            this.slot = Checks.checkNotNull(slot);
            this.id = id;
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        public u<Collection<YmkFilm>> fetch() {
            // The handler gets the same id, offset and limit as the request, so each page is
            // handled separately.
            return cacheStrategy.apply(new DataHandlers.FilmListHandler(slot, id, offset, limit),
                    send(RequestBuilderHelper.buildPagedIdRequest(id, offset, limit)));
        }
    }

    public static final class FetchPagedTask extends BaseNetworkTask<CategoryPageResponse> {
        private final CategoryListResponse slot;
        private final int offset;
        private final int limit;

        public FetchPagedTask(CategoryListResponse slot, int offset, int limit) {
            this.slot = Checks.checkNotNull(slot);
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        public u<CategoryPageResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.CategoryListHandler(slot),
                    send(RequestBuilderHelper.buildPagedRequest(offset, limit)));
        }
    }

    public static final class FetchPresetTask extends BaseNetworkTask<List<String>> {
        @Override
        public u<List<String>> fetch() {
            return cacheStrategy.apply(new DataHandlers.LauncherCardHandler(),
                    send(RequestBuilderHelper.buildLauncherFeedRequest()));
        }
    }

    public static final class FetchResultPagesTask extends BaseNetworkTask<GetResultPagesResponse> {
        private final Collection<String> ids;

        public FetchResultPagesTask(Collection<String> ids) {
            this.ids = ids;
        }

        @Override
        public u<GetResultPagesResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.ResultPagesHandler(ids),
                    send(RequestBuilderHelper.buildActionPagesRequest(ids)));
        }
    }

    /**
     * Items are enabled by default. enabled(false) changes only the request flag, not the cache
     * handler.
     */
    public static final class FetchListTask extends BaseNetworkTask<ResultListResponse> {
        private final List<String> ids;
        private final CacheSlot slot;
        private boolean enabled = true;

        public FetchListTask(List<String> list, CacheSlot slot) {
            ids = Checks.checkNotNull(list);
            this.slot = Checks.checkNotNull(slot);
        }

        public FetchListTask enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        @Override
        public u<ResultListResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.DetailJsonHandler(slot),
                    send(RequestBuilderHelper.buildAdUnitsRequest(ids, enabled)));
        }
    }

    public static class FetchItemTask extends BaseNetworkTask<BrandListResponse2> {
        private final String id;

        public FetchItemTask(String id) {
            this.id = Checks.checkNotNull(id);
            // The constructor forces the network by default. As with other no-cache tasks, later
            // setCacheStrategy calls can override it.
            setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }

        @Override
        public u<BrandListResponse2> fetch() {
            return cacheStrategy.apply(new DataHandlers.NoCacheHandler<BrandListResponse2>(),
                    send(newTask(DetailRequests.detailRequest(id),
                            DetailRequests.detailResponse())));
        }
    }

    public static class FetchCategoryTask extends BaseNetworkTask<PromotionPageResponse.Result> {
        private final Collection<String> ids;

        public FetchCategoryTask(Collection<String> collection) {
            ids = Checks.checkNotNull(collection);
        }

        @Override
        public u<PromotionPageResponse.Result> fetch() {
            return cacheStrategy.apply(new DataHandlers.PromotionPageHandler(ids),
                    send(RequestBuilderHelper.buildIdListRequest(ids)));
        }
    }

    public static class FetchMakeupItemsTask extends BaseNetworkTask<SkincareProductResponse> {
        private final Collection<BrandPayload.Product> items;

        public FetchMakeupItemsTask(Collection<BrandPayload.Product> items) {
            this.items = items;
        }

        @Override
        public u<SkincareProductResponse> fetch() {
            // Collections2.transform gives a lazy view, so names are read from items when the view
            // is iterated. A null element fails in toName at that point, not in the constructor.
            // The items collection itself is not null-checked.
            return cacheStrategy.apply(new DataHandlers.SkincareProductHandler(items),
                    send(RequestBuilderHelper.buildEventDetailRequest(Collections2.transform(items, FetchMakeupItemsTask::toName))));
        }

        private static String toName(BrandPayload.Product item) {
            Checks.checkNotNull(item);
            return item.getName();
        }
    }

    public static class FetchTreeItemsTask extends BaseNetworkTask<List<MakeupItemMetadata>> {
        private final List<MakeupItemTreeManager.ItemNode> items;

        public FetchTreeItemsTask(List<MakeupItemTreeManager.ItemNode> items) {
            this.items = items;
        }

        @Override
        public u<List<MakeupItemMetadata>> fetch() {
            // The raw Collection is a lazy view of node ids taken from the items list. Changes to
            // items before the request iterates it show up in the request.
            Collection collection = Collections2.transform(items, new Function<MakeupItemTreeManager.ItemNode, Long>() {
                @Override
                public Long apply(MakeupItemTreeManager.ItemNode item) {
                    return toId(item);
                }

                public Long toId(MakeupItemTreeManager.ItemNode item) {
                    return item.id;
                }
            });
            return cacheStrategy.apply(new DataHandlers.MakeupItemTreeMetadataHandler(items),
                    send(RequestBuilderHelper.buildIdsRequest(collection)));
        }
    }

    /**
     * Same request as FetchGuidsBaseTask, but the configured cache strategy is ignored.
     */
    public static class FetchGuidsTask extends FetchGuidsBaseTask {
        public FetchGuidsTask(List<String> list) {
            super(list);
        }

        // Always goes to the network, whatever cache strategy was configured.
        @Override
        public u<UrlListResponse> fetch() {
            // The URL built from NameRequests is only the cache key; the request itself comes from
            // buildNamesRequest with the same ids.
            UrlBuilder urlBuilder = NameRequests.nameRequest(ids).get();
            return CacheStrategies.Strategy.ALWAYS_NETWORK.apply(new DataHandlers.DownloadItemDataHandler(urlBuilder.build()),
                    send(RequestBuilderHelper.buildNamesRequest(ids)));
        }
    }

    public static class FetchGuidsBaseTask extends BaseNetworkTask<UrlListResponse> {
        protected final List<String> ids;

        public FetchGuidsBaseTask(List<String> ids) {
            this.ids = ids;
        }

        @Override
        public u<UrlListResponse> fetch() {
            UrlBuilder urlBuilder = NameRequests.nameRequest(ids).get();
            return cacheStrategy.apply(new DataHandlers.DownloadItemDataHandler(urlBuilder.build()),
                    send(RequestBuilderHelper.buildNamesRequest(ids)));
        }
    }

    public static class FetchSkuDetailTask extends BaseNetworkTask<SkuTreeResponse> {
        private final String key;
        private final SkuRequestParams params;

        public FetchSkuDetailTask(String key, SkuRequestParams params) {
            this.key = Checks.checkNotNull(key);
            this.params = Checks.checkNotNull(params);
        }

        @Override
        public u<SkuTreeResponse> fetch() {
            // The handler is keyed by the SKU type, the key and the full params, matching what the
            // request is built from.
            return cacheStrategy.apply(new SkuTreeDataHandler(params.skuType, key, params),
                    send(RequestBuilderHelper.buildTypeSettingRequest(key, params)));
        }
    }

    public static class UploadFileTask extends BaseNetworkTask<RecommendationResult> {
        private final File file;
        private final long timestamp;

        public UploadFileTask(File file, long timestamp) {
            this.file = Checks.checkNotNull(file);
            this.timestamp = timestamp;
        }

        @Override
        public u<RecommendationResult> fetch() {
            return cacheStrategy.apply(new DataHandlers.PhotoUploadHandler(),
                    send(newTask(PhotoUploadRequests.photoUploadRequest(file, timestamp),
                            PhotoUploadRequests.photoUploadResponse())));
        }
    }

    public static class FetchTreeTypesTask extends BaseNetworkTask<List<MakeupCategoryMetadata>> {
        private final List<MakeupItemTreeManager.CategoryNode> items;

        public FetchTreeTypesTask(List<MakeupItemTreeManager.CategoryNode> items) {
            this.items = items;
        }

        @Override
        public u<List<MakeupCategoryMetadata>> fetch() {
            Collection collection = Collections2.transform(items, new Function<MakeupItemTreeManager.CategoryNode, Long>() {
                @Override
                public Long apply(MakeupItemTreeManager.CategoryNode item) {
                    return toId(item);
                }

                public Long toId(MakeupItemTreeManager.CategoryNode item) {
                    return item.id;
                }
            });
            return cacheStrategy.apply(new DataHandlers.CategoryMetadataHandler(items),
                    send(RequestBuilderHelper.buildCategoriesRequest(collection)));
        }
    }

    public static class FetchResultTask extends BaseNetworkTask<ResultData> {
        private final BannerUtils.BannerAdUnitType type;
        private final String key;

        /**
         * The type is not null-checked, but fetch() calls type.getValue(), so a null type fails
         * only when fetch() runs.
         */
        public FetchResultTask(BannerUtils.BannerAdUnitType type, String key) {
            this.type = type;
            this.key = key;
        }

        @Override
        public u<ResultData> fetch() {
            return cacheStrategy.apply(new DataHandlers.ResultHandler(type.getValue(), key),
                    send(BannerAdRequests.bannerRequest(type)));
        }
    }

    public static class FetchDetailTask extends BaseNetworkTask<DeviceInfoResponse> {
        private final String id;

        public FetchDetailTask(String id) {
            this.id = Checks.checkNotNull(id);
        }

        @Override
        public u<DeviceInfoResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.ResponseHandler(),
                    send(newTask(DeviceInfoRequests.deviceInfoRequest(id),
                            DeviceInfoRequests.deviceInfoResponse())));
        }
    }

    public static class FetchUserListTask extends BaseNetworkTask<MakeupCollectionResponse> {
        private final List<String> ids;

        public FetchUserListTask(List<String> list) {
            ids = Checks.checkNotNull(list);
        }

        @Override
        public u<MakeupCollectionResponse> fetch() {
            String url = MakeupCollectionRequests.makeupCollectionRequest(ids).get().build();
            return cacheStrategy.apply(new DataHandlers.MakeupCollectionHandler(url),
                    send(RequestBuilderHelper.buildGuidListRequest(ids)));
        }
    }

    public static class FetchDataTask extends BaseNetworkTask<SkincareStatusResponse> {
        @Override
        public u<SkincareStatusResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.SkincareStatusHandler(), send(RequestBuilderHelper.buildEventDataRequest()));
        }
    }

    public static class FetchDisplayTask extends BaseNetworkTask<MakeupTreeResponse> {
        private final String key;
        private final long id;
        private final MakeupItemTreeManager.DisplayMakeupType displayType;

        public FetchDisplayTask(String key, long id, MakeupItemTreeManager.DisplayMakeupType displayType) {
            this.key = key;
            this.id = id;
            this.displayType = displayType;
        }

        @Override
        public u<MakeupTreeResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.TreeDataHandler(displayType), send(RequestBuilderHelper.buildBrandMakeupRequest(key, id, displayType)));
        }
    }

    public static class FetchBrandItemsTask extends BaseNetworkTask<BrandItemEnvelope> {
        private final Collection<BrandPayload.Brand> items;

        public FetchBrandItemsTask(Collection<BrandPayload.Brand> items) {
            this.items = items;
        }

        @Override
        public u<BrandItemEnvelope> fetch() {
            // Same lazy name view as FetchMakeupItemsTask. A null brand fails when the view is
            // iterated.
            return cacheStrategy.apply(new DataHandlers.SkincareBrandHandler(items), send(RequestBuilderHelper.buildEventBatchRequest(Collections2.transform(items, FetchBrandItemsTask::toName))));
        }

        private static String toName(BrandPayload.Brand item) {
            Checks.checkNotNull(item);
            return item.getName();
        }
    }

    public static class ActivateBrandTask extends BaseNetworkTask<BrandActivationResponse> {
        private final String key;
        private final String value;
        private final String code;

        public ActivateBrandTask(String key, String value, String code) {
            this.key = Checks.checkNotNull(key);
            this.value = Checks.checkNotNull(value);
            this.code = Checks.checkNotNull(code);
        }

        @Override
        public u<BrandActivationResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.BrandActivationHandler(),
                    send(newTask(BrandActivationRequests.brandActivationRequest(key, value, code),
                            BrandActivationRequests.brandActivationResponse())));
        }
    }

    /**
     * Sends directly, with no cache strategy applied.
     */
    public static class FetchSharedTask extends BaseNetworkTask<BaseResponse2> {
        private final String key;
        private final String value;

        public FetchSharedTask(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public u<BaseResponse2> fetch() {
            return send(RequestBuilderHelper.buildPayloadEnvRequest(key, value));
        }
    }

    public static final class FetchSkuListTask extends BaseNetworkTask<SkuCacheResult> {
        private final Collection<String> ids;
        private final SkuRequestParams params;

        public FetchSkuListTask(SkuRequestParams params) {
            ids = Checks.checkNotNull(params.skuGuids);
            this.params = Checks.checkNotNull(params);
        }

        @Override
        public u<SkuCacheResult> fetch() {
            return cacheStrategy.apply(new SkuIdCacheStrategy(ids, params),
                    send(RequestBuilderHelper.buildGuidSettingRequest(ids, params)));
        }
    }

    public static class FetchBatchTask extends BaseNetworkTask<RacingModeResponse> {
        private final Iterable<String> ids;

        public FetchBatchTask(Iterable<String> ids) {
            this.ids = ids;
        }

        @Override
        public u<RacingModeResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.RacingModeHandler(),
                    send(RequestBuilderHelper.buildMakeupBatchRequest(ids)));
        }
    }

    public static class FetchFilteredTask extends BaseNetworkTask<List<MakeupItemMetadata>> {
        private final Collection<String> ids;
        private final boolean includeItems;
        private final boolean includeHidden;

        public FetchFilteredTask(Collection<String> collection) {
            this(collection, false, false);
        }

        public FetchFilteredTask(Collection<String> collection, boolean includeItems) {
            this(collection, includeItems, false);
        }

        public FetchFilteredTask(Collection<String> collection, boolean includeItems, boolean includeHidden) {
            ids = Checks.checkNotNull(collection);
            this.includeItems = includeItems;
            this.includeHidden = includeHidden;
        }

        @Override
        public u<List<MakeupItemMetadata>> fetch() {
            // Always requests with the flag true and relation NONE. Only includeItems and
            // includeHidden vary between the constructors, and both default to false.
            return cacheStrategy.apply(new DataHandlers.MakeupItemMetadataHandler(ids), send(RequestBuilderHelper.buildGuidsRequest(ids, true, GetMakeupItemByGuids.Relation.NONE, includeItems, includeHidden)));
        }
    }

    public static class FetchByPairTask extends BaseNetworkTask<BaseResponse2> {
        private final String key;
        private final String value;

        public FetchByPairTask(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public u<BaseResponse2> fetch() {
            return send(RequestBuilderHelper.buildPayloadEnvSendRequest(key, value));
        }
    }

    /**
     * Every page holds 15 entries because limit has no setter. For example, offset 30 requests
     * entries 30 to 44.
     */
    public static class FetchDatedTask extends BaseNetworkTask<DatedResponse> {
        private final Date date;
        private final int offset;
        private int limit = 15;

        public FetchDatedTask(Date date, int offset) {
            this.date = date;
            this.offset = offset;
        }

        @Override
        public u<DatedResponse> fetch() {
            // The cache key URL is built from the same date, offset and limit as the request, so
            // each page is cached separately.
            UrlBuilder urlBuilder = DateRangeRequests.dateRangeRequest(date, offset, limit).get();
            return cacheStrategy.apply(new DataHandlers.NoticeDataHandler(urlBuilder.build()),
                    send(RequestBuilderHelper.buildDateRangeRequest(date, offset, limit)));
        }
    }

    public static class FetchFeedTask extends BaseNetworkTask<AlbumCountResponse> {
        @Override
        public u<AlbumCountResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.AlbumCountHandler(),
                    send(newTask(AlbumCountRequest.albumCountRequest(),
                            AlbumCountRequest.albumCountResponse())));
        }
    }

    public static class UploadSingleFileTask extends BaseNetworkTask<UploadResponse> {
        private final File file;

        public UploadSingleFileTask(File file) {
            this.file = Checks.checkNotNull(file);
        }

        @Override
        public u<UploadResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.FileUploadHandler(),
                    send(newTask(FileUploadRequests.fileUploadRequest(file),
                            FileUploadRequests.fileUploadResponse())));
        }
    }

    public static class FetchOrderedTask extends BaseNetworkTask<MakeupItemListResponse> {
        private final long id;
        private final int offset;
        private final int limit;
        private final GetMakeupItemList.Order order;

        public FetchOrderedTask(long id, int offset, int limit, GetMakeupItemList.Order order) {
            this.id = id;
            this.offset = offset;
            this.limit = limit;
            this.order = Checks.checkNotNull(order);
        }

        @Override
        public u<MakeupItemListResponse> fetch() {
            // The cache key is derived from this same builder's URL, so the key always matches the
            // request that is sent.
            RequestTask.Builder<MakeupItemListResponse> request = RequestBuilderHelper.buildMakeupItemListRequest(id, offset, limit, order);
            String url = request.requestFactory().createUrl().build();
            return cacheStrategy.apply(new DataHandlers.MakeupItemListHandler(url),
                    send(request));
        }
    }

    public static class UploadFileWithMetaTask extends BaseNetworkTask<UploadResponse> {
        private final File file;
        private final boolean withMeta;
        private final String name;
        private final String description;

        /**
         * No metadata is sent; the name and description are left empty.
         */
        public UploadFileWithMetaTask(File file) {
            this(file, false, "", "");
        }

        public UploadFileWithMetaTask(File file, boolean withMeta, String name, String description) {
            this.file = Checks.checkNotNull(file);
            this.withMeta = withMeta;
            this.name = Checks.checkNotNull(name);
            this.description = Checks.checkNotNull(description);
        }

        @Override
        public u<UploadResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.S3UploadHandler(),
                    send(newTask(S3UploadRequests.s3UploadRequest(file, withMeta, name, description),
                            S3UploadRequests.s3UploadResponse())));
        }
    }

    public static final class FetchSkuMetadataTask extends BaseNetworkTask<Collection<SkuMetadata>> {
        private final SkuRequestParams params;
        private final Collection<SkuTreeResponse.SkuTreeEntry> entries;

        public FetchSkuMetadataTask(SkuRequestParams params) {
            this(params, null);
        }

        public FetchSkuMetadataTask(SkuRequestParams params, Collection<SkuTreeResponse.SkuTreeEntry> entries) {
            this.params = Checks.checkNotNull(params);
            this.entries = entries;
        }

        @Override
        public u<Collection<SkuMetadata>> fetch() {
            // A null or empty entries collection falls back to the list strategy built only from
            // params. Otherwise the given entries drive the cache strategy.
            return cacheStrategy.apply(CollectionUtils.isEmpty(entries)
                            ? new SkuListCacheStrategy(params)
                            : new SkuCollectionCacheStrategy(entries, params),
                    send(RequestBuilderHelper.buildEmailRequest(params)));
        }
    }

    public static class FetchAllTask extends BaseNetworkTask<CategoryListResponse> {
        @Override
        public u<CategoryListResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.StatusDataHandler(), send(RequestBuilderHelper.buildCategoryListRequest()));
        }
    }

    public static class FetchSingleTask extends BaseNetworkTask<ProductResponse> {
        private final String key;
        private final boolean withDetails;

        public FetchSingleTask(String key, boolean withDetails) {
            this.key = key;
            this.withDetails = withDetails;
        }

        @Override
        public u<ProductResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.CategoryResponseHandler(),
                    send(newTask(ProductRequests.productRequest(key, withDetails),
                            ProductRequests.productResponse())));
        }
    }

    public static class FetchTreeTask extends BaseNetworkTask<BrandPayload> {
        @Override
        public u<BrandPayload> fetch() {
            return cacheStrategy.apply(new DataHandlers.SkincareDataListHandler(), send(RequestBuilderHelper.buildEventListRequest()));
        }
    }

    /**
     * Kept for JSON parsing. It only reads the top-level "status" field of a response.
     */
    @JsonKeep
    private static final class ResponseStatus {
        private final String status;

        private ResponseStatus() {
            // Set here rather than at the declaration so the parsed value is read at runtime instead of a folded constant.
            status = "";
        }
    }
}
