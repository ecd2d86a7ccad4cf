/*
 * Shows a titleless, one-button message that a palette was saved; each show call builds and shows
 * a fresh dialog.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs;

import android.app.Activity;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import ui.dialogs.AlertDialog;

/**
 * Tells the user that a palette was saved to their favourite ("My palette") palettes.
 */
public class FavoriteDialog {
    private final Activity activity;

    public FavoriteDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        // With a null or finishing activity, nothing is shown and the call returns quietly.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.AlertDialogBuilder(activity)
                .setNoTitle()
                .setMessage(R.string.beautifier_my_palette_saved)
                .setPositiveButton(R.string.dialog_Ok, null)
                .show();
    }
}
