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

    /** The report, without progress reports. */
    Single<? extends NetworkDownloadReport> observeProgress();

    Single<? extends NetworkDownloadReport> toSingle(Consumer<NetworkDownloadProgress> onProgress);

    /** Progress reports are delivered on the scheduler. */
    Single<? extends NetworkDownloadReport> toSingle(Consumer<NetworkDownloadProgress> onProgress, Scheduler scheduler);

    default Single<? extends NetworkDownloadReport> toSingle() {
        return observeProgress();
    }

    default Single<? extends NetworkDownloadReport> asSingle() {
        return observeProgress();
    }

    default Single<? extends NetworkDownloadReport> getResponse() {
        return observeProgress();
    }

    default Single<? extends NetworkDownloadReport> asSingle(Consumer<NetworkDownloadProgress> onProgress) {
        return toSingle(onProgress);
    }

    default Single<? extends NetworkDownloadReport> asSingle(Consumer<NetworkDownloadProgress> onProgress,
                                                             Scheduler scheduler) {
        return toSingle(onProgress, scheduler);
    }

    default Single<? extends NetworkDownloadReport> withProgress(Consumer<NetworkDownloadProgress> onProgress,
                                                                Scheduler scheduler) {
        return toSingle(onProgress, scheduler);
    }

    default Single<? extends NetworkDownloadReport> download(Consumer<NetworkDownloadProgress> onProgress,
                                                            Scheduler scheduler) {
        return toSingle(onProgress, scheduler);
    }

    default Single<? extends NetworkDownloadReport> observe(Consumer<NetworkDownloadProgress> onProgress,
                                                           Scheduler scheduler) {
        return toSingle(onProgress, scheduler);
    }

    /** The report as a future; the listener (if any) hears the progress. */
    default ListenableFuture<? extends NetworkDownloadReport> toFuture(final NetworkProgressListener listener) {
        final SettableFuture<NetworkDownloadReport> future = SettableFuture.create();
        toSingle(p -> {
            if (listener != null) {
                listener.onProgress(p.getProgress());
            }
        }).subscribe(future::set, future::setException);
        return future;
    }
}
