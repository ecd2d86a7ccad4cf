package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.BeautifierEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;

/**
 * Static entry point that gathers the kernel singletons and the current status manager in one
 * place.
 */
public final class KernelFacade {
  /**
   * Volatile so a manager swapped in by refreshStatusManager is seen by every thread; the other
   * fields are fixed at class load.
   */
  public volatile static StatusManager statusManager = StatusManager.getCurrent();
  public static final BeautifierManager taskDispatcher = BeautifierManager.getInstance();
  public static final BeautifierEditCenter editCenter = BeautifierEditCenter.getInstance();
  public static final Stylist stylist = Stylist.getInstance();
  public static final SkuManager2 skuManager = SkuManager2.getInstance();

  /**
   * Call after StatusManager.getCurrent() changes, otherwise later lookups keep reading the old
   * manager.
   */
  public static void refreshStatusManager(){
    statusManager = StatusManager.getCurrent();
  }

  public static ImageStateInfo getCurrentImageState() {
    return statusManager.getStatus(statusManager.getImageId()).getState();
  }


  // The returned future completes once the dispatcher reports this exact task.
  public static ListenableFuture<BeautifierTaskInfo> applyTask(final ImageStateInfo imageState, final BeautifierTaskInfo taskInfo) {
    final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
    // The listener is registered before the task is submitted, so a task that finishes at once is
    // not missed.
    taskDispatcher.addListener(new BeautifierManager.BeautifierListener() {
      @Override
      public void onTaskFinished(BeautifierTaskInfo result) {
        // Every finished task reaches every listener; identity comparison keeps other submissions,
        // even equal ones, from completing this future.
        if (result != taskInfo) {
          return;
        }
        // Removed only on its own task, so a task that never reports leaves this listener
        // registered and the future pending.
        taskDispatcher.removeListener(this);
        future.set(result);
      }
    });

    // The edit state must be set before submitting so the task runs against this image's state.
    editCenter.setState(imageState.getDataEditor().getDataEditCenter());
    editCenter.submitTask(taskInfo);

    return future;
  }

  /** Keeps edit data in the current image state, so it is what the session holds from now on. */
  public static final SessionSaver sessionSaver = new SessionSaver();

  public static final class SessionSaver {
    /** Stores a copy of the edit data in the current image state; nothing happens before a state exists. */
    public void save(DataEditCenter center) {
      final ImageStateInfo state = getCurrentImageState();
      if (state != null && state.getDataEditor() != null) {
        state.getDataEditor().update(center);
      }
    }
  }

  /** The face being edited in the current image. */
  public static final class FaceInfo {
    public final int faceIndex;

    FaceInfo(int faceIndex) {
      this.faceIndex = faceIndex;
    }
  }

  /** The face being edited in the current image; throws when there is no current image state. */
  public static FaceInfo getFaceInfo() {
    return new FaceInfo(getCurrentImageState().getFaceIndex());
  }

  public static DataEditCenter getCurrentDataEditCenter() {
    // Any failure, including a missing current status, is logged and answered with a fresh empty
    // DataEditCenter, so callers never get null here.
    try {
      return getCurrentImageState().getDataEditor().getDataEditCenter();
    } catch (Throwable e) {
      Log.error("Cake", e);
      return new DataEditCenter();
    }
  }

  /** Whether the current image has its edit state, so it can be shown and shared. */
  public static boolean isCurrentStateReady() {
    try {
      final ImageStateInfo state = getCurrentImageState();
      return state != null && state.getDataEditor() != null;
    } catch (Throwable e) {
      return false;
    }
  }

  /** The makeup state of the image being edited: which image it is. */
  public static final class MakeupStateHolder {
    private MakeupStateHolder() {
    }

    /** The id of the image being edited. */
    public static long getImageId() {
      return statusManager.getImageId();
    }
  }

  /** The app's export settings, as the user set them. */
  public static final ExportSettings settings = new ExportSettings();

  /** The export settings of the app: the quality that photos are saved in. */
  public static final class ExportSettings {
    private ExportSettings() {
    }

    public perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.PhotoQuality getExportQuality() {
      return perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper.getPhotoQuality();
    }
  }

  private static final KernelFacade INSTANCE = new KernelFacade();

  /** The facade as an object, for callers that ask it for the current edit. */
  public static KernelFacade getInstance() {
    return INSTANCE;
  }

  /** The GUID of the look of the current edit. */
  public String getCurrentLook() {
    return getCurrentDataEditCenter().getLookGuid();
  }

  public static boolean isCurrentStatusFlagged() {
    return statusManager.getStatus(statusManager.getImageId()).isFlagged();
  }

}
