package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.pf.common.utility.ToastUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ShareActionProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.share.SharePhotoDialog;

/**
 * The editor's actions on the photo as a whole: saving it shows the photo with its edits and the
 * original in the share dialog, whose Save writes it to the gallery and whose Share hands it on.
 */
public final class EditController {

    private final EditViewActivity activity;

    EditController(@NonNull EditViewActivity activity) {
        this.activity = activity;
    }

    /** Opens the share dialog on the edited photo; the user is told when there is none. */
    public void save() {
        final EditDocument current = ViewEngine.getInstance().getDocument(StatusManager.getCurrent().getImageId());
        final Bitmap edited = current != null && current.getBitmap() != null ? current.getBitmap().copy(Bitmap.Config.ARGB_8888, false) : null;
        if (current != null) {
            current.release();
        }
        final Object source = activity.getImageSource();
        final Bitmap original = source instanceof Uri ? BitmapFactory.decodeFile(((Uri) source).getPath()) : null;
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
}
