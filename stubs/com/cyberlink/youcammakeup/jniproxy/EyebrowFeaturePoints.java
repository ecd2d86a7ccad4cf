// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** The points of an eyebrow. */
public class EyebrowFeaturePoints extends PointSet {

    public EyebrowFeaturePoints() {
        super(5);
    }

    public EyebrowFeaturePoints(EyebrowFeaturePoints other) {
        super(other);
    }
}
