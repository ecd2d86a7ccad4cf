// Stands in for com.pf.common.network.DownloadTask of the vendor common library: the builder of a file download.
package com.pf.common.network;

public final class DownloadTask {
    private DownloadTask() {
    }

    /** As FileDownloadTask.NetworkDownloadBuilderHelper. */
    public static class Builder extends FileDownloadTask.NetworkDownloadBuilderHelper {
    }
}
