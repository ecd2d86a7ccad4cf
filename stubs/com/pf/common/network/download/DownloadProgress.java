// Stands in for com.pf.common.network.download.DownloadProgress of the vendor common library: how far a keyed download
// has got (0 to 1).
package com.pf.common.network.download;

import com.pf.common.network.NetworkDownload;

public class DownloadProgress extends NetworkDownload.Progress {
    public DownloadProgress(NetworkDownload.Key key, double progress) {
        super(key, progress);
    }
}
