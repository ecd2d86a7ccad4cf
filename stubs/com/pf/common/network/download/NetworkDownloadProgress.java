// Stands in for com.pf.common.network.download.NetworkDownloadProgress of the vendor common library: how far a keyed
// download has got (0 to 1).
package com.pf.common.network.download;

import com.pf.common.network.NetworkDownload;

public class NetworkDownloadProgress extends DownloadProgress {
    public NetworkDownloadProgress(NetworkDownload.Key key, double progress) {
        super(key, progress);
    }
}
