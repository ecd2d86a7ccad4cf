// Stands in for com.pf.common.utility.StatusBarUtils of the vendor common library: the status bar's colour.
package com.pf.common.utility;

import android.view.Window;
import android.view.WindowManager;

public final class StatusBarUtils {
    private StatusBarUtils() {
    }

    /** Colours the window's status bar with the colour resource. */
    public static void setColor(Window window, int colorRes) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ResourceUtils.getColor(colorRes));
    }
}
