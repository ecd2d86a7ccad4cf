/*
 * Fetches a remote file into a fixed local path as an RxJava Single. If the file is already at
 * that path, it is returned as is. Otherwise it is downloaded through the shared
 * NetworkTaskManager into a ".tmp" sibling and renamed into place. Each concrete task supplies
 * only the source URI and the target path, both taken from a request via DownloadFolderHelper's
 * thumbnail path builders.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities;

import com.pf.common.check.StringNormalizer;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.request.DownloadRequestBuilder;
import com.pf.common.network.response.DownloadResult;

import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.FolderUtils;

public final class FileDownloadTasks {
    public static final class ThumbnailDownloadTask extends DownloadTask {
        private final YMKNetworkAPI.ThumbnailRequest request;

        public ThumbnailDownloadTask(YMKNetworkAPI.ThumbnailRequest request) {
            this.request = StringNormalizer.checkNotNull(request);
        }

        String getFilePath() {
            return DownloadFolderHelper.getThumbnailPath(request);
        }

        URI getSourceUri() {
            return request.getUri();
        }
    }

    public static class NetworkDownloadTask extends DownloadTask {
        private final YMKNetworkAPI.AlternateThumbnailRequest request;
        private NetworkTaskManager.TaskPriority priority2 = NetworkTaskManager.TaskPriority.LOW;

        public NetworkDownloadTask(YMKNetworkAPI.AlternateThumbnailRequest request) {
            this.request = request;
        }

        String getFilePath() {
            return DownloadFolderHelper.getAlternateThumbnailPath(this.request);
        }

        URI getSourceUri() {
            return request.getUri();
        }
    }

    private static abstract class DownloadTask {
        /**
         * This value is passed to the download request built in fetch; it defaults to LOW.
         */
        protected NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.LOW;

        abstract URI getSourceUri();

        abstract String getFilePath();

        public Single<File> fetch() {
            // The target path is computed when fetch is called, before anyone subscribes.
            final File target = new File(getFilePath());
            return Single.fromCallable((Callable<File>) () -> {
                // A missing file raises an error, which sends control to onErrorResumeNext and
                // starts the download. Any other error from this check takes the same path.
                if (!target.exists()) {
                    throw new FileNotFoundException();
                }

                return target;
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).onErrorResumeNext((Function<Throwable, SingleSource<File>>) throwable -> {
                // Writing to a ".tmp" sibling keeps a half-written download off the target path,
                // where the existence check above would take it as finished.
                File targetTmp = new File(getFilePath() + ".tmp");
                File targetTmpDir = targetTmp.getParentFile();
                targetTmpDir.mkdirs();
                FolderUtils.prepareFolder(targetTmpDir);
                // This can throw IOException; an exception thrown inside the rx Function becomes
                // the Single's error, and no download starts.
                targetTmp.createNewFile();

                return
                        new DownloadRequestBuilder()
                                .uri(getSourceUri())
                                .file(new File(getFilePath() + ".tmp"))
                                .priority(priority)
                                .networkTaskManager(NetworkTaskManagerProvider.getNetworkTaskManager())
                                .build()
                                .map((Function<DownloadResult, File>) result -> {
                                    // The boolean result of renameTo is ignored, so the target is
                                    // returned even if the rename failed.
                                    result.getFile().renameTo(target);
                                    return target;
                                });
            });
        }
    }
}
