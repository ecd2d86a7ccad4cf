/*
 * Keeps SKU data in memory per type key, each key owning a TypeCache. A TypeCache holds SKU infos
 * by id and grouped by type, a display order per type, active downloaders, pending request
 * observables and the ids that generic requests fetched. One fair ReentrantReadWriteLock owned by
 * the outer class guards the outer map and the maps of every TypeCache, and its reentrancy lets
 * locked methods call each other on the same thread. SkuManager2 supplies the blacklist check
 * hasEmptyItemsFor and the PERFECT_SKU fallback. A typical flow is getOrLoadTypeCache, then
 * putInMemory for each SKU, then updateTypeOrder with the remote list and resortType to put the
 * type's collection in that order.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.pf.common.text.StringNormalizer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DisplayNameResolver;
import com.pf.common.utility.Log;
import com.pf.common.utility.StreamUtils;
import com.pf.ymk.model.ItemSubType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

final class SkuMemoryCache {
    /**
     * Maps a type key to its TypeCache; entries are created only through ensureTypes and dropped
     * only by clearAll.
     */
    private final Map<String, TypeCache> typeCaches = new HashMap<>();
    /**
     * Fair mode grants the lock roughly in arrival order, so readers cannot starve a waiting
     * writer. A thread holding only the read lock cannot take the write lock, so code that holds
     * readLock must not call the write-locking methods here.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();
    private final SkuManager2 skuHelper;

    /**
     * Fails at construction when skuHelper is null, so later hasEmptyItemsFor calls never meet a
     * null helper.
     */
    SkuMemoryCache(SkuManager2 skuHelper) {
        this.skuHelper = Objects.requireNonNull(skuHelper);
    }

    /**
     * Runs TypeCache.clear on each cache before dropping it, so downloaders are cancelled and any
     * TypeCache reference still held elsewhere is left empty.
     */
    void clearAll() {
        writeLock.lock();
        try {
            for (TypeCache typeCache : typeCaches.values()) {
                typeCache.clear();
            }
            typeCaches.clear();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Adds an empty TypeCache only for types not yet present; existing caches keep their contents,
     * and a type repeated in the input is added once.
     */
    void ensureTypes(Iterable<String> types) {
        writeLock.lock();
        try {
            for (String type : types) {
                if (!typeCaches.containsKey(type)) {
                    typeCaches.put(type, new TypeCache());
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Holds the write lock across the check and the create, so two threads cannot both create a
     * cache for one type; the nested ensureTypes takes the reentrant write lock again.
     * requireNonNull cannot fail here because the entry was just ensured.
     */
    TypeCache getOrLoadTypeCache(String type) {
        writeLock.lock();
        try {
            if (!typeCaches.containsKey(type)) {
                ensureTypes(Collections.singleton(type));
            }
            return Objects.requireNonNull(typeCaches.get(type));
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Unlike getOrLoadTypeCache this creates nothing and returns null for a type never ensured.
     */
    TypeCache getTypeCache(String type) {
        return typeCaches.get(type);
    }

    /**
     * Cancels, in every type cache, the downloader of each given id and skips ids that have none;
     * the maps are only read here, so the read lock is enough.
     */
    void cancelDownloads(Iterable<String> skuIds) {
        readLock.lock();
        try {
            for (TypeCache typeCache : typeCaches.values()) {
                for (String skuId : skuIds) {
                    SkuDownloader downloader = typeCache.downloaders.get(skuId);
                    if (downloader != null) downloader.cancel();
                }
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Exposed so callers can hold the shared lock across several TypeCache calls; the same
     * reentrancy and no-upgrade rules apply.
     */
    Lock getWriteLock() {
        return writeLock;
    }

    Lock getReadLock() {
        return readLock;
    }

    /**
     * An inner class, so each TypeCache shares the outer rwLock and skuHelper.
     */
    final class TypeCache {
        // skuId -> info
        private final Map<String, SkuInfo> infosById = new HashMap<>();

        // type -> all downloaded
        private final Map<String, Collection<SkuInfo>> infosByType = new HashMap<>();
        // type -> sorted skuId
        private final Map<String, List<String>> orderByType = new HashMap<>();

        // skuId -> downloader
        private final Map<String, SkuDownloader> downloaders = new HashMap<>();
        /**
         * Holds one Observable per skuId from putPending until removePending; a second putPending
         * for the same id replaces the first.
         */
        private final Map<String, io.reactivex.Observable<SkuResult<String>>> pendingRequests = new HashMap<>();

        // skuIds fetched by a generic (not user asked) request
        private final Set<String> genericSkuIds = new HashSet<>();

        /** Marks the SKU as one a generic request fetched. */
        void markGeneric(SkuMetadata metadata) {
            // Guarded by the set's own monitor rather than by rwLock, so markGeneric and clearDfp
            // do not wait on cache readers or writers.
            synchronized (genericSkuIds) {
                genericSkuIds.add(metadata.getGuid());
            }
        }

        /**
         * Deletes the face data (DFP) files of the SKUs that generic requests fetched, and forgets
         * that they were generic.
         */
        void clearDfp() {
            // Snapshots and clears the set under the monitor, then deletes files outside it, so
            // markGeneric calls made during deletion go into the fresh set. Ids whose SkuInfo is
            // no longer in infosById are dropped without deleting anything.
            final List<String> ids;
            synchronized (genericSkuIds) {
                ids = new ArrayList<>(genericSkuIds);
                genericSkuIds.clear();
            }
            for (String id : ids) {
                final SkuInfo info = infosById.get(id);
                if (info != null) {
                    StreamUtils.deleteFile(new File(SkuDownloader.getTypeFolderPath(info.getMetadata(), SkuDownloader.DownloadType.DFP_ZIP, null)));
                }
            }
        }

        /**
         * Looks up the normalized id and returns null when the SKU is absent, when it is deleted
         * and includeDeleted is false, or when skuHelper reports empty items for the id as passed.
         * Any Throwable is written to both logs and turned into null.
         */
        SkuInfo getSkuInfo(String skuId, boolean includeDeleted) {
            readLock.lock();
            try {
                SkuInfo info = infosById.get(StringNormalizer.normalize(skuId));
                if (!includeDeleted && info != null && info.getMetadata().isDeleted()) {
                    info = null;
                }

                if (skuHelper.hasEmptyItemsFor(skuId)) {
                    info = null;
                }

                return info;
            } catch (Throwable reason) {
                Log.error("SkuManager", "getSkuInfo error", reason);
                ConsultationModeUnit.log("SkuManager", "getSkuInfo error", reason);
                return null;
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Never returns null: a missing, hidden-deleted or blacklisted SKU yields
         * SkuManager2.PERFECT_SKU.
         */
        SkuMetadata getSkuMetadata(String skuId, boolean included) {
            SkuInfo entry = getSkuInfo(skuId, included);
            return entry != null ? entry.getMetadata() : SkuManager2.PERFECT_SKU;
        }

        /**
         * Returns the first SKU of the type, in collection order, that lists itemId among its
         * items, or PERFECT_SKU when the type has no entry or nothing matches. A deleted SKU
         * counts only when its guid is in deletedIncludedSkuIds. For example, [S1 with items a and
         * b, S2 with item c] and itemId c gives S2.
         */
        SkuMetadata findSkuWithItem(String type, String itemId, Collection<String> deletedIncludedSkuIds) {
            SkuMetadata sku = SkuManager2.PERFECT_SKU;

            readLock.lock();
            try {
                if (infosByType.containsKey(type)) {
                    // Passing true keeps deleted SKUs so the deletedIncludedSkuIds check below
                    // decides; blacklisted SKUs are already dropped.
                    Collection<SkuInfo> allSkus = getReadySkuInfos(type, true);
                    for (SkuInfo info : allSkus) {
                        SkuMetadata mdata = info.getMetadata();
                        if (mdata.isDeleted() && !deletedIncludedSkuIds.contains(mdata.getGuid())) {
                            // skip the deleted sku if needs
                            continue;
                        }

                        boolean hasAsset = false;
                        for (SkuMetadata.ItemInfo asset : mdata.getItems()) {
                            if (itemId.equals(asset.getGuid())) {
                                hasAsset = true;
                                break;
                            }
                        }

                        if (hasAsset) {
                            sku = mdata;
                            break;
                        }
                    }
                }
            } finally {
                readLock.unlock();
            }

            return sku;
        }

        /**
         * Returns a Guava filtered view of the type's collection, or an empty list for an unknown
         * type. With includeDeleted false it keeps usable SKUs (not deleted, not blacklisted);
         * otherwise it drops only blacklisted ones. The view is live, so predicates run again on
         * each iteration. For example, S1 deleted, S2 blacklisted and S3 normal gives [S3] for
         * false and [S1, S3] for true.
         */
        private Collection<SkuInfo> getReadySkuInfos(String type, boolean includeDeleted) {
            readLock.lock();
            try {
                Collection<SkuInfo> infos = infosByType.get(type) != null ? infosByType.get(type) : Collections.emptyList();
                if (!includeDeleted && !CollectionUtils.isEmpty(infos)) {
                    ConsultationModeUnit.log("SkuManager", "[getReadySkuInfoByType] all skus in type " + Collections2.transform(infos, this::toSkuId));
                    infos = Collections2.filter(infos, this::isUsable);
                    ConsultationModeUnit.log("SkuManager", "[getReadySkuInfoByType] return skus after filterd " + Collections2.transform(infos, this::toSkuIdForLog));
                } else if (!CollectionUtils.isEmpty(infos)) {
                    infos = Collections2.filter(infos, this::isNotBlacklisted);
                }

                return infos;
            } finally {
                readLock.unlock();
            }
        }

        private String toSkuId(SkuInfo info) {
            return Objects.requireNonNull(info).getMetadata().getGuid();
        }

        private boolean isUsable(SkuInfo info) {
            return info != null && !info.getMetadata().isDeleted() && !skuHelper.hasEmptyItemsFor(info.getMetadata().getGuid());
        }

        private String toSkuIdForLog(SkuInfo info) {
            return Objects.requireNonNull(info).getMetadata().getGuid();
        }

        private boolean isNotBlacklisted(SkuInfo info) {
            return info != null && !skuHelper.hasEmptyItemsFor(info.getMetadata().getGuid());
        }

        /**
         * Collects, in collection order, the metadata of ready SKUs that
         * SkuManager2.matchesAnySubType accepts for subTypes, and returns a new list the caller
         * may change.
         */
        List<SkuMetadata> getReadySkus(String type, boolean includedDeleted, Collection<ItemSubType> subTypes) {
            List<SkuMetadata> result = new ArrayList<>();
            ConsultationModeUnit.log("SkuManager", "[getReadySkuByType] with type " + type + " ignoreDeletedFlag " + includedDeleted + " subTypes " + subTypes);
            readLock.lock();
            try {
                Collection<SkuInfo> infos = getReadySkuInfos(type, includedDeleted);
                for (SkuInfo info : infos) {
                    if (SkuManager2.matchesAnySubType(info.getMetadata(), subTypes)) {
                        result.add(info.getMetadata());
                    }
                }
            } finally {
                readLock.unlock();
            }

            ConsultationModeUnit.log("SkuManager", "[getReadySkuByType] return sku with size " + result.size());
            return result;
        }

        /**
         * Rebuilds or extends the per-type guid order from remoteSkus. Without isOtherCursorMoved,
         * new ids are appended to the existing lists. With it, the old order is kept only as a
         * tail: for example, old A:[x, y] and remote A:[y, z] give A:[y, z, x].
         */
        void updateTypeOrder(Collection<SkuMetadata> remoteSkus, boolean isOtherCursorMoved) {
            writeLock.lock();
            try {
                Map<String, List<String>> oldOrderByType = new HashMap<>();
                if(isOtherCursorMoved) {
                    //store the last orderedList, compare to new it one.
                    oldOrderByType = new HashMap<>(orderByType);
                    orderByType.clear();
                }

                for (SkuMetadata mdata : remoteSkus) {
                    List<String> ids = orderByType.get(mdata.getType());
                    if (CollectionUtils.isEmpty(ids)) {
                        ids = new ArrayList<>();
                        orderByType.put(mdata.getType(), ids);
                    }

                    // Each id keeps the first position it has in remoteSkus and repeats are
                    // skipped, which keeps the list valid for Ordering.explicit, since that
                    // rejects duplicates.
                    if (!ids.contains(mdata.getGuid())) ids.add(mdata.getGuid());
                }

                // Old ids missing from a type's new list are appended in their old order, and a
                // type absent from remoteSkus gets its old list back whole.
                Set<String> oldTypeSet = oldOrderByType.keySet();
                for (String type : oldTypeSet){
                    List<String> oldTypeOrder = oldOrderByType.get(type);
                    List<String> newTypeOrder = orderByType.get(type);
                    if(!CollectionUtils.isEmpty(newTypeOrder) && !CollectionUtils.isEmpty(oldTypeOrder)){
                        for(String id : oldTypeOrder){
                            if(!newTypeOrder.contains(id)) newTypeOrder.add(id);
                        }
                    } else if (CollectionUtils.isEmpty(newTypeOrder) && !CollectionUtils.isEmpty(oldTypeOrder)) {
                        orderByType.put(type, oldTypeOrder);
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Locked wrapper around storeInMemory, with a log line naming the SKU.
         */
        void putInMemory(SkuInfo holder) {
            writeLock.lock();
            try {
                ConsultationModeUnit.log("SkuManager", "put sku " + holder.getMetadata().getGuid() + " into memory cache");
                storeInMemory(holder);
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Takes no lock, so the caller must hold the write lock. infosById is keyed by the
         * metadata guid as given. An entry equal to info by SkuInfo.equals is removed and info
         * appended at the end, so the type's collection is out of order until resortType runs.
         */
        void storeInMemory(SkuInfo info) {
            infosById.put(info.getMetadata().getGuid(), info);
            String type = info.getMetadata().getType();
            Collection<SkuInfo> infos = infosByType.get(type);
            if (infos == null) {
                infos = new ArrayList<>();
            }
            // don't use contain, override the one if exists
            infos.remove(info);
            infos.add(info);

            infosByType.put(info.getMetadata().getType(), infos);
        }

        /**
         * Replaces the type's collection with a list sorted by each guid's position in
         * orderByType; for example, order [b, a] turns [a, b] into [b, a]. Every guid must appear
         * in the type's order list, because Guava's explicit ordering throws ClassCastException
         * when comparing an unlisted value.
         */
        void resortType(SkuMetadata mdata) {
            writeLock.lock();
            try {
                String type = mdata.getType();
                Collection<SkuInfo> sorted = sortByOrder(type, infosByType.get(type));
                infosByType.put(type, sorted);
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * For each normalized id found, clears the deleted flag and stores the SkuInfo that
         * SkuManager2.putPendingSku returns for that metadata and the resolved display name,
         * replacing the old entry; unknown ids are skipped.
         */
        void restoreSkus(Iterable<String> skuIds) {
            writeLock.lock();
            try {
                for (String skuId : skuIds) {
                    SkuInfo info = infosById.get(StringNormalizer.normalize(skuId));
                    if (info == null) {
                        continue;
                    }
                    SkuMetadata mdata = info.getMetadata();
                    mdata.setDeleted(false);
                    storeInMemory(SkuManager2.putPendingSku(mdata,DisplayNameResolver.resolveDisplayName()));
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Touches only infosById. removeMeta true drops the entry; false keeps it but marks it
         * deleted, so getSkuInfo with includeDeleted false hides it.
         */
        void removeOrMarkDeleted(SkuMetadata mdata, boolean removeMeta){
            writeLock.lock();
            try {
                if(removeMeta){
                    infosById.remove(mdata.getGuid());
                } else{
                    SkuInfo localInfo = infosById.get(mdata.getGuid());
                    if (localInfo != null) {
                        localInfo.getMetadata().setDeleted(true);
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * True only when the SKU is cached and its lastModified equals the remote one; an uncached
         * SKU is never up to date.
         */
        boolean isUpToDate(SkuMetadata remote) {
            readLock.lock();
            try {
                SkuInfo info = infosById.get(remote.getGuid());

                return info != null && info.getMetadata().getLastModified() == remote.getLastModified();
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Uses the id as given, without the normalization that getSkuInfo applies.
         */
        boolean containsSku(String skuId) {
            return infosById.containsKey(skuId);
        }

        void putDownloader(String skuId, SkuDownloader downloader) {
            writeLock.lock();
            try {
                downloaders.put(skuId, downloader);
            } finally {
                writeLock.unlock();
            }
        }

        void removeDownloader(String skuId) {
            writeLock.lock();
            try {
                downloaders.remove(skuId);
            } finally {
                writeLock.unlock();
            }
        }

        SkuDownloader getDownloader(String skuId) {
            readLock.lock();
            try {
                return downloaders.get(skuId);
            } finally {
                readLock.unlock();
            }
        }

        boolean hasDownloader(String skuId) {
            return downloaders.get(skuId) != null;
        }

        void putPending(String skuId, io.reactivex.Observable<SkuResult<String>> single) {
            writeLock.lock();
            try {
                pendingRequests.put(skuId, single);
            } finally {
                writeLock.unlock();
            }
        }

        void removePending(String skuId) {
            writeLock.lock();
            try {
                pendingRequests.remove(skuId);
            } finally {
                writeLock.unlock();
            }
        }

        io.reactivex.Observable<SkuResult<String>> getPending(String skuId) {
            readLock.lock();
            try {
                return pendingRequests.get(skuId);
            } finally {
                readLock.unlock();
            }
        }

        /**
         * With physicalDeletion each SKU leaves both infosById and the type collection; without
         * it, each is marked deleted in both. A running downloader is cancelled, while its entry
         * stays until removeDownloader.
         */
        void removeSkus(List<SkuMetadata> mdatas, boolean physicalDeletion) {
            writeLock.lock();
            try {
                for (SkuMetadata mdata : mdatas) {
                    removeOrMarkDeleted(mdata, physicalDeletion);
                    removeFromTypeCache(mdata, physicalDeletion);
                    SkuDownloader downloader = downloaders.get(mdata.getGuid());
                    if (downloader != null) {
                        downloader.cancel();
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Returns the key view of infosById rather than a copy, so it reflects later puts and
         * removals.
         */
        Set<String> getAllSkuIds() {
            readLock.lock();
            try {
                return infosById.keySet();
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Acts on the first entry in the type's collection with the same guid: removeMeta removes
         * it, otherwise its metadata is marked deleted.
         */
        private void removeFromTypeCache(SkuMetadata mdata, boolean removeMeta){
            writeLock.lock();
            try {
                if( !CollectionUtils.isEmpty(infosByType.get(mdata.getType())) ){
                    SkuInfo info = null;
                    Collection<SkuInfo> infos =  infosByType.get(mdata.getType());
                    if( !CollectionUtils.isEmpty(infos) ) {
                        for (SkuInfo info1 : infos) {
                            if (info1.getMetadata().getGuid().equals(mdata.getGuid())) {
                                info = info1;
                                break;
                            }
                        }
                    }

                    if(info != null){
                        if(removeMeta){
                            infos.remove(info);
                        }else{
                            info.getMetadata().setDeleted(true);
                        }
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        private Collection<SkuInfo> sortByOrder(String type, Iterable<SkuInfo> origin) {
            List<String> order = orderByType.get(type);

            // A type with no order list is treated as having an empty one.
            if (order == null) {
                order = Collections.emptyList();
            }

            return Ordering.explicit(order)
                    .onResultOf(this::sortKey)
                    .sortedCopy(origin);
        }

        private String sortKey(SkuInfo info) {
            return Objects.requireNonNull(info).getMetadata().getGuid();
        }

        void clear() {
            writeLock.lock();
            try {
                // Cancels over a copy so the loop does not walk the live map, then empties every
                // map of this cache.
                List<SkuDownloader> copy = new ArrayList<>(downloaders.values());
                for (SkuDownloader downloader : copy) {
                    downloader.cancel();
                }

                infosById.clear();
                downloaders.clear();
                infosByType.clear();
                orderByType.clear();
                pendingRequests.clear();
            } finally {
                writeLock.unlock();
            }
        }

        void cancelAllDownloads() {
            readLock.lock();
            try {
                // Cancels over an immutable copy of the downloaders; the entries stay in the map.
                for (SkuDownloader downloader : ImmutableList.copyOf(downloaders.values())) {
                    downloader.cancel();
                }
            } finally {
                readLock.unlock();
            }
        }
    }
}
