// Stand-in for the social (beauty circle) SDK ServerMetadata (not rebuilt): the server's metadata; with no server the fetch fails.
package com.cyberlink.beautycircle.model.network;

import com.perfectcorp.model.Model;
import com.pf.common.utility.PromisedTask;

public final class ServerMetadata extends Model {
    /** The address of the brand wall page (null when the server names none). */
    public String brandWallUrl;

    public static PromisedTask<?, ?, ServerMetadata> fetch() {
        return OfflineTask.failed("ServerMetadata.fetch");
    }
}
