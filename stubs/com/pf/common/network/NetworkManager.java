// Stands in for com.pf.common.network.NetworkManager of the vendor common library: finds running downloads by key.
package com.pf.common.network;

public final class NetworkManager {
    private NetworkManager() {
    }

    /** The running pinned download of the key, or null. */
    public static NetworkTask getTask(NetworkDownload.Key key) {
        return FileDownloadTask.find(key);
    }
}
