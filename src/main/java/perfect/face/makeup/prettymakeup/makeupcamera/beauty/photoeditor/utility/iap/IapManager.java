package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.shop.CloudLookUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.shop.ShopItem;

/**
 * The store's makeup collections for the looks panels: reloads them, and picks the ones that the
 * shop items promote at a place of the app.
 */
public final class IapManager {
    private static final IapManager INSTANCE = new IapManager();

    private IapManager() {
    }

    public static IapManager getInstance() {
        return INSTANCE;
    }

    /** Reloads the collections from the store. */
    public Completable refresh() {
        return IAPPromotionHelper.refresh();
    }

    /** The promoted collections that a shop item places at the place. */
    public static Collection<IapCollectionHelper.CollectionPayload> getPromotions(ShopItem.PromotionPlace place) {
        // The guids are gathered into a set first, so the scan over the payloads is one lookup per
        // payload. An item with a null promotion place never matches.
        Set<String> guids = new HashSet<>();
        for (ShopItem item : CloudLookUnit.getItems()) {
            if (place.getTypeName().equals(item.getPromotionPlace())) {
                guids.add(item.getGuid());
            }
        }
        Collection<IapCollectionHelper.CollectionPayload> promotions = new ArrayList<>();
        // The order of getPromotedItems is kept. A guid with no payload adds nothing.
        for (IapCollectionHelper.CollectionPayload payload : IAPPromotionHelper.getPromotedItems()) {
            if (guids.contains(payload.getPayload().collectionGUID)) {
                promotions.add(payload);
            }
        }
        return promotions;
    }
}
