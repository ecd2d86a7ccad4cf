/*
 * Refreshes the SKU cache through one reactive chain. It fetches the SKU tree for each default
 * language, one language after another, and merges the entries into one list. It cuts that list
 * into blocks of 30 entries and fetches the metadata for each block in turn, then hands the
 * gathered metadata to a SkuCacheBuilder. A Cancellable is polled between stages: a cancellation
 * raises CancellationException, which the error handlers pass on, while any other fetch failure
 * becomes an empty list so the remaining languages and blocks still run. queryIds reuses the tree
 * step without cancellation, and updateStatusCache stores category status.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.pf.common.text.StringNormalizer;
import com.pf.common.utility.BlockIterator;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.ExceptionUtils;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skus.SkuTreeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi.FetchSkuDetailTask;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi.FetchSkuMetadataTask;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

final class FunctionAction {
    /**
     * Used by queryIds, which takes no Cancellable, so checkCancelled never throws on that path.
     */
    private static final Cancellable NEVER_CANCELLED = new Cancellable() {
        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    /**
     * The concatMap steps keep block order and run one block's request at a time. The final toList
     * gathers every SkuMetadata from all blocks into one list for updateCache. Failed tree or
     * metadata fetches contribute empty lists, so the Single still emits a result built from
     * whatever arrived. Only a CancellationException, or an error raised while building the cache,
     * fails it.
     */
    static Single<SkuCacheHandlers.SkuCacheResult> updateSkuCache(final SkuRequest.SkuRequestParams requestParams, final Cancellable cancellation) {
        return queryTreeEntries(requestParams, cancellation)
                .toObservable()
                .map(__ -> splitIntoBlocks(cancellation, __))
                .concatMap((Collection blocks) -> queryBlocks(requestParams, cancellation, blocks))
                // flatten the per-block lists into single items
                .concatMapIterable(io.reactivex.internal.functions.Functions.identity())
                .toList()
                .map(__ -> updateCache(cancellation, requestParams, (List) __));
    }

    /**
     * Each block becomes a subList view over the merged entry list rather than a copy, using the
     * start and end that BlockIterator produces for a block size of 30. The cancellation check
     * comes before the split, so no block query starts after cancel.
     */
    private static Collection splitIntoBlocks(final Cancellable cancellation, final List __) throws Exception {
        ConsultationModeUnit.log("SkuManager", "get all sku tree from server, prepare block iterator for query metadata");
        checkCancelled(cancellation);
        final Iterator<BlockIterator.Block> iterator = new BlockIterator(__.size(), 30);
        final Collection collection = new ArrayList();
        while (iterator.hasNext()) {
            final BlockIterator.Block block = iterator.next();
            collection.add(__.subList(block.start, block.end));
        }

        ConsultationModeUnit.log("SkuManager", "get all sku tree from server, finish prepare block iterator for query metadata");
        return collection;
    }

    /**
     * Emits each block's metadata collection in the same order as the blocks, one request after
     * another.
     */
    private static io.reactivex.ObservableSource queryBlocks(
            final SkuRequest.SkuRequestParams requestParams, final Cancellable cancellation,
            final Collection blocks) throws Exception {
        return io.reactivex.Observable.fromIterable(blocks)
                .concatMap((Object __) -> queryBlock(requestParams, cancellation, (List) __));
    }

    private static io.reactivex.ObservableSource queryBlock(
            final SkuRequest.SkuRequestParams requestParams,
            final Cancellable cancellation, final List __) throws Exception {
        return queryMetadata(__, requestParams, cancellation).toObservable();
    }

    /**
     * Receives the flattened metadata of every block. It checks cancellation once more before any
     * cache change, decides whether to evict, and then collects the brand SKU ids that pass
     * isUpdated.
     */
    private static SkuCacheHandlers.SkuCacheResult updateCache(
            final Cancellable cancellation, final SkuRequest.SkuRequestParams requestParams,
            final List __) throws Exception {
        ConsultationModeUnit.log("SkuManager", "get sku metadata from server finish, begin update cache");
        checkCancelled(cancellation);
        final SkuCacheHandlers.SkuCacheBuilder builder = new SkuCacheHandlers.SkuCacheBuilder(__);
        ConsultationModeUnit.log("SkuManager", "check sku language and consultation status");
        // The whole cache is evicted when the language is not the one the last update recorded or
        // when the consultation SKU is in use. The updated SKUs are still added afterwards.
        if ((requestParams.checkLanguage && !SkuCache.hasAllSkus(Collections.singleton(requestParams.language))) || SkuCache.shouldUseConsultationSku()) {
            ConsultationModeUnit.log("SkuManager", "sku language changed or consultation expired, evict all sku cache");
            builder.evictCache();
        }

        ConsultationModeUnit.log("SkuManager", "start finding updated skus");
        // Brand ids are read for the request language, which is the same language used in the
        // eviction check above.
        final Collection brandSkuIds = SkuCache.getBrandSkuIds(requestParams.language);
        @SuppressWarnings("unchecked") final Collection premiumSkuIds = (Collection) PanelDataCenter.getPremiumSkuIds();
        // Collections2.transform returns a live view. Each contains call made in isUpdated walks
        // the whole metadata list and maps every entry to its guid again.
        final Collection skuIds = Collections2.transform(__, new Function<SkuMetadata, String>() {
            @Override
            public String apply(SkuMetadata skuMetadata) {
                return skuMetadata.getGuid();
            }
        });
        // Collections2.filter is also a lazy view over brandSkuIds, so isUpdated runs when the
        // builder reads it.
        builder.addUpdatedSkus(Collections2.filter(brandSkuIds, new Predicate<String>() {
            @Override
            public boolean apply(final String skuId) {
                return isUpdated(skuIds, premiumSkuIds, skuId);
            }
        }));

        ConsultationModeUnit.log("SkuManager", "finish finding updated skus");
        return builder.build();
    }

    /**
     * True only when the id is in neither collection. For example, brand id "A" missing from the
     * fetched metadata and not premium gives true, while an id present in either collection gives
     * false.
     */
    private static boolean isUpdated(final Collection skuIds, final Collection premiumSkuIds, final String skuId) {
        return !skuIds.contains(skuId) && !premiumSkuIds.contains(skuId);
    }

    /**
     * Lists the guid of every tree entry across the default languages. Because failed fetches
     * become empty lists, a network error yields fewer or no ids rather than an error.
     */
    static Single<Collection<String>> queryIds(final SkuRequest.SkuRequestParams requestParams) {
        return queryTreeEntries(requestParams, NEVER_CANCELLED)
                .map(__ -> toSkuIds(__));
    }

    /**
     * Returns a lazy transformed view of the entries, not a copied list.
     */
    private static Collection toSkuIds(final List __) throws Exception {
        return Collections2.transform(
                __,
                new Function<SkuTreeResponse.SkuTreeEntry, String>() {
                    @Override
                    public String apply(final SkuTreeResponse.SkuTreeEntry input) {
                        return StringNormalizer.of(input).getSkuGuid();
                    }
                });
    }

    /**
     * Languages are queried in sequence. Each response's entry list is flattened, so the result
     * holds all entries in language order.
     */
    private static Single<List<SkuTreeResponse.SkuTreeEntry>> queryTreeEntries(SkuRequest.SkuRequestParams requestParams, Cancellable cancellation) {
        return io.reactivex.Observable.fromIterable(SkuManager2.getDefaultLanguages())
                .concatMap((String __) -> queryTree(cancellation, requestParams, __))
                // flatten the per-type lists into single items
                .concatMapIterable(io.reactivex.internal.functions.Functions.identity())
                .toList();
    }

    /**
     * A failure for one language turns into an empty list, so the other languages still
     * contribute. A CancellationException thrown by extractEntries reaches onErrorReturn too, and
     * emptyEntries rethrows it.
     */
    private static io.reactivex.ObservableSource queryTree(final Cancellable cancellation, final SkuRequest.SkuRequestParams requestParams,
                                                           final String __) throws Exception {
        return fetchSkuTree(__, requestParams).toObservable()
                .map(response -> extractEntries(cancellation, response))
                .onErrorReturn(e -> emptyEntries(e));
    }

    private static List extractEntries(
            final Cancellable cancellation, final SkuTreeResponse __) throws Exception {
        ConsultationModeUnit.log("SkuManager", " get sku tree returned with response");
        checkCancelled(cancellation);
        return __.getSkus();
    }

    private static List emptyEntries(final Throwable e) throws Exception {
        rethrowCancellation(e);
        ConsultationModeUnit.log("SkuManager", " get sku tree failed, return empty collection", e);
        return Collections.emptyList();
    }

    /**
     * The request uses the caller's priority and the REFRESH_WHEN_EXPIRED cache strategy. The log
     * line records the type, brand, secret ids and priority for each call.
     */
    private static Single<SkuTreeResponse> fetchSkuTree(String __,
                                                                 SkuRequest.SkuRequestParams requestParams) {

        ConsultationModeUnit.log("SkuManager", "querySkuTreeByType type=" + __ + ", brandId=" + requestParams.brandId + ", secretIds=" + requestParams.secretIds + ", priority=" + requestParams.priority);
        return new FetchSkuDetailTask(__, requestParams)
                .setPriority(requestParams.priority)
                .setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
                .fetch();
    }

    /**
     * Copies the request params with skuIds replaced by the guids of this block only, so each
     * server call covers at most one block of 30 entries.
     */
    private static Single<Collection<SkuMetadata>> queryMetadata(final Collection<SkuTreeResponse.SkuTreeEntry> __,
                                                                 SkuRequest.SkuRequestParams requestParams,
                                                                 final Cancellable cancellation) {
        final SkuRequest.SkuRequestParams params = new SkuRequest.SkuRequestParams.SkuRequestParamsBuilder(requestParams)
                .skuIds(Collections2.transform(__, new Function<SkuTreeResponse.SkuTreeEntry, String>() {
                    @Override
                    public String apply(SkuTreeResponse.SkuTreeEntry input) {
                        return StringNormalizer.of(input).getSkuGuid();
                    }
                }))
                .build();
        ConsultationModeUnit.log("SkuManager", "begin query sku " + __ + " metadata from server with priority " + params.priority);
        return new FetchSkuMetadataTask(params, __)
                .setPriority(params.priority)
                .setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
                .fetch()
                .map(metadata -> onMetadataQueried(cancellation, metadata))
                .onErrorReturn(e -> onMetadataQueryFailed(e));
    }

    /**
     * The cancellation check runs after every block returns, so a cancel takes effect at the next
     * block boundary.
     */
    private static Collection<SkuMetadata> onMetadataQueried(final Cancellable cancellation,
                                                             final Collection<SkuMetadata> metadata) throws Exception {
        ConsultationModeUnit.log("SkuManager", "get skumetadata from server success");
        checkCancelled(cancellation);
        return metadata;
    }

    /**
     * Like emptyEntries, it lets cancellation fail the stream and turns any other error into an
     * empty collection for this block.
     */
    private static Collection<SkuMetadata> onMetadataQueryFailed(final Throwable e) throws Exception {
        rethrowCancellation(e);
        ConsultationModeUnit.log("SkuManager", "get sku metadata failed, return empty collection");
        return Collections.emptyList();
    }

    /**
     * CancellationException is unchecked, so it can be thrown from the lambdas.
     * rethrowCancellation recognises it so it is not swallowed.
     */
    private static void checkCancelled(final Cancellable cancellation) {
        if (cancellation.isCancelled()) {
            ConsultationModeUnit.log("SkuManager", "Cancel reuqest generic sku");
            throw new CancellationException();
        }
    }

    /**
     * Makes the onErrorReturn handlers throw for a cancellation, so a cancel ends the whole chain
     * instead of being turned into an empty result.
     */
    private static void rethrowCancellation(final Throwable e) {
        if (e instanceof CancellationException) {
            throw ExceptionUtils.propagate(e);
        }
    }

    static void updateStatusCache(CategoryListResponse categoryListResponse) {
        ConsultationModeUnit.log("SkuManager", "update sku status cache");
        SkuCache.saveSkuStatus(categoryListResponse);
        ConsultationModeUnit.log("SkuManager", "update brand sku status cache");
        SkuCache.updateSkuStatusDate(categoryListResponse);
        ConsultationModeUnit.log("SkuManager", "finish query generic sku metadata flow, return result");
    }
}
