// Stand-in for the vendor service SDK CheckoutResponse (not rebuilt): the store's answer to a checkout, as plain data.
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

public class CheckoutResponse extends Model {
    public String targetUrl;
}
