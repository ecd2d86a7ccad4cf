/*
 * A mutable rectangle in chart units whose y grows upward. LineChartView maps it onto its pixel
 * content area.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model;

/**
 * A rectangle in chart units; top is above bottom, so top &gt; bottom.
 */
public class Viewport {
    /**
     * The fields are public and are read directly by the view's pixel mapping.
     */
    public float left;
    public float top;
    public float right;
    public float bottom;

    /**
     * All four edges start at 0, so width() and height() are 0 until set.
     */
    public Viewport() {
    }

    public Viewport(final float left, final float top, final float right, final float bottom) {
        set(left, top, right, bottom);
    }

    /**
     * This copies the four edges, so later changes to other do not reach this one.
     */
    public Viewport(final Viewport other) {
        set(other.left, other.top, other.right, other.bottom);
    }

    public final void set(final float left, final float top, final float right, final float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final float width() {
        return right - left;
    }

    public final float height() {
        // With top 10 and bottom 2 the height is 8; it is negative when bottom is above top.
        return top - bottom;
    }
}
