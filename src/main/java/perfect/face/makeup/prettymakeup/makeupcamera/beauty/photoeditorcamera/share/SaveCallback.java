/*
 * Handles the result of an export started by SaveClickListener. Success dismisses the dialog,
 * calls meraAD.ADD_Chalao() and reports onSaved. Failure may show a storage warning and then
 * reports onFailed.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.share;

import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.pf.common.futures.CallbackAdapter;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter;

import ui.dialogs.AlertDialog;

class SaveCallback extends CallbackAdapter<Exporter.ExportResult> {
    final SaveClickListener listener;

    SaveCallback(SaveClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Exporter.ExportResult result) {
        // dismiss also cancels pendingSave if it is set; when that is this completed future, the
        // cancel has no effect.
        listener.dialog.dismiss();


        listener.dialog.meraAD.ADD_Chalao();


        listener.dialog.callback.onSaved();
    }

    @Override
    public void onFailure(Throwable t) {

        final String message = t.getMessage();
        // Only messages that name the disk-full or file-not-found codec error show the warning; a
        // null message skips it, and onFailed still follows.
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
                .setPositiveButton(R.string.dialog_Ok, new SaveOkListener(this))
                .show();
    }
}
