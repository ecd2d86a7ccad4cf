/*
 * Runs one cancellable query that refreshes the SKU cache and reports the metadata it got. create
 * fills a SkuRequestParams, and execute hands those params and the request itself to
 * FunctionAction.updateSkuCache. cancel sets a flag on the instance and also adds the request id
 * to a shared static set. Work that holds only the params can call isCancelled(requestId), so the
 * instance and any copy of its params see the same cancellation.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import com.pf.common.network.NetworkTaskManager;

import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;

/**
 * One query of all SKU metadata (tree by feature type, then metadata by blocks) that updates the
 * SKU cache. A cancelled request stops at its next check and its id stays marked as cancelled.
 */
public final class SkuRequest implements Cancellable {
    /**
     * Shared by every SkuRequest and read across threads, hence the concurrent set. Nothing in
     * this class removes an id, so an id stays cancelled once added.
     */
    private static final Set<String> CANCELLED_IDS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    final SkuRequestParams params;
    /**
     * Written by cancel on one thread and read through isCancelled on another; volatile makes the
     * write visible without locking.
     */
    private volatile boolean cancelled;

    private SkuRequest(SkuRequestParams params) {
        this.params = params;
    }

    /**
     * The query of the generic SKUs in the given display-name language; showUnreleased also asks
     * for SKUs whose status is not released.
     */
    static SkuRequest create(CategoryListResponse categoryListResponse, String displayName, boolean showUnreleased, String source) {
        // checkLanguage is always true here, and showUnreleased maps straight onto ignoreStatus.
        // Every other param keeps its builder default, including a fresh random request id.
        return new SkuRequest(new SkuRequestParams.SkuRequestParamsBuilder()
                .language(displayName).ignoreStatus(showUnreleased).checkLanguage(true).build());
    }

    /**
     * A null id never counts as cancelled.
     */
    static boolean isCancelled(String requestId) {
        return requestId != null && CANCELLED_IDS.contains(requestId);
    }

    Single<SkuResult<SkuRequestData>> execute(Scheduler scheduler) {
        // The request passes itself as the Cancellable, so the cache update can poll isCancelled.
        // subscribeOn puts the subscription on the scheduler, unlike SkuMetadataRequest.request,
        // which only observes on it. Any error becomes the argument of a SkuResult instead of an
        // error of the Single.
        return FunctionAction.updateSkuCache(params, this)
                .subscribeOn(scheduler)
                .map(result -> new SkuResult<>(new SkuRequestData(result.skus)))
                .onErrorReturn(SkuResult::new);
    }

    /**
     * Marks both the instance and its id, so isCancelled() and isCancelled(requestId) agree
     * afterwards. Neither mark is cleared in this class.
     */
    void cancel() {
        cancelled = true;
        CANCELLED_IDS.add(params.requestId);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * The field named skuIds holds the returned metadata objects, not guid strings.
     */
    public static final class SkuRequestData {
        final Collection<SkuMetadata> skuIds;

        SkuRequestData(Collection<SkuMetadata> skus) {
            this.skuIds = skus;
        }
    }

    /**
     * What one SKU query asks the server for and how its answer is cached.
     */
    public static final class SkuRequestParams {
        /**
         * Ties cancellation to the query: params sharing this id are cancelled together.
         */
        public final String requestId;
        public final String language;
        public final boolean checkLanguage;
        public final Collection<String> skuIds;
        public final Collection<String> extraIds;
        public final Collection<String> secretIds;
        public final String skuType;
        public final String brandId;
        public final String key;
        public final String apiType;
        public final String country;
        public final String downloadStatus;
        public final boolean mainBody;
        public final boolean makeupCollection;
        public final boolean ignoreStatus;
        public final NetworkTaskManager.TaskPriority priority;

        private SkuRequestParams(SkuRequestParamsBuilder builder) {
            requestId = builder.requestId;
            language = builder.language;
            checkLanguage = builder.checkLanguage;
            skuIds = builder.skuIds;
            extraIds = builder.extraIds;
            secretIds = builder.secretIds;
            skuType = builder.skuType;
            brandId = builder.brandId;
            key = builder.key;
            apiType = builder.apiType;
            country = builder.country;
            downloadStatus = builder.downloadStatus;
            mainBody = builder.mainBody;
            makeupCollection = builder.makeupCollection;
            ignoreStatus = builder.ignoreStatus;
            priority = builder.priority;
        }

        public static final class SkuRequestParamsBuilder {
            /**
             * Each new builder draws its own random UUID, so separately built params do not share
             * an id unless one was copied from the other.
             */
            private String requestId = UUID.randomUUID().toString();
            private String language = "";
            private boolean checkLanguage;
            private Collection<String> skuIds = Collections.emptyList();
            private Collection<String> extraIds = Collections.emptyList();
            private Collection<String> secretIds = Collections.emptyList();
            private String skuType = "";
            private String brandId = "";
            private String key = "";
            /**
             * Unlike the other strings, apiType defaults to null. No setter here sets it, nor
             * extraIds, secretIds, brandId, key, country, downloadStatus, mainBody or
             * makeupCollection; only the copy constructor carries them over.
             */
            private String apiType;
            private String country = "";
            private String downloadStatus = "DOWNLOAD";
            private boolean mainBody;
            private boolean makeupCollection;
            private boolean ignoreStatus;
            private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;

            public SkuRequestParamsBuilder() {
            }

            /** A copy keeps the request id, so cancelling the request also stops the copy. */
            public SkuRequestParamsBuilder(SkuRequestParams other) {
                // Fields are copied by reference, so the copied collections are shared with the
                // source params.
                requestId = other.requestId;
                language = other.language;
                checkLanguage = other.checkLanguage;
                skuIds = other.skuIds;
                extraIds = other.extraIds;
                secretIds = other.secretIds;
                skuType = other.skuType;
                brandId = other.brandId;
                key = other.key;
                apiType = other.apiType;
                country = other.country;
                downloadStatus = other.downloadStatus;
                mainBody = other.mainBody;
                makeupCollection = other.makeupCollection;
                ignoreStatus = other.ignoreStatus;
                priority = other.priority;
            }

            public SkuRequestParamsBuilder language(String language) {
                this.language = language;
                return this;
            }

            public SkuRequestParamsBuilder checkLanguage(boolean checkLanguage) {
                this.checkLanguage = checkLanguage;
                return this;
            }

            public SkuRequestParamsBuilder skuIds(Collection<String> skuIds) {
                this.skuIds = skuIds;
                return this;
            }

            public SkuRequestParamsBuilder skuType(String skuType) {
                this.skuType = skuType;
                return this;
            }

            public SkuRequestParamsBuilder priority(NetworkTaskManager.TaskPriority priority) {
                this.priority = priority;
                return this;
            }

            public SkuRequestParamsBuilder ignoreStatus(boolean ignoreStatus) {
                this.ignoreStatus = ignoreStatus;
                return this;
            }

            /**
             * Every call reuses the builder's request id, so params built twice from one builder
             * are cancelled together.
             */
            public SkuRequestParams build() {
                return new SkuRequestParams(this);
            }
        }
    }
}
