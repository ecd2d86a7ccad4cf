// Stands in for com.pf.common.network.download.DownloadResult of the vendor common library: a finished download's file.
package com.pf.common.network.download;

import java.io.File;

public interface DownloadResult {
    File getFile();

    String getPath();
}
