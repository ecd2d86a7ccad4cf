// Stands in for com.pf.common.network.request.DownloadRequestBuilder of the vendor common library: builds a file download (as
// FileDownloadTask.NetworkDownloadBuilderHelper does).
package com.pf.common.network.request;

import com.pf.common.network.FileDownloadTask;

public class DownloadRequestBuilder extends FileDownloadTask.NetworkDownloadBuilderHelper {
}
