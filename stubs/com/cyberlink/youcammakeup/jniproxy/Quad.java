// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** A quadrilateral (four points). */
public class Quad extends PointSet {

    public Quad() {
        super(4);
    }

    public Quad(Quad other) {
        super(other);
    }
}
