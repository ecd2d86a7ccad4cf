package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The size of the device's screen.
 */
public final class ScreenUtils {
    /** Screens at least this much taller than wide (e.g. 16:9) count as wide. */
    private static final float WIDE_RATIO = 16f / 9f;

    private ScreenUtils() {
    }

    private static DisplayMetrics metrics() {
        // System resources describe the whole display, not the size of any one activity's window.
        return Resources.getSystem().getDisplayMetrics();
    }

    /** The width of the screen in its natural (portrait) orientation, in pixels. */
    public static int getWidthInPixel() {
        final DisplayMetrics m = metrics();
        // The shorter side, so the value is the same in landscape.
        return Math.min(m.widthPixels, m.heightPixels);
    }

    public static boolean isWideScreen() {
        final DisplayMetrics m = metrics();
        final int shortSide = Math.min(m.widthPixels, m.heightPixels);
        final int longSide = Math.max(m.widthPixels, m.heightPixels);
        // The 0.01 margin lets 1080x1916 (1.774, just under 16/9 = 1.778) count as wide. A short
        // side of 0 counts as not wide.
        return shortSide > 0 && (float) longSide / shortSide >= WIDE_RATIO - 0.01f;
    }
}
