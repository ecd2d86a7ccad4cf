// Stand-in for the vendor service SDK QueryProductBySkuResponse (not rebuilt): a store product, as plain data.
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

public class QueryProductBySkuResponse extends Model {
    public String productId;
    public String brandId;
    public String brandName;
    public String productName;
    public String skuGuid;
    public String skuItemGuid;
    public String originalPrice;
    public String sellingPrice;
    public String formattedOriginalPrice;
    public String formattedSellingPrice;
    public boolean isSoldOut;
    public boolean isBuyable;
    public boolean isAbleToAddToCart;

    /** True when the selling price is below the original price. */
    public boolean hasDiscount() {
        try {
            return originalPrice != null && sellingPrice != null
                    && Float.parseFloat(sellingPrice) < Float.parseFloat(originalPrice);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
