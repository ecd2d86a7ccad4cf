package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.sku;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.pf.ymk.model.ItemSubType;

import java.util.Collections;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils;

/**
 * Answers which face-contour layer a SKU product belongs to, from the SKU of its type that lists
 * it as an item (looked up in the current language's SKU store).
 */
public final class SkuManager {
    /** The one instance, made on first use. */
    public static final Supplier<SkuManager> INSTANCE = Suppliers.memoize(SkuManager::new);

    /**
     * The only instance is INSTANCE.
     */
    private SkuManager() {
    }

    /**
     * Whether the product (an item GUID) belongs to a contour SKU of the type. Deleted SKUs are
     * not looked at; includeDeleted is kept for callers that name it.
     */
    public boolean matchesContour(String skuType, String productGuid, boolean includeDeleted) {
        // includeDeleted is not passed on, so the lookup is the same whichever value is given.
        return matches(skuType, productGuid, ItemSubType.CONTOUR);
    }

    /** Whether the product (an item GUID) belongs to a highlight SKU of the type. */
    public boolean matchesHighlight(String skuType, String productGuid, boolean includeDeleted) {
        return matches(skuType, productGuid, ItemSubType.HIGHLIGHT);
    }

    private static boolean matches(String skuType, String productGuid, ItemSubType subType) {
        // A null type or GUID answers false without any lookup.
        if (skuType == null || productGuid == null) {
            return false;
        }
        // findSku returns null when no SKU of the type lists the product, which answers false.
        final SkuMetadata sku = SkuManager2.getDefaultSkuUnit().findSku(skuType, productGuid, Collections.<String>emptyList());
        return sku != null && SkuTemplateUtils.hasSubType(sku, subType);
    }
}
