// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** The points of the chin. */
public class ChinFeaturePoints extends PointSet {

    public ChinFeaturePoints() {
        super(2);
    }

    public ChinFeaturePoints(ChinFeaturePoints other) {
        super(other);
    }
}
