/*
 * Builds and shows a non-cancelable alert for a failed entry into consultation mode, with a leave
 * button and a cancel button. The caller creates it with an activity and a message, optionally
 * sets listeners through the chained setters, then calls display. Each button first dismisses the
 * dialog and then calls its listener if one was set, so a null listener only closes it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.app.Activity;
import android.content.DialogInterface;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import ui.dialogs.AlertDialog;

/**
 * Tells that entering the consultation mode failed: the error message, a leave button and a close
 * button, each with the listener its caller set.
 */
public class ConsultationErrorDialog {

    private final Activity activity;
    private final String message;
    private DialogInterface.OnClickListener onLeave;
    private DialogInterface.OnClickListener onClose;

    public ConsultationErrorDialog(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    public ConsultationErrorDialog setOnLeaveListener(DialogInterface.OnClickListener listener) {
        onLeave = listener;
        return this;
    }

    public ConsultationErrorDialog setOnCloseListener(DialogInterface.OnClickListener listener) {
        onClose = listener;
        return this;
    }

    /** Shows the dialog, unless the activity is going away. */
    public void display() {
        // Showing a dialog over a missing or finishing activity is skipped, and in that case
        // neither listener ever runs.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.AlertDialogBuilder(activity)
                .setup()
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.bc_button_go_to_leave, (d, w) -> {
                    // The dialog is dismissed before the listener runs, so the listener sees it
                    // already closed.
                    d.dismiss();
                    if (onLeave != null) {
                        onLeave.onClick(d, w);
                    }
                })
                .setNegativeButton(R.string.dialog_Cancel, (d, w) -> {
                    d.dismiss();
                    if (onClose != null) {
                        onClose.onClick(d, w);
                    }
                })
                .show();
    }
}
