// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** A line of face points (a cheek or a face contour). */
public class FaceLine extends PointSet {

    public FaceLine() {
        super(16);
    }

    public FaceLine(FaceLine other) {
        super(other);
    }
}
