/*
 * Runs SessionStatus.applyImageState for one saved state on an AsyncTask worker thread and reports
 * the outcome to an optional ActionCallback. onAction means the apply returned true,
 * onSecondAction means it returned false, and onThirdAction means the task was cancelled.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status;

import android.os.AsyncTask;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActionCallback;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.FineTuneToolBar;

@Deprecated
public class ImageStateApplyTask extends AsyncTask<Void, Void, Boolean> {
    private final SessionStatus owner;
    private final ImageStateInfo imageStateInfo;
    private final EditDocument imageData;
    private final FineTuneToolBar.FineTuneTabType tabType;
    private final ActionCallback callback;

    @Deprecated
    public ImageStateApplyTask(final SessionStatus owner, final ImageStateInfo imageStateInfo, final EditDocument imageData, final FineTuneToolBar.FineTuneTabType tabType, final ActionCallback callback) {
        this.owner = owner;
        this.imageStateInfo = imageStateInfo;
        this.imageData = imageData;
        this.tabType = tabType;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return applyState(params);
    }

    protected Boolean applyState(Void... params) {
        // This runs on the worker thread. The owner applies the captured state info to the
        // captured document for the captured tab.
        return owner.applyImageState(imageStateInfo, imageData, tabType);
    }

    @Override
    public void onCancelled(Boolean aBoolean) {
        notifyCancelled(aBoolean);
    }

    /**
     * The result is ignored, so every cancellation maps to onThirdAction whenever a callback
     * exists.
     */
    public void notifyCancelled(Boolean aBoolean) {
        if (callback == null) {
            return;
        }
        this.callback.onThirdAction();
    }

    @Override
    public void onPostExecute(Boolean aBoolean) {
        notifyFinished(aBoolean);
    }

    public void notifyFinished(Boolean aBoolean) {
        if (callback == null) {
            return;
        }
        if (aBoolean) {
            callback.onAction();
        } else {
            callback.onSecondAction();
        }
    }
}
