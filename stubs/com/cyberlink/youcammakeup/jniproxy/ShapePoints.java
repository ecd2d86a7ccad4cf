// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** The points of a face shape. */
public class ShapePoints extends PointSet {

    public ShapePoints() {
        super(6);
    }

    public ShapePoints(ShapePoints other) {
        super(other);
    }

    /** Whether both have the same points. */
    public boolean isSame(ShapePoints other) {
        return same(this, other);
    }
}
