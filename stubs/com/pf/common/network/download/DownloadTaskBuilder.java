// Stands in for com.pf.common.network.download.DownloadTaskBuilder of the vendor common library: builds a file download (as
// FileDownloadTask.NetworkDownloadBuilderHelper does).
package com.pf.common.network.download;

import com.pf.common.network.FileDownloadTask;
import com.pf.common.network.NetworkStrategy;
import com.pf.common.network.NetworkTaskManager;

import java.io.File;
import java.net.URI;

public class DownloadTaskBuilder extends FileDownloadTask.NetworkDownloadBuilderHelper {
    // The chained setters return this builder's own type.
    @Override
    public DownloadTaskBuilder url(URI uri) {
        super.url(uri);
        return this;
    }

    @Override
    public DownloadTaskBuilder url(String url) {
        super.url(url);
        return this;
    }

    @Override
    public DownloadTaskBuilder file(File file) {
        super.file(file);
        return this;
    }

    @Override
    public DownloadTaskBuilder priority(NetworkTaskManager.TaskPriority priority) {
        super.priority(priority);
        return this;
    }

    @Override
    public DownloadTaskBuilder eventBuilder(NetworkStrategy strategy) {
        super.eventBuilder(strategy);
        return this;
    }

    @Override
    public DownloadTaskBuilder taskLimit(int limit) {
        super.taskLimit(limit);
        return this;
    }
}
