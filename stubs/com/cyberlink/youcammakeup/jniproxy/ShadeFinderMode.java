// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

public enum ShadeFinderMode {
    SHADE_FINDER_WITHOUT_CALIBRATION_V4;
}
