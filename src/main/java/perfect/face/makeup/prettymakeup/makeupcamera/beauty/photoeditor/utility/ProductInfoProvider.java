package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.pf.ymk.model.BeautyMode;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;

/**
 * The product behind one sku item (palette or pattern guid) as a product row shows it: sku
 * metadata, brand, product and shade names. Looked up through {@link SkuInfoProvider}.
 */
public final class ProductInfoProvider {
    private ProductInfoProvider() {
    }

    public static ProductInfo getProductInfo(BeautyMode beautyMode, String skuItemGuid) {
        return new ProductInfo(SkuInfoProvider.resolveSkuInfo(beautyMode, skuItemGuid));
    }

    /**
     * A read-only view of one looked-up SkuInfo.
     */
    public static final class ProductInfo {
        /** Not looked up yet: the default sku with empty texts. */
        public static final ProductInfo EMPTY = new ProductInfo(SkuInfoProvider.SkuInfo.DEFAULT);

        private final SkuInfoProvider.SkuInfo info;

        /**
         * Package-private, so other packages get instances only from getProductInfo or EMPTY.
         */
        ProductInfo(SkuInfoProvider.SkuInfo info) {
            this.info = info;
        }

        /**
         * Each getter reads the SkuInfo at call time; nothing is stored here but the SkuInfo
         * itself.
         */
        public SkuMetadata getSkuMetadata() {
            return info.getMetadata();
        }

        public String getBrandName() {
            return info.getBrandName();
        }

        public String getProductName() {
            return info.getProductName();
        }

        /** The item's name: the localized shade name, or the palette color number / pattern name. */
        public String getShadeName() {
            return info.getItemName();
        }
    }
}
