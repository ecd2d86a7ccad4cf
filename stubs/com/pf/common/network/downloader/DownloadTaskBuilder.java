// Stands in for com.pf.common.network.downloader.DownloadTaskBuilder of the vendor common library: builds a file download (as
// FileDownloadTask.NetworkDownloadBuilderHelper does).
package com.pf.common.network.downloader;

import com.pf.common.network.FileDownloadTask;

public class DownloadTaskBuilder extends FileDownloadTask.NetworkDownloadBuilderHelper {
}
