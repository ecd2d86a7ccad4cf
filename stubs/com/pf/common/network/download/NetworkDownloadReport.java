// Stands in for com.pf.common.network.download.NetworkDownloadReport of the vendor common library: a finished keyed
// download and its file.
package com.pf.common.network.download;

import com.pf.common.network.NetworkDownload;

import java.io.File;

public class NetworkDownloadReport extends NetworkDownload.CompleteReport implements DownloadResult,
        com.pf.common.network.result.DownloadResult, com.pf.common.network.response.DownloadResult,
        com.pf.common.network.downloader.DownloadResult, com.pf.common.network.Downloader.Result {
    public NetworkDownloadReport(NetworkDownload.Key key, File file) {
        super(key, file);
    }

    @Override
    public String getPath() {
        return file.getPath();
    }
}
