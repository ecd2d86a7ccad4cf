// Stands in for com.pf.common.network.NetworkStrategy of the vendor common library: told when a download has finished.
package com.pf.common.network;

public interface NetworkStrategy {
    void onDownloadFinished();
}
