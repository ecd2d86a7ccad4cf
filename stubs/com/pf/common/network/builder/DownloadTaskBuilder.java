// Stands in for com.pf.common.network.builder.DownloadTaskBuilder of the vendor common library: builds a file download (as
// FileDownloadTask.NetworkDownloadBuilderHelper does).
package com.pf.common.network.builder;

import com.pf.common.network.FileDownloadTask;

public class DownloadTaskBuilder extends FileDownloadTask.NetworkDownloadBuilderHelper {
}
