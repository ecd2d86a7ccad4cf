// Stands in for com.pf.common.network.NetworkDownload of the vendor common library: the download of one url into a
// file, run by a NetworkTaskManager.
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.net.URI;

public class NetworkDownload {
    /** Identifies a download. */
    public interface Key {
        String getValue();
    }

    /** How far a download has got. */
    public static class Progress {
        public final Key key;
        public final double progress;

        public Progress(Key key, double progress) {
            this.key = key;
            this.progress = progress;
        }

        public Key getKey() {
            return key;
        }

        public double getProgress() {
            return progress;
        }
    }

    /** A finished download: its key and file. */
    public static class CompleteReport {
        public final Key key;
        public final File file;

        public CompleteReport(Key key, File file) {
            this.key = key;
            this.file = file;
        }

        public Key getKey() {
            return key;
        }

        public File getFile() {
            return file;
        }
    }

    private final URI uri;
    private final File file;
    private final NetworkTaskManager.TaskPriority priority;
    private final Key key;
    private final NetworkStrategy strategy;
    private final SettableFuture<File> fileFuture = SettableFuture.create();
    private volatile NetworkProgressListener progressListener;
    private volatile double progress;

    protected NetworkDownload(Builder b) {
        this.uri = b.uri;
        this.file = b.file;
        this.priority = b.priority;
        this.key = b.key;
        this.strategy = b.strategy;
    }

    public void setProgressListener(NetworkProgressListener listener) {
        this.progressListener = listener;
    }

    /** 0 to 1. */
    public double getProgress() {
        return progress;
    }

    public Key getKey() {
        return key;
    }

    /** The downloaded file, once the download has run. */
    public ListenableFuture<File> getFileFuture() {
        return fileFuture;
    }

    ListenableFuture<File> start(NetworkTaskManager manager) {
        fileFuture.setFuture(manager.submit(() -> {
            File f = manager.download(uri.toString(), file, p -> {
                progress = p;
                NetworkProgressListener l = progressListener;
                if (l != null) {
                    l.onProgress(p);
                }
            });
            if (strategy != null) {
                strategy.onDownloadFinished();
            }
            return f;
        }, priority));
        return fileFuture;
    }

    public static class Builder {
        final URI uri;
        final File file;
        NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        Key key;
        NetworkStrategy strategy;
        int maxConnections = 1;
        int limit;

        public Builder(URI uri, File file) {
            this.uri = uri;
            this.file = file;
        }

        public Builder setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public Builder setKey(Key key) {
            this.key = key;
            return this;
        }

        public Builder setStrategy(NetworkStrategy strategy) {
            this.strategy = strategy;
            return this;
        }

        /** Connections a download may use; this downloader uses one. */
        public Builder setMaxConnections(int maxConnections) {
            this.maxConnections = maxConnections;
            return this;
        }

        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public NetworkDownload build() {
            return new NetworkDownload(this);
        }
    }
}
