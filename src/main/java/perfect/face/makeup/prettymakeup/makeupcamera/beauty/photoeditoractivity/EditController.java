package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.support.annotation.NonNull;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.CancelToken;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter;

/**
 * The editor's actions on the photo as a whole: saving it exports the current session through
 * the app's export code; the editor takes no edits while the export runs.
 */
public final class EditController {

    private final EditViewActivity activity;

    EditController(@NonNull EditViewActivity activity) {
        this.activity = activity;
    }

    /** Saves the edited photo; the user is told whether it was saved. */
    public void save() {
        activity.setProcessing(true);
        final long imageId = StatusManager.getCurrent().getImageId();
        CallbackBinder.addCallback(CancelToken.getInstance().exportSession(imageId, "", ""), new FutureCallback<Exporter.ExportResult>() {
            @Override
            public void onSuccess(Exporter.ExportResult result) {
                activity.setProcessing(false);
                ToastUtils.show(R.string.photo_saved);
                if (activity instanceof EditViewActivityForIntent) {
                    ((EditViewActivityForIntent) activity).handBack(result.getFile());
                }
            }

            @Override
            public void onFailure(@NonNull Throwable t) {
                activity.setProcessing(false);
                Log.e("EditController", "save failed", t);
                ToastUtils.show(R.string.camera_save_picture_faild);
            }
        });
    }
}
