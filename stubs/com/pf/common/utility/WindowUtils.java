// Stands in for com.pf.common.utility.WindowUtils of the vendor common library: window state and status bar colour.
package com.pf.common.utility;

import android.view.Window;
import android.view.WindowManager;

public final class WindowUtils {
    private WindowUtils() {
    }

    public static boolean isFullScreen(Window window) {
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static void setStatusBarColor(Window window, int colorRes) {
        StatusBarUtils.setColor(window, colorRes);
    }
}
