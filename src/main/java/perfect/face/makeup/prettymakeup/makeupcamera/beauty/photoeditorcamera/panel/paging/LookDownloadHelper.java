/*
 * Turns look download events into list refreshes and builds the download task for a look.
 * WeakDownloadCallback holds the adapter through a weak reference, so progress, completion and
 * deletion events for a guid redraw that guid's row only while the adapter can still be reached,
 * and the callback does not keep the adapter alive. On completion and on deletion the guid is
 * unmarked pending before its row is redrawn, so the row draws without its pending state. Deletion
 * also removes the look's download folder, even when the adapter is gone.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging;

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
  static class WeakDownloadCallback {
    private Reference<LookEffectAdapter> adapterRef = References.empty();

    WeakDownloadCallback(LookEffectAdapter adapter) {
      // Replaces the empty starting reference with a weak one to the given adapter, so the adapter
      // can be collected while downloads still report.
      if (adapterRef.get() != adapter) {
        adapterRef = new WeakReference<>(adapter);
      }
    }

    private LookEffectAdapter getAdapter() {
      return adapterRef.get();
    }

    public void onProgress(MakeupItemMetadata metadata, double progress) {
      final LookEffectAdapter adapter = getAdapter();
      if (adapter != null) {
        // The progress is passed as the change payload, so a bound row can update just its
        // progress instead of rebinding fully.
        adapter.notifyItemChanged(adapter.findPosition(metadata.getGuid()), progress);
      }
    }

    public void onDownloaded(MakeupItemMetadata metadata) {
      final LookEffectAdapter adapter = getAdapter();
      if (adapter != null) {
        adapter.unmarkPending(metadata.getGuid());
        adapter.notifyItemChanged(adapter.findPosition(metadata.getGuid()));
      }
    }

    public void onFileDeleted(MakeupItemMetadata metadata) {
      StreamUtils.delete(new File(DownloadFolderHelper.getFolderPath(metadata)));

      final LookEffectAdapter adapter = getAdapter();
      if (adapter != null) {
        adapter.unmarkPending(metadata.getGuid());
        adapter.notifyItemChanged(adapter.findPosition(metadata.getGuid()));
      }
    }
  }

  /**
   * Builds a task in the looks category that starts by itself, is keyed by the look's URI, is
   * pinned and runs at high priority. Its parse listener records a download event with the camera
   * source, the guid and the name.
   */
  static NetworkTask buildDownloadTask(final MakeupItemMetadata metadata) {
    return MakeupDownloader.DownloadBuilder.forMetadata(metadata)
        .setCategoryGuid(CategoryType.toGuid(CategoryType.LOOKS))
        .setAutoStart(true)
        .setKey(DownloadKey.Factory.create(metadata.getUri()))
        .pin()
        .setPriority(NetworkTaskManager.TaskPriority.HIGH)
        .setParseListener(DownloadLookEventBuilder.create(YMKDownloadLookEvent.Source.CAM,
            metadata.getGuid(),
            metadata.getName()))
        .build();
  }
}
