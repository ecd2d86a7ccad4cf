// Stands in for com.pf.common.network.download.NetworkDownloadResult of the vendor common library: a finished keyed
// download and its file.
package com.pf.common.network.download;

import com.pf.common.network.NetworkDownload;

import java.io.File;

public class NetworkDownloadResult extends NetworkDownloadReport {
    public NetworkDownloadResult(NetworkDownload.Key key, File file) {
        super(key, file);
    }
}
