/*
 * Immutable link from a SKU set to one item of one SKU, holding the three GUIDs exactly as passed,
 * null included, and returning them unchanged from its getters.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset;

/**
 * One member of a SKU set: an item of one SKU.
 */
public final class SkuSetItem {

    private final String skuSetGuid;
    private final String skuGuid;
    private final String skuItemGuid;

    public SkuSetItem(String skuSetGuid, String skuGuid, String skuItemGuid) {
        this.skuSetGuid = skuSetGuid;
        this.skuGuid = skuGuid;
        this.skuItemGuid = skuItemGuid;
    }

    public String getSkuSetGuid() {
        return skuSetGuid;
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getSkuItemGuid() {
        return skuItemGuid;
    }
}
