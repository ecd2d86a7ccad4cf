package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;

/**
 * The makeup collections of the store, as the looks panels show them: the collections that
 * IAPPromotionHelper keeps from the store, and the looks of them that are
 * registered for a mode.
 */
public final class IapCollectionHelper {

    /** The collection looks whose flag the user changed. */
    private static final Set<String> FLAGGED = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private IapCollectionHelper() {
    }

    /** A store collection as a looks panel lists it. */
    public static class CollectionPayload {
        private final IAPWebStoreHelper.Payload payload;
        /** Whether the collection is one the store promotes. */
        private final boolean promoted;

        public CollectionPayload(IAPWebStoreHelper.Payload payload, boolean promoted) {
            this.payload = payload;
            this.promoted = promoted;
        }

        public IAPWebStoreHelper.Payload getPayload() {
            return payload;
        }

        /** Whether the user may use the collection: the purchase state of the billing. */
        public boolean isPurchased() {
            // Read afresh on each call, so it follows billing changes after the payload was built.
            return IAPInfo.getInstance().isPurchased();
        }
    }

    /** The collections at one moment, with the metadata of their items. */
    public static class CollectionResult {
        private final Collection<IAPWebStoreHelper.Payload> payloads;
        private final Map<String, MakeupItemMetadata> metadataMap;

        /**
         * Both are kept as given, so changes to them show through the getters.
         */
        public CollectionResult(Collection<IAPWebStoreHelper.Payload> payloads, Map<String, MakeupItemMetadata> metadataMap) {
            this.payloads = payloads;
            this.metadataMap = metadataMap;
        }

        public Collection<IAPWebStoreHelper.Payload> getPayloads() {
            return payloads;
        }

        public Map<String, MakeupItemMetadata> getMetadataMap() {
            return metadataMap;
        }
    }

    /** The collections, read when subscribed (a list). */
    public static Single<Collection<CollectionPayload>> getCollections() {
        // Nothing is read until subscription, and each subscription reads the promoted items
        // again. The new list keeps later changes to the promoted items out of the answer.
        return Single.fromCallable(() -> (Collection<CollectionPayload>) new ArrayList<>(IAPPromotionHelper.getPromotedItems()));
    }

    /** The GUIDs of the collection looks registered for one of the modes. */
    public static Single<Collection<String>> getCollectionGuids(final List<PanelDataCenter.SupportMode> modes) {
        // Only looks whose source is a makeup collection are asked for. Evaluation waits for
        // subscription, so the modes list is read then.
        return Single.fromCallable(() -> (Collection<String>) PanelDataCenter.getLookIdsBySource(
                Collections.singleton(YMKPrimitiveData.SourceType.MAKEUP_COLLECTION), modes));
    }

    /**
     * Keeps that the flag of the collection look changed (the caller calls it only on a change, so
     * each call flips it); answers the flag now.
     */
    public static Single<Boolean> updateFlag(final String guid) {
        // Remove answers true when the guid was flagged, so the flag goes off and FALSE is
        // returned. Otherwise the guid is added and TRUE is returned. Three calls for one guid
        // answer TRUE, FALSE, TRUE. The flags are held in memory only.
        return Single.fromCallable(() -> FLAGGED.remove(guid) ? Boolean.FALSE : Boolean.valueOf(FLAGGED.add(guid)));
    }
}
