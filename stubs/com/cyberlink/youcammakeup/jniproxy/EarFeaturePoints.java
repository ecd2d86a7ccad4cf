// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** The points of an ear. */
public class EarFeaturePoints extends PointSet {

    public EarFeaturePoints() {
        super(2);
    }

    public EarFeaturePoints(EarFeaturePoints other) {
        super(other);
    }
}
