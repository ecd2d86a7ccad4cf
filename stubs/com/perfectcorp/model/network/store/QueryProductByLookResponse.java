// Stand-in for the vendor service SDK QueryProductByLookResponse (not rebuilt): a store look and its products, as plain data.
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public class QueryProductByLookResponse extends Model {
    public String lookGuid;
    public String skuGuid;
    public String skuItemGuid;
    public String skuType;
    public String sourceType;
    public String imageUrl;
    public String brandName;
    public String productName;
    public String originalPrice;
    public String sellingPrice;
    public String formattedOriginalPrice;
    public String formattedSellingPrice;
    public boolean isSoldOut;
    public ArrayList<QueryProductBySkuResponse> productRefs;
}
