/*
 * Click listener for the unsupported deep link dialog. It only dismisses the dialog and never
 * reads the handler it stores.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.DialogInterface;

class LauncherFragment$27$2 implements DialogInterface.OnClickListener {
    final LauncherFragment$27 outer;

    LauncherFragment$27$2(final LauncherFragment$27 owner) {
        this.outer = owner;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
