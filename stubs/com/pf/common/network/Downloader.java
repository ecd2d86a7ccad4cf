// Stands in for com.pf.common.network.Downloader of the vendor common library: the result type of file downloads.
package com.pf.common.network;

import java.io.File;

public final class Downloader {
    private Downloader() {
    }

    public interface Result {
        File getFile();
    }
}
