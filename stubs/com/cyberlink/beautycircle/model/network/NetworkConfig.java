// Stand-in for the social (beauty circle) SDK NetworkConfig (not rebuilt): the service's urls; with no server there is no shopping url.
package com.cyberlink.beautycircle.model.network;

public final class NetworkConfig {
    private NetworkConfig() {
    }

    public static String getShoppingUrl() {
        return null;
    }
}
