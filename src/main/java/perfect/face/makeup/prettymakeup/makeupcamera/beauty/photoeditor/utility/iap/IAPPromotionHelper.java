/*
 * Keeps an in-memory snapshot of promoted makeup collections, guarded by one lock: the collection
 * GUIDs, the purchasable payloads inside them, and sub-item metadata keyed by GUID. refresh()
 * first re-downloads the collection list and per-collection payload JSON into two cache slots when
 * the metadata slot has expired. After that step completes, it rebuilds memory from those slots.
 * The rebuild parses GUIDs, then payloads, then looks up sub-item metadata locally or over the
 * network. It swaps all three stores together under the lock, or empties them on any failure.
 * Readers take the same lock and filter payloads by collection GUID.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.pf.common.json.JsonUtils;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CollectionResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.StoreProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CacheSlot;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.DataHandlers;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

public final class IAPPromotionHelper {

    /**
     * Sub-item metadata keyed by each metadata's own GUID, as built by toMetadataMap; replaced
     * wholesale by replaceCache.
     */
    private static final Map<String, MakeupItemMetadata> metadataMap = new ConcurrentHashMap<>();
    /**
     * Payloads flattened from every cached collection response; concurrent lists let the lazy
     * views returned to callers be iterated after the lock is released.
     */
    private static final Collection<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList<>();
    private static final Collection<String> collectionGuids = new CopyOnWriteArrayList<>();

    /**
     * Held around every clear-and-refill and every read, so a reader never sees some stores
     * cleared and others still holding old entries.
     */
    private static final Object lock = new Object();

    static IapCollectionHelper.CollectionResult getPromotedCollections() {
        synchronized (lock) {
            // Collections2.filter returns a live view, so the predicate runs when the caller
            // iterates, not here; a later replaceCache changes what that view yields.
            Collection<IAPWebStoreHelper.Payload> filtered = Collections2.filter(payloads, IAPPromotionHelper::isInPromotedCollection);
            return new IapCollectionHelper.CollectionResult(filtered, metadataMap);
        }
    }

    /**
     * Null payloads and payloads whose collection GUID is not in the cached list are dropped.
     */
    private static boolean isInPromotedCollection(IAPWebStoreHelper.Payload item) {
        return item != null && collectionGuids.contains(item.collectionGUID);
    }

    public static Collection<IapCollectionHelper.CollectionPayload> getPromotedItems() {
        synchronized (lock) {
            Collection<IAPWebStoreHelper.Payload> filtered = Collections2.filter(payloads, IAPPromotionHelper::isPromotedItem);
            // Also a lazy view: each iteration builds new CollectionPayload objects, all flagged
            // true.
            return Collections2.transform(filtered, IAPPromotionHelper::toPromotedItem);
        }
    }

    private static boolean isPromotedItem(IAPWebStoreHelper.Payload item) {
        return item != null && collectionGuids.contains(item.collectionGUID);
    }

    private static IapCollectionHelper.CollectionPayload toPromotedItem(IAPWebStoreHelper.Payload payload) {
        return new IapCollectionHelper.CollectionPayload(payload, true);
    }

    public static MakeupItemMetadata getMetadata(String collectionGuid) {
        synchronized (lock) {
            MakeupItemMetadata metadata = metadataMap.get(collectionGuid);
            // Unknown keys yield MakeupItemMetadata.EMPTY, never null, so callers need no null
            // check.
            return (metadata != null) ? metadata : MakeupItemMetadata.EMPTY;
        }
    }

    public static io.reactivex.Completable refresh() {
        // For the China store, neither the fetch nor the rebuild runs, and memory keeps whatever
        // it held before.
        if (StoreProvider.CURRENT.isChina()) {
            return io.reactivex.Completable.complete();
        }
        // andThen subscribes to loadCollections only after the fetch completes; a fetch error is
        // logged and propagates, which skips the rebuild.
        return fetchMakeupCollections()
                .andThen(loadCollections());
    }

    private static io.reactivex.Completable fetchMakeupCollections() {
        // Only the metadata slot's expiry gates the network; while it is fresh, memory is rebuilt
        // from the JSON already stored.
        if (CacheSlot.TOP_N_COLLECTION_METADATA.isExpired()) {
            // One holder per fetch carries the GUID JSON from the partition step to updateCache at
            // the end of the chain.
            PromotionJsonCache jsonCache = new PromotionJsonCache();
            // Config response to GUID batches, one user-list request per batch, then all responses
            // are gathered into a list; flatMap merges results, so their order need not follow
            // batch order.
            return new NetworkApi.FetchConfigTask()
                    .cacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED).build()
                    .flattenAsObservable(makeupResponse -> PartitionGuids(jsonCache, makeupResponse))
                    .flatMap(partitionsList -> fetchPayloads(partitionsList))
                    .toList()
                    .doOnSuccess(metadataList -> updateCache(jsonCache, metadataList))
                    .doOnError(throwable -> logFetchFailure(throwable))
                    .ignoreElement();
        } else {
            return io.reactivex.Completable.complete();
        }
    }

    /**
     * Stores the whole response as JSON before partitioning; for example, 65 GUIDs give batches of
     * 30, 30 and 5, while zero GUIDs give no batches and an empty list downstream.
     */
    private static Iterable<List<String>> PartitionGuids(PromotionJsonCache jsonCache, CollectionResponse makeupResponse) throws Exception {
        jsonCache.guidsJson = JsonUtils.GSON.toJson(makeupResponse);
        List<String> guids = new ArrayList<>();
        for (CollectionResponse.Item item : makeupResponse.getItems()) {
            guids.add(item.guid);
        }
        // Collections are requested in batches of 30 GUIDs.
        return Lists.partition(guids, 30);
    }

    private static ObservableSource<MakeupCollectionResponse> fetchPayloads(List<String> partition)
            throws Exception {
        return new NetworkApi.FetchUserListTask(partition)
                .build().toObservable();
    }

    /**
     * With an empty response list, metadataJson stays null, nothing is written, and the slot stays
     * expired for the next refresh.
     */
    private static void updateCache(PromotionJsonCache jsonCache, List<MakeupCollectionResponse> metadataList) throws Exception {
        Log.d("IAPPromotionHelper", "makeup collection success " + metadataList);
        if (!CollectionUtils.isEmpty(metadataList)) {
            jsonCache.metadataJson = JsonUtils.GSON.toJson(metadataList);
        }
        // Both slots are written and stamped together, so the GUID list and the payload JSON
        // always come from the same fetch.
        if (!TextUtils.isEmpty(jsonCache.guidsJson) && !TextUtils.isEmpty(jsonCache.metadataJson)) {
            CacheSlot.TOP_N_COLLECTION.put(jsonCache.guidsJson);
            CacheSlot.TOP_N_COLLECTION.updateTimestamp();
            CacheSlot.TOP_N_COLLECTION_METADATA.put(jsonCache.metadataJson);
            CacheSlot.TOP_N_COLLECTION_METADATA.updateTimestamp();
        }
    }

    private static void logFetchFailure(Throwable throwable) throws Exception {
        Log.d("IAPPromotionHelper", "makeup collection failed ", throwable);
    }

    private static void clearCache() {
        metadataMap.clear();
        payloads.clear();
        collectionGuids.clear();
    }

    /**
     * Appends only; callers must clear first, as replaceCache does under the lock.
     */
    private static void populateCache(List<IAPWebStoreHelper.Payload> tempPayloads, List<String> tempGuids, Map<String, MakeupItemMetadata> tmpMetadataMap) {
        metadataMap.putAll(tmpMetadataMap);
        payloads.addAll(tempPayloads);
        collectionGuids.addAll(tempGuids);
    }

    // Rebuilds the in-memory state from the cached JSON; any failure leaves it empty.
    private static io.reactivex.Completable loadCollections() {
        // Intermediate results are held here so shared memory is touched only in the last step,
        // after every stage has succeeded.
        List<IAPWebStoreHelper.Payload> tempPayloads = new CopyOnWriteArrayList<>();
        List<String> tempGuids = new CopyOnWriteArrayList<>();

        // GUIDs from the collection slot, payloads from the metadata slot, then the metadata map.
        // A parse error, empty or rejected metadata, or a null slot value (RxJava rejects null
        // from fromCallable) goes to clearOnFailure, and onErrorComplete then swallows the error
        // so refresh still completes.
        return fetchCollectionGuids()
                .doOnSuccess(tempGuids::addAll)
                .flatMap(guidsList -> fetchPromotionPayloads())
                .doOnSuccess(tempPayloads::addAll)
                .flatMap(payloadsList -> fetchMetadata(payloadsList))
                .doOnSuccess(tmpMetadataMap -> replaceCache(tempPayloads, tempGuids, tmpMetadataMap))
                .doOnError(e -> clearOnFailure(e))
                .ignoreElement()
                .onErrorComplete();
    }

    /**
     * Clear and refill share one lock acquisition, so readers see either the old snapshot or the
     * new one.
     */
    private static void replaceCache(List<IAPWebStoreHelper.Payload> tempPayloads, List<String> tempGuids, Map<String, MakeupItemMetadata> tempMetadataMap) throws Exception {
        synchronized (lock) {
            clearCache();
            populateCache(tempPayloads, tempGuids, tempMetadataMap);
        }
    }

    /**
     * On failure nothing stale survives: readers get empty results and getMetadata returns EMPTY
     * until a later successful load.
     */
    private static void clearOnFailure(Throwable throwable) throws Exception {
        synchronized (lock) {
            clearCache();
        }
    }

    private static Single<List<String>> fetchCollectionGuids() {
        return Single.fromCallable(CacheSlot.TOP_N_COLLECTION::getValue)
                .map(IAPPromotionHelper::parseCollectionGuids);
    }

    /**
     * Keeps item order; the anonymous TypeToken subclass lets Gson see the full generic type.
     */
    private static List<String> parseCollectionGuids(String collectionJson) throws Exception {
        com.google.gson.reflect.TypeToken<CollectionResponse> listType = new com.google.gson.reflect.TypeToken<CollectionResponse>() {
        };
        CollectionResponse response = JsonUtils.GSON.fromJson(collectionJson, listType.getType());
        List<String> guids = new ArrayList<>();
        for (CollectionResponse.Item item : response.getItems()) {
            guids.add(item.guid);
        }
        return guids;
    }

    private static Single<List<IAPWebStoreHelper.Payload>> fetchPromotionPayloads() {
        return Single.fromCallable(CacheSlot.TOP_N_COLLECTION_METADATA::getValue)
                .map(IAPPromotionHelper::parsePayloads);
    }

    /**
     * Flattens every item of every response into one list; two responses with 3 and 2 items give 5
     * payloads.
     */
    private static List<IAPWebStoreHelper.Payload> parsePayloads(String metadataJson) throws Exception {
        List<IAPWebStoreHelper.Payload> payloadList = new ArrayList<>();
        com.google.gson.reflect.TypeToken<List<MakeupCollectionResponse>> listType = new com.google.gson.reflect.TypeToken<List<MakeupCollectionResponse>>() {
        };
        List<MakeupCollectionResponse> makeupCollections =
                JsonUtils.GSON.fromJson(metadataJson, listType.getType());
        for (MakeupCollectionResponse collectionResponse : makeupCollections) {
            for (MakeupCollectionResponse.Item makeupCollectionItem : collectionResponse.getItems()) {
                payloadList.add(makeupCollectionItem.payload);
            }
        }
        return payloadList;
    }

    private static Single<Map<String, MakeupItemMetadata>> fetchMetadata(List<IAPWebStoreHelper.Payload> payloads) {
        // Sub-item GUIDs from all payloads go to a metadata lookup; the result is validated and
        // keyed by GUID.
        return Single.fromCallable(() -> copyList(payloads))
                .map(IAPPromotionHelper::collectSubItems)
                .flatMap(subItemGuids -> {
                    return fetchItemMetadata(subItemGuids);
                })
                .doOnSuccess(metadataList -> validateMetadata(metadataList))
                .map(IAPPromotionHelper::toMetadataMap);
    }

    private static List<IAPWebStoreHelper.Payload> copyList(List<IAPWebStoreHelper.Payload> payloads) throws Exception {
        return new ArrayList<>(payloads);
    }

    /**
     * Lists.transform is lazy, mapping each SubItemInfo as it is read; a null entry becomes an
     * empty GUID.
     */
    private static List<String> collectSubItems(List<IAPWebStoreHelper.Payload> payloadList) throws Exception {
        List<IAPWebStoreHelper.SubItemInfo> infoList = new ArrayList<>();
        for (IAPWebStoreHelper.Payload payload : payloadList) {
            infoList.addAll(payload.subItems);
        }
        return Lists.transform(infoList, IAPPromotionHelper::getSubItemGuid);
    }

    private static String getSubItemGuid(IAPWebStoreHelper.SubItemInfo info) {
        return info != null ? info.guid : "";
    }

    /**
     * The fallback Single is built here on every call but subscribed only when the local query's
     * future fails.
     */
    private static SingleSource<List<MakeupItemMetadata>> fetchItemMetadata(List<String> subItemGuids) throws Exception {
        // The local database's items; when it misses one of the GUIDs, the network's.
        return Single.fromFuture(new DataHandlers.MakeupItemMetadataHandler(subItemGuids).query())
                .onErrorResumeNext(new NetworkApi.FetchFilteredTask(subItemGuids,
                        false,
                        true).build());
    }

    /**
     * An empty list, or any item with status 2, throws, which sends loadCollections to its failure
     * path and empties memory.
     */
    private static void validateMetadata(List<MakeupItemMetadata> metadataList) throws Exception {
        if (CollectionUtils.isEmpty(metadataList)) {
            throw new YMKNetworkAPI.TemplateNotFoundException("Makeup Collection look response size is zero");
        }
        for (MakeupItemMetadata itemMetadata : metadataList) {
            if (itemMetadata.getStatus() == 2) {
                throw new YMKNetworkAPI.TemplateVersionTooLowException();
            }
        }
    }

    /**
     * If two entries share a GUID, the later one wins.
     */
    private static Map<String, MakeupItemMetadata> toMetadataMap(List<MakeupItemMetadata> metadataList) throws Exception {
        Map<String, MakeupItemMetadata> metadataMap = new HashMap<>();
        for (MakeupItemMetadata metadata : metadataList) {
            metadataMap.put(metadata.getGuid(), metadata);
        }
        return metadataMap;
    }

    /**
     * Mutable holder so separate lambdas of one fetch chain can share strings set at different
     * stages.
     */
    private static final class PromotionJsonCache {
        private String guidsJson;
        private String metadataJson;
    }

}
