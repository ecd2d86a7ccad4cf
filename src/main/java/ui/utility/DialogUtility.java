package ui.utility;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;

public final class DialogUtility {

    private DialogUtility() {
    }

    /**
     * Makes the dialog's window fill the screen once it is attached, so its content lays out full size.
     */
    public static void onAttachedToWindow(Dialog dialog) {
        Window window = dialog.getWindow();
        // A dialog without a window is left as it is.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
