// Stands in for com.pf.common.network.NetworkDownloader of the vendor common library: the result and progress types of
// file downloads.
package com.pf.common.network;

import java.io.File;

public final class NetworkDownloader {
    private NetworkDownloader() {
    }

    /** A finished download: its key, the downloaded file and the folder it was unzipped to (if any). */
    public static class NetworkDownloadResult extends com.pf.common.network.download.NetworkDownloadResult {
        private final File outputFolder;

        public NetworkDownloadResult(NetworkDownload.Key key, File file, File outputFolder) {
            super(key, file);
            this.outputFolder = outputFolder;
        }

        public File getDownloadedFile() {
            return file;
        }

        /** The unzip folder, or the downloaded file when there is none. */
        public File getOutputFile() {
            return outputFolder != null ? outputFolder : file;
        }
    }

    public static class NetworkDownloadProgress extends com.pf.common.network.download.NetworkDownloadProgress {
        public NetworkDownloadProgress(NetworkDownload.Key key, double progress) {
            super(key, progress);
        }
    }
}
