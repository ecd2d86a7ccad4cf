/*
 * Unzips downloaded files on one dedicated, named thread: unzipAsync hands the download future and
 * the target folder to UnzipHelper together with that executor.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.downloader.UnzipHelper;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public enum  FileDownloader {
    ;

    /**
     * With a single thread, extractions queue in submission order instead of running at the same
     * time.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(ThreadFactories.named("FileDownloader"));


    public static ListenableFuture<File> unzipAsync(ListenableFuture<File> download, File extractedFolder) {
        return UnzipHelper.unzip(download, extractedFolder, EXECUTOR);
    }

}
