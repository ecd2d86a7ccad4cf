// Stand-in for the makeup engine's data model (not available here): only what this project calls.
package com.pf.ymk.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum BeautyMode {
    UNDEFINED(SkuBeautyMode.FeatureType.UNDEFINED, null, MakeupMode.UNDEFINED, false),
    FACE_CONTOUR(SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN, YMKFeatures.EventFeature.FaceContourPattern, MakeupMode.FACE, true),
    EYE_SHADOW(SkuBeautyMode.FeatureType.EYE_SHADOW, YMKFeatures.EventFeature.EyeShadow, MakeupMode.EYE, true),
    LIP_STICK(SkuBeautyMode.FeatureType.LIPSTICK, YMKFeatures.EventFeature.LipColor, MakeupMode.MOUTH, true),
    EYE_LASHES(SkuBeautyMode.FeatureType.EYE_LASH, YMKFeatures.EventFeature.Eyelashes, MakeupMode.EYE, true),
    BLUSH(SkuBeautyMode.FeatureType.BLUSH, YMKFeatures.EventFeature.Blush, MakeupMode.FACE, true),
    SKIN_TONER(SkuBeautyMode.FeatureType.SKIN_TONE, YMKFeatures.EventFeature.Foundation, MakeupMode.FACE, true),
    HAIR_DYE(SkuBeautyMode.FeatureType.HAIR_DYE, YMKFeatures.EventFeature.HairDye, MakeupMode.WIG, true),
    EYE_BROW(SkuBeautyMode.FeatureType.EYE_BROW, YMKFeatures.EventFeature.Eyebrows, MakeupMode.EYE, true),
    EYE_LINES(SkuBeautyMode.FeatureType.EYE_LINE, YMKFeatures.EventFeature.EyeLiner, MakeupMode.EYE, true),
    EYE_CONTACT(SkuBeautyMode.FeatureType.EYE_CONTACT, YMKFeatures.EventFeature.EyeColor, MakeupMode.EYE, true),
    WIG(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.Wig, MakeupMode.WIG, true),
    EYE_WEAR(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.EyeWear, MakeupMode.ACCESSORY, true),
    HAIR_BAND(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.HairBand, MakeupMode.ACCESSORY, true),
    NECKLACE(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.Necklace, MakeupMode.ACCESSORY, true),
    EARRINGS(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.Earrings, MakeupMode.ACCESSORY, true),
    HAT(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.Hat, MakeupMode.ACCESSORY, true),
    FACE_ART(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.FaceArt, MakeupMode.FACE, true),
    FACE_ART_LAYER_2(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.FaceArt, MakeupMode.FACE, true),
    FACE_RESHAPER(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.FaceReshaper, MakeupMode.FACE, false),
    EYE_ENLARGER(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.EyeEnlarger, MakeupMode.EYE, false),
    DOUBLE_EYELID(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.DoubleEyelid, MakeupMode.EYE, true),
    TEETH_WHITENER(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.TeethWhitener, MakeupMode.MOUTH, false),
    BLEMISH_REMOVAL(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.BlemishRemoval, MakeupMode.FACE, false),
    EYE_BAG_REMOVAL(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.EyeBagRemoval, MakeupMode.EYE, false),
    CONTOUR_NOSE(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.NoseEnhance, MakeupMode.FACE, false),
    SHINE_REMOVAL(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.ShineRemoval, MakeupMode.FACE, false),
    SKIN_SMOOTHER(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.SkinSmoothener, MakeupMode.FACE, false),
    RED_EYE_REMOVAL(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.RedEyeRemoval, MakeupMode.EYE, false),
    EYE_SPARKLE(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.EyeSparkle, MakeupMode.EYE, false),
    MUSTACHE(SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.Mustache, MakeupMode.FACE, true),
    COLOR_EFFECT(SkuBeautyMode.FeatureType.UNDEFINED, null, MakeupMode.UNDEFINED, false);

    public final SkuBeautyMode.FeatureType featureType;
    private final YMKFeatures.EventFeature eventFeature;
    private final MakeupMode makeupMode;
    private final boolean savedToLook;

    BeautyMode(SkuBeautyMode.FeatureType featureType, YMKFeatures.EventFeature eventFeature, MakeupMode makeupMode, boolean savedToLook) {
        this.featureType = featureType;
        this.eventFeature = eventFeature;
        this.makeupMode = makeupMode;
        this.savedToLook = savedToLook;
    }

    public SkuBeautyMode.FeatureType getFeatureType() {
        return featureType;
    }

    public YMKFeatures.EventFeature getEventFeature() {
        return eventFeature;
    }

    public MakeupMode getMakeupMode() {
        return makeupMode;
    }

    /** The type string of deep links and SKU intents: the SKU feature type, else the lower-case name. */
    public String getDeepLinkType() {
        return featureType != SkuBeautyMode.FeatureType.UNDEFINED ? featureType.toString() : name().toLowerCase(Locale.US);
    }

    public int getMakeupCacheMode() {
        return ordinal();
    }

    public boolean isAccessory() {
        return makeupMode == MakeupMode.ACCESSORY;
    }

    /** Whether the mode's panel prepares a template when it opens: the modes saved to a look, accessories too. */
    public boolean hasGeneralSetting() {
        return savedToLook;
    }

    public boolean shouldBeSavedToLook() {
        return savedToLook;
    }

    /** Reads back what getDeepLinkType() and getFeatureType().toString() write; UNDEFINED when nothing matches. */
    public static BeautyMode valueOfDeepLinkType(String type) {
        if (type == null || type.isEmpty()) {
            return UNDEFINED;
        }
        for (BeautyMode mode : values()) {
            if (mode.getDeepLinkType().equalsIgnoreCase(type)) {
                return mode;
            }
        }
        for (BeautyMode mode : values()) {
            if (mode.name().equalsIgnoreCase(type)) {
                return mode;
            }
        }
        return UNDEFINED;
    }

    public static BeautyMode valueOfMakeupItemType(String type) {
        return valueOfDeepLinkType(type);
    }

    public static List<BeautyMode> getSkuFeatures() {
        List<BeautyMode> modes = new ArrayList<>();
        for (BeautyMode mode : values()) {
            if (mode.featureType != SkuBeautyMode.FeatureType.UNDEFINED) {
                modes.add(mode);
            }
        }
        return modes;
    }
}
