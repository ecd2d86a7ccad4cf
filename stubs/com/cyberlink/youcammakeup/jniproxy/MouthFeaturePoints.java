// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** The points of the mouth. */
public class MouthFeaturePoints extends PointSet {

    public MouthFeaturePoints() {
        super(16);
    }

    public MouthFeaturePoints(MouthFeaturePoints other) {
        super(other);
    }
}
