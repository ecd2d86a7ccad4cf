package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.net.Uri;

import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.request.DownloadRequestBuilder;

import io.reactivex.Single;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

/** Downloads the images of the consultation's brand (its watermark, its co-branding logo). */
public final class BrandImageDownloader {
    private BrandImageDownloader() {
    }

    /**
     * Downloads the image at the URL into the brand image folder; answers the local path. The file
     * is named after the URL, and is written under a ".tmp" name first so that a partial file is
     * never taken for the image.
     */
    public static Single<String> fetchBrandImage(final String url) {
        // defer builds the paths and creates the folder on each subscription, not when this is
        // called. A retry therefore redoes them, and the IOException reaches the subscriber as an
        // error.
        return Single.defer(() -> {
            String segment = Uri.parse(url).getLastPathSegment();
            File folder = new File(DownloadFolderHelper.getDownloadFolder(), "consultation_brand_image");
            // The hex hash of the whole URL keeps ".../a/logo.png" and ".../b/logo.png" from
            // sharing a file. A URL with no path segment is named "image".
            final File target = new File(folder, Integer.toHexString(url.hashCode()) + "_" + (segment == null ? "image" : segment));
            File tmp = new File(target.getPath() + ".tmp");
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create " + folder);
            }
            return new DownloadRequestBuilder()
                    .uri(URI.create(url))
                    .file(tmp)
                    .priority(NetworkTaskManager.TaskPriority.NORMAL)
                    .networkTaskManager(NetworkTaskManagerProvider.getNetworkTaskManager())
                    .build()
                    .map(result -> {
                        // A failed rename fails the Single instead of answering a path that holds
                        // no image.
                        if (!result.getDownloadedFile().renameTo(target)) {
                            throw new IOException("cannot rename " + result.getDownloadedFile() + " to " + target);
                        }
                        return target.getPath();
                    });
        });
    }
}
