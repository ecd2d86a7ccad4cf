package ui.utility;

import android.view.Window;
import android.view.WindowManager;

public final class WindowUtils {

    /**
     * Half dim: 0 leaves what lies behind unchanged, 1 turns it fully black.
     */
    private static final float DIM_AMOUNT = 0.5f;

    private WindowUtils() {
    }

    /**
     * Dims what lies behind the window, as behind a dialog.
     */
    public static void applyDim(Window window) {
        if (window == null) {
            return;
        }
        // The flag turns dimming on; the amount alone has no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(DIM_AMOUNT);
    }

    /**
     * Sets up the window of a video call: the screen stays on while it shows.
     */
    public static void setup(Window window) {
        // Unlike applyDim, a null window throws NullPointerException here.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
