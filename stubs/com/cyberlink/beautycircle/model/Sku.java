// Stand-in for the social (beauty circle) SDK Sku (not rebuilt): product data.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public final class Sku {
    private Sku() {
    }

    public static class SkuId extends Model {
        public Long id;
        public String exSkuId;
    }
}
