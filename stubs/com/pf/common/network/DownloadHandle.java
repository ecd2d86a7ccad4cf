// Stands in for com.pf.common.network.DownloadHandle of the vendor common library: a running download that can be
// observed and cancelled.
package com.pf.common.network;

public interface DownloadHandle extends NetworkTask {
    /** Whether the download is still running (neither finished, failed nor cancelled). */
    boolean isDownloading();
}
