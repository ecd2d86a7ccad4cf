// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** The feature points of a face, in two groups (one per side). */
public class FeaturePoints {

    private PointGroup firstGroup;
    private PointGroup secondGroup;

    public FeaturePoints() {
        this(new PointGroup(), new PointGroup());
    }

    public FeaturePoints(FeaturePoints other) {
        this(new PointGroup(other.firstGroup), new PointGroup(other.secondGroup));
    }

    private FeaturePoints(PointGroup firstGroup, PointGroup secondGroup) {
        this.firstGroup = firstGroup;
        this.secondGroup = secondGroup;
    }

    public PointGroup getFirstGroup() {
        return firstGroup;
    }

    public void setFirstGroup(PointGroup group) {
        this.firstGroup = new PointGroup(group);
    }

    public PointGroup getSecondGroup() {
        return secondGroup;
    }

    public void setSecondGroup(PointGroup group) {
        this.secondGroup = new PointGroup(group);
    }
}
