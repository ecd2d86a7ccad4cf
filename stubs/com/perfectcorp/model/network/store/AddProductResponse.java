// Stand-in for the vendor service SDK AddProductResponse (not rebuilt): the store's answer about a cart, as plain data.
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

public class AddProductResponse extends Model {
    public String cartId;
    public Integer totalQuantity;
}
