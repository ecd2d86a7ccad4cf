/*
 * Supplies cache strategies that let a network data handler decide whether to serve SKU metadata
 * from the local SKU cache or fetch it from the server. Each strategy reports expiry through
 * getCacheState. Its readCache answers with an immediate future that fails on any miss, and its
 * convert writes the server's SKUs into SkuCache (only when the request params carry a non-empty
 * key) before returning the metadata. SkuCacheResult, built through SkuCacheBuilder, wraps the
 * result of the id-based strategy. The tree handler takes its expiry from the cache built for the
 * SKU tree by type.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import android.text.TextUtils;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.cache.state.CacheState;
import com.pf.common.lang.StringNormalizer;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skus.GetSkusResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skus.SkuTreeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.DataHandlers;

public final class SkuCacheHandlers {
    /**
     * Result of an id lookup: the SKUs plus the flags set on the builder; only updatedSkuIds is
     * copied here, while skus is held as the builder received it.
     */
    public static final class SkuCacheResult {
        final Collection<SkuMetadata> skus;
        /**
         * Set only through setComplete; false by default.
         */
        final boolean complete;
        /**
         * Empty unless setExtraIds was called, in which case it holds the immutable copy made
         * there.
         */
        final Collection<String> extraIds;
        /** Whether the whole SKU cache is to be dropped before these results are stored. */
        final boolean evictCache;
        /** SKUs whose cached copies are out of date. */
        final Collection<String> updatedSkuIds;

        private SkuCacheResult(final SkuCacheBuilder builder) {
            skus = builder.skus;
            complete = builder.complete;
            extraIds = builder.extraIds;
            evictCache = builder.evictCache;
            // Copies the builder's LinkedHashSet into an ImmutableList, keeping first-added order,
            // so later addUpdatedSkus calls on the same builder don't change this result.
            updatedSkuIds = ImmutableList.copyOf(builder.updatedSkuIds);
        }
    }

    /**
     * Setters return this so calls chain; each build() snapshots updatedSkuIds but passes on the
     * same skus reference.
     */
    static final class SkuCacheBuilder {
        private final Collection<SkuMetadata> skus;
        private boolean complete;
        private Collection<String> extraIds = Collections.emptyList();

        private boolean evictCache;
        /**
         * A LinkedHashSet drops repeated ids and keeps insertion order, e.g. adding [a, b] then
         * [b, c] holds a, b, c.
         */
        private final Collection<String> updatedSkuIds = new java.util.LinkedHashSet<>();

        SkuCacheBuilder(final Collection<SkuMetadata> skus) {
            this.skus = StringNormalizer.requireNonNull(skus);
        }

        SkuCacheBuilder setComplete() {
            complete = true;
            return this;
        }

        SkuCacheBuilder setExtraIds(final Collection<String> ids) {
            // ImmutableList.copyOf throws on a null collection or null elements, and the copy
            // detaches the builder from later changes to the caller's collection.
            this.extraIds = ImmutableList.copyOf(ids);
            return this;
        }

        /** Asks for the whole SKU cache to be dropped before the result is stored. */
        SkuCacheBuilder evictCache() {
            evictCache = true;
            return this;
        }

        /** Adds SKUs whose cached copies are out of date. */
        SkuCacheBuilder addUpdatedSkus(final Collection<String> ids) {
            updatedSkuIds.addAll(ids);
            return this;
        }

        SkuCacheResult build() {
            return new SkuCacheResult(this);
        }
    }

    /**
     * Serves an explicit list of SKU ids (params.skuIds) in request order; the cache counts as
     * expired whenever SkuCache reports a pending refresh.
     */
    public static final class SkuListCacheStrategy extends CacheStrategies.Base<Collection<SkuMetadata>, GetSkusResponse> {
        private final SkuRequest.SkuRequestParams params;

        public SkuListCacheStrategy(final SkuRequest.SkuRequestParams params) {
            this.params = StringNormalizer.requireNonNull(params);
        }

        @Override
        public CacheState getCacheState() {
            return new CacheState.Builder().expired(SkuCache.needsSkuRefresh()).build();
        }

        @Override
        public ListenableFuture<Collection<SkuMetadata>> readCache() {
            // A pending refresh turns the read into a miss even if entries exist.
            if (SkuCache.needsSkuRefresh()) {
                return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
            }
            List<SkuMetadata> out = new ArrayList<>();
            // Stops at the first id with no cached metadata, so a partial hit fails the size check
            // below, e.g. ids [a, b, c] with b missing gives out = [a], size 1 != 3.
            for (String skuId : params.skuIds) {
                SkuMetadata s = SkuCache.getSkuMetadata(skuId, params.language);
                if (s == null) {
                    break;
                }
                out.add(s);
            }
            // Only an all-hit read succeeds; an empty id list gives an empty list and counts as a
            // hit.
            if (out.size() == params.skuIds.size()) {
                return Futures.immediateFuture(out);
            }
            return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
        }

        @Override
        public Collection<SkuMetadata> convert(final GetSkusResponse serverOutput) {
            // Results are written to SkuCache only when the request has a non-empty key; otherwise
            // they are returned without caching. This strategy passes the request's extraIds, the
            // other two pass an empty set.
            if (!TextUtils.isEmpty(params.key)) {
                SkuCache.updateAllSkuMetadata(serverOutput.getSkus(), params.extraIds, params);
            }
            return serverOutput.getSkuMetadata();
        }
    }

    /**
     * Serves the SKUs named by SKU tree entries; expiry is decided for those entries and the
     * request language by SkuCache.needsSkuUpdate.
     */
    public static final class SkuCollectionCacheStrategy extends CacheStrategies.Base<Collection<SkuMetadata>, GetSkusResponse> {
        private final Collection<SkuTreeResponse.SkuTreeEntry> entries;
        private final SkuRequest.SkuRequestParams params;

        public SkuCollectionCacheStrategy(
                final Collection<SkuTreeResponse.SkuTreeEntry> entries,
                final SkuRequest.SkuRequestParams params) {
            this.entries = StringNormalizer.requireNonNull(entries);
            this.params = StringNormalizer.requireNonNull(params);
        }

        @Override
        public CacheState getCacheState() {
            return new CacheState.Builder().expired(SkuCache.needsSkuUpdate(entries, params.language)).build();
        }

        @Override
        public ListenableFuture<Collection<SkuMetadata>> readCache() {
            // Collections2.transform and filter return lazy views, so the GUID lookup and null
            // filtering run when the views are iterated or sized.
            final Collection<String> skuIds = Collections2.transform(entries, SkuCollectionCacheStrategy::getSkuGuid);
            final Collection<SkuMetadata> cachedSkus = Collections2.filter(SkuCache.loadSkuMetadataList(skuIds, params.language), Predicates.notNull());
            // Uncached entries come back as null and are filtered out, so any miss drops the count
            // below entries.size(); an empty tree also counts as a miss through the isEmpty check.
            if (CollectionUtils.isEmpty(cachedSkus) || cachedSkus.size() != entries.size()) {
                return Futures.immediateFailedFuture(new DataHandlers.CacheMissingException());
            } else {
                return Futures.immediateFuture(cachedSkus);
            }
        }

        private static String getSkuGuid(SkuTreeResponse.SkuTreeEntry skuTreeEntry) {
            return StringNormalizer.requireNonNull(skuTreeEntry).getSkuGuid();
        }

        @Override
        public Collection<SkuMetadata> convert(final GetSkusResponse serverOutput) {
            if (!TextUtils.isEmpty(params.key)) {
                SkuCache.updateAllSkuMetadata(serverOutput.getSkus(), Collections.emptySet(), params);
            }
            return serverOutput.getSkuMetadata();
        }
    }

    /**
     * Like the list strategy but wraps results in SkuCacheResult, and the cache read loads all ids
     * at once instead of stopping at the first miss.
     */
    public static final class SkuIdCacheStrategy extends CacheStrategies.Base<SkuCacheResult, GetSkusResponse> {
        private final Collection<String> ids;
        private final SkuRequest.SkuRequestParams params;

        public SkuIdCacheStrategy(final Collection<String> ids, final SkuRequest.SkuRequestParams params) {
            this.ids = StringNormalizer.requireNonNull(ids);
            this.params = StringNormalizer.requireNonNull(params);
        }

        @Override
        public CacheState getCacheState() {
            return new CacheState.Builder().expired(SkuCache.needsSkuRefresh()).build();
        }

        @Override
        public ListenableFuture<SkuCacheResult> readCache() {
            final Collection<SkuMetadata> cachedSkus = Collections2.filter(SkuCache.loadSkuMetadataList(ids, params.language), Predicates.notNull());
            // Same all-or-nothing rule: e.g. 3 requested ids with 2 cached gives a filtered size
            // of 2 and a CacheMissingException.
            if (CollectionUtils.isEmpty(cachedSkus) || cachedSkus.size() != ids.size()) {
                return Futures.immediateFailedFuture(new DataHandlers.CacheMissingException());
            } else {
                // A hit builds a result with only skus set: complete false, no extra ids, no
                // eviction, no updated ids.
                return Futures.immediateFuture(new SkuCacheBuilder(cachedSkus).build());
            }
        }

        @Override
        public SkuCacheResult convert(final GetSkusResponse serverOutput) {
            // The cache write below does not touch the builder, so the result holds the server's
            // metadata with default flags.
            final SkuCacheBuilder builder = new SkuCacheBuilder(serverOutput.getSkuMetadata());

            if (!TextUtils.isEmpty(params.key)) {
                SkuCache.updateAllSkuMetadata(serverOutput.getSkus(), Collections.emptySet(), params);
            }

            return builder.build();
        }
    }

    /**
     * Passes the SKU tree response through with the same input and output type; caching rules come
     * from SkuTreeByTypeCache.
     */
    public static final class SkuTreeDataHandler extends DataHandlers.ResultHandler<SkuTreeResponse, SkuTreeResponse> {

        /**
         * A handler for the tree of a SKU type (named for the log). With no status holder the
         * cached tree counts as modified, so it is read anew.
         */
        public SkuTreeDataHandler(final String skuType, final String groupPath, final SkuRequest.SkuRequestParams params) {
            // The cast picks the CategoryListResponse constructor, since a bare null would match
            // both three-argument constructors.
            this((CategoryListResponse) null, groupPath, params);
        }

        public SkuTreeDataHandler(final CategoryListResponse categoryList, final String groupPath, final SkuRequest.SkuRequestParams params) {
            super(SkuCache.SkuTreeByTypeCache.create(categoryList, groupPath, params));
        }

        @Override
        public CacheState getCacheState() {
            // Reads the expiry from the cache held by the base handler's helper and logs it before
            // returning it unchanged.
            final CacheState result = helper.getCache().getCacheState();
            Log.debug("GetSkuTreeByTypeDataHandler", "is sku tree expired " + result.expired);
            return result;
        }
    }

}
