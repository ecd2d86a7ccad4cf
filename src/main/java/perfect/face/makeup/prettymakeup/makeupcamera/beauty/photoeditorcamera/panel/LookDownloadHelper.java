/*
 * Builds the download task for a look and carries download events back to the look list.
 * createDownloadTask configures a MakeupDownloader request for the looks category: keyed by the
 * item's URI, auto-started, pinned and high priority, with a parse listener that records a
 * camera-source look download event. LookDownloadListener holds the adapter weakly. Each callback
 * fetches the adapter, and if it is still reachable, clears the look's loading mark and refreshes
 * that look's row by guid.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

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

class LookDownloadHelper {
    /**
     * The download key comes from the metadata URI, so requests for the same URI get equal keys.
     */
    static NetworkTask createDownloadTask(MakeupItemMetadata metadata) {
        return MakeupDownloader.DownloadBuilder.forMetadata(metadata)
                .setCategoryGuid(CategoryType.toGuid(CategoryType.LOOKS))
                .setAutoStart(true)
                .setKey(DownloadKey.Factory.create(metadata.getUri()))
                .pin()
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .setParseListener(DownloadLookEventBuilder.create(
                        YMKDownloadLookEvent.Source.CAM, metadata.getGuid(), metadata.getName()))
                .build();
    }

    static class LookDownloadListener {
        private Reference<LookEffectAdapter> panelRef;

        /**
         * The weak reference lets the adapter be collected while a download is still running;
         * later callbacks then find no panel and only do their non-UI work.
         */
        LookDownloadListener(LookEffectAdapter panel) {
            panelRef = References.empty();
            if (panelRef.get() != panel) {
                panelRef = new WeakReference<>(panel);
            }
        }

        private LookEffectAdapter getPanel() {
            return panelRef.get();
        }

        public void onDownloadProgress(MakeupItemMetadata meta, double progress) {
            LookEffectAdapter panel = getPanel();
            if (panel != null) {
                // Progress is passed as a payload, so only a partial rebind of the row is
                // requested rather than a full one.
                panel.notifyItemChanged(panel.indexOfLook(meta.getGuid()), progress);
            }
        }

        public void onDownloadComplete(MakeupItemMetadata meta) {
            LookEffectAdapter panel = getPanel();
            if (panel != null) {
                // The loading mark is cleared before the row is refreshed, so the rebind no longer
                // sees the look in loadingIds.
                panel.removeLoadingId(meta.getGuid());
                panel.notifyItemChanged(panel.indexOfLook(meta.getGuid()));
            }
        }

        public void onLookFileDeleted(MakeupItemMetadata meta) {
            // The look's download folder is deleted before the panel check, so it is removed even
            // when the adapter is gone.
            StreamUtils.delete(new File(DownloadFolderHelper.getFolderPath(meta)));
            LookEffectAdapter panel = getPanel();
            if (panel != null) {
                panel.removeLoadingId(meta.getGuid());
                panel.notifyItemChanged(panel.indexOfLook(meta.getGuid()));
            }
        }
    }
}
