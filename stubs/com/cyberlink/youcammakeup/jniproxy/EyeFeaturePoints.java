// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** The points of an eye. */
public class EyeFeaturePoints extends PointSet {

    public EyeFeaturePoints() {
        super(5);
    }

    public EyeFeaturePoints(EyeFeaturePoints other) {
        super(other);
    }
}
