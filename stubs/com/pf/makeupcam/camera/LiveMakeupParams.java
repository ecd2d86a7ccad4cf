// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

/** Live face contour parameters: the highlight and contour settings and an intensity. */
public class LiveMakeupParams {

    private final MakeupCamParams.ColorItem highlight;
    private final MakeupCamParams.ColorItem contour;
    private final int intensity;

    LiveMakeupParams(MakeupCamParams.ColorItem highlight, MakeupCamParams.ColorItem contour, int intensity) {
        this.highlight = highlight;
        this.contour = contour;
        this.intensity = intensity;
    }

    public MakeupCamParams.ColorItem getHighlightSetting() {
        return highlight;
    }

    public MakeupCamParams.ColorItem getContourSetting() {
        return contour;
    }

    public int getIntensity() {
        return intensity;
    }
}
