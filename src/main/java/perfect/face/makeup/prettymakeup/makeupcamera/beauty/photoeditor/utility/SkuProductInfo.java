package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.pf.ymk.model.BeautyMode;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;

/** The product of a sku item as a product list row shows it (looked up by {@link SkuInfoProvider}). */
public final class SkuProductInfo {
    private SkuProductInfo() {
    }

    /** The product of the item (palette or pattern guid) of the feature. */
    public static Info resolve(BeautyMode beautyMode, String skuItemGuid) {
        return new Info(SkuInfoProvider.resolveSkuInfo(beautyMode, skuItemGuid));
    }

    /**
     * A read-only view of one looked-up SkuInfo.
     */
    public static final class Info {
        /** No product looked up yet: the default sku with empty texts. */
        public static final Info EMPTY = new Info(SkuInfoProvider.SkuInfo.DEFAULT);

        private final SkuInfoProvider.SkuInfo info;

        /**
         * Package-private, so other packages get instances only from resolve or EMPTY.
         */
        Info(SkuInfoProvider.SkuInfo info) {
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
    }
}
