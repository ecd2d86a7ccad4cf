// Stands in for com.pf.common.network.FunctionAction of the vendor common library: hears the steps of a download.
package com.pf.common.network;

import com.pf.common.downloader.MultiPartTaskManager;

public interface FunctionAction extends NetworkStrategy {
    void onDownloadClicked();

    void onDownloadStarted();

    void onDownloadCompleted();

    void onLookAvailable();

    void onFinished();

    void onError(Throwable e);

    void onTimeout(MultiPartTaskManager.Task task);

    @Override
    default void onDownloadFinished() {
        onDownloadCompleted();
    }
}
