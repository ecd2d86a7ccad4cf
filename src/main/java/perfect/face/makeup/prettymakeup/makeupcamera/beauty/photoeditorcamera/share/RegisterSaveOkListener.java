package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.share;

import android.content.DialogInterface;

/**
 * The OK of the storage warning after a failed save of the register flow: closes the warning; the
 * save's failure was already told to the caller.
 */
class RegisterSaveOkListener implements DialogInterface.OnClickListener {
    final RegisterSaveCallback callback;

    RegisterSaveOkListener(RegisterSaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing is all OK does; the stored callback is not invoked.
        dialog.dismiss();
    }
}
