/*
 * Builds the network task that downloads a look and keeps a looks list in step with that download.
 * buildLookDownloadTask configures the MakeupDownloader builder. LookAdapterUpdater reaches the
 * list only through a weak reference to its RecyclerView, so each update is skipped once the view
 * is gone or its adapter is not a LooksImageAdapter.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.support.v7.widget.RecyclerView;

import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.References;
import com.pf.common.utility.StreamUtils;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKDownloadLookEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.types.CategoryType;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.download.DownloadLookEventBuilder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.MakeupDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.lookspanel.LooksImageAdapter;

public class LookDownloadUtility {

    /**
     * The task is filed under the looks category and starts on its own. It is keyed by the look's
     * URI and pinned, runs at high priority, and reports a download event with the camera source,
     * guid and name.
     */
    public static NetworkTask buildLookDownloadTask(MakeupItemMetadata lookInfo) {
        return MakeupDownloader.DownloadBuilder.forMetadata(lookInfo)
                .setCategoryGuid(CategoryType.toGuid(CategoryType.LOOKS))
                .setAutoStart(true)
                .setDownloadKey(DownloadKey.Factory.create(lookInfo.getUri())).pin()
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .setEventBuilder(DownloadLookEventBuilder.create(YMKDownloadLookEvent.Source.CAM, lookInfo.getGuid(), lookInfo.getName()))
                .build();
    }

    public static class LookAdapterUpdater {
        private Reference<RecyclerView> viewRef = References.empty();

        /**
         * Replaces the initial empty reference with a weak one unless it already yields view.
         * Holding the RecyclerView weakly lets it be collected while downloads are still
         * reporting.
         */
        public LookAdapterUpdater(RecyclerView view) {
            if (viewRef.get() != view) {
                viewRef = new WeakReference<>(view);
            }
        }

        private LooksImageAdapter getLooksAdapter() {
            RecyclerView view = viewRef.get();
            if (view == null) {
                return null;
            }
            RecyclerView.Adapter adapter = view.getAdapter();
            return (adapter instanceof LooksImageAdapter) ? (LooksImageAdapter)adapter : null;
        }

        /**
         * Progress is keyed by the look's guid, and the view is fetched again from the reference
         * to pass to the adapter.
         */
        public void updateDownloadProgress(MakeupItemMetadata lookInfo, double progress) {
            LooksImageAdapter adapter = getLooksAdapter();
            if (adapter != null) {
                adapter.setProgress(lookInfo.getGuid(), viewRef.get(), progress);
            }
        }

        public void refreshLook(MakeupItemMetadata lookInfo) {
            LooksImageAdapter adapter = getLooksAdapter();
            if (adapter != null) {
                adapter.updateItemState(lookInfo.getGuid());
                adapter.refreshItems();
            }
        }

        /**
         * The look's download folder is deleted even when the view or adapter is gone; only the
         * list refresh depends on the adapter.
         */
        public void deleteAndRefreshLook(MakeupItemMetadata lookInfo) {
            File lookDir = new File(DownloadFolderHelper.getFolderPath(lookInfo));
            StreamUtils.delete(lookDir);

            LooksImageAdapter adapter = getLooksAdapter();
            if (adapter != null) {
                adapter.updateItemState(lookInfo.getGuid());
                adapter.refreshItems();
            }
        }
    }
}
