// Stand-in for the makeup engine's data model (not available here): only what this project calls.
package com.pf.ymk.model;

import java.util.Locale;

public class SkuBeautyMode {

    /** The SKU feature types; toString() gives the type string that SKU data and intents carry. */
    public enum FeatureType {
        UNDEFINED, LIPSTICK, EYE_SHADOW, EYE_LINE, EYE_LASH, EYE_BROW, EYE_CONTACT, BLUSH, SKIN_TONE, FACE_CONTOUR_PATTERN, HAIR_DYE, SKIN_CARE;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.US);
        }

        public String getName() {
            return toString();
        }
    }

    public enum FeatureMode {
        UNDEFINED(FeatureType.UNDEFINED, ItemSubType.NONE),
        LIPSTICK(FeatureType.LIPSTICK, ItemSubType.NONE),
        EYE_SHADOW(FeatureType.EYE_SHADOW, ItemSubType.NONE),
        EYE_LINE(FeatureType.EYE_LINE, ItemSubType.NONE),
        EYE_LASHES(FeatureType.EYE_LASH, ItemSubType.EYELASHES),
        MASCARA(FeatureType.EYE_LASH, ItemSubType.MASCARA),
        EYE_BROW(FeatureType.EYE_BROW, ItemSubType.NONE),
        EYE_CONTACT(FeatureType.EYE_CONTACT, ItemSubType.NONE),
        BLUSH(FeatureType.BLUSH, ItemSubType.NONE),
        SKIN_TONE(FeatureType.SKIN_TONE, ItemSubType.NONE),
        FACE_CONTOUR_PATTERN(FeatureType.FACE_CONTOUR_PATTERN, ItemSubType.CONTOUR),
        FACE_HIGHLIGHT(FeatureType.FACE_CONTOUR_PATTERN, ItemSubType.HIGHLIGHT),
        HAIR_DYE(FeatureType.HAIR_DYE, ItemSubType.NONE);

        private final FeatureType featureType;
        private final ItemSubType subType;

        FeatureMode(FeatureType featureType, ItemSubType subType) {
            this.featureType = featureType;
            this.subType = subType;
        }

        /** The feature type (the library's shrunk name). */
        public FeatureType c() {
            return featureType;
        }

        /** The sub type (the library's shrunk name). */
        public ItemSubType d() {
            return subType;
        }

        /** The mode of a feature type and sub type; a sub type the type doesn't have gives the type's first mode. */
        public static FeatureMode of(FeatureType featureType, ItemSubType subType) {
            FeatureMode first = UNDEFINED;
            for (FeatureMode mode : values()) {
                if (mode.featureType == featureType) {
                    if (mode.subType == subType) {
                        return mode;
                    }
                    if (first == UNDEFINED) {
                        first = mode;
                    }
                }
            }
            return first;
        }
    }
}
