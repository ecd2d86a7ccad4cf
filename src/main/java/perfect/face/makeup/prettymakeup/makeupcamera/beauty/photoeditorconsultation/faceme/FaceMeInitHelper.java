/*
 * Ensures the FaceMe model files exist under the download root, downloading them when they are
 * missing. getSignatureFile looks for signature.txt in the model directory and, if it is there,
 * emits the directory at once. Otherwise it wipes the directory, looks up the download URL for a
 * fixed GUID, downloads the archive to a temp file, unzips it into the directory and deletes the
 * archive. The enum's single constant is the shared entry point.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.faceme;

import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.Downloader;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.StreamUtils;

import io.reactivex.functions.Function;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.TaskLimits;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UrlListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

public enum FaceMeInitHelper {
    Instance;
    private static final String modelDir = DownloadFolderHelper.getDownloadRootFolder() + "/faceme_model/";
    private boolean isInitSharedObjects;

    public Single<File> getSignatureFile() {
        return loadModel("signature.txt");
    }

    private Single<File> loadModel(String faceme_version) {
        // A missing signature.txt sends the whole model directory to deletion, so it is refilled
        // from scratch by the download.
        if (!new File(modelDir + faceme_version).exists()) {
            StreamUtils.delete(new File(modelDir));
            return downloadModel("FACEME_ANDROID_MODEL_3_4_0");
        }

        // Emits the model directory without any network access.
        return Single.just(new File(modelDir));
    }

    private static Single<File> downloadModel(final String guid) {
        // The URL lookup runs once; retries cover only the download and unzip stage inside
        // ModelDownloadTask. The explicit Function cast gives flatMap a typed result, because
        // createDownloadTask returns a raw SingleSource.
        return new NetworkApi.FetchGuidsBaseTask(Collections.singletonList(guid))
                .fetch()
                .map(FaceMeInitHelper::getFirstDownloadItem)
                .flatMap((Function<UrlListResponse.UrlItem, SingleSource<? extends File>>) FaceMeInitHelper::createDownloadTask);
    }

    private static UrlListResponse.UrlItem getFirstDownloadItem(UrlListResponse response) throws Exception {
        // An empty item list becomes an IllegalArgumentException that ends the Single with an
        // error; with several items only the first is used.
        if (CollectionUtils.isEmpty(response.getItems())) {
            throw new IllegalArgumentException("download item is empty");
        }
        return response.getItems().get(0);
    }

    private static SingleSource createDownloadTask(UrlListResponse.UrlItem item) throws Exception {
        return new ModelDownloadTask(item.url, new File(modelDir))
                .fetchWithRetry();
    }

    private static final class ModelDownloadTask {
        private final URI downloadUri;
        private final File outputDir;

        private ModelDownloadTask(URI downloadUri, File outputDir) {
            this.downloadUri = downloadUri;
            this.outputDir = outputDir;
        }

        private SingleSource<File> startDownload() throws Exception {
            return requestDownload(downloadUri);
        }

        Single<File> fetchWithRetry() {
            // defer builds a fresh download with a new temp file on every subscription, so
            // retry(3) allows up to four attempts in total before the error is passed on.
            return Single.defer((Callable<SingleSource<File>>) this::startDownload).retry(3L);
        }

        private Single<File> requestDownload(URI uri) throws IOException {
            return new DownloadTask.Builder()
                    .setUri(uri)
                    .setFile(DownloadFolderHelper.createTempDownloadFile(uri))
                    .setMaxConcurrency(TaskLimits.getMaxConcurrency())
                    .setNetworkTaskManager(NetworkTaskManagerProvider.getNetworkTaskManager())
                    .start().map(this::unzipAndClean);
        }

        /**
         * If unzip throws, the delete is never reached, the archive stays, and the attempt fails
         * into the retry.
         */
        private File unzipAndClean(Downloader.Result response) throws Exception {
            UnzipHelper.unzip(response.getFile(), outputDir);
            StreamUtils.delete(response.getFile());
            return outputDir;
        }
    }
}
