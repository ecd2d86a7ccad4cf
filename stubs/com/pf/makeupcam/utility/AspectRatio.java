// Stand-in for the makeup camera library's utilities (not available here): only what this project calls.
package com.pf.makeupcam.utility;

/** Frame aspect ratios. */
public enum AspectRatio {
    RATIO_4_TO_3(4, 3), RATIO_16_TO_9(16, 9);

    private final int longSide;
    private final int shortSide;

    AspectRatio(int longSide, int shortSide) {
        this.longSide = longSide;
        this.shortSide = shortSide;
    }

    /** Whether a width and height (either way round) have this ratio, within 1%. */
    public boolean matches(int width, int height) {
        int l = Math.max(width, height);
        int s = Math.min(width, height);
        return s > 0 && Math.abs((float) l / s - (float) longSide / shortSide) < 0.01F * longSide / shortSide;
    }
}
