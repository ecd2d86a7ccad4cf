// Stands in for com.pf.common.network.DownloadRequest of the vendor common library: the builder of a file download.
package com.pf.common.network;

public final class DownloadRequest {
    private DownloadRequest() {
    }

    /** As FileDownloadTask.NetworkDownloadBuilderHelper. */
    public static class Builder extends FileDownloadTask.NetworkDownloadBuilderHelper {
    }
}
