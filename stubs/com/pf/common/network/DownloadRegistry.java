// Stands in for com.pf.common.network.DownloadRegistry of the vendor common library: finds a running pinned download.
package com.pf.common.network;

public final class DownloadRegistry {
    private DownloadRegistry() {
    }

    public static FileDownloadTask getTask(NetworkDownload.Key key) {
        return FileDownloadTask.find(key);
    }

    public static FileDownloadTask get(NetworkDownload.Key key) {
        return FileDownloadTask.find(key);
    }
}
