/*
 * Button handler for the no-face alert that closes the whole skin-care detail dialog, reached
 * through the error runnable's task.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final ErrorRunnable runnable;

    DismissClickListener(ErrorRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.task.dialog.dismiss();
    }
}
