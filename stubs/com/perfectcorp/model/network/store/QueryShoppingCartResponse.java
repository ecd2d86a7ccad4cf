// Stand-in for the vendor service SDK QueryShoppingCartResponse (not rebuilt): the store's answer about a cart, as plain data.
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

public class QueryShoppingCartResponse extends Model {
    public String cartId;
    public Integer totalQuantity;
}
