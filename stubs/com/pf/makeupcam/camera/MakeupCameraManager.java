// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import com.pf.ymk.engine.FaceInfo;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The live makeup that is applied now, mode by mode: palette, pattern, colours, intensity and SKU ids. */
public class MakeupCameraManager {

    /** The live makeup of one mode. */
    static final class ModeState {
        String paletteGuid = "";
        String patternGuid = "";
        String patternGuidIndex = "";
        String defaultPaletteGuid = "";
        String defaultPatternGuid = "";
        String skuGuid = "";
        String skuItemGuid = "";
        String skuSetGuid = "";
        String primaryTag = "";
        String secondaryTag = "";
        String styleId = "";
        String effectSource = "";
        List<YMKPrimitiveData.ColorInfo> colors = new ArrayList<>();
        Integer intensity;
        Object params;
        List<Object> applyItems = new ArrayList<>();
        boolean defaultApplied;
        boolean deepLink;
    }

    private static final MakeupCameraManager MAIN = new MakeupCameraManager();
    private static final int DEFAULT_INTENSITY = 50;

    public boolean bypassMakeup;
    private final Map<BeautyMode, ModeState> states = new EnumMap<>(BeautyMode.class);
    private final Set<BeautyMode> appliedModes = EnumSet.noneOf(BeautyMode.class);
    private final Map<String, Boolean> colorSwapped = new HashMap<>();
    private final Set<String> disabledColors = new HashSet<>();
    private final LiveMakeupSettings liveSettings = new LiveMakeupSettings();
    private final LiveMakeupState liveState = new LiveMakeupState();
    private final FaceInfo faceInfo = new FaceInfo();
    private Object look;
    private YMKPrimitiveData.LookInfo lookInfo;
    private String lookGuid = "";
    private boolean lookChanged;
    private String skinCareBrandId = "";
    private String skinCareProductId = "";

    public static MakeupCameraManager getInstance() {
        return MAIN;
    }

    public static MakeupCameraManager getMainInstance() {
        return MAIN;
    }

    public static MakeupCameraManager b() {
        return MAIN;
    }

    private static volatile String liveSettingKey;

    /** Marks which screen controls the live settings; there is one manager for all here. */
    public static void setLiveSettingKey(String key) {
        liveSettingKey = key;
    }

    public static void clearLiveSettingKey() {
        liveSettingKey = null;
    }

    public static MakeupCameraManager obtain() {
        return MAIN;
    }

    /** There is one manager here, so there are no others to release. */
    public static void releaseOthers() {
    }

    public static int getIntensity(BeautyMode mode) {
        Integer intensity = MAIN.state(mode).intensity;
        return intensity != null ? intensity : DEFAULT_INTENSITY;
    }

    public static int getDefaultIntensity(BeautyMode mode) {
        return DEFAULT_INTENSITY;
    }

    /** The engine's id of a mode (its ordinal here). */
    public static int getBeautyId(BeautyMode mode) {
        return mode.ordinal();
    }

    private synchronized ModeState state(BeautyMode mode) {
        ModeState state = states.get(mode);
        if (state == null) {
            state = new ModeState();
            states.put(mode, state);
        }
        return state;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isLiveMakeupOn() {
        return !bypassMakeup;
    }

    // applied modes

    public synchronized void addAppliedMode(BeautyMode mode) {
        appliedModes.add(mode);
    }

    public void addBeautyMode(BeautyMode mode) {
        addAppliedMode(mode);
    }

    public synchronized void removeAppliedMode(BeautyMode mode) {
        appliedModes.remove(mode);
    }

    public synchronized boolean isApplied(BeautyMode mode) {
        return appliedModes.contains(mode);
    }

    public boolean isEffectApplied(BeautyMode mode) {
        return isApplied(mode);
    }

    public boolean isEffectEnabled(BeautyMode mode) {
        return isApplied(mode);
    }

    public boolean isEnabled(BeautyMode mode) {
        return isApplied(mode);
    }

    public boolean hasMode(BeautyMode mode) {
        return isApplied(mode);
    }

    public synchronized boolean isAvailable(BeautyMode mode) {
        return states.containsKey(mode);
    }

    public synchronized Set<BeautyMode> getAppliedBeautyModes() {
        return EnumSet.copyOf(appliedModes.isEmpty() ? EnumSet.noneOf(BeautyMode.class) : appliedModes);
    }

    public Set<BeautyMode> getAppliedEffects() {
        return getAppliedBeautyModes();
    }

    /** Marks the mode applied with its present settings. */
    public void commit(BeautyMode mode) {
        addAppliedMode(mode);
    }

    public void commit() {
    }

    public void apply() {
    }

    public void notifyChanged(BeautyMode mode) {
    }

    public synchronized void clear(BeautyMode mode) {
        states.remove(mode);
        appliedModes.remove(mode);
    }

    public void release(BeautyMode mode) {
        clear(mode);
    }

    public synchronized void reset() {
        states.clear();
        appliedModes.clear();
        look = null;
        lookGuid = "";
    }

    // palette, pattern, colours

    public void setPalette(BeautyMode mode, String guid) {
        state(mode).paletteGuid = guid;
    }

    public String getPaletteGuid(BeautyMode mode) {
        return state(mode).paletteGuid;
    }

    /** The palette a panel of the mode starts from: the one worn, else the mode's default (a link's). */
    public String getPaletteId(BeautyMode mode) {
        return getPaletteGuid(mode).isEmpty() ? getDefaultPaletteGuid(mode) : getPaletteGuid(mode);
    }

    public String getCachedPaletteId(BeautyMode mode) {
        return getPaletteGuid(mode);
    }

    public String getSubPaletteId(BeautyMode mode) {
        return getPaletteGuid(mode);
    }

    public String getColorId(BeautyMode mode) {
        return getPaletteGuid(mode);
    }

    public void setPattern(BeautyMode mode, String guid) {
        state(mode).patternGuid = guid;
    }

    public void setPatternGuid(BeautyMode mode, String guid) {
        setPattern(mode, guid);
    }

    public String getPatternGuid(BeautyMode mode) {
        return state(mode).patternGuid;
    }

    /** The pattern a panel of the mode starts from: the one worn, else the mode's default (a link's). */
    public String getPatternId(BeautyMode mode) {
        return getPatternGuid(mode).isEmpty() ? getDefaultPatternGuid(mode) : getPatternGuid(mode);
    }

    public void setPatternId(BeautyMode mode, String guid) {
        setPattern(mode, guid);
    }

    /** Where the mode's current effect came from (e.g. a recommendation). */
    public void setEffectSource(BeautyMode mode, String source) {
        state(mode).effectSource = source;
    }

    public String getEffectSource(BeautyMode mode) {
        return state(mode).effectSource;
    }

    public void setEffectList(BeautyMode mode, List<? extends YMKPrimitiveData.Color> colors) {
        setColors(mode, colors);
    }

    /** The effect's own colours replace the mode's colours; an empty list leaves them as they are. */
    public void setEffectColors(BeautyMode mode, List<? extends YMKPrimitiveData.Color> colors) {
        if (!colors.isEmpty()) {
            setColors(mode, colors);
        }
    }

    /** Applies a whole palette: its guid and its colours. */
    public void setEffectColors(BeautyMode mode, YMKPrimitiveData.Palette palette) {
        setPalette(mode, palette.getGuid());
        setColors(mode, palette.<YMKPrimitiveData.Color>getColors());
    }

    public void setPatternGuidIndex(BeautyMode mode, String index) {
        state(mode).patternGuidIndex = index;
    }

    public void setColors(BeautyMode mode, List<? extends YMKPrimitiveData.Color> colors) {
        List<YMKPrimitiveData.ColorInfo> infos = new ArrayList<>();
        for (YMKPrimitiveData.Color color : colors) {
            infos.add(color instanceof YMKPrimitiveData.ColorInfo ? (YMKPrimitiveData.ColorInfo) color : new YMKPrimitiveData.ColorInfo(color));
        }
        state(mode).colors = infos;
    }

    /** The mode's colours, as the list type the caller wants (every element is a ColorInfo, so each colour type fits). */
    @SuppressWarnings("unchecked")
    public <T extends YMKPrimitiveData.Color> List<T> getColors(BeautyMode mode) {
        return (List<T>) (List<?>) Collections.unmodifiableList(state(mode).colors);
    }

    public <T extends YMKPrimitiveData.Color> List<T> getCachedColors(BeautyMode mode) {
        return getColors(mode);
    }

    public <T extends YMKPrimitiveData.Color> List<T> getColorsForMode(BeautyMode mode) {
        return getColors(mode);
    }

    public void setColor(BeautyMode mode, YMKPrimitiveData.Color color) {
        setColors(mode, color == null ? Collections.<YMKPrimitiveData.Color>emptyList() : Collections.singletonList(color));
    }

    /** The mode's first colour, or null. */
    public YMKPrimitiveData.Color getColor(BeautyMode mode) {
        List<YMKPrimitiveData.ColorInfo> colors = state(mode).colors;
        return colors.isEmpty() ? null : colors.get(0);
    }

    public YMKPrimitiveData.Color getCachedColor(BeautyMode mode) {
        return getColor(mode);
    }

    public YMKPrimitiveData.Color getSelectedColor(BeautyMode mode) {
        return getColor(mode);
    }

    public YMKPrimitiveData.ColorItem getCurrentColor(BeautyMode mode) {
        return new YMKPrimitiveData.ColorItem(getPaletteGuid(mode), state(mode).colors);
    }

    public YMKPrimitiveData.ColorData getAppliedColorData(BeautyMode mode) {
        return new YMKPrimitiveData.ColorData(getPatternGuid(mode), getPaletteGuid(mode), state(mode).colors);
    }

    /** The items (SKU items or colours) a mode applies. */
    public void setApplyItems(BeautyMode mode, List<?> items) {
        state(mode).applyItems = new ArrayList<Object>(items);
    }

    public void setIntensity(BeautyMode mode, int intensity) {
        state(mode).intensity = intensity;
    }

    public synchronized boolean isColorSwapped(String guid) {
        Boolean swapped = colorSwapped.get(guid);
        return swapped != null && swapped;
    }

    public synchronized void setColorSwapped(String guid, boolean swapped) {
        colorSwapped.put(guid, swapped);
    }

    public synchronized boolean isColorEnabled(String guid) {
        return !disabledColors.contains(guid);
    }

    public synchronized void setColorEnabled(String guid, boolean enabled) {
        if (enabled) {
            disabledColors.remove(guid);
        } else {
            disabledColors.add(guid);
        }
    }

    // defaults

    public void setDefaultPaletteGuid(BeautyMode mode, String guid) {
        state(mode).defaultPaletteGuid = guid;
    }

    public String getDefaultPaletteGuid(BeautyMode mode) {
        return state(mode).defaultPaletteGuid;
    }

    public void setDefaultPatternGuid(BeautyMode mode, String guid) {
        state(mode).defaultPatternGuid = guid;
    }

    public String getDefaultPatternGuid(BeautyMode mode) {
        return state(mode).defaultPatternGuid;
    }

    public void setDefaultApplied(BeautyMode mode) {
        state(mode).defaultApplied = true;
    }

    public boolean isDefaultApplied(BeautyMode mode) {
        return state(mode).defaultApplied;
    }

    public void clearDefault(BeautyMode mode) {
        ModeState state = state(mode);
        state.defaultApplied = false;
        state.defaultPaletteGuid = "";
        state.defaultPatternGuid = "";
    }

    public void resetDefault(BeautyMode mode) {
        ModeState state = state(mode);
        state.paletteGuid = state.defaultPaletteGuid;
        state.patternGuid = state.defaultPatternGuid;
    }

    /** The item a teaching session starts from: the mode's default pattern. */
    public String getTeachingModeDefaultItem(BeautyMode mode) {
        return getDefaultPatternGuid(mode);
    }

    // SKU ids

    public void setSkuSetGuid(BeautyMode mode, String guid) {
        state(mode).skuSetGuid = guid;
    }

    public String getSkuGuid(BeautyMode mode) {
        ModeState state = state(mode);
        return state.skuGuid.isEmpty() ? state.skuSetGuid : state.skuGuid;
    }

    public String getSelectedSkuId(BeautyMode mode) {
        return getSkuGuid(mode);
    }

    public void setSkuItemGuid(BeautyMode mode, String guid) {
        state(mode).skuItemGuid = guid;
    }

    public String getSkuItemGuid(BeautyMode mode) {
        return state(mode).skuItemGuid;
    }

    public String getShadeId(BeautyMode mode) {
        return getSkuItemGuid(mode);
    }

    public void setPrimaryTag(BeautyMode mode, String tag) {
        state(mode).primaryTag = tag;
    }

    public void setSecondaryTag(BeautyMode mode, String tag) {
        state(mode).secondaryTag = tag;
    }

    public void markDeepLink(BeautyMode mode) {
        state(mode).deepLink = true;
    }

    public String getCurrentStyleId(BeautyMode mode) {
        return state(mode).styleId;
    }

    // parameters of a mode (face contour and the like)

    public void setParams(BeautyMode mode, Object params) {
        state(mode).params = params;
    }

    public Object getParams(BeautyMode mode) {
        return state(mode).params;
    }

    public void setMakeupParams(BeautyMode mode, Object params) {
        setParams(mode, params);
    }

    public Object getMakeupParams(BeautyMode mode) {
        return getParams(mode);
    }

    /** What a mode shows: its parameters (the face contour's MakeupCamParams, the eye shadow's EyeShadowLook), or null. */
    public Object getLook(BeautyMode mode) {
        return getParams(mode);
    }

    public HairDyeParams getDyeParams(String materialId) {
        return new HairDyeParams(materialId);
    }

    // the look

    public synchronized void setLook(Object look) {
        this.look = look;
    }

    public synchronized YMKPrimitiveData.Look getCurrentLook() {
        return look instanceof YMKPrimitiveData.Look ? (YMKPrimitiveData.Look) look : null;
    }

    public synchronized YMKPrimitiveData.LiveLook getLiveLook() {
        return look instanceof YMKPrimitiveData.LiveLook ? (YMKPrimitiveData.LiveLook) look : YMKPrimitiveData.LiveLook.NONE;
    }

    public synchronized void setLookInfo(YMKPrimitiveData.LookInfo lookInfo) {
        this.lookInfo = lookInfo;
    }

    public synchronized void setLookGuid(String guid) {
        this.lookGuid = guid;
    }

    public synchronized String getLookGuid() {
        return lookGuid;
    }

    public synchronized void setLookChanged(boolean changed) {
        this.lookChanged = changed;
    }

    public void applyLook(boolean notify) {
    }

    // the rest of the live state

    public LiveMakeupSettings getLiveSettings() {
        return liveSettings;
    }

    public LiveMakeupSettings getCameraSettings() {
        return liveSettings;
    }

    public LiveMakeupSettings getConfig() {
        return liveSettings;
    }

    public LiveMakeupSettings getCurrentSetting() {
        return liveSettings;
    }

    public LiveMakeupState getCurrentState() {
        return liveState;
    }

    public FaceInfo getFaceInfo() {
        return faceInfo;
    }

    public YMKPrimitiveData.MakeupMode getMakeupMode() {
        return bypassMakeup ? YMKPrimitiveData.MakeupMode.NONE : YMKPrimitiveData.MakeupMode.LIVE;
    }

    public YMKPrimitiveData.EyebrowMode getEyebrowMode() {
        return YMKPrimitiveData.EyebrowMode.ORIGINAL;
    }

    public int getEyeContactMode() {
        return 0;
    }

    public int getFaceTrackingMode() {
        return 0;
    }

    public int getSkinSmoothLevel() {
        return getIntensity(BeautyMode.SKIN_SMOOTHER);
    }

    public int getSkinToneLevel() {
        return getIntensity(BeautyMode.SKIN_TONER);
    }

    public synchronized void setSkinCareProduct(String brandId, String productId) {
        this.skinCareBrandId = brandId;
        this.skinCareProductId = productId;
    }

    public synchronized String getSkinCareBrandId() {
        return skinCareBrandId;
    }

    public synchronized String getSkinCareProductId() {
        return skinCareProductId;
    }
}
