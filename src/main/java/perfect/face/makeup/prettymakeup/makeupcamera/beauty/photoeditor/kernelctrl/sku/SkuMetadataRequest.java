/*
 * Builds SKU metadata queries and turns their answers into SkuResult values. A Params from its
 * Builder carries the guids, languages and priority. request sends one metadata fetch for those
 * guids, while requestAll goes through FunctionAction.updateSkuCache for the whole tree. Both
 * paths end in toResult, which checks the language the request was made in before wrapping the
 * metadata. Both also catch every error with onErrorReturn, so the Single itself completes with a
 * SkuResult rather than signalling an error.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.DisplayNameResolver;

import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CancellationException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

/**
 * A request of SKU metadata, by guid or for every SKU of the generic tree. The result is a failed
 * SkuResult rather than an error, and it fails with CancellationException when the app language
 * changed since the request was made.
 */
final class SkuMetadataRequest {
    private final Params params;

    SkuMetadataRequest(Params params) {
        this.params = params;
    }

    /**
     * Metadata of params.requestGuids, or of params.guids when no request guids are given; the
     * result is observed on the given scheduler.
     */
    Single<SkuResult<Response>> request(Scheduler scheduler) {
        // requestGuids wins whenever it has at least one entry. With guids {a, b} and requestGuids
        // {c}, only c is asked for; guids is used only when requestGuids is empty.
        Collection<String> ids = params.requestGuids.isEmpty() ? params.guids : params.requestGuids;
        SkuRequest.SkuRequestParams requestParams = new SkuRequest.SkuRequestParams.SkuRequestParamsBuilder()
                .skuIds(ids).language(params.language).priority(params.priority).build();
        // The priority goes both into the request params and onto the task itself. observeOn moves
        // only the map and what follows onto the scheduler, so toResult's language check runs
        // there. A CancellationException thrown by that check is caught by onErrorReturn just like
        // a network failure and is handed to the SkuResult constructor.
        return new NetworkApi.FetchSkuMetadataTask(requestParams).setPriority(params.priority).fetch()
                .observeOn(scheduler)
                .map(metadatas -> toResult(params.language, params.requestLanguage, metadatas))
                .onErrorReturn(SkuResult::new);
    }

    /**
     * Queries the whole SKU tree in one language and updates the SKU cache with it. checkLanguage
     * evicts the cache first when SKUs of that language are already stored.
     */
    static Single<SkuResult<Response>> requestAll(CategoryListResponse response, final String language,
            boolean checkLanguage, final String requestLanguage) {
        SkuRequest.SkuRequestParams requestParams = new SkuRequest.SkuRequestParams.SkuRequestParamsBuilder()
                .language(language).checkLanguage(checkLanguage).build();
        // The Cancellable given here always answers false, so this cache update is never stopped
        // through cancellation.
        return FunctionAction.updateSkuCache(requestParams, () -> false)
                .map(result -> toResult(language, requestLanguage, result.skus))
                .onErrorReturn(SkuResult::new);
    }

    /**
     * language is only stored in the Response. requestLanguage, the app language recorded when the
     * params were built, is what gets checked; when SkuManager2.isNotCurrentLanguage reports true
     * for it, the method throws instead of wrapping metadata fetched for an older language.
     */
    private static SkuResult<Response> toResult(String language, String requestLanguage, Collection<SkuMetadata> metadatas) {
        if (SkuManager2.isNotCurrentLanguage(requestLanguage)) {
            throw new CancellationException();
        }
        return new SkuResult<>(new Response(language, metadatas));
    }

    /**
     * The metadata of one answer, together with the language it was queried in.
     */
    static final class Response {
        final String language;
        final Collection<SkuMetadata> metadatas;

        Response(String language, Collection<SkuMetadata> metadatas) {
            this.language = language;
            this.metadatas = metadatas;
        }
    }

    /**
     * The fields are final, but the collections are the builder's own references, not copies. A
     * caller that changes a collection after build therefore changes this Params too. Read by
     * request and, for types and extraGuids, by SkuFetcher.fetchGuids.
     */
    static final class Params {
        final Collection<String> types;
        final Collection<String> extraGuids;
        final Collection<String> guids;
        final Collection<String> requestGuids;
        final boolean tempApply;
        final NetworkTaskManager.TaskPriority priority;
        final String tag;
        final String scope;
        final String source;
        final String mode;
        final String language;
        final String requestLanguage;
        final String origin;

        private Params(Builder builder) {
            types = builder.types;
            extraGuids = builder.extraGuids;
            guids = builder.guids;
            requestGuids = builder.requestGuids;
            tempApply = builder.tempApply;
            priority = builder.priority;
            tag = builder.tag;
            scope = builder.scope;
            source = builder.source;
            mode = builder.mode;
            language = builder.language;
            requestLanguage = builder.requestLanguage;
            origin = builder.origin;
        }

        static final class Builder {
            /**
             * Unset collections are empty rather than null. With both guids and requestGuids
             * unset, request asks for an empty id list.
             */
            private Collection<String> types = Collections.emptyList();
            private Collection<String> extraGuids = Collections.emptyList();
            private Collection<String> guids = Collections.emptyList();
            private Collection<String> requestGuids = Collections.emptyList();
            private boolean tempApply;
            private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
            private String tag = "";
            private String scope = "";
            private String source = "";
            private String mode = "";
            /**
             * Both language defaults are read when the Builder is created, not at build time.
             * requestLanguage therefore records the app language at that moment, and toResult
             * later compares it with the current one.
             */
            private String language = DisplayNameResolver.resolveDisplayName();
            private String requestLanguage = CommonParams.getCurrentLanguage();
            private String origin = "";

            Builder types(Collection<String> types) {
                this.types = types;
                return this;
            }

            Builder extraGuids(Collection<String> extraGuids) {
                this.extraGuids = extraGuids;
                return this;
            }

            Builder guids(Collection<String> guids) {
                this.guids = guids;
                return this;
            }

            Builder requestGuids(Collection<String> requestGuids) {
                this.requestGuids = requestGuids;
                return this;
            }

            Builder tempApply(boolean tempApply) {
                this.tempApply = tempApply;
                return this;
            }

            Builder priority(NetworkTaskManager.TaskPriority priority) {
                this.priority = priority;
                return this;
            }

            Builder tag(String tag) {
                this.tag = tag;
                return this;
            }

            Builder scope(String scope) {
                this.scope = scope;
                return this;
            }

            Builder source(String source) {
                this.source = source;
                return this;
            }

            Builder mode(String mode) {
                this.mode = mode;
                return this;
            }

            Builder language(String language) {
                this.language = language;
                return this;
            }

            Builder requestLanguage(String requestLanguage) {
                this.requestLanguage = requestLanguage;
                return this;
            }

            Builder origin(String origin) {
                this.origin = origin;
                return this;
            }

            /**
             * Each call makes a new Params from the builder's current values; later setter calls
             * do not affect Params already built.
             */
            Params build() {
                return new Params(this);
            }
        }
    }
}
