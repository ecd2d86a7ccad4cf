package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model;

/**
 * A point of a line, in chart units. A target set with {@link #setTarget} is reached by animation.
 */
public class PointValue {
    private float x;
    private float y;
    private float originX;
    private float originY;
    private float diffX;
    private float diffY;

    public PointValue(final float x, final float y) {
        set(x, y);
    }

    public PointValue set(final float x, final float y) {
        this.x = x;
        this.y = y;
        this.originX = x;
        this.originY = y;
        this.diffX = 0;
        this.diffY = 0;
        return this;
    }

    /**
     * Moves the point towards (x, y) as an animation runs; see {@link #update}.
     */
    public PointValue setTarget(final float targetX, final float targetY) {
        set(x, y);
        // The origin is first moved to the current position, which may be mid-animation, so the
        // move starts where the point is drawn. Origin 0, target 10, at scale 0.5 gives x 5; a new
        // target of 20 then gives origin 5 and diff 15.
        this.diffX = targetX - originX;
        this.diffY = targetY - originY;
        return this;
    }

    /**
     * @param scale animation progress from 0 to 1
     */
    public void update(final float scale) {
        // Scale 0 gives the origin and scale 1 the target: origin 2, diff 6, scale 0.5 gives 5.
        // After finish() the diff is 0, so later updates leave the point still.
        x = originX + diffX * scale;
        y = originY + diffY * scale;
    }

    /**
     * Ends the animation at its target.
     */
    public void finish() {
        set(originX + diffX, originY + diffY);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
