/*
 * Shows a failed skin analysis on the UI thread. The no-face code closes the session and raises an
 * alert whose OK button dismisses the detail dialog. Any other code shows a toast and still posts
 * the stored report with no image, and that post also closes the session.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog;

import com.pf.common.utility.ToastUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

import ui.dialogs.AlertDialog;

class ErrorRunnable implements Runnable {
    final SkinAnalysisTask task;
    final int errorCode;

    ErrorRunnable(SkinAnalysisTask task, int errorCode) {
        this.task = task;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        // -1000 is the code generateImage throws when no face is detected or analyzeSkin rejects
        // its input.
        if (-1000 == errorCode) {
            task.session.close();
            new AlertDialog.AlertDialogBuilder(task.dialog.getHostActivity())
                    .noTitle()
                    .positiveButton(R.string.dialog_Ok, new DismissClickListener(this))
                    .message(R.string.selfie_no_face_detected)
                    .show();
        } else {
            ToastUtils.show(R.string.more_error);
            task.postResult(null, task.report);
        }
    }
}
