/*
 * Finishes the register flow started by RegisterBenefitsClickListener. A successful export marks
 * the dialog saved and opens account login. A failure may show a storage warning and then reports
 * onFailed to the dialog's callback.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.share;

import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.pf.common.futures.CallbackAdapter;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter;

import ui.dialogs.AlertDialog;

class RegisterSaveCallback extends CallbackAdapter<Exporter.ExportResult> {
    final RegisterBenefitsClickListener listener;

    RegisterSaveCallback(RegisterBenefitsClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Exporter.ExportResult result) {
        // Setting saved makes later taps on the register view skip the export and go straight to
        // login.
        listener.dialog.saved = true;
        listener.dialog.openAccountLogin();
    }

    @Override
    public void onFailure(Throwable t) {
        final String message = t.getMessage();
        // The warning appears only when the message contains the disk-full or file-not-found codec
        // error name; a null message skips it, and onFailed runs in every case.
        if (message != null && (message.contains(UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL.toString()) ||
                message.contains(UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND.toString()))) {
            showStorageWarning(R.string.save_my_look_not_enough_space_warning);
        }

        listener.dialog.callback.onFailed();
    }

    private void showStorageWarning(int messageResId) {
        new AlertDialog.AlertDialogBuilder(listener.dialog.getActivity())
                .setDefaultStyle()
                .setMessage(messageResId)
                .setPositiveButton(R.string.dialog_Ok, new RegisterSaveOkListener(this))
                .show();
    }
}
