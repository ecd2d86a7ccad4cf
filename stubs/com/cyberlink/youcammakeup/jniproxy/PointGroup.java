// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** A group of face feature points (one side of the face). */
public class PointGroup extends PointSet {

    public PointGroup() {
        super(6);
    }

    public PointGroup(PointGroup other) {
        super(other);
    }
}
