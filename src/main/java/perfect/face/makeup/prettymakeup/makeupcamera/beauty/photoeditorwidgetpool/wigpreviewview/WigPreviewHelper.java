package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.wigpreviewview;

import android.view.View;

/**
 * Keeps the wig preview of the editor: the view that shows it, whether it is shown and where the
 * user placed the wig (its warp data).
 */
public final class WigPreviewHelper {
    /**
     * One shared instance; WigView reads and changes the wig's place through it.
     */
    private static final WigPreviewHelper INSTANCE = new WigPreviewHelper();

    private WigView wigView;
    private boolean wigVisible;
    /**
     * WarpData never changes; each move or resize builds a new one, so a value once returned stays
     * as it was.
     */
    private WarpData warpData = WarpData.DEFAULT;

    private WigPreviewHelper() {
    }

    public static WigPreviewHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The view showing the preview, or null to detach it.
     */
    public synchronized void setWigView(final WigView view) {
        // With null the view updates are skipped until a view is set again.
        wigView = view;
        updateView();
    }

    public synchronized void showWig() {
        setWigVisible(true);
    }

    public synchronized void hideWig() {
        setWigVisible(false);
    }

    public synchronized void setWigVisible(final boolean visible) {
        wigVisible = visible;
        updateView();
    }

    public synchronized boolean isWigVisible() {
        return wigVisible;
    }

    /**
     * Where the wig is placed now; the value does not change when the wig is moved later.
     */
    public synchronized WarpData getWarpData() {
        return warpData;
    }

    /**
     * Puts the wig back to its starting place and size.
     */
    public synchronized void resetPosition() {
        warpData = WarpData.DEFAULT;
        refresh();
    }

    /**
     * Redraws the preview.
     */
    public synchronized void refresh() {
        if (wigView != null) {
            wigView.invalidate();
        }
    }

    /**
     * Moves the wig by a part of the view's width and height.
     */
    synchronized void moveBy(final float dx, final float dy) {
        // The center stays within the view. Example: centerX 0.9 moved by 0.2 stops at 1.
        warpData = new WarpData(clamp(warpData.getCenterX() + dx, 0f, 1f), clamp(warpData.getCenterY() + dy, 0f, 1f), warpData.getScale());
        refresh();
    }

    /**
     * Resizes the wig by the factor, within a fifth and three times the starting size.
     */
    synchronized void scaleBy(final float factor) {
        // Example: scale 2.5 times 1.5 would be 3.75 and stops at 3.
        warpData = new WarpData(warpData.getCenterX(), warpData.getCenterY(), clamp(warpData.getScale() * factor, 0.2f, 3f));
        refresh();
    }

    private void updateView() {
        if (wigView != null) {
            // INVISIBLE, not GONE, so the view keeps its size in the layout.
            wigView.setVisibility(wigVisible ? View.VISIBLE : View.INVISIBLE);
            wigView.invalidate();
        }
    }

    private static float clamp(final float value, final float min, final float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Place of the wig: its center as parts of the view's width and height, and its size
     * against the starting size.
     */
    public static final class WarpData {
        /**
         * Centered across, a little above the middle, at the starting size.
         */
        static final WarpData DEFAULT = new WarpData(0.5f, 0.35f, 1f);

        private final float centerX;
        private final float centerY;
        private final float scale;

        WarpData(final float centerX, final float centerY, final float scale) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.scale = scale;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getScale() {
            return scale;
        }
    }
}
