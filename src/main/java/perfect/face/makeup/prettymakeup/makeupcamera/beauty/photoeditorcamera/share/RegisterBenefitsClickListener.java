/*
 * Handles taps on a SharePhotoDialog's register view. While the dialog is busy a tap does nothing,
 * and once a save has succeeded it goes straight to account login. Otherwise it logs a
 * preview-page save event, exports through exportAndSave and binds a RegisterSaveCallback, which
 * opens login when the export succeeds.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.share;

import android.view.View;

import com.pf.common.futures.CallbackBinder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKHairCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamPreviewpage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSaveEvent;

class RegisterBenefitsClickListener implements View.OnClickListener {
    final SharePhotoDialog dialog;

    RegisterBenefitsClickListener(SharePhotoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog.busy) {
            return;
        }
        if (dialog.saved) {
            dialog.openAccountLogin();
        }
        else {
            if (SharePhotoDialog.isHairCam) {
                YMKHairCamEvent.setSource(YMKHairCamEvent.Source.PREVIEW_PAGE);
            }
            else {
                YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.PREVIEW_PAGE);
            }
            new YMKLiveCamPreviewpage(YMKLiveCamPreviewpage.Operation.SAVE).send();
            // The future goes into pendingSave so that dismissing the dialog cancels an export
            // still running; saved is set only by RegisterSaveCallback.onSuccess.
            dialog.pendingSave = dialog.exportAndSave(YMKSaveEvent.SaveButton.SAVE);
            CallbackBinder.bind(dialog.pendingSave, new RegisterSaveCallback(this));
        }
    }
}
