// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** The points of a face shape. */
public class ShapePoints {

    public ShapePoints() {
    }

    public ShapePoints(ShapePoints other) {
    }
}
