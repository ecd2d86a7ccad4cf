package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.FeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.MakeupSetter;
import com.cyberlink.youcammakeup.jniproxy.NativeMakeupParams;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.AccessorySetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.BeautifierSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.LookState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.face.FaceDataApplier;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;

/**
 * Turns the editing state ({@link DataEditCenter}) of the panels into the engine's settings and applies
 * them. The panels first put their selection here (pattern, palette, colours, intensities), then run a
 * {@link StylistTask}: the task's edit state is copied, the modes it turns on are worked out, the colours
 * are mixed with their intensities, and the result goes to the beautifier on one worker thread.
 */
public class Stylist {

    private static final String TAG = "Stylist";

    /** The intensity a freshly chosen colour starts with. */
    private static final int DEFAULT_INTENSITY = 50;
    /**
     * Upper bound of every intensity; clamp keeps values in 0..100.
     */
    private static final int MAX_INTENSITY = 100;

    /**
     * Built at class load; its field initializers call slot(), so it needs the slots map, which is
     * declared above them.
     */
    private static final Stylist INSTANCE = new Stylist();

    /** The mode the open panel edits; UNDEFINED when none. */
    private static volatile BeautyMode beautyMode = BeautyMode.UNDEFINED;
    /** Whether an apply renders every mode of the edit state, not only the open panel's one. */
    private static volatile boolean globalApply;
    /** The edit session the panels work on. */
    private static volatile DataEditCenter editCenter;

    public static Stylist getInstance() {
        return INSTANCE;
    }

    // region Slots: one for each feature a panel renders on its own

    /** A feature a task may be restricted to: the task then renders that mode only. */
    public static final class StylistSlot {
        private final BeautyMode mode;

        StylistSlot(BeautyMode mode) {
            this.mode = mode;
        }

        public BeautyMode getBeautyMode() {
            return mode;
        }

        @Override
        public String toString() {
            return "StylistSlot[" + mode + "]";
        }
    }

    /**
     * One slot per mode: slot() hands out the same instance for a mode each time.
     */
    private final Map<BeautyMode, StylistSlot> slots = new HashMap<>();

    /**
     * Creates the mode's slot on first use and returns that one afterwards.
     */
    private StylistSlot slot(BeautyMode mode) {
        StylistSlot s = slots.get(mode);
        if (s == null) {
            s = new StylistSlot(mode);
            slots.put(mode, s);
        }
        return s;
    }

    /**
     * These initializers run in declaration order after slots is set up; moving slots below them
     * would make slot() hit a null map.
     */
    public final StylistSlot skinSmoothSlot = slot(BeautyMode.SKIN_SMOOTHER);
    public final StylistSlot eyeBagSlot = slot(BeautyMode.EYE_BAG_REMOVAL);
    public final StylistSlot shineRemovalSlot = slot(BeautyMode.SHINE_REMOVAL);
    public final StylistSlot eyeEnlargerSlot = slot(BeautyMode.EYE_ENLARGER);
    public final StylistSlot eyeSparkleSlot = slot(BeautyMode.EYE_SPARKLE);
    public final StylistSlot faceReshaperSlot = slot(BeautyMode.FACE_RESHAPER);
    public final StylistSlot teethWhitenSlot = slot(BeautyMode.TEETH_WHITENER);
    public final StylistSlot noseContourSlot = slot(BeautyMode.CONTOUR_NOSE);
    public final StylistSlot blemishRemovalSlot = slot(BeautyMode.BLEMISH_REMOVAL);
    public final StylistSlot redEyeRemovalSlot = slot(BeautyMode.RED_EYE_REMOVAL);
    public final StylistSlot eyeWearSlot = slot(BeautyMode.EYE_WEAR);
    public final StylistSlot earringsSlot = slot(BeautyMode.EARRINGS);
    public final StylistSlot hatSlot = slot(BeautyMode.HAT);
    public final StylistSlot hairBandSlot = slot(BeautyMode.HAIR_BAND);
    public final StylistSlot necklaceSlot = slot(BeautyMode.NECKLACE);
    /** The face contour: its contour and its highlight are rendered as one mode. */
    public final StylistSlot faceContourFeature = slot(BeautyMode.FACE_CONTOUR);
    /**
     * A separate instance with the same mode as faceContourFeature: slot(FACE_CONTOUR) never
     * returns it, but a task restricted to it renders FACE_CONTOUR too.
     */
    public final StylistSlot faceHighlightFeature = new StylistSlot(BeautyMode.FACE_CONTOUR);
    /** The slot of the open panel's mode; null when no panel is open. */
    public volatile StylistSlot currentSlot;

    // endregion

    // region Task callbacks and the worker

    /** Runs the tasks one after another. */
    public final Executor scheduler = Executors.newSingleThreadExecutor();
    /**
     * One thread, so renders run one at a time in submission order, unless a task brings its own
     * executor.
     */
    private final ListeningExecutorService worker = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadExecutor());

    /** Logs a failed apply; after a success the state is no longer pending. */
    public final FutureCallback<BeautifierTaskInfo> taskCallback = new FutureCallback<BeautifierTaskInfo>() {
        @Override
        public void onSuccess(BeautifierTaskInfo result) {
            // pending is cleared under the Stylist lock, like every setter that raises it.
            synchronized (Stylist.this) {
                pending = false;
            }
        }

        @Override
        public void onFailure(Throwable t) {
            Log.w(TAG, "apply failed", t);
        }
    };

    /** After a wig apply, records whether a wig is on. */
    public final FutureCallback<BeautifierTaskInfo> wigTaskHandler = new FutureCallback<BeautifierTaskInfo>() {
        @Override
        public void onSuccess(BeautifierTaskInfo result) {
            synchronized (Stylist.this) {
                // The pattern and warp step are read when the apply finishes, not when it was
                // submitted. A wig counts only if the run was applied and the pattern has an id.
                wigData = new WigData(result != null && result.isApplied() && pattern != null
                        && !TextUtils.isEmpty(pattern.getId()), patternId(), warpStep);
            }
            // The common callback runs too, so pending is cleared after a wig apply as well.
            taskCallback.onSuccess(result);
        }

        @Override
        public void onFailure(Throwable t) {
            taskCallback.onFailure(t);
        }
    };

    /** After a foundation apply, marks the edit session as changed. */
    public final FutureCallback<BeautifierTaskInfo> stylizeCallback = new FutureCallback<BeautifierTaskInfo>() {
        @Override
        public void onSuccess(BeautifierTaskInfo result) {
            // editCenter is read once, as another thread may replace it.
            DataEditCenter center = editCenter;
            if (center != null && result != null && result.isApplied()) {
                center.setModified(true);
            }
            taskCallback.onSuccess(result);
        }

        @Override
        public void onFailure(Throwable t) {
            taskCallback.onFailure(t);
        }
    };

    // endregion

    // region The face the looks are fitted to

    /** What is known of the face being made up: geometry, alignment, shape, tone and the colour analysis. */
    public static final class FaceData {
        FaceRect rect;
        FeaturePoints points;
        FaceAlignData alignData;
        int shape;
        int tone;
        int faceType;
        boolean faceTypeByUser;
        int skinType;
        int skinTone;
        int primaryColor;
        int secondaryColor;

        /**
         * A shallow copy: rect, points and alignData are the same objects; only the numbers and
         * flags are copied.
         */
        FaceData copy() {
            FaceData c = new FaceData();
            c.rect = rect;
            c.points = points;
            c.alignData = alignData;
            c.shape = shape;
            c.tone = tone;
            c.faceType = faceType;
            c.faceTypeByUser = faceTypeByUser;
            c.skinType = skinType;
            c.skinTone = skinTone;
            c.primaryColor = primaryColor;
            c.secondaryColor = secondaryColor;
            return c;
        }
    }

    public final FaceData faceData = new FaceData();

    public void setFaceGeometry(FaceRect rect, FeaturePoints points) {
        // faceData's own monitor guards its fields. Where both locks are held, the Stylist lock is
        // taken first (see release).
        synchronized (faceData) {
            faceData.rect = rect;
            faceData.points = points;
        }
    }

    /** Sets the alignment; a given alignment that is already set is kept unless forced. */
    public void setAlignData(FaceAlignData alignData, boolean force) {
        synchronized (faceData) {
            // Only a null is refused: it cannot clear an alignment already set unless forced. A
            // non-null alignment always replaces the old one.
            if (force || faceData.alignData == null || alignData != null) {
                faceData.alignData = alignData;
            }
        }
    }

    public FaceAlignData getAlignData() {
        synchronized (faceData) {
            return faceData.alignData;
        }
    }

    public void setShapeValue(int shape) {
        synchronized (faceData) {
            faceData.shape = shape;
        }
    }

    public void setToneValue(int tone) {
        synchronized (faceData) {
            faceData.tone = tone;
        }
    }

    /** Sets the face type; one the user chose is not replaced by a detected one. */
    public void setFaceType(int faceType, boolean byUser) {
        synchronized (faceData) {
            // A later user choice still replaces a user choice; release() clears the flag so
            // detection may set the type again.
            if (byUser || !faceData.faceTypeByUser) {
                faceData.faceType = faceType;
                faceData.faceTypeByUser = byUser;
            }
        }
    }

    public void setSkinInfo(int skinType, int skinTone) {
        synchronized (faceData) {
            faceData.skinType = skinType;
            faceData.skinTone = skinTone;
        }
    }

    /** The face's skin colour from the colour analysis; 0 when not analysed. */
    public int skinColor() {
        synchronized (faceData) {
            return faceData.primaryColor;
        }
    }

    public void setPrimaryColor(int color) {
        synchronized (faceData) {
            faceData.primaryColor = color;
        }
    }

    public void setSecondaryColor(int color) {
        synchronized (faceData) {
            faceData.secondaryColor = color;
        }
    }

    // endregion

    // region The selection of the open panel

    private SkuController.PatternData pattern;
    private SkuController.ColorSku palette;
    private SkuMetadata selectedSku;
    private final List<YMKPrimitiveData.Color> colors = new ArrayList<>();
    private final List<YMKPrimitiveData.ColorData> colorData = new ArrayList<>();
    private final List<Integer> intensities = new ArrayList<>();
    private int intensity = DEFAULT_INTENSITY;
    private int shine;
    private boolean patternChanged;
    private final Map<String, String> patternColors = new HashMap<>();
    private final Map<String, Boolean> patternManual = new HashMap<>();
    private final Map<String, YMKPrimitiveData.Mask> masks = new HashMap<>();
    private final Map<String, NativeMakeupParams> accessoryParams = new HashMap<>();
    private final Set<BeautyMode> disabledModes = EnumSet.noneOf(BeautyMode.class);
    private final Set<String> eyebrowCache = Collections.synchronizedSet(new HashSet<String>());

    /** A selection was set but not yet applied. */
    private boolean pending;
    private boolean committed;
    private boolean autoApply;
    private boolean keepHistory;
    private boolean locked;
    private BeautifierTaskInfo lastTask;
    private LookState lookState = new LookState();

    public synchronized void setPattern(SkuController.PatternData pattern) {
        // Compared by id, with null as "". |= keeps the flag raised until setPatternChanged or
        // clearPatternState, even if the same id is set back.
        patternChanged |= !same(this.pattern, pattern);
        this.pattern = pattern;
        // Only eyebrow styles with an id are recorded, and only while the eyebrow panel is open.
        if (pattern != null && !TextUtils.isEmpty(pattern.getId()) && getBeautyMode() == BeautyMode.EYE_BROW) {
            eyebrowCache.add(pattern.getId());
        }
        pending = true;
    }

    /**
     * The pattern last set for the next apply; null before any.
     */
    public synchronized SkuController.PatternData getPattern() {
        return pattern;
    }

    private static boolean same(SkuController.PatternData a, SkuController.PatternData b) {
        // A null pattern counts as "", so it equals a pattern whose id is empty.
        String ia = a == null ? "" : a.getId();
        String ib = b == null ? "" : b.getId();
        return TextUtils.equals(ia, ib);
    }

    private String patternId() {
        return pattern == null ? "" : pattern.getId();
    }

    public synchronized void setPatternChanged(boolean changed) {
        patternChanged = changed;
    }

    public synchronized void resetPattern() {
        pattern = null;
        patternChanged = true;
        pending = true;
    }

    public synchronized void clearPatternState() {
        pattern = null;
        patternChanged = false;
        masks.clear();
    }

    /** The palette (colour product) chosen; its colours come with {@link #setColors}. */
    public synchronized void setPalette(SkuController.ColorSku palette) {
        this.palette = palette;
        pending = true;
    }

    /** The palette chosen with the given pattern, or "" when the pattern had none. */
    public synchronized String getPaletteId(String patternId) {
        String id = patternColors.get(patternId);
        if (id != null) {
            return id;
        }
        // The current palette answers only for the current pattern; e.g. asking for another
        // pattern with no stored colour gives "".
        return palette != null && TextUtils.equals(patternId, patternId()) ? palette.getId() : "";
    }

    public synchronized void setSelectedSku(SkuMetadata sku) {
        selectedSku = sku;
    }

    public synchronized void setColors(List<? extends YMKPrimitiveData.Color> list) {
        colors.clear();
        if (list != null) {
            colors.addAll(list);
        }
        pending = true;
    }

    /** The colours of a wig's palette; their colours become the selection's colours. */
    public synchronized void setColorData(List<YMKPrimitiveData.ColorData> list) {
        colorData.clear();
        // The colours are rebuilt from colorData, so both lists stay the same length and order.
        colors.clear();
        if (list != null) {
            colorData.addAll(list);
            for (YMKPrimitiveData.ColorData d : list) {
                colors.add(new YMKPrimitiveData.Color(d.getColorValue()));
            }
        }
        pending = true;
    }

    public synchronized void clearColorState() {
        palette = null;
        colors.clear();
        colorData.clear();
    }

    public synchronized void setIntensities(List<Integer> list) {
        intensities.clear();
        if (list != null) {
            for (Integer i : list) {
                // Null entries take 50, and each value is clamped, e.g. [130, null, -5] becomes
                // [100, 50, 0].
                intensities.add(clamp(i == null ? DEFAULT_INTENSITY : i));
            }
        }
        if (!intensities.isEmpty()) {
            // The first intensity becomes the single one; an empty or null list keeps the previous
            // intensity.
            intensity = intensities.get(0);
        }
        pending = true;
    }

    public synchronized void setIntensity(int value) {
        intensity = clamp(value);
        pending = true;
    }

    public synchronized void clearIntensity() {
        intensities.clear();
        intensity = DEFAULT_INTENSITY;
    }

    public int getDefaultIntensity() {
        return DEFAULT_INTENSITY;
    }

    public synchronized void setShine(int value) {
        shine = clamp(value);
        pending = true;
    }

    public synchronized void setPatternColor(String patternId, String colorId) {
        patternColors.put(patternId, colorId);
    }

    public synchronized void setPatternManual(String patternId, boolean manual) {
        patternManual.put(patternId, manual);
    }

    public synchronized void setMask(String patternId, YMKPrimitiveData.Mask mask) {
        // Keys are normalized, so "{ABC}" and "abc" store and find the same mask.
        masks.put(normalizeGuid(patternId), mask);
    }

    public synchronized YMKPrimitiveData.Mask getMask(String patternId) {
        return masks.get(normalizeGuid(patternId));
    }

    /** The placement of an accessory of the given type (named as its beauty mode), used for its next apply. */
    public synchronized void setAccessoryParams(Enum<?> type, NativeMakeupParams params) {
        // Keyed by name(), so buildWigParams and toSetting find it through BeautyMode.WIG.name()
        // and FACE_RESHAPER.name().
        accessoryParams.put(type.name(), params);
    }

    /** The placement last set for the accessory type of that name; null when none. */
    public synchronized NativeMakeupParams getAccessoryParams(String type) {
        return accessoryParams.get(type);
    }

    public synchronized void setFeatureEnabled(BeautyMode mode, boolean enabled) {
        if (enabled) {
            disabledModes.remove(mode);
        } else {
            disabledModes.add(mode);
        }
    }

    public void setHairDyeEnabled(boolean enabled) {
        setFeatureEnabled(BeautyMode.HAIR_DYE, enabled);
    }

    /** A hair colour needs the hair mask of the image until it is looked for, unless hair dye is turned off. */
    public synchronized boolean needsHairMask() {
        return !disabledModes.contains(BeautyMode.HAIR_DYE) && !colors.isEmpty() && !VenusHelper.getInstance().isHairMaskSearched();
    }

    /** The guids of the eyebrow styles applied in this session. */
    public Set<String> getEyebrowCache() {
        // The live synchronized set, not a copy; iterating it needs a synchronized block on the
        // set.
        return eyebrowCache;
    }

    public FaceDataApplier.LooksMap getLooksMap() {
        return FaceDataApplier.LooksMap.INSTANCE;
    }

    public FaceDataApplier.EyebrowMap getEyebrowMap() {
        return FaceDataApplier.EyebrowMap.INSTANCE;
    }

    /**
     * The edit item of the current selection: the pattern and palette, and each colour with its intensity
     * (the last intensity given stands for the colours beyond the list).
     */
    public synchronized DataEditCenter.DataEditItem createEditItem() {
        // SKU precedence: the one selected, then the pattern's, then the palette's; null when
        // none.
        SkuMetadata sku = selectedSku != null ? selectedSku
                : pattern != null ? pattern.getSku() : palette != null ? palette.getSku() : null;
        DataEditCenter.DataEditItem item = new DataEditCenter.DataEditItem(sku);
        item.setPatternGuid(patternId());
        item.setPaletteGuid(palette == null ? "" : palette.getId());
        item.setColors(mixColors());
        item.setIntensity(intensity);
        return item;
    }

    /** Each colour with its own intensity. */
    private List<YMKPrimitiveData.Color> mixColors() {
        List<YMKPrimitiveData.Color> out = new ArrayList<>(colors.size());
        for (int i = 0; i < colors.size(); i++) {
            // With colours [c0, c1, c2] and intensities [80, 40], the values are 80, 40, 40. With
            // no intensities, all take the single intensity.
            int value = intensities.isEmpty() ? intensity
                    : intensities.get(Math.min(i, intensities.size() - 1));
            out.add(new YMKPrimitiveData.MakeupColor(colors.get(i), value));
        }
        return out;
    }

    /** The colours mixed by their intensities into one ARGB colour; 0 with no colour. */
    static int blend(List<? extends YMKPrimitiveData.Color> list) {
        if (list == null || list.isEmpty()) {
            return 0;
        }
        long r = 0, g = 0, b = 0, total = 0;
        for (YMKPrimitiveData.Color c : list) {
            // A weight of at least 1 keeps zero-intensity colours in the mix and total above 0.
            // Longs keep the weighted sums from overflowing.
            int w = Math.max(1, c.getIntensity());
            r += (long) c.getRed() * w;
            g += (long) c.getGreen() * w;
            b += (long) c.getBlue() * w;
            total += w;
        }
        // Alpha is always opaque. E.g. red (255,0,0) at 50 and blue (0,0,255) at 50 give
        // (127,0,127): 12750 / 100, truncated.
        return 0xFF000000 | (int) (r / total) << 16 | (int) (g / total) << 8 | (int) (b / total);
    }

    private static int clamp(int value) {
        // E.g. 120 becomes 100 and -3 becomes 0.
        return Math.max(0, Math.min(MAX_INTENSITY, value));
    }

    // endregion

    // region The wig

    /** The wig on the image: whether there is one, its style and the warp step it is at. */
    public static final class WigData {
        private final boolean hasWig;
        private final String patternId;
        private final int warpStep;

        WigData(boolean hasWig, String patternId, int warpStep) {
            this.hasWig = hasWig;
            this.patternId = patternId;
            this.warpStep = warpStep;
        }

        public boolean hasWig() {
            return hasWig;
        }

        public String getPatternId() {
            return patternId;
        }

        public int getWarpStep() {
            return warpStep;
        }
    }

    /** The steps of the hand warp of the wig. */
    public static final class WarpHistory {
        private int step;

        public int getStep() {
            return step;
        }
    }

    private WigData wigData;
    private final WarpHistory warpHistory = new WarpHistory();
    private boolean warping;
    private int warpStep;
    private boolean customWarp;
    private Object warpData;

    public synchronized WigData getWigData() {
        return wigData;
    }

    public WarpHistory getWarpHistory() {
        return warpHistory;
    }

    /** Starts (with the step reached) or ends a hand warp. */
    public synchronized void setWarpStep(boolean warping, int step) {
        this.warping = warping;
        // Ending a warp resets the step to 0. Starting one marks the wig as custom-warped until
        // setCustomWarp(false), clearWarpState leaves that flag, or reset.
        warpStep = warping ? step : 0;
        // The history mirrors the step for readers of getWarpHistory.
        warpHistory.step = warpStep;
        if (warping) {
            customWarp = true;
        }
    }

    public synchronized void setCustomWarp(boolean custom) {
        customWarp = custom;
    }

    /** Keeps the warp of the previous wig for the next one; null drops it. */
    public synchronized void setWarpData(Object data) {
        warpData = data;
    }

    public synchronized void clearWarpState() {
        warping = false;
        warpStep = 0;
        warpHistory.step = 0;
        warpData = null;
    }

    /** Turns the warp on or off; true when that changed it. */
    public synchronized boolean updateWarp(boolean on) {
        boolean changed = warping != on;
        warping = on;
        return changed;
    }

    /** The key the committed warp is saved under: style, colour and step; "" when the wig was not warped. */
    public synchronized String getWarpInfo() {
        if (!committed || !customWarp || pattern == null) {
            return "";
        }
        // The format is pattern_palette_step, e.g. pattern "w1", palette "p2" at step 3 gives
        // "w1_p2_3"; no palette gives "w1__3".
        return patternId() + "_" + (palette == null ? "" : palette.getId()) + "_" + warpHistory.step;
    }

    /** The wig parameters of the current selection. */
    public synchronized DataEditCenter.Params buildWigParams() {
        String patternId = patternId();
        Boolean manual = patternManual.get(patternId);
        List<YMKPrimitiveData.ColorData> list = new ArrayList<>(colorData);
        // The list is new, but the ColorData objects are the held ones: their intensity is set in
        // place.
        for (YMKPrimitiveData.ColorData d : list) {
            d.setIntensity(intensity);
        }
        return new DataEditCenter.Params(pattern == null ? null : pattern.getSku(), patternId,
                palette == null ? "" : palette.getId(), list, intensity, getWarpInfo(),
                accessoryParams.get(BeautyMode.WIG.name()), manual != null && manual, customWarp);
    }

    // endregion

    // region Global state

    public static void setBeautyMode(BeautyMode mode) {
        // Null is taken as UNDEFINED. currentSlot follows the mode and is null for UNDEFINED.
        beautyMode = mode == null ? BeautyMode.UNDEFINED : mode;
        INSTANCE.currentSlot = beautyMode == BeautyMode.UNDEFINED ? null : INSTANCE.slot(beautyMode);
    }

    public static BeautyMode getBeautyMode() {
        return beautyMode;
    }

    public static void setGlobalApply(boolean global) {
        globalApply = global;
    }

    public static void setEditCenter(DataEditCenter center) {
        editCenter = center;
    }

    /**
     * Works on the edit data from now on, for the face of the index (a negative index, no face
     * known, keeps the face the data names).
     */
    public synchronized void loadFromEditCenter(DataEditCenter center, int faceIndex) {
        // A negative index leaves the session's own face index as it is.
        if (faceIndex >= 0) {
            center.setFaceIndex(faceIndex);
        }
        setEditCenter(center);
    }

    /** Loads the edit data again ({@link #loadFromEditCenter}) and marks the state as to be applied. */
    public synchronized void reloadFromEditCenter(DataEditCenter center, int faceIndex) {
        loadFromEditCenter(center, faceIndex);
        pending = true;
    }

    /** Forgets the mode, the edit session and the global apply. */
    public static void resetGlobals() {
        beautyMode = BeautyMode.UNDEFINED;
        globalApply = false;
        INSTANCE.currentSlot = null;
    }

    /**
     * Drops everything held for the session: the selection, the face and the caches. The edit state
     * a panel works on stays: a panel sets it as it loads, just before its default state is applied
     * and this is called, and its selection applies to it ({@link #apply(BeautifierTaskInfo)}).
     */
    public static void releaseAll() {
        // The selection and warp are dropped first, then the face and caches, then the static mode
        // state.
        INSTANCE.reset();
        INSTANCE.release();
        resetGlobals();
    }

    /** A guid compared without case and braces. */
    public static String normalizeGuid(String guid) {
        if (guid == null) {
            return "";
        }
        // Locale.US keeps lowercasing independent of the device locale; e.g. " {AbC-1} " becomes
        // "abc-1".
        return guid.trim().replace("{", "").replace("}", "").toLowerCase(java.util.Locale.US);
    }

    public synchronized void setAutoApply(boolean auto) {
        autoApply = auto;
    }

    public synchronized void setKeepHistory(boolean keep) {
        keepHistory = keep;
    }

    /** A locked stylist takes no new task but a forced one. */
    public synchronized void setLocked(boolean locked) {
        this.locked = locked;
    }

    public synchronized void setCommitted(boolean committed) {
        this.committed = committed;
    }

    public synchronized boolean isInitialized() {
        // True once an edit session is set.
        return editCenter != null;
    }

    /** Clears the selection of the open panel. */
    public synchronized void clear() {
        clearPatternState();
        clearColorState();
        clearIntensity();
        selectedSku = null;
        shine = 0;
        // The committed flag and the disabled modes stay; resetState clears those too.
        pending = false;
    }

    /** The selection is no longer applied: the next apply renders it again. */
    public synchronized void resetApplyState() {
        pending = true;
        committed = false;
    }

    public synchronized void resetState() {
        clear();
        committed = false;
        disabledModes.clear();
    }

    public synchronized void reset() {
        resetState();
        clearWarpState();
        wigData = null;
        customWarp = false;
        patternColors.clear();
        patternManual.clear();
        accessoryParams.clear();
        lastTask = null;
        // A new LookState, so flags from the last session do not carry over.
        lookState = new LookState();
    }

    /** Drops the face and the per-look caches. */
    public synchronized void release() {
        masks.clear();
        eyebrowCache.clear();
        // The Stylist lock is already held here; faceData's lock is taken inside it.
        synchronized (faceData) {
            faceData.rect = null;
            faceData.points = null;
            faceData.alignData = null;
            // Shape, tone, face type, skin and colours stay; only geometry, alignment and the
            // user's face-type lock are cleared.
            faceData.faceTypeByUser = false;
        }
    }

    /** Forgets what was rendered, so the next task renders from the start. */
    public synchronized void clearRenderCache() {
        lastTask = null;
    }

    /** Clears the eye, mouth and face makeup layers of the edit session. */
    public void clearLayers() {
        resetEyes();
        resetMouth();
        resetFace();
    }

    public void resetEyes() {
        // editCenter is read once, as another thread may replace it.
        DataEditCenter center = editCenter;
        if (center != null) {
            center.setEyeLiner(null);
            center.setEyelash(null);
            center.setEyeShadow(null);
            center.setEyebrow(null);
        }
    }

    public void resetMouth() {
        DataEditCenter center = editCenter;
        if (center != null) {
            center.setLipstick(null);
        }
    }

    public void resetFace() {
        DataEditCenter center = editCenter;
        if (center != null) {
            center.setBlush(null);
            center.setFoundationData(null);
            center.setContour(null);
            center.setHighlight(null);
        }
    }

    /** Applies the open panel's selection to the edit session's item of its mode. */
    public synchronized void updateFeatures() {
        DataEditCenter center = editCenter;
        BeautyMode mode = getBeautyMode();
        // Nothing is written without an open panel or with no colour chosen.
        if (center != null && mode != BeautyMode.UNDEFINED && !colors.isEmpty()) {
            center.setItem(mode, createEditItem());
        }
    }

    /** Renders the edit session again. */
    public ListenableFuture<BeautifierTaskInfo> applyFeatures() {
        return refresh();
    }

    /** The eyebrow styles applied so far are rendered again with the new face. */
    public void refreshCache() {
        // With the render cache gone, the next refresh starts from BeautifierTaskInfo.current().
        eyebrowCache.clear();
        clearRenderCache();
    }

    // endregion

    // region Tasks

    /** One apply: the edit state to render and how. */
    public static class StylistTask {
        final DataEditCenter editCenter;
        final BeautifierTaskInfo taskInfo;
        final FutureCallback<BeautifierTaskInfo> callback;
        final StylistSlot slot;
        final FaceData faceData;
        final Executor executor;
        final int busyText;
        final boolean showBusy;
        final boolean forced;
        final boolean throttling;
        final boolean recipe;
        final boolean noBuffer;
        final boolean resetAll;
        final boolean useKernel;
        final boolean showWig;
        final boolean applyOnce;
        final boolean transientTask;
        final boolean bitmapChanged;

        /**
         * Values are read once from the builder; later builder calls do not change a built task.
         */
        StylistTask(StylistTaskBuilder b) {
            editCenter = b.editCenter;
            taskInfo = b.taskInfo;
            callback = b.callback;
            slot = b.slot;
            faceData = b.faceData;
            executor = b.executor;
            busyText = b.busyText;
            // A nonzero busy text always shows the busy dialog, whatever setShowBusy said.
            showBusy = b.showBusy || b.busyText != 0;
            forced = b.forced;
            throttling = b.throttling;
            recipe = b.recipe;
            noBuffer = b.noBuffer;
            resetAll = b.resetAll;
            useKernel = b.useKernel;
            showWig = b.showWig;
            applyOnce = b.applyOnce;
            transientTask = b.transientTask;
            bitmapChanged = b.bitmapChanged;
        }

        public DataEditCenter getEditCenter() {
            return editCenter;
        }

        public BeautifierTaskInfo getTaskInfo() {
            return taskInfo;
        }

        public int getBusyText() {
            return busyText;
        }

        public boolean isShowBusy() {
            return showBusy;
        }

        public static class StylistTaskBuilder {
            private final DataEditCenter editCenter;
            private final BeautifierTaskInfo taskInfo;
            private FutureCallback<BeautifierTaskInfo> callback;
            private StylistSlot slot;
            private FaceData faceData;
            private Executor executor;
            private int busyText;
            private boolean showBusy;
            private boolean forced;
            private boolean throttling;
            private boolean recipe;
            private boolean noBuffer;
            private boolean resetAll;
            private boolean useKernel;
            private boolean showWig;
            private boolean applyOnce;
            private boolean transientTask;
            private boolean bitmapChanged;

            public StylistTaskBuilder(DataEditCenter editCenter, BeautifierTaskInfo taskInfo) {
                this.editCenter = editCenter;
                this.taskInfo = taskInfo;
            }

            public StylistTaskBuilder setCallback(FutureCallback<BeautifierTaskInfo> callback) {
                this.callback = callback;
                return this;
            }

            /** Renders only this feature. */
            public StylistTaskBuilder setSlot(StylistSlot slot) {
                this.slot = slot;
                return this;
            }

            public StylistTaskBuilder setFaceData(FaceData faceData) {
                this.faceData = faceData;
                return this;
            }

            public StylistTaskBuilder setExecutor(Executor executor) {
                this.executor = executor;
                return this;
            }

            /** The busy dialog's text; a text shows the dialog. */
            public StylistTaskBuilder setBusyText(int resId) {
                busyText = resId;
                return this;
            }

            public StylistTaskBuilder setShowBusy(boolean show) {
                showBusy = show;
                return this;
            }

            /** Renders even when the state is the one rendered last. */
            public StylistTaskBuilder setForced(boolean forced) {
                this.forced = forced;
                return this;
            }

            /** Drops the task when a newer one is waiting (slider moves). */
            public StylistTaskBuilder setThrottling(boolean throttling) {
                this.throttling = throttling;
                return this;
            }

            public StylistTaskBuilder setRecipe(boolean recipe) {
                this.recipe = recipe;
                return this;
            }

            public StylistTaskBuilder setNoBuffer(boolean noBuffer) {
                this.noBuffer = noBuffer;
                return this;
            }

            public StylistTaskBuilder setResetAll(boolean resetAll) {
                this.resetAll = resetAll;
                return this;
            }

            public StylistTaskBuilder setUseKernel(boolean useKernel) {
                this.useKernel = useKernel;
                return this;
            }

            public StylistTaskBuilder setShowWig(boolean showWig) {
                this.showWig = showWig;
                return this;
            }

            public StylistTaskBuilder setApplyOnce(boolean applyOnce) {
                this.applyOnce = applyOnce;
                return this;
            }

            /** A transient task only previews: it leaves the committed state as it is. */
            public StylistTaskBuilder setTransient(boolean transientTask) {
                this.transientTask = transientTask;
                return this;
            }

            /** The source image changed: nothing rendered before is reused. */
            public StylistTaskBuilder setBitmapChanged(boolean bitmapChanged) {
                this.bitmapChanged = bitmapChanged;
                return this;
            }

            public StylistTask build() {
                return new StylistTask(this);
            }
        }
    }

    private final Object taskLock = new Object();
    private final List<ListenableFuture<BeautifierTaskInfo>> running = new ArrayList<>();
    private StylistTask waiting;

    /**
     * Runs the task: its edit state is turned into the engine's settings and applied. A throttled task is
     * dropped (completing with its info unapplied) when a newer one came before it started.
     */
    public ListenableFuture<BeautifierTaskInfo> apply(final StylistTask task) {
        synchronized (this) {
            // Only a forced task runs while locked; refresh and renderPreview force theirs.
            if (locked && !task.forced) {
                return Futures.immediateFailedFuture(new IllegalStateException("Stylist is locked"));
            }
        }
        synchronized (taskLock) {
            // waiting is the newest task submitted; a throttled task compares itself with it when
            // it starts.
            waiting = task;
        }
        ListenableFuture<BeautifierTaskInfo> future = Futures.submitAsync(() -> {
            synchronized (taskLock) {
                // A superseded throttled task completes with its own info without rendering. Tasks
                // that are not throttled always render. After clearPendingTasks or cancelAll,
                // waiting is null, so a throttled task not yet started is dropped too.
                if (task.throttling && waiting != task) {
                    return Futures.immediateFuture(task.taskInfo);
                }
            }
            // lastTask is dropped so nothing from before the new image or reset is taken as the
            // base.
            if (task.bitmapChanged || task.resetAll) {
                clearRenderCache();
            }
            return Futures.transform(render(toSetting(task), task.taskInfo), result -> {
                synchronized (Stylist.this) {
                    if (!task.noBuffer) {
                        // noBuffer runs never become the base of a later refresh.
                        lastTask = result;
                    }
                    // After a lasting applyOnce or keepHistory run, committed is cleared, so
                    // getWarpInfo gives "" until commit() again.
                    if (!task.transientTask && (task.applyOnce || keepHistory)) {
                        committed = false;
                    }
                }
                // Skipped when the wig handler is already the callback, so it does not run twice.
                if (task.showWig && task.callback != wigTaskHandler) {
                    wigTaskHandler.onSuccess(result);
                }
                return result;
            }, MoreExecutors.directExecutor());
        }, task.executor != null ? task.executor : worker);
        // Tracked before the callback is added, so cancelAll sees it from the start.
        track(future);
        if (task.callback != null) {
            // The callback runs on whichever thread completes the render.
            Futures.addCallback(future, task.callback, MoreExecutors.directExecutor());
        }
        return future;
    }

    /**
     * Applies the current selection, set on the open panel's mode, with the given task description. False
     * (nothing started) without an edit session, or when nothing changed and the session does not auto apply.
     */
    public boolean apply(BeautifierTaskInfo info) {
        DataEditCenter center = editCenter;
        synchronized (this) {
            // No session, or nothing pending without auto apply: nothing starts.
            if (center == null || (!pending && !autoApply)) {
                return false;
            }
            // Cleared before the render, so a setter called meanwhile raises it again for the next
            // apply.
            pending = false;
        }
        // The selection is set on a new DataEditCenter built from the session, not on the session
        // itself.
        DataEditCenter copy = new DataEditCenter(center);
        BeautyMode mode = getBeautyMode();
        if (mode != BeautyMode.UNDEFINED) {
            copy.setItem(mode, createEditItem());
        }
        // The future is not returned; the outcome arrives through taskCallback, which clears
        // pending on success.
        apply(new StylistTask.StylistTaskBuilder(copy, info).setCallback(taskCallback).build());
        return true;
    }

    /** Renders the session again with the last task description. */
    public ListenableFuture<BeautifierTaskInfo> refresh() {
        DataEditCenter center = editCenter;
        if (center == null) {
            return Futures.immediateFailedFuture(new IllegalStateException("No edit session"));
        }
        BeautifierTaskInfo last;
        synchronized (this) {
            // The description of the last buffered run, or the current one when none was kept or
            // the cache was cleared.
            last = lastTask != null ? lastTask : BeautifierTaskInfo.current();
        }
        BeautifierTaskInfo info = last.toBuilder().withRefresh().build();
        // Forced, so it runs while locked. There is no callback, so pending is left as it is.
        return apply(new StylistTask.StylistTaskBuilder(new DataEditCenter(center), info).setForced(true).build());
    }

    /** Runs the beautifier with the settings as the task describes; done when it reports this run. */
    private static ListenableFuture<BeautifierTaskInfo> render(BeautifierSetting setting, BeautifierTaskInfo info) {
        final SettableFuture<BeautifierTaskInfo> done = SettableFuture.create();
        // A copy of its own, as the beautifier tells every listener of every run and they match by identity.
        final BeautifierTaskInfo run = new BeautifierTaskInfo(info != null ? info : BeautifierTaskInfo.current());
        final BeautifierManager manager = BeautifierManager.getInstance();
        // Registered before the export, so a run that finishes at once is not missed.
        manager.addListener(new BeautifierManager.BeautifierListener() {
            @Override
            public void onTaskFinished(BeautifierTaskInfo result) {
                if (result != run) {
                    return;
                }
                // Only its own run removes the listener; until the run reports, the listener stays
                // and the future stays open.
                manager.removeListener(this);
                done.set(result);
            }
        });
        manager.exportSampleImage(setting, run);
        return done;
    }

    /** The engine's settings for the edit state, fitted to the current face. */
    public BeautifierSetting toSetting(DataEditCenter center) {
        return toSetting(new StylistTask.StylistTaskBuilder(center, BeautifierTaskInfo.current()).build());
    }

    /** The engine's settings for the task: the face, then the modes that are on and the layers. */
    private BeautifierSetting toSetting(StylistTask task) {
        FaceData face;
        synchronized (faceData) {
            // Copied under the lock, so the rect and points always come from the same update. A
            // face given with the task wins over the shared one.
            face = (task.faceData != null ? task.faceData : faceData).copy();
        }
        MakeupSetter setter = new MakeupSetter();
        // Face info is set only when both the rect and the alignment are known.
        if (face.rect != null && face.alignData != null) {
            setter.setFaceInfo(face.rect, face.alignData, null, null);
        }
        DataEditCenter center = task.editCenter;
        Set<BeautyMode> on = modesOn(task);
        // Reshape params are set only while the face reshaper or the eye enlarger renders.
        boolean reshaping = on.contains(BeautyMode.FACE_RESHAPER) || on.contains(BeautyMode.EYE_ENLARGER);
        setter.setHasShape(reshaping);
        if (reshaping && center != null) {
            NativeMakeupParams params;
            synchronized (this) {
                params = accessoryParams.get(BeautyMode.FACE_RESHAPER.name());
            }
            if (params != null) {
                setter.setShapeParams(params);
            }
        }
        for (BeautyMode mode : on) {
            DataEditCenter.DataEditItem item = center == null ? null : center.getItem(mode);
            // Makeup items bring their own intensity; beautifier features take their level from
            // the session.
            int level = item != null ? item.getIntensity() : level(center, mode);
            if (item != null && center.getIntensity() > DataEditCenter.NO_INTENSITY) {
                // The look's intensity scales each of its makeup items.
                level = level * clamp(center.getIntensity()) / MAX_INTENSITY;
            }
            // Modes with no item get colour 0; the level is always clamped to 0..100.
            setter.setEffect(mode.name(), item == null ? 0 : blend(item.getColors()), clamp(level));
        }
        return new BeautifierSetting(setter, new AccessorySetting());
    }

    /** The level of a beautifier feature of the edit state; 0 when it has none. */
    private static int level(DataEditCenter center, BeautyMode mode) {
        if (center == null) {
            return 0;
        }
        switch (mode) {
            case SKIN_SMOOTHER:
                // Float settings are rounded, e.g. 49.5 becomes 50.
                return Math.round(center.getSkinSmooth());
            case EYE_BAG_REMOVAL:
                return Math.round(center.getEyeBagRemoval());
            case SHINE_REMOVAL:
                return Math.round(center.getShineRemoval());
            case EYE_ENLARGER:
                return center.getEyeEnlarger();
            case EYE_SPARKLE:
                return center.getEyeSparkle();
            case FACE_RESHAPER:
                return center.getFaceReshaper();
            case TEETH_WHITENER:
                return center.getTeethWhiten();
            case CONTOUR_NOSE:
                return center.getNoseContour();
            case BLEMISH_REMOVAL:
                // On/off features render at 0 or 100.
                return center.getBlemishRemoval() ? MAX_INTENSITY : 0;
            case RED_EYE_REMOVAL:
                return center.getRedEyeRemoval() ? MAX_INTENSITY : 0;
            default:
                return 0;
        }
    }

    /** The modes the task renders: its slot's, or those of its edit state not turned off. */
    Set<BeautyMode> modesOn(StylistTask task) {
        Set<BeautyMode> on = EnumSet.noneOf(BeautyMode.class);
        if (task.slot != null) {
            // A slot renders its mode alone, even one that is turned off.
            on.add(task.slot.getBeautyMode());
            return on;
        }
        if (task.editCenter != null) {
            on.addAll(task.editCenter.getBeautyModes());
        }
        synchronized (this) {
            // Turned-off modes are removed even when the edit state holds them.
            on.removeAll(disabledModes);
        }
        // The narrowing to the open panel's mode happens only when the task has no edit state, as
        // without one the set above is already empty.
        if (!globalApply && !task.resetAll && beautyMode != BeautyMode.UNDEFINED && task.editCenter == null) {
            on.retainAll(EnumSet.of(beautyMode));
        }
        return on;
    }

    private void track(final ListenableFuture<BeautifierTaskInfo> future) {
        synchronized (taskLock) {
            running.add(future);
        }
        // Removed on any completion, cancellation included.
        future.addListener(() -> {
            synchronized (taskLock) {
                running.remove(future);
            }
        }, MoreExecutors.directExecutor());
    }

    /** Drops the task waiting to run; the running one finishes. */
    public void clearPendingTasks() {
        synchronized (taskLock) {
            waiting = null;
        }
    }

    /** Cancels all tasks not yet finished. */
    public void cancelAll() {
        List<ListenableFuture<BeautifierTaskInfo>> copy;
        synchronized (taskLock) {
            waiting = null;
            // A copy, because each cancel runs the removal listener, which changes running.
            // cancel(false) lets a render already running finish.
            copy = new ArrayList<>(running);
        }
        for (ListenableFuture<BeautifierTaskInfo> f : copy) {
            f.cancel(false);
        }
    }

    /** Readies the selection for an apply: colours without an intensity take the current one. */
    public synchronized void prepare() {
        // E.g. 3 colours, intensities [70] and intensity 50 give [70, 50, 50].
        while (intensities.size() < colors.size()) {
            intensities.add(intensity);
        }
        pending = true;
    }

    /** Saves the selection: the applied state becomes the committed one. */
    public synchronized void commit() {
        committed = true;
        pending = false;
    }

    /** The look state of the session: its flags build up over the edits until {@link #reset()}. */
    public synchronized LookState getLookState() {
        return lookState;
    }

    /** A preview of the image with the item applied in place of the open panel's one. */
    public ListenableFuture<Bitmap> renderPreview(boolean highQuality, DataEditCenter.DataEditItem item) {
        DataEditCenter center = editCenter;
        if (center == null) {
            return Futures.immediateFailedFuture(new IllegalStateException("No edit session"));
        }
        DataEditCenter copy = new DataEditCenter(center);
        if (getBeautyMode() != BeautyMode.UNDEFINED) {
            copy.setItem(getBeautyMode(), item);
        }
        // The result buffer is requested because toBitmap fails without one.
        BeautifierTaskInfo.Builder b = BeautifierTaskInfo.builder().withResultBuffer();
        BeautifierTaskInfo info = (highQuality ? b.withFinalQuality() : b.withPreview()).build();
        // Forced, so previews render while the stylist is locked.
        return Futures.transform(apply(new StylistTask.StylistTaskBuilder(copy, info).setForced(true).build()),
                Stylist::toBitmap, MoreExecutors.directExecutor());
    }

    /** The session image with the current look, for a look's thumbnail or its template. */
    public ListenableFuture<Bitmap> createLookBitmap(final PermissionChecker checker, boolean highQuality) {
        // The permission check runs on the worker, behind queued renders. A null checker counts as
        // granted.
        return Futures.transformAsync(worker.submit((Callable<Boolean>) () -> checker == null || checker.pass()),
                granted -> {
                    if (!granted) {
                        return Futures.immediateFailedFuture(new SecurityException("Permission denied"));
                    }
                    // createEditItem is called here, after the check, so the selection is read at
                    // that point.
                    return renderPreview(highQuality, createEditItem());
                }, MoreExecutors.directExecutor());
    }

    private static Bitmap toBitmap(BeautifierTaskInfo result) {
        // Throwing here fails the returned future instead of giving a null bitmap.
        if (result == null || result.getResultBuffer() == null) {
            throw new IllegalStateException("No result image");
        }
        return result.getResultBuffer().getBitmap();
    }

    /** A copy of the bitmap the look is drawn on; the caller owns it. The source may be recycled. */
    public static Bitmap stylize(Bitmap bitmap, boolean mutable) {
        // Bitmap.copy gives null when the copy cannot be made.
        return bitmap.copy(Bitmap.Config.ARGB_8888, mutable);
    }

    // endregion

    /** The motions of the live camera a panel can be told of; the project names none yet. */
    public enum MotionName {
    }
}
