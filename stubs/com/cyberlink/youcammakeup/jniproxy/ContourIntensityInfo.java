// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** The intensities of a face contour. */
public class ContourIntensityInfo {

    private final IntVector intensities = new IntVector();

    public IntVector getIntensities() {
        return intensities;
    }
}
