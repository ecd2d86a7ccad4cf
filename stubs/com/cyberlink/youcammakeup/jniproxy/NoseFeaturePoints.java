// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** The points of the nose. */
public class NoseFeaturePoints extends PointSet {

    public NoseFeaturePoints() {
        super(3);
    }

    public NoseFeaturePoints(NoseFeaturePoints other) {
        super(other);
    }
}
