/*
 * Handles the save button of a SharePhotoDialog. Unless the dialog is busy, it records the
 * preview-page source and a SAVE operation in hair-cam or live-cam analytics, chosen by the static
 * SharePhotoDialog.isHairCam. It then starts exportAndSave and binds SaveCallback to the future it
 * returns.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.share;

import android.view.View;

import com.pf.common.futures.CallbackBinder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKHairCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKHairCamPreviewpage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamPreviewpage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSaveEvent;

class SaveClickListener implements View.OnClickListener {
    final SharePhotoDialog dialog;

    SaveClickListener(SharePhotoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog.busy) {
            return;
        }
        if (SharePhotoDialog.isHairCam) {
            YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
            new YMKHairCamPreviewpage(YMKHairCamPreviewpage.Operation.SAVE).send();
        }
        else {
            YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SAVE).send();
        }
        // Storing the future lets dismiss cancel an unfinished export; once an export has
        // succeeded, exportAndSave returns the cached result, so a second tap neither saves looks
        // again nor shows the saved overlay.
        dialog.pendingSave = dialog.exportAndSave(YMKSaveEvent.SaveButton.SAVE);
        CallbackBinder.bind(dialog.pendingSave, new SaveCallback(this));
    }
}
