/*
 * Turns a recommendation into what the mode's screens read, with every getter non-null. The
 * constructor replaces null inputs with empty values and wraps each non-null product item in a
 * Product row. It then freezes the row list. The applied-id list is different: it is held by
 * reference and shared with whoever passed it in.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The AI recommendation as the perfect color mode shows it: the analysed photo, the recommended
 * products (one row each), the misc lists of recommended ids, and the ids applied so far. The
 * applied ids are a live list that the panels change.
 */
public final class PerfectColorModeResponse {
    private final String photoDownloadUrl;
    private final List<Product> recommendProducts;
    private final ProductResponse.ResponseMisc recommendProductMisc;
    private final List<String> appliedIds;

    public PerfectColorModeResponse(String photoDownloadUrl, List<ProductResponse.ProductItem> products,
                                    ProductResponse.ResponseMisc misc, List<String> appliedIds) {
        // A null URL becomes "", so getPhotoDownloadUrl never returns null.
        this.photoDownloadUrl = photoDownloadUrl == null ? "" : photoDownloadUrl;
        final List<Product> rows = new ArrayList<>();
        if (products != null) {
            for (ProductResponse.ProductItem item : products) {
                // Null items are skipped, so three items with one null give two rows.
                if (item != null) {
                    rows.add(new Product(item));
                }
            }
        }
        // No other reference to rows exists, so the unmodifiable wrapper makes the product list
        // fixed for the life of this object.
        this.recommendProducts = Collections.unmodifiableList(rows);
        // The fallback ResponseMisc has no lists, so every one of its getters returns an empty
        // list.
        this.recommendProductMisc = misc == null ? new ProductResponse.ResponseMisc() : misc;
        // The given list is stored without copying, so the caller and this object see the same
        // edits. A null argument gets a new, growable list, so adding to it still works.
        this.appliedIds = appliedIds == null ? new ArrayList<>() : appliedIds;
    }

    public String getPhotoDownloadUrl() {
        return photoDownloadUrl;
    }

    public List<Product> getRecommendProducts() {
        return recommendProducts;
    }

    public ProductResponse.ResponseMisc getRecommendProductMisc() {
        return recommendProductMisc;
    }

    public List<String> getAppliedIds() {
        return appliedIds;
    }

    /** One recommended product: its feature type (category), names, SKU and colour codes. */
    public static final class Product {
        private final String category;
        private final String colorName;
        private final String productName;
        private final String skuGuid;
        private final String guid;
        private final List<String> colorCodes;

        /**
         * The row uses its own names: category is the item's feature type, colorName is the SKU
         * name, and productName is the item name.
         */
        Product(ProductResponse.ProductItem item) {
            category = item.getFeatureType();
            colorName = item.getSkuName();
            productName = item.getName();
            skuGuid = item.getSkuId();
            guid = item.getGuid();
            // Keeps colorCodes non-null even if the item returns null.
            colorCodes = item.getColorCodes() == null ? Collections.<String>emptyList() : item.getColorCodes();
        }

        public String getCategory() {
            return category;
        }

        public String getColorName() {
            return colorName;
        }

        public String getProductName() {
            return productName;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public String getGuid() {
            return guid;
        }

        public List<String> getColorCodes() {
            return colorCodes;
        }
    }
}
