package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.List;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;

/**
 * Base of the events that report an applied makeup (tryout, save): the feature, the look, the
 * source of the photo or camera, and whether the user changed the effect since the last reset.
 */
public abstract class YMKApplyBaseEvent extends AnalyticsEvent {

    /** Where the effect is applied; the base value groups the sources by camera or photo. */
    public enum Source {
        /**
         * The name goes under source and the base under source_type. Each has its own put method,
         * so an event can carry either or both.
         */
        LIVE_CAM("livecam", "camera"),
        PHOTO_PICKER("photo_picker", "photo"),
        AI_TRANSFER("ai_transfer", "camera"),
        BARCODE_SCAN("barcode_scan", "camera"),
        SHADE_FINDER_CAM("shadefinder_cam", "camera"),
        CM_GENERIC("cm_generic", "camera");

        private final String name;
        private final String base;

        Source(String name, String base) {
            this.name = name;
            this.base = base;
        }

        void putInto(Map<String, String> params) {
            params.put("source", name);
        }

        void putBaseInto(Map<String, String> params) {
            params.put("source_type", base);
        }
    }

    /** Whether the look applied came from the user's favourites. */
    public enum FavoriteUse {
        NO("no"),
        MY_LOOK("my_look"),
        PF_LOOK("pf_look");

        private final String value;

        FavoriteUse(String value) {
            this.value = value;
        }
    }

    /** The source set for the current session; resetSource returns to it. */
    private static Source sessionSource = Source.PHOTO_PICKER;
    /**
     * Events read source. sessionSource keeps the last value passed to setSource, so a one-off
     * value assigned to source inside the package can be undone with resetSource.
     */
    static Source source = Source.PHOTO_PICKER;
    private static boolean applied;
    private static boolean intensityAdjusted;
    private static String inputJson;

    private YMKFeatures.EventFeature feature;

    YMKApplyBaseEvent(String name, YMKFeatures.EventFeature feature) {
        super(name);
        this.feature = feature;
    }

    void setFeature(YMKFeatures.EventFeature feature) {
        this.feature = feature;
    }

    /** The feature and look the event is about; called once the subclass has set its own keys. */
    void initParams() {
        // A null feature leaves the feature key out; the look keys are always put.
        if (feature != null) {
            params.put("feature", feature.getFeatureName());
        }
        params.put("look_guid", EventHelper.getLookId());
        params.put("look_name", EventHelper.getLookLabel());
        // Locale.US keeps the lowercased name the same whatever the device language is.
        params.put("look_source", EventHelper.getLookSource().name().toLowerCase(java.util.Locale.US));
        params.put("cam_type", EventHelper.getCamTypeName());
    }

    /** The state of the user's edits, at the time the event is built. */
    void putDefaultParams() {
        // The flags are read when buildEvent runs, not when the event was created, so marks made
        // in between count.
        params.put("is_applied", getYesOrNo(applied));
        params.put("intensity_adjusted", getYesOrNo(intensityAdjusted));
    }

    /** Called when the event is built; subclasses add their version after the defaults. */
    void updateParams() {
        putDefaultParams();
    }

    /**
     * Returns this so the call can be chained.
     */
    public YMKApplyBaseEvent buildEvent() {
        updateParams();
        return this;
    }

    /** The effect JSON the photo was opened with, if any, to tell what the user changed. */
    static String getInputJson() {
        return inputJson;
    }

    public static void setSource(Source source) {
        sessionSource = source;
        YMKApplyBaseEvent.source = source;
    }

    /** Back to the source set for the session, after a one-off source such as a scanned barcode. */
    public static void resetSource() {
        // Only source changes; sessionSource keeps its value.
        source = sessionSource;
    }

    /** The user applied or changed an effect. */
    public static void markApplied() {
        applied = true;
    }

    /** The user moved an intensity slider. */
    public static void markIntensityAdjusted() {
        intensityAdjusted = true;
    }

    /** A new editing session: no edits yet, and the source back to the photo picker. */
    public static void reset() {
        applied = false;
        intensityAdjusted = false;
        inputJson = null;
        // setSource also sets sessionSource, so after reset the photo picker is the session source
        // as well.
        setSource(Source.PHOTO_PICKER);
    }

    private static String keyOf(YMKFeatures.EventFeature feature, String suffix) {
        // Keys take the form "<feature name>_<suffix>", e.g. a feature named "lipstick" gives
        // "lipstick_intensity".
        return feature.getFeatureName() + "_" + suffix;
    }

    /** Puts the sku, pattern, palette and intensity of the edited item under the feature's keys. */
    public static void fillEditData(YMKFeatures.EventFeature feature, DataEditCenter.DataEditItem item, YMKApplyBaseEvent e) {
        // If any argument is null, nothing is put.
        if (feature == null || item == null || e == null) {
            return;
        }
        putIfSet(e.params, keyOf(feature, "sku_guid"), item.getSkuGuid());
        putIfSet(e.params, keyOf(feature, "pattern_guid"), item.getPatternGuid());
        putIfSet(e.params, keyOf(feature, "palette_guid"), item.getPaletteGuid());
        // Intensity is always put. The guids are left out when they are null or empty.
        e.params.put(keyOf(feature, "intensity"), String.valueOf(item.getIntensity()));
    }

    /** fillEditData for each item, for features made of several items (e.g. contour and highlight). */
    public static void setItems(YMKFeatures.EventFeature feature, List<DataEditCenter.DataEditItem> items, YMKApplyBaseEvent e) {
        // A null list puts nothing. A null item inside the list is skipped by fillEditData.
        if (items == null) {
            return;
        }
        // All items write under the same feature keys, so a later item overwrites an earlier one.
        // A guid that a later item leaves empty keeps the earlier item's value.
        for (DataEditCenter.DataEditItem item : items) {
            fillEditData(feature, item, e);
        }
    }

    static void putToggleParams(YMKFeatures.EventFeature feature, Boolean on, YMKApplyBaseEvent e) {
        // A null Boolean means unknown and leaves the key out.
        if (feature != null && on != null) {
            e.params.put(keyOf(feature, "toggle"), getYesOrNo(on));
        }
    }

    static void putIntensityParams(YMKFeatures.EventFeature feature, int intensity, YMKApplyBaseEvent e) {
        if (feature != null) {
            // This writes the same key as fillEditData, so whichever of the two runs last wins.
            e.params.put(keyOf(feature, "intensity"), String.valueOf(intensity));
        }
    }

    private static void putIfSet(Map<String, String> params, String key, Object value) {
        // The string form is checked, so a value whose toString is empty is left out too.
        if (value != null && !String.valueOf(value).isEmpty()) {
            params.put(key, String.valueOf(value));
        }
    }
}
