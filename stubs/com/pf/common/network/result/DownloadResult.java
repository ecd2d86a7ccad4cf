// Stands in for com.pf.common.network.result.DownloadResult of the vendor common library: a finished download's file.
package com.pf.common.network.result;

import java.io.File;

public interface DownloadResult {
    File getFile();

    String getPath();
}
