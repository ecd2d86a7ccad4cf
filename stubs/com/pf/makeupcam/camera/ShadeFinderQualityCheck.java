// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

/** Whether a frame is good enough to find a shade in. */
public class ShadeFinderQualityCheck {

    public final SkinCare.SkinCareCheckResult result;
    public final boolean liveMode;

    public ShadeFinderQualityCheck(SkinCare.SkinCareCheckResult result, boolean liveMode) {
        this.result = result;
        this.liveMode = liveMode;
    }

    /**
     * Good when a face is found, the face area and lighting qualities are at the top level (3) and the face is frontal
     * (2: the frontal quality's good level, as skin care reads it).
     */
    public boolean isGood() {
        return result.m_is_face_detected && result.m_face_area_quality == 3 && result.m_face_frontal_quality == 2
                && result.m_lighting_quality == 3;
    }
}
