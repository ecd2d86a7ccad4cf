package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager;

import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.request.DownloadRequestBuilder;
import com.pf.common.network.response.DownloadResult;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UrlListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

/**
 * Fetches the data files of the ID systems a customer uses: the server names the download URL of
 * each, and each file is kept under the ID-system data folder, per name and version.
 */
public final class IdSystemDataHelper {
    private IdSystemDataHelper() {
    }

    /**
     * Downloads the data file of each ID system that is not held in its current version yet, and
     * emits the files of all of them (an empty list for no ids).
     */
    public static Single<List<File>> fetchIdSystemData(Collection<String> ids, final NetworkTaskManager.TaskPriority priority) {
        // Returns without a request when there are no ids.
        if (ids == null || ids.isEmpty()) {
            return Single.just(Collections.<File>emptyList());
        }
        // Copies ids so that later changes to the caller's collection cannot affect the request.
        return new NetworkApi.FetchGuidsBaseTask(new ArrayList<>(ids))
                .setPriority(priority)
                .fetch()
                .flatMap(response -> {
                    // A null item list counts as none, so the result is an empty list.
                    List<UrlListResponse.UrlItem> items = response.getItems() != null
                            ? response.getItems() : Collections.<UrlListResponse.UrlItem>emptyList();
                    return Observable.fromIterable(items)
                            .filter(item -> item.url != null && item.url.getPath() != null && !item.url.getPath().isEmpty())
                            .concatMapSingle(item -> download(item, priority))
                            .toList();
                });
    }

    private static Single<File> download(UrlListResponse.UrlItem item, NetworkTaskManager.TaskPriority priority) {
        // For name "a", lastModified 5 and path /x/data.zip, the file is <folder>/a/5_data.zip. A
        // new lastModified gives a new file and leaves the old one in place.
        final File target = new File(DownloadFolderHelper.getIdSystemDataFolder() + "/" + item.name + "/"
                + item.lastModified + "_" + new File(item.url.getPath()).getName());
        // A file only appears under this name when a finished .tmp is renamed to it, so an
        // existing one is taken as whole.
        if (target.exists()) {
            return Single.just(target);
        }
        return downloadTo(item.url, target, priority);
    }

    /** Downloads the file at uri beside target and moves it there once whole. */
    public static Single<File> downloadTo(URI uri, File target, NetworkTaskManager.TaskPriority priority) {
        File folder = target.getParentFile();
        // getParentFile is null for a bare name. The mkdirs result is not checked, so a folder
        // that cannot be made shows up as a failed download.
        if (folder != null) {
            folder.mkdirs();
        }
        return new DownloadRequestBuilder()
                .uri(uri)
                .file(new File(target.getPath() + ".tmp"))
                .priority(priority)
                .networkTaskManager(NetworkTaskManagerProvider.getNetworkTaskManager())
                .build()
                .map((DownloadResult result) -> {
                    // renameTo reports failure only by returning false, so the exception turns it
                    // into an error on the Single.
                    if (!result.getFile().renameTo(target)) {
                        throw new java.io.IOException("cannot move the download to " + target);
                    }
                    return target;
                });
    }
}
