package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ShareActionProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.CancelToken;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.share.SharePhotoDialog;

/**
 * The editor's actions on the photo as a whole: saving it shows the photo with its edits and the
 * original in the share dialog, whose Save writes it to the gallery and whose Share hands it on.
 * The editor an outside app opened exports the photo at once and hands it back to that app.
 */
public final class EditController {

    private final EditViewActivity activity;

    EditController(@NonNull EditViewActivity activity) {
        this.activity = activity;
    }

    /** Opens the share dialog on the edited photo; the user is told when there is none. */
    public void save() {
        if (activity instanceof EditViewActivityForIntent) {
            saveForApp((EditViewActivityForIntent) activity);
            return;
        }
        final EditDocument current = ViewEngine.getInstance().getDocument(StatusManager.getCurrent().getImageId());
        final Bitmap edited = current != null && current.getBitmap() != null ? current.getBitmap().copy(Bitmap.Config.ARGB_8888, false) : null;
        if (current != null) {
            current.release();
        }
        final Bitmap original = activity.getOriginalPhoto();
        if (edited == null) {
            ToastUtils.show(R.string.camera_save_picture_faild);
            return;
        }
        new SharePhotoDialog.Builder(activity, edited, original != null ? original : edited)
                .setShareSource(ShareActionProvider.ShareLookInfo.ShareSource.EDIT_ROOM)
                .setCallback(new SharePhotoDialog.ShareDialogCallback() {
                    @Override
                    public void onSaved() {
                    }

                    @Override
                    public void onFailed() {
                        ToastUtils.show(R.string.camera_save_picture_faild);
                    }
                })
                .build().show();
    }

    /** Saves the edited photo and makes it the app's result; the user is told whether it was saved. */
    private static void saveForApp(final EditViewActivityForIntent activity) {
        activity.setProcessing(true);
        final long imageId = StatusManager.getCurrent().getImageId();
        CallbackBinder.addCallback(CancelToken.getInstance().exportSession(imageId, "", ""), new FutureCallback<Exporter.ExportResult>() {
            @Override
            public void onSuccess(Exporter.ExportResult result) {
                activity.setProcessing(false);
                ToastUtils.show(R.string.photo_saved);
                activity.handBack(result.getFile());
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
