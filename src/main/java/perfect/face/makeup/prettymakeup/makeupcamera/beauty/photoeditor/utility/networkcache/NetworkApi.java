/*
 * Each backend call is wrapped as a task object whose fetch() returns an RxJava Single. A task
 * builds a RequestTask.Builder, either through newTask or prebuilt by RequestBuilderHelper, and
 * passes it to BaseNetworkTask.send. send defers execution until subscription, then applies the
 * task's priority and request option and runs the builder on the shared task manager with the io
 * scheduler. Most tasks pass that Single to cacheStrategy.apply together with a data handler that
 * fits the response type; a few send directly and ignore the strategy. Builder-style settings and
 * the cache strategy have to be set before fetch(), because fetch() reads them at once, while
 * priority and option are read only when the Single is subscribed.
 */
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.BannerRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.TimestampRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.AiRecommendProductsRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ServerTimestampResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.eventtemplate.TemplateEntry;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.YmkFilm;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupCategory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.AlbumCountRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.BrandActivationRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.BrandPayloadRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.CustomerRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.DateRangeRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.DetailRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.StoreInfoRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.FileUploadRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.GetMakeupItemByGuids;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.MakeupCollectionRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.NameRequests;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.AiBaTransferRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.WarmUpRequest;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.LuxuryStatusResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ContestListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CustomerInfoByAppResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.NoticeListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.DeviceInfoResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.PostIdsResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProfileResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupTreeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProductResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.PageListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.AdUnitResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.RecommendationResult;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.DetailResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ShoppingLinkResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.StoreSettingResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ColorCodeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SwitchBrandResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UploadFileResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UrlListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GuidListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.BrandItemEnvelope;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.BrandPayload;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.ProductListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.SkinCareListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skus.SkuTreeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuCacheHandlers.SkuCacheResult;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuCacheHandlers.SkuCollectionCacheStrategy;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuCacheHandlers.SkuIdCacheStrategy;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuCacheHandlers.SkuListCacheStrategy;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuCacheHandlers.SkuTreeDataHandler;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuRequest.SkuRequestParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CacheSlot;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.BannerUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

public final class NetworkApi {
    /**
     * Passed to RequestTask.Builder.execute on each subscription in send. fetchAllUrls adds
     * computation-scheduler subscribeOn and observeOn on top of the Single that comes back.
     */
    private static final Scheduler ioScheduler = io.reactivex.schedulers.Schedulers.io();

    /**
     * One shared, stateless check that newTask attaches to each builder it creates. It forwards
     * the request URL and the raw response body to checkStatus.
     */
    private static final RequestTask.ResponseCheck responseChecker = (url, response) -> {
        checkStatus(url, response);
    };

    /**
     * Checks the common status envelope of a body and only logs; every branch returns normally, so
     * nothing about the request's result is changed here. Traced cases: "" logs an empty-response
     * error; a body whose parsing throws a RuntimeException is logged as unreadable;
     * {"status":"OK"} passes because the comparison ignores case; {"status":"fail"} or a null
     * parse result logs a wrong-status error with the body.
     */
    private static void checkStatus(String url, String response) {
        if (StringUtils.isEmpty(response)) {
            Log.e("RequestTask", "URL:" + url + ", failed with empty response");
            // Returns early so an empty or null body is never handed to the JSON parser.
            return;
        }
        ResponseStatus status;
        try {
            // ResponseStatus declares only the status field, so that field is the only one this
            // check reads.
            status = JsonUtils.PARSER.fromJson(response, ResponseStatus.class);
        } catch (RuntimeException e) {
            Log.e("RequestTask", "URL:" + url + ", failed to read status. " + response);
            return;
        }
        // The null result is tested before its field is read, and putting the literal first means
        // a null status string cannot throw.
        if (status == null ||
                !"ok".equalsIgnoreCase(status.status)) {
            Log.e("RequestTask", "URL:" + url + ", failed with wrong status. " + response);
        }
    }

    /**
     * Every builder made here carries responseChecker. Callers chain further settings, such as
     * method(GET), on the returned builder before giving it to send. Builders from
     * RequestBuilderHelper are made elsewhere and reach send without passing through this helper.
     */
    public static <Result> RequestTask.Builder<Result> newTask(RequestFactory request, ResponseConverter<Result> listener) {
        return new RequestTask.Builder<Result>(request, listener)
                .responseCheck(responseChecker);
    }

    /**
     * Base of every task in this class. Subclasses implement fetch() by building a request builder
     * and handing it to send, usually wrapping the result in cacheStrategy.apply with a handler
     * for the response type. cacheStrategy, priority and requestOption are fields inherited from
     * NetworkRequest.
     */
    public abstract static class BaseNetworkTask<T> extends NetworkRequest<T> {
        /**
         * Single.defer postpones all work until subscription, so priority and requestOption are
         * read then, not when fetch() runs; a priority changed after fetch() but before
         * subscribing still applies. Each new subscription runs the callable again: it reapplies
         * the settings to the same builder and executes it once more.
         */
        final <NetworkResponse> Single<NetworkResponse> send(final RequestTask.Builder<NetworkResponse> request) {
            return Single.defer(new Callable<SingleSource<? extends NetworkResponse>>() {
                @Override
                public SingleSource<? extends NetworkResponse> call() throws Exception {
                    request.priority(BaseNetworkTask.this.priority);
                    // With no option set, the builder keeps whatever option it already had.
                    if (BaseNetworkTask.this.requestOption != null) {
                        request.option(BaseNetworkTask.this.requestOption);
                    }
                    // The task manager is looked up from NetworkTaskManagerProvider at
                    // subscription time, not when the task is built.
                    return request.execute(NetworkTaskManagerProvider.getNetworkTaskManager(), ioScheduler);
                }
            });
        }
    }

    /**
     * Always bypasses the cache and runs at normal priority. Both the subscribe and observe
     * schedulers are set to the same io.reactivex.schedulers.Schedulers.computation() scheduler.
     */
    public static Single<ArrayList<String>> fetchAllUrls() {
        // Order matters here. setCacheStrategy runs before fetch() because fetch() reads
        // cacheStrategy immediately when it calls apply. The priority is read later, when the
        // deferred request is subscribed.
        return new FetchAllUrlsTask().setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).setPriority(NetworkTaskManager.TaskPriority.NORMAL).fetch()
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.schedulers.Schedulers.computation());
    }

    /**
     * Private, so fetchAllUrls is the only way in. It pairs the subscription-ids request with
     * SubscriptionIdsHandler under the strategy that fetchAllUrls fixes to always-network.
     */
    private static class FetchAllUrlsTask extends BaseNetworkTask<ArrayList<String>> {
        @Override
        public Single<ArrayList<String>> fetch() {
            return cacheStrategy.apply(new DataHandlers.SubscriptionIdsHandler(),
                    send(SubscriptionIdsRequest.loadSubscriptionIds()));
        }
    }

    /**
     * Sends the warm-up request as a GET and keeps the raw body as a String. StringCacheHandler is
     * the handler given to the configured strategy.
     */
    public static class FetchPlainTextTask extends BaseNetworkTask<String> {
        @Override
        public Single<String> fetch() {
            return cacheStrategy.apply(new DataHandlers.StringCacheHandler(),
                    send(newTask(WarmUpRequest.warmUpRequest(), new ResponseConverter.StringConverter()).method(RequestTask.RequestMethod.GET)));
        }
    }

    /**
     * The request comes prebuilt from RequestBuilderHelper.n(); only the handler and the cache
     * strategy are chosen here.
     */
    public static class FetchConfigTask extends BaseNetworkTask<CollectionResponse> {
        @Override
        public Single<CollectionResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.TopNMakeupCollectionHandler(),
                    send(RequestBuilderHelper.n()));
        }
    }

    /**
     * The builder is made by newTask, so this response passes through responseChecker. The
     * converter from SkuSetRequest turns the body into SkuSetListResponse.
     */
    public static final class FetchConfigListTask extends BaseNetworkTask<SkuSetListResponse> {
        @Override
        public Single<SkuSetListResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.SkuSetIdListHandler(),
                    send(newTask(SkuSetRequest.createSkuSetRequest(),
                            SkuSetRequest.skuSetConverter())));
        }
    }

    /**
     * Builder-style task. ids, withDetails and mode are read when fetch() builds the request, so
     * every setter must be called before fetch(); later calls do not change a request that is
     * already built.
     */
    public static final class FetchSkuSetTask extends BaseNetworkTask<SkuSetListResponse> {
        private final Collection<String> ids;
        /**
         * False until withDetails() or prepare() is called; the shown methods only ever set it to
         * true.
         */
        private boolean withDetails;
        /**
         * Never null, because the mode setter maps a null argument back to DEFAULT.
         */
        private GetSkuSetList.Mode mode = GetSkuSetList.Mode.DEFAULT;

        /**
         * Stored without a null check and passed unchanged to
         * GetSkuSetList.createSkuSetListRequest.
         */
        public FetchSkuSetTask(Collection<String> ids) {
            this.ids = ids;
        }

        public FetchSkuSetTask withDetails() {
            withDetails = true;
            return this;
        }

        public FetchSkuSetTask mode(GetSkuSetList.Mode newMode) {
            if (newMode == null) {
                mode = GetSkuSetList.Mode.DEFAULT;
            } else {
                mode = newMode;
            }
            return this;
        }

        /** Asks for the sets with their details, as callers that save the sets need. */
        public FetchSkuSetTask prepare() {
            return withDetails();
        }

        /** Same as {@link #mode(GetSkuSetList.Mode)}. */
        public FetchSkuSetTask setMode(GetSkuSetList.Mode newMode) {
            return mode(newMode);
        }

        /** Sends the request; same as {@link #fetch()}. */
        public Single<SkuSetListResponse> execute() {
            return fetch();
        }

        @Override
        public Single<SkuSetListResponse> fetch() {
            // The configured strategy is given a NoCacheHandler rather than a caching handler for
            // this response.
            return cacheStrategy.apply(new DataHandlers.NoCacheHandler<SkuSetListResponse>(),
                    send(newTask(GetSkuSetList.createSkuSetListRequest(ids, withDetails, mode),
                            GetSkuSetList.skuSetListConverter())));
        }
    }

    /**
     * Sends the prebuilt template request directly. No cache strategy or handler is involved, so
     * the strategy set on this task has no effect.
     */
    public static final class FetchTemplatesTask extends BaseNetworkTask<TemplateLoader.TemplateResult> {
        private final List<String> ids;

        public FetchTemplatesTask(List<String> list) {
            // A null list fails here at construction rather than later inside the request builder.
            ids = Checks.checkNotNull(list);
        }

        @Override
        public Single<TemplateLoader.TemplateResult> fetch() {
            return send(RequestBuilderHelper.m(ids));
        }
    }

    /**
     * key and value feed both SkuHandler and RequestBuilderHelper.b, so the handler works with the
     * same pair that was requested.
     */
    public static class FetchMakeupTask extends BaseNetworkTask<StoreSettingResponse> {
        private final String key;
        private final String value;

        public FetchMakeupTask(String key, String value) {
            this.key = Checks.checkNotNull(key);
            this.value = Checks.checkNotNull(value);
        }

        @Override
        public Single<StoreSettingResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.SkuHandler(key, value),
                    send(RequestBuilderHelper.b(key, value)));
        }
    }

    /**
     * The cache slot goes only to ProductJsonHandler. The request from RequestBuilderHelper.f()
     * takes no arguments, so tasks with different slots send the same request.
     */
    public static final class FetchUserTask extends BaseNetworkTask<ShoppingLinkResponse> {
        private final CacheSlot slot;

        public FetchUserTask(CacheSlot slot) {
            this.slot = Checks.checkNotNull(slot);
        }

        @Override
        public Single<ShoppingLinkResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.ProductJsonHandler(slot),
                    send(RequestBuilderHelper.f()));
        }
    }

    /**
     * The upload goes straight through send and skips the cache strategy. All four fields are
     * stored without null checks and passed as they are to RequestBuilderHelper.a.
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
        public Single<BaseResponse2> fetch() {
            return send(RequestBuilderHelper.a(key, file, name, description));
        }
    }

    /**
     * Argument-free request paired with SkuBrandOrderHandler under the configured strategy.
     */
    public static class FetchPolicyTask extends BaseNetworkTask<BrandListResponse> {
        @Override
        public Single<BrandListResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.SkuBrandOrderHandler(),
                    send(RequestBuilderHelper.m()));
        }
    }

    /**
     * Both parts of the pair must be non-null. They go into the brand payload builder, and the
     * converter from the same request class produces BrandPayloadResponse.
     */
    public static class FetchPairTask extends BaseNetworkTask<BrandPayloadResponse> {
        private final String key;
        private final String value;

        public FetchPairTask(String key, String value) {
            this.key = Checks.checkNotNull(key);
            this.value = Checks.checkNotNull(value);
        }

        @Override
        public Single<BrandPayloadResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.BrandPayloadResponseHandler(),
                    send(newTask(BrandPayloadRequest.createBrandPayloadBuilder(key, value),
                            BrandPayloadRequest.createBrandPayloadConverter())));
        }
    }

    /**
     * Argument-free request from RequestBuilderHelper.k(), paired with
     * ProductsForPerfectColorHandler.
     */
    public static class FetchVersionTask extends BaseNetworkTask<GuidListResponse2> {
        @Override
        public Single<GuidListResponse2> fetch() {
            return cacheStrategy.apply(new DataHandlers.ProductsForPerfectColorHandler(),
                    send(RequestBuilderHelper.k()));
        }
    }

    /**
     * All four arguments must be non-null and go together, in key, ids, value, extra order, into
     * SendMessageRequest.createMessageBuilder. The result is typed only as Object.
     */
    public static class FetchSkuItemsTask extends BaseNetworkTask<Object> {
        private final String key;
        private final Collection<String> ids;
        private final String value;
        private final String extra;

        public FetchSkuItemsTask(String key, Collection<String> collection, String value, String extra) {
            this.key = Checks.checkNotNull(key);
            ids = Checks.checkNotNull(collection);
            this.value = Checks.checkNotNull(value);
            this.extra = Checks.checkNotNull(extra);
        }

        @Override
        public Single<Object> fetch() {
            // The call here passes a builder, so it resolves to the inherited send(builder). It
            // does not call the public no-argument send() declared below, which itself calls
            // fetch().
            return cacheStrategy.apply(new DataHandlers.NoCacheHandler<Object>(),
                    send(newTask(SendMessageRequest.createMessageBuilder(key, ids, value, extra),
                            SendMessageRequest.createMessageConverter())));
        }

        /** Sends the message (same as {@link #fetch()}). */
        public Single<Object> send() {
            return fetch();
        }
    }

    /**
     * The constructor sets ALWAYS_NETWORK as the starting strategy. fetch() still goes through the
     * cacheStrategy field, so whatever value that field holds when fetch() runs is the one used.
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
        public Single<SwitchBrandResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.NoCacheHandler<SwitchBrandResponse>(),
                    send(newTask(SwitchBrandRequests.switchBrandRequest(key, value),
                            SwitchBrandRequests.switchBrandResponse())));
        }
    }

    /**
     * Argument-free request from RequestBuilderHelper.b(), paired with DefaultHandler.
     */
    public static final class FetchSetupTask extends BaseNetworkTask<ColorCodeResponse> {
        @Override
        public Single<ColorCodeResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.DefaultHandler(),
                    send(RequestBuilderHelper.b()));
        }
    }

    /**
     * id is used only by CustomerStatusHandler; the request from RequestBuilderHelper.d() takes no
     * arguments.
     */
    public static final class FetchMessageTask extends BaseNetworkTask<CustomerInfoByAppResponse> {
        private final long id;

        public FetchMessageTask(long id) {
            this.id = id;
        }

        @Override
        public Single<CustomerInfoByAppResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.CustomerStatusHandler(id),
                    send(RequestBuilderHelper.d()));
        }
    }

    /**
     * id is used only by LuxuryStatusHandler; buildConfigRequest() takes no arguments, so the
     * request is the same for every id.
     */
    public static final class FetchCountTask extends BaseNetworkTask<LuxuryStatusResponse> {
        private final long id;

        public FetchCountTask(long id) {
            this.id = id;
        }

        @Override
        public Single<LuxuryStatusResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.LuxuryStatusHandler(id),
                    send(RequestBuilderHelper.buildConfigRequest()));
        }
    }

    /**
     * Two request objects are built from the same ids. The URL from CustomerRequests is only
     * handed to ExpiringHandler, while RequestBuilderHelper.j(ids) builds the request that is
     * actually sent.
     */
    public static final class FetchCollectionTask extends BaseNetworkTask<CustomerInfoResponse> {
        private final Collection<String> ids;

        public FetchCollectionTask(Collection<String> ids) {
            this.ids = ids;
        }

        @Override
        public Single<CustomerInfoResponse> fetch() {
            // ids has no null check here and goes unchanged into both builders.
            UrlBuilder urlBuilder = CustomerRequests.customerRequest(ids).get();
            return cacheStrategy.apply(new DataHandlers.ExpiringHandler(urlBuilder.build()),
                    send(RequestBuilderHelper.j(ids)));
        }
    }

    /**
     * The brand id is read from ConsultationModeUnit when fetch() runs, not at construction, so a
     * brand change between the two is picked up.
     */
    public static class FetchConsultationItemsTask extends BaseNetworkTask<List<TemplateEntry>> {
        private final List<String> ids;

        public FetchConsultationItemsTask(List<String> list) {
            ids = Checks.checkNotNull(list);
        }

        @Override
        public Single<List<TemplateEntry>> fetch() {
            // String.valueOf(5) passes the fixed text "5" as the third argument. The id list is
            // shared by ResultListHandler and the request.
            return cacheStrategy.apply(new DataHandlers.ResultListHandler(ids),
                    send(RequestBuilderHelper.a(ids, ConsultationModeUnit.getBrandId(),
                            String.valueOf(5))));
        }
    }

    /**
     * Both the id list and the contest type are required. The ids go to SkuListHandler as well as
     * to the request.
     */
    public static class FetchContestTask extends BaseNetworkTask<ContestListResponse> {
        private final List<String> ids;
        private final RequestBuilderHelper.ContestType type;

        public FetchContestTask(List<String> list, RequestBuilderHelper.ContestType type) {
            ids = Checks.checkNotNull(list);
            this.type = Checks.checkNotNull(type);
        }

        @Override
        public Single<ContestListResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.SkuListHandler(ids),
                    send(RequestBuilderHelper.a(ids, type)));
        }
    }

    /**
     * The two-argument constructor fills in key "look" and extended false. key, extended and
     * refresh reach only the request; the slot reaches only ProfileJsonHandler.
     */
    public static final class FetchLookTask extends BaseNetworkTask<ProfileResponse> {
        private final CacheSlot slot;
        private final String key;
        private final boolean extended;
        private final boolean refresh;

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
        public Single<ProfileResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.ProfileJsonHandler(slot),
                    send(RequestBuilderHelper.a(key, extended, refresh)));
        }
    }

    /**
     * The slot goes only to HoroscopeJsonHandler; the request from RequestBuilderHelper.g() takes
     * no arguments.
     */
    public static final class FetchStatusTask extends BaseNetworkTask<PostIdsResponse> {
        private final CacheSlot slot;

        public FetchStatusTask(CacheSlot slot) {
            this.slot = Checks.checkNotNull(slot);
        }

        @Override
        public Single<PostIdsResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.HoroscopeJsonHandler(slot),
                    send(RequestBuilderHelper.g()));
        }
    }

    /**
     * The server status for a consultation session, named by its status key and token. The body is
     * returned as it comes; it is never cached, whatever cache strategy is set.
     */
    public static final class StatusTask extends BaseNetworkTask<String> {
        private final String key;
        private final String token;

        public StatusTask(String key, String token) {
            this.key = Checks.checkNotNull(key);
            this.token = Checks.checkNotNull(token);
        }

        @Override
        public Single<String> fetch() {
            // The lambda is the request factory, so the URL is built each time the factory is
            // invoked. Common parameters are added before key and token. The Single bypasses
            // cacheStrategy entirely.
            return send(newTask(() -> {
                UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getStatusUrl());
                YMKNetworkAPI.addCommonParams(builder);
                builder.addParameter("key", key);
                builder.addParameter("token", token);
                return builder;
            }, new ResponseConverter.StringConverter()).method(RequestTask.RequestMethod.GET));
        }
    }

    /**
     * The slot is a CategoryListResponse given to FilmListHandler along with id, offset and limit.
     * The same three values build the request, so with offset 20 and limit 10 both the handler and
     * the request see offset 20 and limit 10. offset and limit are not range-checked here.
     */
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
        public Single<Collection<YmkFilm>> fetch() {
            return cacheStrategy.apply(new DataHandlers.FilmListHandler(slot, id, offset, limit),
                    send(RequestBuilderHelper.a(id, offset, limit)));
        }
    }

    /**
     * Same paging pattern without an id. offset and limit go to RequestBuilderHelper.a(int, int),
     * and the slot goes only to BeautyCategoryHandler.
     */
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
        public Single<CategoryPageResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.BeautyCategoryHandler(slot),
                    send(RequestBuilderHelper.a(offset, limit)));
        }
    }

    /**
     * Argument-free request from RequestBuilderHelper.e(), paired with LauncherFeedHandler.
     */
    public static final class FetchPresetTask extends BaseNetworkTask<List<String>> {
        @Override
        public Single<List<String>> fetch() {
            return cacheStrategy.apply(new DataHandlers.LauncherFeedHandler(),
                    send(RequestBuilderHelper.e()));
        }
    }

    /**
     * ids is stored unchecked and goes to both ResultPagesHandler and RequestBuilderHelper.d.
     */
    public static final class FetchResultPagesTask extends BaseNetworkTask<GetResultPagesResponse> {
        private final Collection<String> ids;

        public FetchResultPagesTask(Collection<String> ids) {
            this.ids = ids;
        }

        @Override
        public Single<GetResultPagesResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.ResultPagesHandler(ids),
                    send(RequestBuilderHelper.d(ids)));
        }
    }

    /**
     * enabled starts true. enabled(false) must be called before fetch(), because its value is read
     * when the request is built.
     */
    public static final class FetchListTask extends BaseNetworkTask<DetailResponse> {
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
        public Single<DetailResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.DetailJsonHandler(slot),
                    send(RequestBuilderHelper.a(ids, enabled)));
        }
    }

    /**
     * Like FetchPairedItemTask, it starts with ALWAYS_NETWORK and gives the strategy a
     * NoCacheHandler. The id goes only into the detail request.
     */
    public static class FetchItemTask extends BaseNetworkTask<BrandListResponse2> {
        private final String id;

        public FetchItemTask(String id) {
            this.id = Checks.checkNotNull(id);
            setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK);
        }

        @Override
        public Single<BrandListResponse2> fetch() {
            return cacheStrategy.apply(new DataHandlers.NoCacheHandler<BrandListResponse2>(),
                    send(newTask(DetailRequests.detailRequest(id),
                            DetailRequests.detailResponse())));
        }
    }

    /**
     * ids is required and shared by PromotionPageHandler and RequestBuilderHelper.h.
     */
    public static class FetchCategoryTask extends BaseNetworkTask<PageListResponse.PageLookup> {
        private final Collection<String> ids;

        public FetchCategoryTask(Collection<String> collection) {
            ids = Checks.checkNotNull(collection);
        }

        @Override
        public Single<PageListResponse.PageLookup> fetch() {
            return cacheStrategy.apply(new DataHandlers.PromotionPageHandler(ids),
                    send(RequestBuilderHelper.h(ids)));
        }
    }

    /**
     * The full entries go to SkincareProductHandler, while the request gets only their product
     * ids.
     */
    public static class FetchMakeupItemsTask extends BaseNetworkTask<ProductListResponse> {
        private final Collection<BrandPayload.ProductEntry> items;

        public FetchMakeupItemsTask(Collection<BrandPayload.ProductEntry> items) {
            this.items = items;
        }

        @Override
        public Single<ProductListResponse> fetch() {
            // Collections2.transform returns a live, lazy view, so toName runs each time the view
            // is iterated. A null entry therefore fails in Checks.checkNotNull only at that point,
            // and any changes to items made before iteration are seen.
            return cacheStrategy.apply(new DataHandlers.SkincareProductHandler(items),
                    send(RequestBuilderHelper.l(Collections2.transform(items, FetchMakeupItemsTask::toName))));
        }

        /**
         * Maps one entry to its product id and requires a non-null entry.
         */
        private static String toName(BrandPayload.ProductEntry item) {
            Checks.checkNotNull(item);
            return item.getProductId();
        }
    }

    /**
     * The full node list goes to MakeupItemTreeMetadataHandler, while the request gets only each
     * node's id.
     */
    public static class FetchTreeItemsTask extends BaseNetworkTask<List<MakeupItemMetadata>> {
        private final List<MakeupItemTreeManager.ItemNode> items;

        public FetchTreeItemsTask(List<MakeupItemTreeManager.ItemNode> items) {
            this.items = items;
        }

        @Override
        public Single<List<MakeupItemMetadata>> fetch() {
            // A raw, lazy Guava view of Long ids taken from each node's id field. The anonymous
            // Function forwards apply to toId, and because the view is raw the compiler does not
            // check its element type where it reaches RequestBuilderHelper.c.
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
                    send(RequestBuilderHelper.c(collection)));
        }
    }

    /**
     * Differs from its base only in the strategy: its fetch() repeats the base fetch but uses
     * ALWAYS_NETWORK instead of the cacheStrategy field.
     */
    public static class FetchGuidsTask extends FetchGuidsBaseTask {
        public FetchGuidsTask(List<String> list) {
            super(list);
        }

        // Always goes to the network, whatever cache strategy was configured.
        @Override
        public Single<UrlListResponse> fetch() {
            // The name-request URL is built only to hand to DownloadItemDataHandler; the request
            // that is sent comes from RequestBuilderHelper.a.
            UrlBuilder urlBuilder = NameRequests.nameRequest(ids).get();
            return CacheStrategies.Strategy.ALWAYS_NETWORK.apply(new DataHandlers.DownloadItemDataHandler(urlBuilder.build()),
                    send(RequestBuilderHelper.a((Collection<String>) ids)));
        }
    }

    /**
     * ids is protected so FetchGuidsTask can reuse it. It is stored without a null check.
     */
    public static class FetchGuidsBaseTask extends BaseNetworkTask<UrlListResponse> {
        protected final List<String> ids;

        public FetchGuidsBaseTask(List<String> ids) {
            this.ids = ids;
        }

        @Override
        public Single<UrlListResponse> fetch() {
            UrlBuilder urlBuilder = NameRequests.nameRequest(ids).get();
            // The cast makes the compiler choose among RequestBuilderHelper.a overloads by the
            // Collection type of ids rather than by List.
            return cacheStrategy.apply(new DataHandlers.DownloadItemDataHandler(urlBuilder.build()),
                    send(RequestBuilderHelper.a((Collection<String>) ids)));
        }
    }

    /**
     * key and params are both required. The handler also receives params.skuType, which is read
     * when fetch() runs.
     */
    public static class FetchSkuDetailTask extends BaseNetworkTask<SkuTreeResponse> {
        private final String key;
        private final SkuRequestParams params;

        public FetchSkuDetailTask(String key, SkuRequestParams params) {
            this.key = Checks.checkNotNull(key);
            this.params = Checks.checkNotNull(params);
        }

        @Override
        public Single<SkuTreeResponse> fetch() {
            return cacheStrategy.apply(new SkuTreeDataHandler(params.skuType, key, params),
                    send(RequestBuilderHelper.a(key, params)));
        }
    }

    /**
     * file is required. The long timestamp is passed unchecked to
     * AiBaTransferRequest.uploadRequest together with the file, and the converter from the same
     * class yields RecommendationResult.
     */
    public static class UploadFileTask extends BaseNetworkTask<RecommendationResult> {
        private final File file;
        private final long timestamp;

        public UploadFileTask(File file, long timestamp) {
            this.file = Checks.checkNotNull(file);
            this.timestamp = timestamp;
        }

        @Override
        public Single<RecommendationResult> fetch() {
            return cacheStrategy.apply(new DataHandlers.RecommendationResultHandler(),
                    send(newTask(AiBaTransferRequest.uploadRequest(file, timestamp),
                            AiBaTransferRequest.aiBaConverter())));
        }
    }

    /**
     * Mirrors FetchTreeItemsTask for category nodes: a lazy raw view of Long ids goes to
     * RequestBuilderHelper.b, and the nodes go to CategoryMetadataHandler.
     */
    public static class FetchTreeTypesTask extends BaseNetworkTask<List<MakeupCategory>> {
        private final List<MakeupItemTreeManager.CategoryNode> items;

        public FetchTreeTypesTask(List<MakeupItemTreeManager.CategoryNode> items) {
            this.items = items;
        }

        @Override
        public Single<List<MakeupCategory>> fetch() {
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
                    send(RequestBuilderHelper.b(collection)));
        }
    }

    /**
     * The type object itself goes to BannerRequests.fetchBanner, while the handler gets
     * type.getType() plus key. key is not part of the request.
     */
    public static class FetchResultTask extends BaseNetworkTask<ItemListResponse2> {
        private final BannerUtils.BannerAdUnitType type;
        private final String key;

        /**
         * The type is not null-checked, but fetch() calls type.getType(), so a null type fails
         * only when fetch() runs.
         */
        public FetchResultTask(BannerUtils.BannerAdUnitType type, String key) {
            this.type = type;
            this.key = key;
        }

        @Override
        public Single<ItemListResponse2> fetch() {
            // type.getType() is called as soon as fetch() runs, before send or apply.
            return cacheStrategy.apply(new DataHandlers.BannerHandler(type.getType(), key),
                    send(BannerRequests.fetchBanner(type)));
        }
    }

    /**
     * id is required and used only in the store info request; ResponseHandler receives no
     * arguments.
     */
    public static class FetchDetailTask extends BaseNetworkTask<DeviceInfoResponse> {
        private final String id;

        public FetchDetailTask(String id) {
            this.id = Checks.checkNotNull(id);
        }

        @Override
        public Single<DeviceInfoResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.ResponseHandler(),
                    send(newTask(StoreInfoRequest.storeInfoRequest(id),
                            StoreInfoRequest.deviceInfoConverter())));
        }
    }

    /**
     * A URL built from MakeupCollectionRequests for the same ids is handed to
     * MakeupCollectionHandler, while RequestBuilderHelper.a(ids) builds the request that is sent.
     */
    public static class FetchUserListTask extends BaseNetworkTask<MakeupCollectionResponse> {
        private final List<String> ids;

        public FetchUserListTask(List<String> list) {
            ids = Checks.checkNotNull(list);
        }

        @Override
        public Single<MakeupCollectionResponse> fetch() {
            String url = MakeupCollectionRequests.makeupCollectionRequest(ids).get().build();
            return cacheStrategy.apply(new DataHandlers.MakeupCollectionHandler(url),
                    send(RequestBuilderHelper.a(ids)));
        }
    }

    /**
     * Argument-free request from RequestBuilderHelper.i(), paired with SkincareStatusHandler.
     */
    public static class FetchDataTask extends BaseNetworkTask<SkinCareListResponse> {
        @Override
        public Single<SkinCareListResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.SkincareStatusHandler(), send(RequestBuilderHelper.i()));
        }
    }

    /**
     * None of the three fields is null-checked. displayType goes to both TreeDataHandler and the
     * request; key and id go only to the request.
     */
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
        public Single<MakeupTreeResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.TreeDataHandler(displayType), send(RequestBuilderHelper.a(key, id, displayType)));
        }
    }

    /**
     * Same lazy-view pattern as FetchMakeupItemsTask, here mapping each status to its brand id,
     * while the full statuses go to SkincareBrandHandler.
     */
    public static class FetchBrandItemsTask extends BaseNetworkTask<BrandItemEnvelope> {
        private final Collection<BrandPayload.BrandStatus> items;

        public FetchBrandItemsTask(Collection<BrandPayload.BrandStatus> items) {
            this.items = items;
        }

        @Override
        public Single<BrandItemEnvelope> fetch() {
            return cacheStrategy.apply(new DataHandlers.SkincareBrandHandler(items), send(RequestBuilderHelper.k(Collections2.transform(items, FetchBrandItemsTask::toName))));
        }

        private static String toName(BrandPayload.BrandStatus item) {
            Checks.checkNotNull(item);
            return item.getBrandId();
        }
    }

    /**
     * All three strings are required, and brandActivationRequest receives them in key, value, code
     * order.
     */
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
        public Single<BrandActivationResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.BrandActivationHandler(),
                    send(newTask(BrandActivationRequests.brandActivationRequest(key, value, code),
                            BrandActivationRequests.brandActivationResponse())));
        }
    }

    /**
     * Sent straight through send with no cache strategy. key and value are passed unchecked to
     * RequestBuilderHelper.c.
     */
    public static class FetchSharedTask extends BaseNetworkTask<BaseResponse2> {
        private final String key;
        private final String value;

        public FetchSharedTask(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public Single<BaseResponse2> fetch() {
            return send(RequestBuilderHelper.c(key, value));
        }
    }

    /**
     * params and params.skuIds must both be non-null. The id collection is read from params before
     * params itself is checked.
     */
    public static final class FetchSkuListTask extends BaseNetworkTask<SkuCacheResult> {
        private final Collection<String> ids;
        private final SkuRequestParams params;

        public FetchSkuListTask(SkuRequestParams params) {
            ids = Checks.checkNotNull(params.skuIds);
            this.params = Checks.checkNotNull(params);
        }

        @Override
        public Single<SkuCacheResult> fetch() {
            // The strategy is given SkuIdCacheStrategy, built from the same ids and params as the
            // request, rather than a DataHandlers handler.
            return cacheStrategy.apply(new SkuIdCacheStrategy(ids, params),
                    send(RequestBuilderHelper.a(ids, params)));
        }
    }

    /**
     * ids can be any Iterable. It is stored unchecked and sent through RequestBuilderHelper.a, and
     * RacingModeHandler takes no arguments.
     */
    public static class FetchBatchTask extends BaseNetworkTask<AdUnitResponse> {
        private final Iterable<String> ids;

        public FetchBatchTask(Iterable<String> ids) {
            this.ids = ids;
        }

        @Override
        public Single<AdUnitResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.RacingModeHandler(),
                    send(RequestBuilderHelper.a(ids)));
        }
    }

    /**
     * The shorter constructors default includeItems and includeHidden to false.
     */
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
        public Single<List<MakeupItemMetadata>> fetch() {
            // The request always passes true and Relation.NONE next to the two flags. Only ids
            // reach MakeupItemMetadataHandler.
            return cacheStrategy.apply(new DataHandlers.MakeupItemMetadataHandler(ids), send(RequestBuilderHelper.a(ids, true, GetMakeupItemByGuids.Relation.NONE, includeItems, includeHidden)));
        }
    }

    /**
     * Like FetchSharedTask, it is sent directly with unchecked key and value, here through
     * RequestBuilderHelper.d.
     */
    public static class FetchByPairTask extends BaseNetworkTask<BaseResponse2> {
        private final String key;
        private final String value;

        public FetchByPairTask(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public Single<BaseResponse2> fetch() {
            return send(RequestBuilderHelper.d(key, value));
        }
    }

    public static class FetchDatedTask extends BaseNetworkTask<NoticeListResponse> {
        private final Date date;
        private final int offset;
        /**
         * Nothing shown changes this value, so every request asks for 15 entries.
         */
        private int limit = 15;

        public FetchDatedTask(Date date, int offset) {
            this.date = date;
            this.offset = offset;
        }

        @Override
        public Single<NoticeListResponse> fetch() {
            // date, offset and limit go into both the handler URL and the sent request. With
            // offset 30, both carry offset 30 and limit 15.
            UrlBuilder urlBuilder = DateRangeRequests.dateRangeRequest(date, offset, limit).get();
            return cacheStrategy.apply(new DataHandlers.NoticeDataHandler(urlBuilder.build()),
                    send(RequestBuilderHelper.a(date, offset, limit)));
        }
    }

    /**
     * Argument-free album count request built through newTask and paired with AlbumCountHandler.
     */
    public static class FetchFeedTask extends BaseNetworkTask<AlbumCountResponse> {
        @Override
        public Single<AlbumCountResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.AlbumCountHandler(),
                    send(newTask(AlbumCountRequest.albumCountRequest(),
                            AlbumCountRequest.albumCountResponse())));
        }
    }

    /**
     * file is required. This task pairs the plain file upload with AlternateSimpleResponseHandler,
     * while UploadFileWithMetaTask uses SimpleResponseHandler.
     */
    public static class UploadSingleFileTask extends BaseNetworkTask<UploadFileResponse> {
        private final File file;

        public UploadSingleFileTask(File file) {
            this.file = Checks.checkNotNull(file);
        }

        @Override
        public Single<UploadFileResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.AlternateSimpleResponseHandler(),
                    send(newTask(FileUploadRequests.fileUploadRequest(file),
                            FileUploadRequests.fileUploadResponse())));
        }
    }

    /**
     * order must be non-null; id, offset and limit are stored unchecked.
     */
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
        public Single<MakeupItemListResponse> fetch() {
            // The builder is made once and used twice. The handler's URL comes from this builder's
            // own factory, so the URL and the sent request are derived from one object, unlike
            // tasks that build a second request object only for the URL.
            RequestTask.Builder<MakeupItemListResponse> request = RequestBuilderHelper.a(id, offset, limit, order);
            // The factory is invoked here, before send, to produce the URL string for
            // MakeupItemListHandler.
            String url = request.requestFactory().get().build();
            return cacheStrategy.apply(new DataHandlers.MakeupItemListHandler(url),
                    send(request));
        }
    }

    public static class UploadFileWithMetaTask extends BaseNetworkTask<UploadFileResponse> {
        private final File file;
        private final boolean withMeta;
        private final String name;
        private final String description;

        /**
         * Passes withMeta false and empty strings, not null, because the full constructor rejects
         * a null name or description.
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
        public Single<UploadFileResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.SimpleResponseHandler(),
                    send(newTask(S3UploadRequests.s3UploadRequest(file, withMeta, name, description),
                            S3UploadRequests.s3UploadResponse())));
        }
    }

    /**
     * Fetches SKU metadata for the given params. When the optional tree entries are present, they
     * choose a collection-based cache strategy instead of a list-based one.
     */
    public static final class FetchSkuMetadataTask extends BaseNetworkTask<Collection<SkuMetadata>> {
        private final SkuRequestParams params;
        private final Collection<SkuTreeResponse.SkuTreeEntry> entries;

        public FetchSkuMetadataTask(SkuRequestParams params) {
            // Leaves entries null, which sends fetch() down the SkuListCacheStrategy branch
            // whenever CollectionUtils.isEmpty reports it empty.
            this(params, null);
        }

        public FetchSkuMetadataTask(SkuRequestParams params, Collection<SkuTreeResponse.SkuTreeEntry> entries) {
            this.params = Checks.checkNotNull(params);
            this.entries = entries;
        }

        @Override
        public Single<Collection<SkuMetadata>> fetch() {
            // The condition only picks the strategy object. Either way the same request, built
            // from params alone, is sent.
            return cacheStrategy.apply(CollectionUtils.isEmpty(entries)
                            ? new SkuListCacheStrategy(params)
                            : new SkuCollectionCacheStrategy(entries, params),
                    send(RequestBuilderHelper.a(params)));
        }
    }

    /**
     * Argument-free request from RequestBuilderHelper.a(), paired with StatusDataHandler.
     */
    public static class FetchAllTask extends BaseNetworkTask<CategoryListResponse> {
        @Override
        public Single<CategoryListResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.StatusDataHandler(), send(RequestBuilderHelper.a()));
        }
    }

    /**
     * key and withDetails are stored unchecked and passed to AiRecommendProductsRequest.request;
     * CategoryResponseHandler takes no arguments.
     */
    public static class FetchSingleTask extends BaseNetworkTask<ProductResponse> {
        private final String key;
        private final boolean withDetails;

        public FetchSingleTask(String key, boolean withDetails) {
            this.key = key;
            this.withDetails = withDetails;
        }

        @Override
        public Single<ProductResponse> fetch() {
            return cacheStrategy.apply(new DataHandlers.CategoryResponseHandler(),
                    send(newTask(AiRecommendProductsRequest.request(key, withDetails),
                            AiRecommendProductsRequest.productConverter())));
        }
    }

    /**
     * Argument-free request from RequestBuilderHelper.j(), paired with SkincareDataListHandler.
     */
    public static class FetchTreeTask extends BaseNetworkTask<BrandPayload> {
        @Override
        public Single<BrandPayload> fetch() {
            return cacheStrategy.apply(new DataHandlers.SkincareDataListHandler(), send(RequestBuilderHelper.j()));
        }
    }

    /** The server's time, which an upload for the AI consultation is stamped with. */
    public static class GetServerTimestampTask extends BaseNetworkTask<ServerTimestampResponse> {
        @Override
        public Single<ServerTimestampResponse> fetch() {
            // The strategy is given a NoCacheHandler, and the builder comes from newTask, so
            // responseChecker is attached.
            return cacheStrategy.apply(new DataHandlers.NoCacheHandler<ServerTimestampResponse>(),
                    send(newTask(TimestampRequests.getRequestFactory(), TimestampRequests.getResponseLoader())));
        }
    }

    /**
     * Target type for checkStatus; only its status field is ever read.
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
