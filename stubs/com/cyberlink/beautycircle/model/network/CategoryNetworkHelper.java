// Stand-in for the social (beauty circle) SDK CategoryNetworkHelper (not rebuilt): the look categories; with no server the request fails.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.LookType;
import com.pf.common.utility.PromisedTask;

public final class CategoryNetworkHelper {
    private CategoryNetworkHelper() {
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResult<LookType>> getLookTypes() {
        return OfflineTask.failed("CategoryNetworkHelper.getLookTypes");
    }
}
