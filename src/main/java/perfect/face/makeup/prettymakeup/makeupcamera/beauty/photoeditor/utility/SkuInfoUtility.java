package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.net.Uri;

import com.pf.ymk.model.BeautyMode;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;

/** The product of a sku item as the product info bar shows it (looked up by {@link SkuInfoProvider}). */
public final class SkuInfoUtility {
    private SkuInfoUtility() {
    }

    /** The product of the item of the feature; every text is empty when the item has no product. */
    public static ProductInfo getProductInfo(BeautyMode beautyMode, String skuItemGuid) {
        return new ProductInfo(SkuInfoProvider.resolveSkuInfo(beautyMode, skuItemGuid));
    }

    /**
     * A read-only view of one looked-up SkuInfo.
     */
    public static final class ProductInfo {
        private final SkuInfoProvider.SkuInfo info;

        /**
         * Package-private, so other packages get instances only from getProductInfo.
         */
        ProductInfo(SkuInfoProvider.SkuInfo info) {
            this.info = info;
        }

        public SkuMetadata getMetadata() {
            return info.getMetadata();
        }

        public String getBrandName() {
            return info.getBrandName();
        }

        public String getProductName() {
            return info.getProductName();
        }

        public String getItemName() {
            return info.getItemName();
        }

        /** The item's name as the path of the product's app link. */
        public String getLinkPath() {
            // Encoded so that a name with spaces or slashes stays one path segment: "Rose Red"
            // becomes "Rose%20Red".
            return Uri.encode(info.getItemName());
        }
    }
}
