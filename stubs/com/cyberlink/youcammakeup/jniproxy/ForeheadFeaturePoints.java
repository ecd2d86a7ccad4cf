// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** The points of the forehead. */
public class ForeheadFeaturePoints extends PointSet {

    public ForeheadFeaturePoints() {
        super(2);
    }

    public ForeheadFeaturePoints(ForeheadFeaturePoints other) {
        super(other);
    }
}
