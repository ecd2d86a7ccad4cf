package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter;

import com.cyberlink.youcammakeup.jniproxy.NativeMakeupParams;
import com.pf.makeupcam.camera.HairDyeParams;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSaveEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;

/**
 * The editing state of the current photo or camera session: the makeup item set for each
 * {@link BeautyMode} (sku, pattern, palette, colours, intensity), the accessories, the wig, and the
 * levels of the beautifier features. A copy made with {@link #DataEditCenter(DataEditCenter)} can be
 * changed without touching the source.
 */
public class DataEditCenter {

    /**
     * Each mode holds at most one item. EnumMap keeps modes in declaration order, which
     * getEffectList follows, and rejects a null mode. setItem never stores a null value.
     */
    private final Map<BeautyMode, DataEditItem> items = new EnumMap<>(BeautyMode.class);
    /**
     * A mode's key counts for hasMode and hasEditData even at level 0. isApplied also needs a
     * level above 0.
     */
    private final Map<BeautyMode, Float> beautifyLevels = new EnumMap<>(BeautyMode.class);
    /**
     * This is never null, because setLookGuid turns null into an empty guid.
     */
    private String lookGuid = "";
    /** The intensity of the whole look; NO_INTENSITY (and below) means none is set. */
    public static final int NO_INTENSITY = -1000;
    /** The intensity of a look worn as it is defined. */
    public static final int FULL_INTENSITY = 100;
    /**
     * The intensity starts unset; getLook sets FULL_INTENSITY.
     */
    private int lookIntensity = NO_INTENSITY;
    private boolean blemishRemoval;
    private boolean redEyeRemoval;
    /**
     * Every setter of makeup, levels, removals, look and skin tone raises this flag. The camera
     * and session setters leave it alone, and only setModified lowers it.
     */
    private boolean modified;
    private boolean saveToLook;
    private int skinToneLevel;
    private boolean makeupModeEnabled;
    private int faceTrackingMode;

    public DataEditCenter() {
    }

    /** Copies the state of another center; the items are copied, so the copy can be edited alone. */
    public DataEditCenter(DataEditCenter other) {
        // A null source gives an empty center, the same as the no-argument constructor.
        if (other == null) {
            return;
        }
        for (Map.Entry<BeautyMode, DataEditItem> e : other.items.entrySet()) {
            // Each item is copied through its own copy(), so the copy keeps the item's class and
            // can be edited without touching the source.
            items.put(e.getKey(), e.getValue() == null ? null : e.getValue().copy());
        }
        beautifyLevels.putAll(other.beautifyLevels);
        lookGuid = other.lookGuid;
        lookIntensity = other.lookIntensity;
        blemishRemoval = other.blemishRemoval;
        redEyeRemoval = other.redEyeRemoval;
        modified = other.modified;
        saveToLook = other.saveToLook;
        skinToneLevel = other.skinToneLevel;
        makeupModeEnabled = other.makeupModeEnabled;
        faceTrackingMode = other.faceTrackingMode;
        // The highlight lives outside the item map, so it is copied on its own. ColorItem.copy
        // returns a ColorItem.
        highlight = other.highlight == null ? null : (ColorItem) other.highlight.copy();
        faceIndex = other.faceIndex;
        liveMode = other.liveMode;
        previewMode = other.previewMode;
        fromQuickLaunch = other.fromQuickLaunch;
        tryLookSkuGuid = other.tryLookSkuGuid;
        // The extra data object is shared, not copied. The copy starts active and with no save
        // event, whatever the source holds.
        extraData = other.extraData;
        // The mirror state object is final and belongs to each center, so only its flag is copied.
        mirrorState.mirrored = other.mirrorState.mirrored;
    }

    // ---- the makeup items, one per mode ----

    public DataEditItem getItem(BeautyMode mode) {
        return items.get(mode);
    }

    /**
     * Null removes the mode's item. Any call marks the center modified, even when the item is the
     * one already set.
     */
    public void setItem(BeautyMode mode, DataEditItem item) {
        if (item == null) {
            items.remove(mode);
        } else {
            items.put(mode, item);
        }
        modified = true;
    }

    public boolean hasMode(BeautyMode mode) {
        // What makes a mode present differs by mode. An item counts here even when it has nothing
        // to apply; see isApplied for that.
        switch (mode) {
            case BLEMISH_REMOVAL:
                return blemishRemoval;
            case RED_EYE_REMOVAL:
                return redEyeRemoval;
            case FACE_CONTOUR:
                // The face contour also counts when only its highlight is set.
                return items.get(mode) != null || highlight != null;
            default:
                return items.get(mode) != null || beautifyLevels.containsKey(mode);
        }
    }

    /** The modes that hold an item, an accessory or a beautifier level. */
    public List<BeautyMode> getBeautyModes() {
        // The modes come in the order of BeautyMode.values(), whatever order they were set in.
        List<BeautyMode> modes = new ArrayList<>();
        for (BeautyMode mode : BeautyMode.values()) {
            if (hasMode(mode)) {
                modes.add(mode);
            }
        }
        return modes;
    }

    private <T> T typed(BeautyMode mode, Class<T> type) {
        DataEditItem item = items.get(mode);
        // A missing or differently typed item gives null; for example, getEyeShadow returns null
        // while the eye shadow mode holds a plain DataEditItem.
        return type.isInstance(item) ? type.cast(item) : null;
    }

    public DataEditItem getEyeLiner() {
        return items.get(BeautyMode.EYE_LINES);
    }

    public void setEyeLiner(DataEditItem item) {
        setItem(BeautyMode.EYE_LINES, item);
    }

    public DataEditItem getEyeLashes() {
        return items.get(BeautyMode.EYE_LASHES);
    }

    public void setEyelash(DataEditItem item) {
        setItem(BeautyMode.EYE_LASHES, item);
    }

    public DataEditItem getBlush() {
        return items.get(BeautyMode.BLUSH);
    }

    public void setBlush(DataEditItem item) {
        setItem(BeautyMode.BLUSH, item);
    }

    public EyeShadowItem getEyeShadow() {
        return typed(BeautyMode.EYE_SHADOW, EyeShadowItem.class);
    }

    public void setEyeShadow(EyeShadowItem item) {
        setItem(BeautyMode.EYE_SHADOW, item);
    }

    public LipstickItem getLipstick() {
        return typed(BeautyMode.LIP_STICK, LipstickItem.class);
    }

    public void setLipstick(LipstickItem item) {
        setItem(BeautyMode.LIP_STICK, item);
    }

    public StyleDescriptor getEyebrow() {
        return typed(BeautyMode.EYE_BROW, StyleDescriptor.class);
    }

    /** The eyebrow style; {@link #getEyebrow()}. */
    public StyleDescriptor getStyle() {
        return getEyebrow();
    }

    /** The eyebrow, whichever form it was set in. */
    public StyleItem getStyleItem() {
        // This is non-null for a StyleItem and for a StyleDescriptor, whereas getEyebrow needs a
        // StyleDescriptor.
        return typed(BeautyMode.EYE_BROW, StyleItem.class);
    }

    public void setEyebrow(StyleItem item) {
        setItem(BeautyMode.EYE_BROW, item);
    }

    public EyeContactItem getEyeContact() {
        // EyeContactItem and EditData both extend ColorInfo but not each other. At most one of
        // getEyeContact and getEditData is non-null, and getColorInfo returns either.
        return typed(BeautyMode.EYE_CONTACT, EyeContactItem.class);
    }

    public FoundationData getFoundationData() {
        return typed(BeautyMode.SKIN_TONER, FoundationData.class);
    }

    public void setFoundationData(FoundationData item) {
        setItem(BeautyMode.SKIN_TONER, item);
    }

    public HairDyeItem getHairDye() {
        return typed(BeautyMode.HAIR_DYE, HairDyeItem.class);
    }

    public void setHairDye(HairDyeItem item) {
        setItem(BeautyMode.HAIR_DYE, item);
    }

    public DoubleEyelidUnit getDoubleEyelid() {
        return typed(BeautyMode.DOUBLE_EYELID, DoubleEyelidUnit.class);
    }

    public void setDoubleEyelid(DoubleEyelidUnit item) {
        setItem(BeautyMode.DOUBLE_EYELID, item);
    }

    /** The face contour holds two colour items: the contour (dark) one and the highlight one. */
    public ColorItem getContour() {
        return typed(BeautyMode.FACE_CONTOUR, ColorItem.class);
    }

    public void setContour(ColorItem item) {
        setItem(BeautyMode.FACE_CONTOUR, item);
    }

    public ColorItem getHighlight() {
        return highlight;
    }

    public void setHighlight(ColorItem item) {
        // Null clears the highlight, and the center is marked modified either way.
        highlight = item;
        modified = true;
    }

    /**
     * The highlight is kept outside the item map. getEffectList, getCurrentState, buildGuidMap and
     * the consultation modes never see it; getSkuIds adds it right after the contour.
     */
    private ColorItem highlight;

    /** The eye colour (contact lens) item, whichever form it was set in. */
    public ColorInfo getColorInfo() {
        return typed(BeautyMode.EYE_CONTACT, ColorInfo.class);
    }

    public void setColorInfo(ColorInfo info) {
        setItem(BeautyMode.EYE_CONTACT, info);
    }

    /** The eye colour edit data of the photo editor, or null when the eye colour was set otherwise. */
    public EditData getEditData() {
        return typed(BeautyMode.EYE_CONTACT, EditData.class);
    }

    /** The face art patterns, whichever form they were set in. */
    public PatternItem getFaceArt() {
        // ItemSet and FacePaintData both extend PatternItem, so this returns either one, while
        // getFacePaintData returns only the latter.
        return typed(BeautyMode.FACE_ART, PatternItem.class);
    }

    public void setFaceArt(ItemSet faceArt) {
        // Null removes the face art.
        setItem(BeautyMode.FACE_ART, faceArt);
    }

    /** The face art as the photo editor's face paint panel sets it, or null when set otherwise. */
    public FacePaintData getFacePaintData() {
        return typed(BeautyMode.FACE_ART, FacePaintData.class);
    }

    public void setFacePaintData(FacePaintData data) {
        setItem(BeautyMode.FACE_ART, data);
    }

    public Params getWig() {
        return typed(BeautyMode.WIG, Params.class);
    }

    public void setWig(Params wig) {
        setItem(BeautyMode.WIG, wig);
    }

    // ---- accessories ----

    private <T extends EditorState> T accessory(BeautyMode mode, Class<T> type) {
        // This is the same lookup as typed; the bound only limits accessory getters to EditorState
        // types.
        return typed(mode, type);
    }

    private void setAccessory(BeautyMode mode, EditorState state) {
        setItem(mode, state);
    }

    public EyeWearState getEyeWearState() {
        return accessory(BeautyMode.EYE_WEAR, EyeWearState.class);
    }

    public void setEyeWearState(EyeWearState state) {
        setAccessory(BeautyMode.EYE_WEAR, state);
    }

    public HairBandEditRequest getHairBandState() {
        return accessory(BeautyMode.HAIR_BAND, HairBandEditRequest.class);
    }

    public void setHairBand(HairBandEditRequest state) {
        setAccessory(BeautyMode.HAIR_BAND, state);
    }

    public NecklaceEditRequest getNecklaceState() {
        return accessory(BeautyMode.NECKLACE, NecklaceEditRequest.class);
    }

    public void setNecklace(NecklaceEditRequest state) {
        setAccessory(BeautyMode.NECKLACE, state);
    }

    public EarringsState getEarringsState() {
        return accessory(BeautyMode.EARRINGS, EarringsState.class);
    }

    public void setEarringsState(EarringsState state) {
        setAccessory(BeautyMode.EARRINGS, state);
    }

    public HatState getHatState() {
        return accessory(BeautyMode.HAT, HatState.class);
    }

    public void setHatState(HatState state) {
        setAccessory(BeautyMode.HAT, state);
    }

    // ---- beautifier levels ----

    private float level(BeautyMode mode) {
        Float v = beautifyLevels.get(mode);
        // An unset level reads as 0, the same as a level set to 0; hasMode tells the two apart.
        return v == null ? 0 : v;
    }

    private void setLevel(BeautyMode mode, float value) {
        beautifyLevels.put(mode, value);
        modified = true;
    }

    public float getSkinSmooth() {
        return level(BeautyMode.SKIN_SMOOTHER);
    }

    public void setSkinSmooth(float value) {
        setLevel(BeautyMode.SKIN_SMOOTHER, value);
    }

    public float getEyeBagRemoval() {
        return level(BeautyMode.EYE_BAG_REMOVAL);
    }

    public void setEyeBagRemoval(float value) {
        setLevel(BeautyMode.EYE_BAG_REMOVAL, value);
    }

    public float getShineRemoval() {
        return level(BeautyMode.SHINE_REMOVAL);
    }

    public void setShineRemoval(float value) {
        setLevel(BeautyMode.SHINE_REMOVAL, value);
    }

    public int getEyeEnlarger() {
        // Levels are stored as floats, and the int getters truncate toward zero, so 2.9 reads as 2
        // and -2.9 as -2. Levels set through the int setters come back unchanged.
        return (int) level(BeautyMode.EYE_ENLARGER);
    }

    public void setEyeEnlarger(int value) {
        setLevel(BeautyMode.EYE_ENLARGER, value);
    }

    public int getEyeSparkle() {
        return (int) level(BeautyMode.EYE_SPARKLE);
    }

    public void setEyeSparkle(int value) {
        setLevel(BeautyMode.EYE_SPARKLE, value);
    }

    public int getFaceReshaper() {
        return (int) level(BeautyMode.FACE_RESHAPER);
    }

    public void setFaceReshaper(int value) {
        setLevel(BeautyMode.FACE_RESHAPER, value);
    }

    public int getTeethWhiten() {
        return (int) level(BeautyMode.TEETH_WHITENER);
    }

    public void setTeethWhiten(int value) {
        setLevel(BeautyMode.TEETH_WHITENER, value);
    }

    public int getNoseContour() {
        return (int) level(BeautyMode.CONTOUR_NOSE);
    }

    public void setNoseContour(int value) {
        setLevel(BeautyMode.CONTOUR_NOSE, value);
    }

    public Boolean getBlemishRemoval() {
        // The value is autoboxed from the primitive field, so it is never null.
        return blemishRemoval;
    }

    public void setBlemishRemoval(boolean on) {
        blemishRemoval = on;
        modified = true;
    }

    public Boolean getRedEyeRemoval() {
        return redEyeRemoval;
    }

    public void setRedEyeRemoval(boolean on) {
        redEyeRemoval = on;
        modified = true;
    }

    // ---- the look ----

    public String getLookGuid() {
        return lookGuid;
    }

    public void setLookGuid(String lookGuid) {
        // Null is kept as an empty guid.
        this.lookGuid = lookGuid == null ? "" : lookGuid;
        modified = true;
    }

    public int getIntensity() {
        return lookIntensity;
    }

    public void setIntensity(int lookIntensity) {
        // The value is taken as given, with no range check.
        this.lookIntensity = lookIntensity;
        modified = true;
    }

    /** Whether this state is to be kept with the look when saved. */
    public boolean isSaveToLook() {
        return saveToLook;
    }

    public void setSaveToLook(boolean saveToLook) {
        // This does not mark the center modified. Neither do the camera mode, face tracking and
        // session setters.
        this.saveToLook = saveToLook;
    }

    /** The camera's skin tone level. */
    public int getSkinToneLevel() {
        return skinToneLevel;
    }

    public void setSkinToneLevel(int skinToneLevel) {
        this.skinToneLevel = skinToneLevel;
        modified = true;
    }

    /** Whether the camera applies makeup at all. */
    public boolean isMakeupModeEnabled() {
        return makeupModeEnabled;
    }

    public void setMakeupModeEnabled(boolean makeupModeEnabled) {
        this.makeupModeEnabled = makeupModeEnabled;
    }

    /** The camera's face tracking mode. */
    public int getFaceTrackingMode() {
        return faceTrackingMode;
    }

    public void setFaceTrackingMode(int faceTrackingMode) {
        this.faceTrackingMode = faceTrackingMode;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** Whether the center holds anything to apply. */
    public boolean hasEditData() {
        // Any item, level or flag that is present counts, even an item with nothing to apply or a
        // level of 0.
        return !items.isEmpty() || !beautifyLevels.isEmpty() || highlight != null
                || blemishRemoval || redEyeRemoval;
    }

    /** A copy of this center that can be edited alone. */
    public DataEditCenter getCopy() {
        return new DataEditCenter(this);
    }

    /**
     * Takes from another center the settings a look does not bring: the skin smoothing when
     * {@code copySmooth}, and the double eyelid when {@code copyDoubleEyelid}.
     */
    public void copySpecificSetting(DataEditCenter source, boolean copySmooth, boolean copyDoubleEyelid) {
        if (source == null) {
            return;
        }
        // Only a level the source actually holds is taken, so an unset source level does not
        // overwrite ours with 0.
        if (copySmooth && source.beautifyLevels.containsKey(BeautyMode.SKIN_SMOOTHER)) {
            setSkinSmooth(source.getSkinSmooth());
        }
        if (copyDoubleEyelid) {
            DoubleEyelidUnit unit = source.getDoubleEyelid();
            // The source's unit is copied, so the two centers do not share it. A source without
            // one removes ours.
            setDoubleEyelid(unit == null ? null : new DoubleEyelidUnit(unit));
        }
    }

    /**
     * Whether the mode is applied: a removal switched on or given a level, a beautifier level
     * above 0, or a makeup item or accessory with something to apply.
     */
    public boolean isApplied(BeautyMode mode) {
        switch (mode) {
            case BLEMISH_REMOVAL:
                return blemishRemoval;
            case RED_EYE_REMOVAL:
                return redEyeRemoval;
            case FACE_CONTOUR:
                // Either colour item of the contour is enough.
                return hasStyle(getContour()) || hasStyle(highlight);
            default:
                break;
        }
        // A level, when present, decides on its own, even if the mode also holds an item.
        if (beautifyLevels.containsKey(mode)) {
            return level(mode) > 0;
        }
        return hasStyle(items.get(mode));
    }

    /** The ids of the skus of the items set, each once, in the order of the modes. */
    public List<Long> getSkuIds() {
        List<Long> ids = new ArrayList<>();
        List<DataEditItem> all = new ArrayList<>();
        // Items are visited in mode order, with the highlight right after the contour, so the ids
        // come out in that order.
        for (BeautyMode mode : BeautyMode.values()) {
            all.add(items.get(mode));
            if (mode == BeautyMode.FACE_CONTOUR) {
                all.add(highlight);
            }
        }
        for (DataEditItem item : all) {
            if (item != null && item.getSku() != null) {
                Long id = item.getSku().getSkuId();
                // Duplicates are dropped by Long.equals, keeping the first position. Two modes
                // sharing one sku id give that id once, at the earlier mode's place.
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** The effects of the items set: for each mode its pattern and palette. */
    public YMKPrimitiveData.EffectList getEffectList() {
        YMKPrimitiveData.EffectList list = new YMKPrimitiveData.EffectList();
        // Entries follow EnumMap order. The highlight is not in the map, so it gives no effect.
        for (Map.Entry<BeautyMode, DataEditItem> e : items.entrySet()) {
            DataEditItem item = e.getValue();
            // Items with neither a pattern nor a palette are skipped.
            if (item != null && item.isAvailable()) {
                // Every effect gets sub type NONE and an empty last field.
                list.add(new YMKPrimitiveData.Effect(e.getKey(), ItemSubType.NONE, item.getPatternGuid(),
                        item.getPaletteGuid(), ""));
            }
        }
        return list;
    }

    /**
     * Sets, for each effect, the mode's item to the effect's pattern, palette and intensity (when it
     * gives one), keeping the sku and intensity of {@code base}'s item for that mode when there is one.
     */
    public void loadFrom(List<YMKPrimitiveData.Effect> effects, DataEditCenter base) {
        // Null effects leave the center unchanged.
        if (effects == null) {
            return;
        }
        for (YMKPrimitiveData.Effect effect : effects) {
            BeautyMode mode = effect.getBeautyMode();
            // base may be a different center from this one. Only its item for the mode is read,
            // and it is copied, so base stays as it was.
            DataEditItem from = base == null ? null : base.getItem(mode);
            // A look's own item is one of the app's styles (the template names no brand's SKU).
            DataEditItem item = from == null ? new DataEditItem(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2.PERFECT_SKU) : from.copy();
            // Pattern and palette always come from the effect. The colours are reloaded from the
            // palette and replace the base item's colours.
            item.setPatternGuid(effect.patternGuid);
            item.setPaletteGuid(effect.getGuid());
            item.setColors(PanelDataCenter.getColors(effect.getGuid()));
            // A negative effect intensity keeps the item's current intensity: the base item's, or
            // -1 for a new item.
            if (effect.getIntensity() >= 0) {
                item.setIntensity(effect.getIntensity());
            }
            // This marks the center modified. A later effect for the same mode replaces an earlier
            // one.
            setItem(mode, item);
        }
    }

    /**
     * The state of a look: {@code base}'s state (or an empty one) with the look's guid, at the look's
     * full intensity (its items at their own). The look's effects are set with {@link #loadFrom}.
     */
    public static DataEditCenter getLook(YMKPrimitiveData.LookData look, DataEditCenter base) {
        // base is copied, so it is left as it was. Modes the look has no effect for keep base's
        // items.
        DataEditCenter center = new DataEditCenter(base);
        // A null look gives an empty guid.
        center.setLookGuid(look == null ? "" : look.getGuid());
        center.setIntensity(FULL_INTENSITY);
        center.loadFrom(PanelDataCenter.getEffectsOfLook(look), base);
        return center;
    }

    /** Whether a mode's makeup can be taken on into the editor: the modes of a sku feature. */
    public static boolean isEditSupported(BeautyMode mode) {
        // Null and UNDEFINED are rejected before the feature type is read.
        return mode != null && mode != BeautyMode.UNDEFINED
                && mode.getFeatureType() != SkuBeautyMode.FeatureType.UNDEFINED;
    }

    /** Whether the mode's colours can be picked: the modes of a coloured sku feature. */
    public static boolean supportsColorPicker(BeautyMode mode) {
        // Null is rejected before getFeatureType is called.
        return mode != null && mode.getFeatureType() != SkuBeautyMode.FeatureType.UNDEFINED
                && mode.getFeatureType() != SkuBeautyMode.FeatureType.SKIN_CARE;
    }

    /** Whether an item (makeup, accessory, wig or face art) has something to apply. */
    public static boolean hasStyle(DataEditItem item) {
        // Null counts as nothing to apply. Otherwise the item's own isAvailable decides, which
        // face art and accessories override.
        return item != null && item.isAvailable();
    }

    // ---- the session this state belongs to ----

    /** The face index of no face chosen. */
    public static final int NO_FACE = -1000;
    private int faceIndex = NO_FACE;
    private boolean active = true;
    private boolean liveMode;
    private boolean previewMode;
    private boolean fromQuickLaunch;
    private String tryLookSkuGuid = "";
    private Object extraData;
    private YMKSaveEvent saveEvent;
    private final MirrorState mirrorState = new MirrorState();

    /** The image and face an edit applies to. */
    public static final class SessionInfo {
        public final long imageId;
        public final int faceIndex;

        /**
         * The constructor is package-private; elsewhere these come from getSessionInfo.
         */
        SessionInfo(long imageId, int faceIndex) {
            this.imageId = imageId;
            this.faceIndex = faceIndex;
        }
    }

    /** Whether the face being edited is shown mirrored. */
    public static final class MirrorState {
        private boolean mirrored;

        public boolean isMirrored() {
            return mirrored;
        }

        public void setMirrored(boolean mirrored) {
            this.mirrored = mirrored;
        }
    }

    /** The current image and the face of this state. */
    public SessionInfo getSessionInfo() {
        // The image id is read from the current status at each call, not kept here, so two calls
        // can name different images. Each call makes a new SessionInfo.
        return new SessionInfo(StatusManager.getCurrent().getImageId(), faceIndex);
    }

    public SessionInfo getFaceInfo() {
        return getSessionInfo();
    }

    public SessionInfo getFaceData() {
        return getSessionInfo();
    }

    public SessionInfo getImageInfo() {
        return getSessionInfo();
    }

    public SessionInfo getEditId() {
        return getSessionInfo();
    }

    public SessionInfo getSessionKey() {
        return getSessionInfo();
    }

    public SessionInfo getSkuSet() {
        return getSessionInfo();
    }

    public SessionInfo getExtraSettings() {
        return getSessionInfo();
    }

    /** The image being edited, or null when there is none. */
    public SessionInfo getImage() {
        // A negative image id counts as no image.
        return StatusManager.getCurrent().getImageId() < 0 ? null : getSessionInfo();
    }

    public int getFaceIndex() {
        return faceIndex;
    }

    public void setFaceIndex(int faceIndex) {
        this.faceIndex = faceIndex;
    }

    public MirrorState getMirrorState() {
        return mirrorState;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Whether this state is the live camera's: marked so, or the status came from the live camera. */
    public boolean isLiveMode() {
        // Either source is enough. setLiveMode(false) cannot turn this off while the status says
        // live camera.
        return liveMode || StatusManager.getCurrent().isFromLiveCamera();
    }

    public void setLiveMode(boolean liveMode) {
        this.liveMode = liveMode;
    }

    /** Whether this state only previews (nothing is kept): marked so, or the app is in preview mode. */
    public boolean isPreviewMode() {
        // Likewise, setPreviewMode(false) cannot override the app-wide preview setting.
        return previewMode || perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference
                .QuickLaunchPreferenceHelper.QuickLaunchDefaults.isPreviewMode();
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public boolean isFromQuickLaunch() {
        return fromQuickLaunch;
    }

    public void setFromQuickLaunch(boolean fromQuickLaunch) {
        this.fromQuickLaunch = fromQuickLaunch;
    }

    /** Whether the state may take part in a feature event: not while only previewing. */
    public boolean isFeatureEnabled() {
        // This is also false when the center holds nothing to apply.
        return !isPreviewMode() && hasEditData();
    }

    /** The guid of the sku of the look being tried, or "" when none. */
    public String getTryLookSkuGuid() {
        return tryLookSkuGuid;
    }

    public void setTryLookSkuGuid(String guid) {
        // Null is kept as an empty guid.
        tryLookSkuGuid = guid == null ? "" : guid;
    }

    /** Data a look brings along for its receiver, or null. */
    public Object getExtraData() {
        return extraData;
    }

    public void setExtraData(Object extraData) {
        this.extraData = extraData;
    }

    public YMKSaveEvent getSaveEvent() {
        return saveEvent;
    }

    public void setSaveEvent(YMKSaveEvent saveEvent) {
        this.saveEvent = saveEvent;
    }

    /** The item of the mode being edited; {@link #getEditItem()}. */
    public DataEditItem getItem() {
        // Unlike getItem(BeautyMode), the mode here is the status's current mode at the time of
        // the call.
        return getEditItem();
    }

    public void setItem(DataEditItem item) {
        setEditItem(item);
    }

    /** The item of the mode being edited (the status's current mode). */
    public DataEditItem getEditItem() {
        return items.get(StatusManager.getCurrent().getBeautyMode());
    }

    public void setEditItem(DataEditItem item) {
        // This goes through setItem, so null removes the current mode's item and the center is
        // marked modified.
        setItem(StatusManager.getCurrent().getBeautyMode(), item);
    }

    public void setWigParams(Params params) {
        setWig(params);
    }

    /** The makeup state of the session: this center. */
    public DataEditCenter getMakeupState() {
        return this;
    }

    /** The sku of the eye lashes set, or the no-sku metadata when none is set. */
    public SkuMetadata getEyelashSetting() {
        DataEditItem item = getEyeLashes();
        // This falls back to NO_SKU both when no eye lashes are set and when they have no sku.
        return item == null || item.getSku() == null
                ? perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2.NO_SKU
                : item.getSku();
    }

    /** The items set, by mode. */
    public Map<BeautyMode, DataEditItem> getCurrentState() {
        // The map is new, but the items are the same objects: editing one changes this center,
        // while removing entries does not. The highlight is not included.
        Map<BeautyMode, DataEditItem> state = new EnumMap<>(BeautyMode.class);
        state.putAll(items);
        return state;
    }

    /** For each mode with a sku: the mode's name plus {@code suffix}, to the sku's guid. */
    public Map<String, String> buildGuidMap(Map<BeautyMode, DataEditItem> state, String suffix) {
        // Only the given state is read, not this center's items. HashMap keeps no order.
        Map<String, String> map = new java.util.HashMap<>();
        for (Map.Entry<BeautyMode, DataEditItem> e : state.entrySet()) {
            DataEditItem item = e.getValue();
            // Items without a sku, or whose sku guid is empty, are left out.
            if (item != null && item.getSku() != null && !item.getSkuGuid().isEmpty()) {
                // Locale.US keeps the lower-casing independent of the device language. For
                // example, EYE_LINES with suffix "_guid" gives the key "eye_lines_guid".
                map.put(e.getKey().name().toLowerCase(java.util.Locale.US) + suffix, item.getSkuGuid());
            }
        }
        return map;
    }

    /** The modes a consultation shows: the sku modes that hold an item. */
    public List<BeautyMode> getConsultationModes() {
        List<BeautyMode> modes = new ArrayList<>();
        for (BeautyMode mode : getBeautyModes()) {
            // Modes present only through a level, a removal flag or the highlight are left out.
            if (isEditSupported(mode) && items.get(mode) != null) {
                modes.add(mode);
            }
        }
        return modes;
    }

    /** A copy holding only the consultation modes' items. */
    public DataEditCenter getConsultationCopy() {
        // The look guid, intensity and session fields are kept; only the makeup is cut down.
        DataEditCenter copy = new DataEditCenter(this);
        List<BeautyMode> keep = getConsultationModes();
        // The key set is a view, so retainAll removes the other modes' items from the copy's map.
        copy.items.keySet().retainAll(keep);
        copy.beautifyLevels.clear();
        copy.highlight = null;
        copy.blemishRemoval = false;
        copy.redEyeRemoval = false;
        return copy;
    }


    // =====================================================================================
    // The items
    // =====================================================================================

    /** One makeup item: its sku, the pattern and palette chosen, the colours and the intensity. */
    public static class DataEditItem {
        /**
         * The sku may be null, in which case getSkuGuid gives an empty guid.
         */
        private SkuMetadata sku;
        /**
         * The guid fields are never null, because every setter and constructor passes them through
         * nonNull.
         */
        private String patternGuid = "";
        private String paletteGuid = "";
        private String subPaletteGuid = "";
        private String styleGuid = "";
        private String skuSetGuid = "";
        private String skuItemGuid = "";
        /** Kept as ColorInfo (each of the colour types), so callers may read them as any of them. */
        private final List<YMKPrimitiveData.ColorInfo> colors = new ArrayList<>();
        /**
         * The intensity is -1 until set. loadFrom only overwrites it with an effect intensity of 0
         * or more.
         */
        private int intensity = -1;

        public DataEditItem() {
        }

        /**
         * Only the sku is set: all guids are empty, there are no colours, and the intensity is -1.
         */
        public DataEditItem(SkuMetadata sku) {
            this.sku = sku;
        }

        public DataEditItem(DataEditItem other) {
            if (other != null) {
                sku = other.sku;
                patternGuid = other.patternGuid;
                paletteGuid = other.paletteGuid;
                subPaletteGuid = other.subPaletteGuid;
                styleGuid = other.styleGuid;
                skuSetGuid = other.skuSetGuid;
                skuItemGuid = other.skuItemGuid;
                // The list is copied, but the colour objects are shared with the source.
                colors.addAll(other.colors);
                intensity = other.intensity;
            }
        }

        public DataEditItem(SkuMetadata sku, String patternGuid, String paletteGuid, String subPaletteGuid,
                            List<? extends YMKPrimitiveData.Color> colors, int intensity) {
            // This delegates with no style guid, which nonNull stores as empty.
            this(sku, patternGuid, paletteGuid, subPaletteGuid, null, colors, intensity);
        }

        public DataEditItem(SkuMetadata sku, String patternGuid, String paletteGuid, String subPaletteGuid,
                            String styleGuid, List<? extends YMKPrimitiveData.Color> colors, int intensity) {
            this.sku = sku;
            this.patternGuid = nonNull(patternGuid);
            this.paletteGuid = nonNull(paletteGuid);
            this.subPaletteGuid = nonNull(subPaletteGuid);
            this.styleGuid = nonNull(styleGuid);
            // This goes through setColors, so every colour is stored as a ColorInfo.
            setColors(colors);
            this.intensity = intensity;
        }

        /** A copy of the same class, for {@link DataEditCenter#DataEditCenter(DataEditCenter)}. */
        DataEditItem copy() {
            // Subclasses override this to copy their own fields. A subclass without its own
            // override is copied as its nearest overriding ancestor.
            return new DataEditItem(this);
        }

        public SkuMetadata getSku() {
            return sku;
        }

        /** The item's sku, {@code SkuManager2.NO_SKU} when the item has none chosen. */
        public SkuMetadata getSkuStatus() {
            return sku;
        }

        public void setSku(SkuMetadata sku) {
            this.sku = sku;
        }

        /** The guid of the sku, or "" without one. */
        public String getSkuGuid() {
            return sku == null ? "" : sku.getGuid();
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public void setPatternGuid(String patternGuid) {
            this.patternGuid = nonNull(patternGuid);
        }

        /** The pattern the item applies, or null when it has none. */
        public YMKPrimitiveData.Pattern getPattern() {
            // An empty guid gives null without a lookup.
            return patternGuid.isEmpty() ? null : PanelDataCenter.getPattern(patternGuid);
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public void setPaletteGuid(String paletteGuid) {
            this.paletteGuid = nonNull(paletteGuid);
        }

        public String getSubPaletteGuid() {
            return subPaletteGuid;
        }

        public void setSubPaletteGuid(String subPaletteGuid) {
            this.subPaletteGuid = nonNull(subPaletteGuid);
        }

        public String getStyleGuid() {
            return styleGuid;
        }

        void setStyleGuid(String styleGuid) {
            this.styleGuid = nonNull(styleGuid);
        }

        public String getSkuSetGuid() {
            return skuSetGuid;
        }

        public void setSkuSetGuid(String skuSetGuid) {
            this.skuSetGuid = nonNull(skuSetGuid);
        }

        /** The guid of the sku's item (its shade) the item applies, or "" when none is known. */
        public String getSkuItemGuid() {
            return skuItemGuid;
        }

        void setSkuItemGuid(String skuItemGuid) {
            this.skuItemGuid = nonNull(skuItemGuid);
        }

        /** The colours, as the colour type the caller reads them as (Color, MakeupColor or ColorInfo). */
        @SuppressWarnings("unchecked")
        public <T extends YMKPrimitiveData.Color> List<T> getColors() {
            // This returns the item's own list, not a copy. Every element is a ColorInfo, so T
            // must be a type ColorInfo can be assigned to, or reading an element throws
            // ClassCastException.
            return (List<T>) (List<?>) colors;
        }

        public void setColors(List<? extends YMKPrimitiveData.Color> colors) {
            // The list is cleared first, so null or an empty list leaves no colours.
            this.colors.clear();
            if (colors != null) {
                for (YMKPrimitiveData.Color color : colors) {
                    // ColorInfo instances are kept as they are; any other Color is wrapped in a
                    // new ColorInfo.
                    this.colors.add(color instanceof YMKPrimitiveData.ColorInfo ? (YMKPrimitiveData.ColorInfo) color
                            : new YMKPrimitiveData.ColorInfo(color));
                }
            }
        }

        /** Sets one colour, replacing the others. */
        public void setColor(YMKPrimitiveData.Color color) {
            // Null clears all colours.
            setColors(color == null ? null : Collections.singletonList(color));
        }

        /** The first colour, or null without colours. */
        public YMKPrimitiveData.Color getColor() {
            return colors.isEmpty() ? null : colors.get(0);
        }

        public int getIntensity() {
            return intensity;
        }

        public void setIntensity(int intensity) {
            this.intensity = intensity;
        }

        /** Whether the item has something to apply: a pattern or a palette. */
        public boolean isAvailable() {
            // Sku, colours and intensity play no part here. Subclasses with other content override
            // this.
            return !patternGuid.isEmpty() || !paletteGuid.isEmpty();
        }

        /** Whether both items apply the same thing: sku, pattern, palette, colours and intensity. */
        public boolean isSame(DataEditItem o) {
            if (o == null) {
                return false;
            }
            if (o == this) {
                return true;
            }
            // Skus are compared by guid, so two items without a sku match. Sub-palette, style, sku
            // set and sku item guids, the class and subclass fields are not compared.
            if (!getSkuGuid().equals(o.getSkuGuid()) || !patternGuid.equals(o.patternGuid)
                    || !paletteGuid.equals(o.paletteGuid) || intensity != o.intensity || colors.size() != o.colors.size()) {
                return false;
            }
            for (int i = 0; i < colors.size(); i++) {
                YMKPrimitiveData.Color a = colors.get(i);
                YMKPrimitiveData.Color b = o.colors.get(i);
                // Two null colours match, but one null does not. Otherwise only getColorValue is
                // compared, in list order.
                if (a == null ? b != null : b == null || a.getColorValue() != b.getColorValue()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Null becomes an empty string, so the guid fields can be compared and tested with isEmpty
     * without null checks.
     */
    static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** An item that also has an intensity of its own kind, such as the foundation's. */
    public static class MakeupItem extends DataEditItem {
        public MakeupItem() {
        }

        public MakeupItem(SkuMetadata sku) {
            super(sku);
        }

        public MakeupItem(DataEditItem other) {
            super(other);
        }

        public MakeupItem(SkuMetadata sku, String patternGuid, String paletteGuid,
                          List<? extends YMKPrimitiveData.Color> colors, int intensity) {
            super(sku, patternGuid, paletteGuid, null, colors, intensity);
        }

        @Override
        DataEditItem copy() {
            return new MakeupItem(this);
        }
    }

    public static class MakeupData extends MakeupItem {
        public MakeupData() {
        }

        public MakeupData(SkuMetadata sku) {
            super(sku);
        }

        public MakeupData(DataEditItem other) {
            super(other);
        }

        public MakeupData(SkuMetadata sku, String patternGuid, String paletteGuid,
                          List<? extends YMKPrimitiveData.Color> colors, int intensity) {
            super(sku, patternGuid, paletteGuid, colors, intensity);
        }

        @Override
        DataEditItem copy() {
            return new MakeupData(this);
        }
    }

    /** The foundation (skin toner): a colour item with its intensity mode. */
    public static class FoundationData extends MakeupData {
        /**
         * This is never null, because null is replaced by NORMAL.
         */
        private YMKPrimitiveData.FoundationIntensityMode intensityMode = YMKPrimitiveData.FoundationIntensityMode.NORMAL;

        public FoundationData(SkuMetadata sku) {
            super(sku);
        }

        public FoundationData(SkuMetadata sku, String patternGuid, String paletteGuid,
                              List<? extends YMKPrimitiveData.Color> colors,
                              YMKPrimitiveData.FoundationIntensityMode intensityMode) {
            // The plain intensity starts at -1; the intensity mode is kept instead.
            super(sku, patternGuid, paletteGuid, colors, -1);
            setIntensityMode(intensityMode);
        }

        public FoundationData(FoundationData other) {
            super(other);
            intensityMode = other.intensityMode;
        }

        @Override
        DataEditItem copy() {
            return new FoundationData(this);
        }

        public YMKPrimitiveData.FoundationIntensityMode getIntensityMode() {
            return intensityMode;
        }

        public void setIntensityMode(YMKPrimitiveData.FoundationIntensityMode intensityMode) {
            this.intensityMode = intensityMode == null ? YMKPrimitiveData.FoundationIntensityMode.NORMAL : intensityMode;
        }
    }

    public static class SkinTonerItem extends FoundationData {
        public SkinTonerItem(SkuMetadata sku, String patternGuid, String paletteGuid,
                             List<? extends YMKPrimitiveData.Color> colors,
                             YMKPrimitiveData.FoundationIntensityMode intensityMode) {
            super(sku, patternGuid, paletteGuid, colors, intensityMode);
        }

        public SkinTonerItem(SkinTonerItem other) {
            super(other);
        }

        @Override
        DataEditItem copy() {
            return new SkinTonerItem(this);
        }
    }

    /** A colour item of the face contour (contour or highlight). */
    public static class ColorItem extends MakeupData {
        /**
         * The index stays 0 unless a constructor sets it. getIntensity and getColorShadeId read
         * the colour at this index.
         */
        private int colorIndex;
        /** The colours of the item as the palette gives them, before the user's changes. */
        private final List<YMKPrimitiveData.Color> sourceColors = new ArrayList<>();
        /** The index, in the colours, of the second colour (the contour one of a two-colour item). */
        private int secondaryIndex;

        public ColorItem() {
        }

        /**
         * A contour or highlight colour of the camera: the colours applied and the palette's own
         * colours, the intensity, and the indexes of the first and second colour applied.
         */
        public ColorItem(SkuMetadata sku, String patternGuid, String paletteGuid,
                         List<? extends YMKPrimitiveData.Color> colors, List<? extends YMKPrimitiveData.Color> sourceColors,
                         int intensity, int primaryIndex, int secondaryIndex) {
            super(sku, patternGuid, paletteGuid, colors, intensity);
            // The source colours are kept as the caller's objects; only the list is new.
            if (sourceColors != null) {
                this.sourceColors.addAll(sourceColors);
            }
            this.colorIndex = primaryIndex;
            this.secondaryIndex = secondaryIndex;
        }

        public List<YMKPrimitiveData.Color> getSourceColors() {
            // Each call returns a new list, but the colour objects are shared.
            return new ArrayList<>(sourceColors);
        }

        public int getSecondaryIndex() {
            return secondaryIndex;
        }

        /**
         * A contour or highlight colour: the palette's colours, the sku item and sku set they come
         * from, the intensity, and the index of the colour applied.
         */
        public ColorItem(SkuMetadata sku, String patternGuid, String paletteGuid,
                         List<? extends YMKPrimitiveData.Color> colors, String skuItemGuid, String skuSetGuid,
                         int intensity, int colorIndex) {
            super(sku, patternGuid, paletteGuid, colors, intensity);
            setSkuItemGuid(skuItemGuid);
            setSkuSetGuid(skuSetGuid);
            this.colorIndex = colorIndex;
        }

        /** The index, in the colours, of the colour applied. */
        /** The shade id of the chosen colour: the id of the palette's colour at the colour index, "" when there is none. */
        public String getColorShadeId() {
            final List<YMKPrimitiveData.Color> colors = PanelDataCenter.getPalette(getPaletteGuid()).getColors();
            // An index out of range, negative or too large, gives an empty id. The palette is
            // looked up on every call.
            return colorIndex >= 0 && colorIndex < colors.size() ? String.valueOf(colors.get(colorIndex).getId()) : "";
        }

        public int getColorIndex() {
            return colorIndex;
        }

        /** The strength of the colour applied, which the panels keep in the colour at the colour index. */
        @Override
        public int getIntensity() {
            final List<YMKPrimitiveData.Color> colors = getColors();
            // When the index is in range the stored intensity is not used. With colorIndex 1 and
            // two colours, the second colour's intensity is returned, whatever setIntensity
            // stored. An index out of range falls back to the stored value.
            return colorIndex >= 0 && colorIndex < colors.size() ? colors.get(colorIndex).getIntensity() : super.getIntensity();
        }

        /** The index, in the colours, of the colour selected (the one applied). */
        public int getSelectedIndex() {
            return colorIndex;
        }

        public ColorItem(SkuMetadata sku, String patternGuid, String paletteGuid,
                         List<? extends YMKPrimitiveData.Color> colors, int intensity) {
            // The colour index and the secondary index stay 0.
            super(sku, patternGuid, paletteGuid, colors, intensity);
        }

        public ColorItem(DataEditItem other) {
            super(other);
            // Copied from a non-ColorItem, the index starts at 0 with no source colours.
            if (other instanceof ColorItem) {
                colorIndex = ((ColorItem) other).colorIndex;
                sourceColors.addAll(((ColorItem) other).sourceColors);
                secondaryIndex = ((ColorItem) other).secondaryIndex;
            }
        }

        @Override
        DataEditItem copy() {
            return new ColorItem(this);
        }
    }

    /** The eye colour edit data of the photo editor: an item with the size of the lens. */
    public static class EditData extends ColorInfo {
        public EditData(SkuMetadata sku, String patternGuid, String paletteGuid,
                        List<? extends YMKPrimitiveData.Color> colors, float intensity, float size) {
            // The float intensity is truncated to an int, so 55.9 becomes 55. The size is kept as
            // the lens radius.
            super(sku, patternGuid, paletteGuid, colors, (int) intensity);
            setRadius(size);
        }

        public EditData(EditData other) {
            // ColorInfo's copy constructor also copies the radius, so the size survives copying.
            super(other);
        }

        @Override
        DataEditItem copy() {
            return new EditData(this);
        }

        public float getSize() {
            return getRadius();
        }

        public void setSize(float size) {
            setRadius(size);
        }
    }

    /** The eye colour item of the camera, with its eye contact mode. */
    public static class EyeContactItem extends ColorInfo {
        private final List<YMKPrimitiveData.Color> sourceColors = new ArrayList<>();
        private final int mode;

        public EyeContactItem(SkuMetadata sku, String patternGuid, String paletteGuid,
                              List<? extends YMKPrimitiveData.Color> sourceColors,
                              List<? extends YMKPrimitiveData.Color> colors, int mode) {
            // No intensity is given, so it starts at -1.
            super(sku, patternGuid, paletteGuid, colors, -1);
            if (sourceColors != null) {
                this.sourceColors.addAll(sourceColors);
            }
            this.mode = mode;
        }

        public EyeContactItem(EyeContactItem other) {
            super(other);
            // The list is new, but the colour objects are shared.
            sourceColors.addAll(other.sourceColors);
            mode = other.mode;
        }

        @Override
        DataEditItem copy() {
            return new EyeContactItem(this);
        }

        public int getMode() {
            return mode;
        }

        /** The second strength shown for the lens besides its colour intensity: the lens size (radius). */
        public float getSecondaryIntensity() {
            return getRadius();
        }
    }

    /** The eye colour: pattern, palette, colours, intensity and the radius of the lens. */
    public static class ColorInfo extends MakeupData {
        private float radius;

        public ColorInfo(DataEditItem other) {
            super(other);
            // The radius is taken only from another ColorInfo; otherwise it starts at 0.
            if (other instanceof ColorInfo) {
                radius = ((ColorInfo) other).radius;
            }
        }

        public ColorInfo(SkuMetadata sku, String patternGuid, String paletteGuid,
                         List<? extends YMKPrimitiveData.Color> colors, int intensity) {
            super(sku, patternGuid, paletteGuid, colors, intensity);
        }

        public float getRadius() {
            return radius;
        }

        public void setRadius(float radius) {
            this.radius = radius;
        }

        @Override
        DataEditItem copy() {
            return new ColorInfo(this);
        }
    }

    /** The eyebrow style: shape, thickness, arch, 3D and the colour intensity. */
    public static class StyleItem extends MakeupData {
        private float colorIntensity;
        /**
         * The shape is -1 until one is given.
         */
        private int shape = -1;
        private int thickness;
        private int length;
        private int width;
        private int spacing;
        private int position;
        private int tilt;
        private int curvature;
        private int arch;
        private boolean threeD;

        public StyleItem(SkuMetadata sku, String patternGuid, String paletteGuid,
                         List<? extends YMKPrimitiveData.Color> colors, float colorIntensity, int shape) {
            // The float colour intensity is kept, and its truncated value becomes the int
            // intensity, so 62.8 gives 62.
            super(sku, patternGuid, paletteGuid, colors, (int) colorIntensity);
            this.colorIntensity = colorIntensity;
            this.shape = shape;
        }

        public StyleItem(StyleItem other) {
            super(other);
            colorIntensity = other.colorIntensity;
            shape = other.shape;
            thickness = other.thickness;
            length = other.length;
            width = other.width;
            spacing = other.spacing;
            position = other.position;
            tilt = other.tilt;
            curvature = other.curvature;
            arch = other.arch;
            threeD = other.threeD;
        }

        @Override
        DataEditItem copy() {
            return new StyleItem(this);
        }

        public float getColorIntensity() {
            return colorIntensity;
        }

        public void setColorIntensity(float colorIntensity) {
            this.colorIntensity = colorIntensity;
            // This keeps the int intensity in step. Calling setIntensity alone would leave
            // colorIntensity as it was.
            setIntensity((int) colorIntensity);
        }

        public int getShape() {
            return shape;
        }

        public void setShape(int shape) {
            this.shape = shape;
        }

        public int getThickness() {
            return thickness;
        }

        public void setThickness(int thickness) {
            this.thickness = thickness;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getSpacing() {
            return spacing;
        }

        public void setSpacing(int spacing) {
            this.spacing = spacing;
        }

        public int getPosition() {
            return position;
        }

        public int getTilt() {
            return tilt;
        }

        public int getCurvature() {
            return curvature;
        }

        public int getArch() {
            return arch;
        }

        /**
         * This is package-private; StyleDescriptor.setArch is the public way in.
         */
        void setArchPosition(int arch) {
            this.arch = arch;
        }

        public boolean isThreeD() {
            return threeD;
        }
    }

    /**
     * The eyebrow as the photo editor's panel sets it: the mask's arch and thickness positions and
     * values, its 3D shape, its left/right and top/bottom offsets, the mask index and the two colour
     * flags.
     */
    public static class StyleDescriptor extends StyleItem {
        private int archValue;
        private int thicknessValue;
        /**
         * A value of -1 means the brow is not drawn in 3D; see is3d.
         */
        private int threeDShape = -1;
        private int leftRight;
        private int topBottom;
        private int maskIndex;
        private boolean firstFlag;
        private boolean secondFlag;

        public StyleDescriptor(SkuMetadata sku, String patternGuid, String paletteGuid,
                               List<? extends YMKPrimitiveData.Color> colors, float colorIntensity, int shape) {
            super(sku, patternGuid, paletteGuid, colors, colorIntensity, shape);
        }

        /** A style of the SKU of the guid (looked up among the SKUs, deleted ones included). */
        public StyleDescriptor(String skuGuid, String patternGuid, String paletteGuid,
                               List<? extends YMKPrimitiveData.Color> colors, float colorIntensity, int shape) {
            this(skuOf(skuGuid), patternGuid, paletteGuid, colors, colorIntensity, shape);
        }

        /**
         * The live camera's brow: the colour intensity is the eyebrow mode's level, and the brow is
         * drawn in 3D (the mode's id as the 3D shape) in any mode but NONE.
         */
        public StyleDescriptor(SkuMetadata sku, String patternGuid, String paletteGuid, String subPaletteGuid,
                               List<? extends YMKPrimitiveData.Color> colors, YMKPrimitiveData.EyebrowMode mode) {
            // A null mode gives colour intensity 0, shape -1 and no 3D.
            this(sku, patternGuid, paletteGuid, colors, mode == null ? 0 : mode.getColorIntensity(), -1);
            setSubPaletteGuid(subPaletteGuid);
            // A disabled mode also leaves the brow flat.
            this.threeDShape = mode != null && mode.isEnabled() ? mode.getModeId() : -1;
        }

        /** A 3D brow style: the 3D shape, its position and the shape values. */
        public StyleDescriptor(String skuGuid, String patternGuid, String paletteGuid,
                               List<? extends YMKPrimitiveData.Color> colors, float colorIntensity, int arch,
                               int thickness, int leftRight, int topBottom, int shape, int maskIndex, int archValue,
                               int thicknessValue, boolean firstFlag, boolean secondFlag) {
            // The shape passed becomes both the 2D shape and the 3D shape, so any shape of 0 or
            // more makes the brow 3D.
            this(skuGuid, patternGuid, paletteGuid, colors, colorIntensity, shape);
            setArch(arch);
            setThickness(thickness);
            this.leftRight = leftRight;
            this.topBottom = topBottom;
            this.threeDShape = shape;
            this.maskIndex = maskIndex;
            this.archValue = archValue;
            this.thicknessValue = thicknessValue;
            this.firstFlag = firstFlag;
            this.secondFlag = secondFlag;
        }

        private static SkuMetadata skuOf(String skuGuid) {
            SkuMetadata sku = perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2
                    .getInstance().getSku(skuGuid, true);
            // This never returns null. When no SKU is found, one is made from the guid itself,
            // with an empty guid for null.
            return sku != null ? sku : new SkuMetadata(skuGuid == null ? "" : skuGuid);
        }

        public StyleDescriptor(StyleDescriptor other) {
            super(other);
            archValue = other.archValue;
            thicknessValue = other.thicknessValue;
            threeDShape = other.threeDShape;
            leftRight = other.leftRight;
            topBottom = other.topBottom;
            maskIndex = other.maskIndex;
            firstFlag = other.firstFlag;
            secondFlag = other.secondFlag;
            hiddenIntensity = other.hiddenIntensity;
            definition = other.definition;
            shapeIntensity = other.shapeIntensity;
        }

        private int hiddenIntensity;
        private int definition;
        private int shapeIntensity;

        /** How strongly the brow under the new one is hidden. */
        public int getHiddenIntensity() {
            return hiddenIntensity;
        }

        public void setHiddenIntensity(int hiddenIntensity) {
            this.hiddenIntensity = hiddenIntensity;
        }

        /** How sharply the brow's edge is drawn. */
        public int getDefinition() {
            return definition;
        }

        public void setDefinition(int definition) {
            this.definition = definition;
        }

        /** How strongly the brow's shape is changed. */
        public int getShapeIntensity() {
            return shapeIntensity;
        }

        public void setShapeIntensity(int shapeIntensity) {
            this.shapeIntensity = shapeIntensity;
        }

        /** The colour intensity, as the sliders show it. */
        public int getMainIntensity() {
            // This rounds half up, where getIntensity truncates. A colour intensity of 49.5 shows
            // here as 50 but is stored as intensity 49.
            return Math.round(getColorIntensity());
        }

        /** Whether any of the brow's shape values was changed. */
        public boolean hasShapeAdjustment() {
            // Tilt, length, width, spacing, position, the mask index and the flags do not count.
            return archValue != 0 || thicknessValue != 0 || leftRight != 0 || topBottom != 0
                    || definition != 0 || shapeIntensity != 0 || getCurvature() != 0 || getThickness() != 0;
        }

        /** Whether the brow was edited beyond pattern and colour: its shape or 3D. */
        public boolean isAdvancedMode() {
            // Either a shape change or a 3D shape is enough.
            return hasShapeAdjustment() || is3d();
        }

        public void setArch(int arch) {
            setArchPosition(arch);
        }

        public int getArchValue() {
            return archValue;
        }

        public void setArchValue(int archValue) {
            this.archValue = archValue;
        }

        public int getThicknessValue() {
            return thicknessValue;
        }

        public void setThicknessValue(int thicknessValue) {
            this.thicknessValue = thicknessValue;
        }

        public int get3dShape() {
            return threeDShape;
        }

        public void set3dShape(int threeDShape) {
            this.threeDShape = threeDShape;
        }

        /** Whether the brow is drawn in 3D: a 3D shape (not the unset -1) was chosen for it. */
        public boolean is3d() {
            return threeDShape >= 0;
        }

        public int getLeftRight() {
            return leftRight;
        }

        public void setLeftRight(int leftRight) {
            this.leftRight = leftRight;
        }

        public int getTopBottom() {
            return topBottom;
        }

        public void setTopBottom(int topBottom) {
            this.topBottom = topBottom;
        }

        public int getMaskIndex() {
            return maskIndex;
        }

        public void setMaskIndex(int maskIndex) {
            this.maskIndex = maskIndex;
        }

        public boolean getFirstFlag() {
            return firstFlag;
        }

        public void setFirstFlag(boolean firstFlag) {
            this.firstFlag = firstFlag;
        }

        public boolean getSecondFlag() {
            return secondFlag;
        }

        public void setSecondFlag(boolean secondFlag) {
            this.secondFlag = secondFlag;
        }

        @Override
        DataEditItem copy() {
            return new StyleDescriptor(this);
        }
    }

    /** The colour range of a lipstick shade: its colour and brightness. */
    public static class EditRange {
        private final int red;
        private final int green;
        private final int blue;
        private final int brightness;

        public EditRange(int red, int green, int blue, int brightness) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.brightness = brightness;
        }

        public int getBrightness() {
            return brightness;
        }

        public int getRed() {
            return red;
        }

        public int getGreen() {
            return green;
        }

        public int getBlue() {
            return blue;
        }
    }

    /** The colour of a lipstick shade: its colour and its gloss and shimmer. */
    public static class LipstickColor {
        private final int color;
        private final int glossIntensity;
        private final int shimmerIntensity;
        private final int shimmerDensity;

        public LipstickColor(int color, int glossIntensity, int shimmerIntensity, int shimmerDensity) {
            this.color = color;
            this.glossIntensity = glossIntensity;
            this.shimmerIntensity = shimmerIntensity;
            this.shimmerDensity = shimmerDensity;
        }

        public int getColor() {
            return color;
        }

        public int getGlossIntensity() {
            return glossIntensity;
        }

        public int getShimmerIntensity() {
            return shimmerIntensity;
        }

        public int getShimmerDensity() {
            return shimmerDensity;
        }
    }

    /** A lipstick item: a colour item with its lipstick type and shade. */
    public static class LipstickItem extends MakeupData {
        private EditRange range;
        private String texture = "";
        private YMKPrimitiveData.LipstickType lipstickType;
        private LipstickColor lipstickColor;

        public LipstickItem(SkuMetadata sku, String patternGuid, String paletteGuid, String styleGuid,
                            List<? extends YMKPrimitiveData.Color> colors, float intensity) {
            // The float intensity is truncated, so 70.6 becomes 70.
            super(sku, patternGuid, paletteGuid, colors, (int) intensity);
            setStyleGuid(styleGuid);
        }

        public LipstickItem(SkuMetadata sku, String patternGuid, String paletteGuid, String styleGuid,
                            List<? extends YMKPrimitiveData.Color> colors, float intensity,
                            YMKPrimitiveData.LipstickType lipstickType, LipstickColor lipstickColor) {
            this(sku, patternGuid, paletteGuid, styleGuid, colors, intensity);
            this.lipstickType = lipstickType;
            this.lipstickColor = lipstickColor;
        }

        public LipstickItem(LipstickItem other) {
            super(other);
            // The edit range and lipstick colour have only final fields and are shared with the
            // source.
            range = other.range;
            texture = other.texture;
            lipstickType = other.lipstickType;
            lipstickColor = other.lipstickColor;
        }

        @Override
        DataEditItem copy() {
            return new LipstickItem(this);
        }

        public EditRange getRange() {
            return range;
        }

        public void setRange(EditRange range) {
            this.range = range;
        }

        /** Sets the texture of the lipstick shade. */
        public void setTexture(String texture) {
            this.texture = nonNull(texture);
        }

        public YMKPrimitiveData.LipstickType getLipstickType() {
            return lipstickType;
        }

        public LipstickColor getLipstickColor() {
            return lipstickColor;
        }

        /**
         * The item as the lipstick record keeps it: its type (else the type its pattern names), its
         * first colour, its edit range and its texture.
         */
        public perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData getLipstickData() {
            // A type set on the item wins over the one its pattern guid names.
            final YMKPrimitiveData.LipstickType type = lipstickType != null ? lipstickType : YMKPrimitiveData.LipstickType.fromName(getPatternGuid());
            final List<YMKPrimitiveData.Color> colors = getColors();
            // The first colour's int value is given as a decimal string, or an empty string
            // without colours.
            final String color = colors == null || colors.isEmpty() ? "" : String.valueOf(colors.get(0).getColor());
            final EditRange r = range;
            // Fields this item has no value for are passed as empty strings. Without an edit
            // range, its four values are empty too.
            return new perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData(
                    type.getTypeName(), color, "", "", "",
                    r != null ? String.valueOf(r.getRed()) : "", r != null ? String.valueOf(r.getGreen()) : "",
                    r != null ? String.valueOf(r.getBlue()) : "", r != null ? String.valueOf(r.getBrightness()) : "",
                    "", "", "", "", texture);
        }

        /**
         * A lipstick record of the shimmer values the colour picker's adjuster sets: the gloss, the
         * shimmer intensity, granularity and density, and the glitter colour (red, green, blue).
         */
        public static perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData createLipstickData(
                int gloss, int shimmerIntensity, int shimmerGranularity, int shimmerDensity, int red, int green, int blue) {
            // Color.rgb packs the glitter colour into one opaque ARGB int, so 255, 0, 0 gives
            // 0xFFFF0000, stored as "-65536". The type, colour and range fields are left empty.
            return new perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData(
                    "", "", String.valueOf(gloss), String.valueOf(shimmerIntensity), String.valueOf(shimmerDensity),
                    "", "", "", "", "", String.valueOf(shimmerGranularity),
                    String.valueOf(android.graphics.Color.rgb(red, green, blue)), "", "");
        }
    }

    /** The double eyelid: its pattern, intensity and colour. */
    public static class DoubleEyelidUnit extends MakeupData {
        public DoubleEyelidUnit(String patternGuid, float intensity, YMKPrimitiveData.Color color) {
            // There is no sku and no palette, so only the pattern makes the unit available. A null
            // colour leaves no colours, and the intensity is truncated to an int.
            super(null, patternGuid, "", color == null ? null : Collections.singletonList(color), (int) intensity);
        }

        public DoubleEyelidUnit(DoubleEyelidUnit other) {
            super(other);
        }

        @Override
        DataEditItem copy() {
            return new DoubleEyelidUnit(this);
        }
    }

    /** The eye shadow: one colour mapper a colour of the palette. */
    public static class EyeShadowItem extends MakeupData {
        private final List<EyeShadowColorMapper> colorMappers = new ArrayList<>();

        /** An eye shadow with no sku chosen yet ({@code SkuManager2.NO_SKU}). */
        public EyeShadowItem() {
            // The sku is NO_SKU, and there are no mappers or colours.
            super(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2.NO_SKU);
        }

        public EyeShadowItem(SkuMetadata sku, List<EyeShadowColorMapper> colorMappers) {
            super(sku);
            setColorMappers(colorMappers);
        }

        public EyeShadowItem(EyeShadowItem other) {
            super(other);
            // The list is new, but the mappers are shared; their guids, index and position are
            // final.
            colorMappers.addAll(other.colorMappers);
        }

        @Override
        DataEditItem copy() {
            return new EyeShadowItem(this);
        }

        public List<EyeShadowColorMapper> getColorMappers() {
            // This is the item's own list. Adding to it does not update the item's colours;
            // setColorMappers does that.
            return colorMappers;
        }

        @Override
        public boolean isSame(DataEditItem o) {
            // The base check already compares the item's colours, which setColorMappers builds
            // from the mappers. Here the mappers are also compared in order by palette, pattern,
            // index and position.
            if (!super.isSame(o) || !(o instanceof EyeShadowItem)) {
                return false;
            }
            List<EyeShadowColorMapper> others = ((EyeShadowItem) o).colorMappers;
            if (others.size() != colorMappers.size()) {
                return false;
            }
            for (int i = 0; i < colorMappers.size(); i++) {
                if (!colorMappers.get(i).isSame(others.get(i))) {
                    return false;
                }
            }
            return true;
        }

        /** Sets the mappers; the item's colours become the mappers' colours, in order. */
        public void setColorMappers(List<EyeShadowColorMapper> mappers) {
            colorMappers.clear();
            List<YMKPrimitiveData.Color> all = new ArrayList<>();
            if (mappers != null) {
                colorMappers.addAll(mappers);
                for (EyeShadowColorMapper m : mappers) {
                    // The colours are concatenated in mapper order, so two mappers of two colours
                    // each give four colours, with the first mapper's first.
                    all.addAll(m.getColors());
                }
            }
            setColors(all);
        }

        /** One colour of an eye shadow palette and where it is drawn. */
        public static class EyeShadowColorMapper {
            private final String paletteGuid;
            private final String patternGuid;
            private final int colorIndex;
            private final int position;
            private final List<YMKPrimitiveData.Color> colors = new ArrayList<>();

            public EyeShadowColorMapper(String paletteGuid, String patternGuid, int colorIndex, int position,
                                        List<? extends YMKPrimitiveData.Color> colors) {
                this.paletteGuid = nonNull(paletteGuid);
                this.patternGuid = nonNull(patternGuid);
                this.colorIndex = colorIndex;
                this.position = position;
                if (colors != null) {
                    // The colour objects are kept as given, not wrapped as ColorInfo.
                    this.colors.addAll(colors);
                }
            }

            /**
             * A mapper for one colour of a live look: the colour with its intensity, then the shimmer
             * colour with the shimmer's intensity, on when it has an intensity and a density.
             */
            public EyeShadowColorMapper(int color, int intensity, int shimmerColor, int shimmerIntensity, int shimmerDensity) {
                // A live mapper has no palette or pattern, and its index and position are -1. All
                // such mappers compare equal in isSame, so only the item's colour check tells them
                // apart.
                this("", "", -1, -1, liveColors(color, intensity, shimmerColor, shimmerIntensity, shimmerDensity));
            }

            private static List<YMKPrimitiveData.MakeupColor> liveColors(int color, int intensity, int shimmerColor,
                                                                          int shimmerIntensity, int shimmerDensity) {
                List<YMKPrimitiveData.MakeupColor> list = new ArrayList<>();
                list.add(new YMKPrimitiveData.MakeupColor(new YMKPrimitiveData.Color(color), intensity));
                YMKPrimitiveData.MakeupColor shimmer =
                        new YMKPrimitiveData.MakeupColor(new YMKPrimitiveData.Color(shimmerColor), shimmerIntensity);
                // Shimmer is switched on only when both intensity and density are above 0. The
                // intensity is stored either way.
                shimmer.setShimmerEnabled(shimmerIntensity > 0 && shimmerDensity > 0);
                shimmer.setShimmerIntensity(shimmerIntensity);
                list.add(shimmer);
                return list;
            }

            public String getPaletteGuid() {
                return paletteGuid;
            }

            /** The name of the colour: its palette's GUID. */
            public String getColorName() {
                return paletteGuid;
            }

            public String getPatternGuid() {
                return patternGuid;
            }

            public int getColorIndex() {
                return colorIndex;
            }

            public int getPosition() {
                return position;
            }

            @SuppressWarnings("unchecked")
            public <T extends YMKPrimitiveData.Color> List<T> getColors() {
                // This is the mapper's own list, cast unchecked to the caller's colour type.
                return (List<T>) colors;
            }

            public boolean isSame(EyeShadowColorMapper other) {
                // The colours are not compared.
                return other != null && paletteGuid.equals(other.paletteGuid) && patternGuid.equals(other.patternGuid)
                        && colorIndex == other.colorIndex && position == other.position;
            }
        }
    }

    /** The hair dye: the item plus the shine, the ombre and the palettes of a multi-colour dye. */
    public static class HairDyeItem extends MakeupData {
        private String materialId;
        private int shineIntensity;
        private float ombreRange;
        private float ombreLineOffset;
        private boolean paletteOpened;
        private final List<String> paletteGuids = new ArrayList<>();
        private final List<Integer> colorIntensities = new ArrayList<>();
        private final List<Integer> shineIntensities = new ArrayList<>();
        private final List<Integer> colorIndexes = new ArrayList<>();

        public HairDyeItem(DataEditItem item, int shineIntensity) {
            super(item);
            // Without params, the material is the item's pattern guid. A null item gives an empty
            // material and an empty base item.
            this.materialId = item == null ? "" : item.getPatternGuid();
            this.shineIntensity = shineIntensity;
        }

        public HairDyeItem(DataEditItem item, HairDyeParams params) {
            super(item);
            this.materialId = params == null ? (item == null ? "" : item.getPatternGuid()) : params.getMaterialId();
            // The shine intensity stays 0 with this constructor.
            this.dyeParams = params;
        }

        /** The dye parameters the item was made with, or null. */
        private HairDyeParams dyeParams;

        public HairDyeParams getDyeParams() {
            return dyeParams;
        }

        public HairDyeItem(HairDyeItem other) {
            super(other);
            materialId = other.materialId;
            // The params object is shared; the lists are copied.
            dyeParams = other.dyeParams;
            shineIntensity = other.shineIntensity;
            ombreRange = other.ombreRange;
            ombreLineOffset = other.ombreLineOffset;
            paletteOpened = other.paletteOpened;
            paletteGuids.addAll(other.paletteGuids);
            colorIntensities.addAll(other.colorIntensities);
            shineIntensities.addAll(other.shineIntensities);
            colorIndexes.addAll(other.colorIndexes);
        }

        /** A copy of the item as it is now, so it can be restored later ({@code StatusManager.restoreStatus}). */
        public HairDyeItem getStatus() {
            return new HairDyeItem(this);
        }

        /** The item's palette as the SKU offers it. */
        public perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.ColorSku getPalette() {
            // Each call makes a new ColorSku.
            return new perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.ColorSku(getSku(), getPaletteGuid());
        }

        /** The indexes, in the palette, of the colours chosen for a multi-colour dye. */
        public List<Integer> getColorIndexes() {
            // This is the item's own list, so changes to it change the item.
            return colorIndexes;
        }

        public void setColorIndexes(List<Integer> values) {
            colorIndexes.clear();
            if (values != null) {
                colorIndexes.addAll(values);
            }
        }

        /**
         * Whether the colours of a two-colour dye run from the last chosen index to the first, i.e.
         * the chosen indexes are in falling order.
         */
        public boolean isReversed() {
            // Only the first and last index are compared. [3, 1] is reversed; [1, 3] and [0, 5, 2]
            // are not; fewer than two indexes never are.
            return colorIndexes.size() > 1 && colorIndexes.get(0) > colorIndexes.get(colorIndexes.size() - 1);
        }

        @Override
        DataEditItem copy() {
            return new HairDyeItem(this);
        }

        public String getMaterialId() {
            return materialId;
        }

        public int getShineIntensity() {
            return shineIntensity;
        }

        public float getOmbreRange() {
            return ombreRange;
        }

        public void setOmbreRange(float ombreRange) {
            this.ombreRange = ombreRange;
        }

        public float getOmbreLineOffset() {
            return ombreLineOffset;
        }

        public void setOmbreLineOffset(float ombreLineOffset) {
            this.ombreLineOffset = ombreLineOffset;
        }

        public boolean isPaletteOpened() {
            return paletteOpened;
        }

        public void setPaletteOpened(boolean paletteOpened) {
            this.paletteOpened = paletteOpened;
        }

        public List<String> getPaletteGuids() {
            return paletteGuids;
        }

        public void setPaletteGuids(List<String> guids) {
            paletteGuids.clear();
            if (guids != null) {
                paletteGuids.addAll(guids);
            }
        }

        public List<Integer> getColorIntensities() {
            return colorIntensities;
        }

        public void setColorIntensities(List<Integer> values) {
            colorIntensities.clear();
            if (values != null) {
                colorIntensities.addAll(values);
            }
        }

        public List<Integer> getShineIntensities() {
            return shineIntensities;
        }

        public void setShineIntensities(List<Integer> values) {
            shineIntensities.clear();
            if (values != null) {
                shineIntensities.addAll(values);
            }
        }
    }

    // =====================================================================================
    // Face art, wig and accessories
    // =====================================================================================

    /** Patterns chosen together, in order. */
    public static class PatternItem extends DataEditItem {
        private final List<String> patternGuids = new ArrayList<>();

        public PatternItem() {
        }

        PatternItem(PatternItem other) {
            super(other);
            patternGuids.addAll(other.patternGuids);
        }

        @Override
        DataEditItem copy() {
            return new PatternItem(this);
        }

        /** Face art has something to apply when a pattern is chosen. */
        @Override
        public boolean isAvailable() {
            // The single pattern guid of the base item plays no part; only the list of chosen
            // patterns counts.
            return !patternGuids.isEmpty();
        }

        public List<String> getPatternGuids() {
            // This is the item's own list, which addPatternId appends to.
            return patternGuids;
        }

        public void setPatternGuids(List<String> guids) {
            patternGuids.clear();
            // A null list clears the patterns.
            if (guids != null) {
                patternGuids.addAll(guids);
            }
        }
    }

    /** The face art patterns chosen, in order. */
    public static class ItemSet extends PatternItem {
        public ItemSet() {
        }

        ItemSet(ItemSet other) {
            super(other);
        }

        @Override
        DataEditItem copy() {
            return new ItemSet(this);
        }

        public void addPatternId(String patternId) {
            // There is no check for null or duplicates.
            getPatternGuids().add(patternId);
        }
    }

    /** The face paint patterns of the photo editor. */
    public static class FacePaintData extends PatternItem {
        public FacePaintData() {
        }

        FacePaintData(FacePaintData other) {
            super(other);
        }

        @Override
        DataEditItem copy() {
            return new FacePaintData(this);
        }
    }

    /**
     * The wig: its sku, style (pattern) and colour (palette), the colours, the intensity, the warp
     * key, the engine's parameters, and whether it was placed by hand and warped by hand.
     */
    public static class Params extends DataEditItem {
        private final List<YMKPrimitiveData.ColorData> colorData = new ArrayList<>();
        private String warpKey;
        private final NativeMakeupParams makeupParams;
        private final boolean manual;
        private final boolean customWarp;

        public Params(SkuMetadata sku, String patternGuid, String colorGuid, List<YMKPrimitiveData.ColorData> colors,
                      float intensity, String warpKey, NativeMakeupParams makeupParams, boolean manual,
                      boolean customWarp) {
            // The colour guid is stored as the palette guid, and the colours go to colorData, so
            // the base item's colours stay empty. The intensity is truncated to an int.
            super(sku, patternGuid, colorGuid, null, null, (int) intensity);
            if (colors != null) {
                colorData.addAll(colors);
            }
            this.warpKey = nonNull(warpKey);
            this.makeupParams = makeupParams;
            this.manual = manual;
            this.customWarp = customWarp;
        }

        Params(Params o) {
            super(o);
            // The colorData list is copied, but the ColorData and engine parameter objects are
            // shared.
            colorData.addAll(o.colorData);
            warpKey = o.warpKey;
            makeupParams = o.makeupParams;
            manual = o.manual;
            customWarp = o.customWarp;
            enabled = o.enabled;
        }

        /** Whether the wig is shown; a wig taken off keeps its params but is not drawn. */
        private boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        DataEditItem copy() {
            return new Params(this);
        }

        public List<YMKPrimitiveData.ColorData> getColorData() {
            return colorData;
        }

        public String getWarpKey() {
            return warpKey;
        }

        public void setWarpKey(String warpKey) {
            // Null is kept as an empty key.
            this.warpKey = nonNull(warpKey);
        }

        /** Keeps the warp the user made as the wig's warp; same as {@link #setWarpKey(String)}. */
        public void setWarpInfo(String warpInfo) {
            setWarpKey(warpInfo);
        }

        public NativeMakeupParams getMakeupParams() {
            return makeupParams;
        }

        public boolean isManual() {
            return manual;
        }

        public boolean isCustomWarp() {
            return customWarp;
        }

        /** Whether both wigs are the same: sku, style, colour, intensity and colours. */
        public boolean isSame(Params o) {
            // This is chosen only when the argument's static type is Params. Through a
            // DataEditItem the inherited check runs, without colorData. The lists are compared
            // with List.equals, element by element.
            return super.isSame(o) && colorData.equals(o.colorData);
        }
    }

    /** An accessory: its sku, pattern, the mask the engine places it with and its auto flag. */
    public static class EditorState extends DataEditItem {
        private NativeMakeupParams mask;
        private final boolean autoEnabled;

        public EditorState(SkuMetadata sku, String patternGuid, NativeMakeupParams mask, boolean autoEnabled) {
            // An accessory has no palette, colours or intensity: the palette is empty and the
            // intensity is -1.
            super(sku, patternGuid, null, null, null, -1);
            this.mask = mask;
            this.autoEnabled = autoEnabled;
        }

        @Override
        EditorState copy() {
            // The copy shares the mask object instead of duplicating it.
            return new EditorState(getSku(), getPatternGuid(), mask, autoEnabled);
        }

        /** Where the accessory is drawn; its picture is the one of the accessory's pattern. */
        public NativeMakeupParams getMask() {
            if (mask != null && !getPatternGuid().isEmpty()) {
                // A non-empty pattern guid is looked up on every call, and its path is written
                // into the mask object, which copies share.
                mask.setPath(PanelDataCenter.getPattern(getPatternGuid()).getPath());
            }
            return mask;
        }

        /** Places the accessory: the engine's parameters for where it is drawn. */
        public void setPosition(NativeMakeupParams mask) {
            this.mask = mask;
        }

        public boolean isAutoEnabled() {
            return autoEnabled;
        }

        /** Whether an accessory is chosen: a sku and a pattern. */
        public boolean isReady() {
            // A sku and a pattern are needed, though the mask may still be null.
            return getSku() != null && !getPatternGuid().isEmpty();
        }

        @Override
        public boolean isAvailable() {
            // Palette and colours do not count for accessories.
            return isReady();
        }
    }

    public static class EyeWearState extends EditorState {
        public EyeWearState(SkuMetadata sku, String patternGuid, NativeMakeupParams mask, boolean autoEnabled) {
            super(sku, patternGuid, mask, autoEnabled);
        }

        @Override
        EditorState copy() {
            // This uses getMask, so the mask path is refreshed from the pattern as it is copied.
            return new EyeWearState(getSku(), getPatternGuid(), getMask(), isAutoEnabled());
        }
    }

    public static class EyeWearEditRequest extends EyeWearState {
        public EyeWearEditRequest(SkuMetadata sku, String patternGuid, NativeMakeupParams mask, boolean autoEnabled) {
            super(sku, patternGuid, mask, autoEnabled);
        }
    }

    public static class HatState extends EditorState {
        public HatState(SkuMetadata sku, String patternGuid, NativeMakeupParams mask, boolean autoEnabled) {
            super(sku, patternGuid, mask, autoEnabled);
        }

        @Override
        EditorState copy() {
            return new HatState(getSku(), getPatternGuid(), getMask(), isAutoEnabled());
        }
    }

    public static class HatEditRequest extends HatState {
        public HatEditRequest(SkuMetadata sku, String patternGuid, NativeMakeupParams mask, boolean autoEnabled) {
            super(sku, patternGuid, mask, autoEnabled);
        }
    }

    public static class HairBandEditRequest extends EditorState {
        public HairBandEditRequest(SkuMetadata sku, String patternGuid, NativeMakeupParams mask, boolean autoEnabled) {
            super(sku, patternGuid, mask, autoEnabled);
        }

        @Override
        EditorState copy() {
            return new HairBandEditRequest(getSku(), getPatternGuid(), getMask(), isAutoEnabled());
        }
    }

    public static class NecklaceEditRequest extends EditorState {
        public NecklaceEditRequest(SkuMetadata sku, String patternGuid, NativeMakeupParams mask, boolean autoEnabled) {
            super(sku, patternGuid, mask, autoEnabled);
        }

        @Override
        EditorState copy() {
            return new NecklaceEditRequest(getSku(), getPatternGuid(), getMask(), isAutoEnabled());
        }
    }

    /** The earrings: a mask and an on/auto flag for each ear. */
    public static class EarringsState extends EditorState {
        private NativeMakeupParams rightMask;
        private final boolean leftEnabled;
        private final boolean rightEnabled;
        private final boolean rightAutoEnabled;

        public EarringsState(SkuMetadata sku, String patternGuid, NativeMakeupParams leftMask,
                             NativeMakeupParams rightMask, boolean leftAutoEnabled, boolean rightAutoEnabled,
                             boolean leftEnabled, boolean rightEnabled) {
            // The base mask and auto flag serve as the left ear's.
            super(sku, patternGuid, leftMask, leftAutoEnabled);
            this.rightMask = rightMask;
            this.rightAutoEnabled = rightAutoEnabled;
            this.leftEnabled = leftEnabled;
            this.rightEnabled = rightEnabled;
        }

        @Override
        EditorState copy() {
            // The right mask is passed on as it is, without the path refresh the left one gets.
            return new EarringsState(getSku(), getPatternGuid(), getMask(), rightMask, isAutoEnabled(),
                    rightAutoEnabled, leftEnabled, rightEnabled);
        }

        public NativeMakeupParams getRightMask() {
            return rightMask;
        }

        public void setLeftPosition(NativeMakeupParams mask) {
            // The left ear uses the base mask, so this is the same as setPosition.
            setPosition(mask);
        }

        public void setRightPosition(NativeMakeupParams mask) {
            rightMask = mask;
        }

        public boolean isLeftEarringEnabled() {
            return leftEnabled;
        }

        public boolean isRightEarringEnabled() {
            return rightEnabled;
        }

        public boolean isLeftEarringAutoEnabled() {
            return isAutoEnabled();
        }

        public boolean isRightEarringAutoEnabled() {
            return rightAutoEnabled;
        }
    }

    public static class EarringsEditRequest extends EarringsState {
        public EarringsEditRequest(SkuMetadata sku, String patternGuid, NativeMakeupParams leftMask,
                                   NativeMakeupParams rightMask, boolean leftAutoEnabled, boolean rightAutoEnabled,
                                   boolean leftEnabled, boolean rightEnabled) {
            super(sku, patternGuid, leftMask, rightMask, leftAutoEnabled, rightAutoEnabled, leftEnabled, rightEnabled);
        }
    }
}
