// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

/** Skin analysis of the live camera: its reports, which the stand-in's face finder (FaceFinder) fills from the frames. */
public class SkinCare {

    /** Scores of 0..100 per skin concern, and the estimated skin age. */
    public static class SkinAnalysisReport {

        public int total_score;
        public int wrinkle_report;
        public int spot_report;
        public int texture_report;
        public int dark_circle_report;
        public int skin_age;
    }

    /** Which concerns to analyse. */
    public static class SkinAnalysisParameters {

        public boolean liveMode;
        public boolean acne;
        public boolean wrinkle;
        public boolean spot;
        public boolean texture;
        public boolean darkCircle;

        public static SkinAnalysisParameters builder() {
            return new SkinAnalysisParameters();
        }

        public SkinAnalysisParameters setLiveMode(boolean value) {
            liveMode = value;
            return this;
        }

        public SkinAnalysisParameters acne(boolean value) {
            acne = value;
            return this;
        }

        public SkinAnalysisParameters wrinkle(boolean value) {
            wrinkle = value;
            return this;
        }

        public SkinAnalysisParameters setWrinkle(boolean value) {
            return wrinkle(value);
        }

        public SkinAnalysisParameters spot(boolean value) {
            spot = value;
            return this;
        }

        public SkinAnalysisParameters setSpot(boolean value) {
            return spot(value);
        }

        public SkinAnalysisParameters texture(boolean value) {
            texture = value;
            return this;
        }

        public SkinAnalysisParameters setTexture(boolean value) {
            return texture(value);
        }

        public SkinAnalysisParameters darkCircle(boolean value) {
            darkCircle = value;
            return this;
        }

        public SkinAnalysisParameters setDarkCircle(boolean value) {
            return darkCircle(value);
        }
    }

    /** Whether a frame is good for analysis: each quality is a level (0 bad .. 3 good). */
    public static class SkinCareCheckResult {

        public boolean m_is_face_detected;
        public int m_face_area_quality;
        public int m_face_frontal_quality;
        public int m_lighting_quality;
        public int m_naked_eye_quality;

        public SkinCareCheckResult() {
        }

        public SkinCareCheckResult(SkinCareCheckResult other) {
            m_is_face_detected = other.m_is_face_detected;
            m_face_area_quality = other.m_face_area_quality;
            m_face_frontal_quality = other.m_face_frontal_quality;
            m_lighting_quality = other.m_lighting_quality;
            m_naked_eye_quality = other.m_naked_eye_quality;
        }
    }

    public interface ResultListener {
        void onSkinAnalysisReport(SkinAnalysisReport report);

        void onSkinCareCheckResult(SkinCareCheckResult result);
    }
}
