// Stands in for com.pf.common.network.NetworkTask of the vendor common library: a running download whose report is
// observed as a Single, with progress reports.
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.network.download.NetworkDownloadProgress;
import com.pf.common.network.download.NetworkDownloadReport;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;

public interface NetworkTask {
    boolean cancel();

    /** How far the task has got, 0 to 1. */
    double getProgress();

    /** The report as a future; the callback (if any) hears the progress. */
    default ListenableFuture<? extends NetworkDownloadReport> toFuture(final ProgressCallback callback) {
        final SettableFuture<NetworkDownloadReport> future = SettableFuture.create();
        toSingle(p -> {
            if (callback != null) {
                callback.onProgress(p.getProgress());
            }
        }).subscribe(future::set, future::setException);
        return future;
    }

    /** The report, without progress reports. */
    Single<? extends NetworkDownloadReport> observeProgress();

    Single<? extends NetworkDownloadReport> toSingle(Consumer<NetworkDownloadProgress> onProgress);

    /** Progress reports are delivered on the scheduler. */
    Single<? extends NetworkDownloadReport> toSingle(Consumer<NetworkDownloadProgress> onProgress, Scheduler scheduler);

    /** Starts the download; the report, without progress reports. */
    default Single<? extends NetworkDownloadReport> start() {
        return observeProgress();
    }

    default Single<? extends NetworkDownloadReport> toSingle() {
        return observeProgress();
    }

    /** The report as a downloader result (the one result type that both kinds of callers read). */
    default Single<NetworkDownloader.NetworkDownloadResult> asSingle() {
        return observeProgress().map(NetworkTask::asResult);
    }

    default Single<? extends NetworkDownloadReport> getResponse() {
        return observeProgress();
    }

    /**
     * The progress consumer may take either progress type: every report reaches it as a
     * NetworkDownloader.NetworkDownloadProgress, which is both.
     */
    default <P extends NetworkDownload.Progress> Single<NetworkDownloader.NetworkDownloadResult> asSingle(
            Consumer<P> onProgress) {
        return toSingle(asProgressConsumer(onProgress)).map(NetworkTask::asResult);
    }

    default <P extends NetworkDownload.Progress> Single<NetworkDownloader.NetworkDownloadResult> asSingle(
            Consumer<P> onProgress, Scheduler scheduler) {
        return toSingle(asProgressConsumer(onProgress), scheduler).map(NetworkTask::asResult);
    }

    default Single<? extends NetworkDownloadReport> withProgress(Consumer<NetworkDownloadProgress> onProgress,
                                                                Scheduler scheduler) {
        return toSingle(onProgress, scheduler);
    }

    /** The report as the download's result (its file); progress reports are delivered on the scheduler. */
    default Single<com.pf.common.network.download.DownloadResult> download(Consumer<NetworkDownloadProgress> onProgress,
                                                            Scheduler scheduler) {
        return toSingle(onProgress, scheduler).map(com.pf.common.network.download.DownloadResult.class::cast);
    }

    default Single<? extends NetworkDownloadReport> observe(Consumer<NetworkDownloadProgress> onProgress,
                                                           Scheduler scheduler) {
        return toSingle(onProgress, scheduler);
    }

    /** The report as a future; the listener (if any) hears the progress. */
    default ListenableFuture<NetworkDownloader.NetworkDownloadResult> toFuture(final NetworkProgressListener listener) {
        final SettableFuture<NetworkDownloader.NetworkDownloadResult> future = SettableFuture.create();
        toSingle(p -> {
            if (listener != null) {
                listener.onProgress(p.getProgress());
            }
        }).map(NetworkTask::asResult).subscribe(future::set, future::setException);
        return future;
    }

    /** A report as a downloader result: the same object when it is one, else one made from its key and file. */
    static NetworkDownloader.NetworkDownloadResult asResult(NetworkDownloadReport report) {
        return report instanceof NetworkDownloader.NetworkDownloadResult ? (NetworkDownloader.NetworkDownloadResult) report
                : new NetworkDownloader.NetworkDownloadResult(report.getKey(), report.getFile(), null);
    }

    /**
     * Hands each report on as a NetworkDownloader.NetworkDownloadProgress (made from its key and value
     * when it is another progress type), so a consumer of either progress type can take it.
     */
    @SuppressWarnings("unchecked")
    static <P extends NetworkDownload.Progress> Consumer<NetworkDownloadProgress> asProgressConsumer(
            final Consumer<P> onProgress) {
        return p -> {
            if (onProgress != null) {
                onProgress.accept((P) (p instanceof NetworkDownloader.NetworkDownloadProgress ? p
                        : new NetworkDownloader.NetworkDownloadProgress(p.getKey(), p.getProgress())));
            }
        };
    }
}
