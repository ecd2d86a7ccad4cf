// Stand-in for the social (beauty circle) SDK NetworkProduct (not rebuilt): product requests; with no server each fails.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.Sku;
import com.pf.common.utility.PromisedTask;

public final class NetworkProduct {
    private NetworkProduct() {
    }

    public static PromisedTask<?, ?, NetworkCommon.ResultList<Sku.SkuId>> querySkuIds(int offset, int limit) {
        return OfflineTask.failed("NetworkProduct.querySkuIds");
    }
}
