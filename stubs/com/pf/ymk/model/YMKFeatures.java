// Stand-in for the makeup engine's data model (not available here): only what this project calls.
package com.pf.ymk.model;

public class YMKFeatures {

    /** The feature names that usage events report. */
    public enum EventFeature {
        Looks, LipColor, EyeShadow, EyeLiner, Eyelashes, FakeEyelashes, Eyebrows, EyeColor, Blush, Foundation, FaceContourPattern, FaceHighlight, FaceReshaper, EyeEnlarger, EyeBagRemoval, NoseEnhance, FaceArt, SkinSmoothener, RedEyeRemoval, Mustache, EyeSparkle, BlemishRemoval, ShineRemoval, DoubleEyelid, TeethWhitener, Earrings, Hat, EyeWear, HairBand, Necklace, Wig, HairDye;

        public String getName() {
            return name();
        }

        /** The feature name that events report. */
        public String getFeatureName() {
            return name();
        }

        /** The key of the feature in event parameters. */
        public String getFeatureKey() {
            return name();
        }

        /** The feature name that live camera events report. */
        public String getLiveCamFeatureName() {
            return name();
        }
    }

    /** The event feature of a mode; the sub type tells highlight from contour and mascara from false lashes. */
    public static EventFeature getEventFeature(BeautyMode mode, ItemSubType subType) {
        if (mode == BeautyMode.FACE_CONTOUR && subType == ItemSubType.HIGHLIGHT) {
            return EventFeature.FaceHighlight;
        }
        if (mode == BeautyMode.EYE_LASHES && subType == ItemSubType.EYELASHES) {
            return EventFeature.FakeEyelashes;
        }
        return mode == null ? null : mode.getEventFeature();
    }
}
