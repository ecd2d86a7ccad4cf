package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.cyberlink.youcammakeup.jniproxy.ContourIntensityInfo;
import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.FaceTransform;
import com.cyberlink.youcammakeup.jniproxy.LookParam;
import com.cyberlink.youcammakeup.jniproxy.NativeMakeupParams;
import com.cyberlink.youcammakeup.jniproxy.PointGroup;
import com.cyberlink.youcammakeup.jniproxy.ShapePoints;
import com.cyberlink.youcammakeup.jniproxy.SkinSmoothParams;
import com.cyberlink.youcammakeup.jniproxy.Trimap;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.cyberlink.youcammakeup.jniproxy.VenusData;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.task.TokenTask;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.engine.FaceFinder;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.AccessorySetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.face.FaceDataUnit;

/**
 * The face side of the engine: finds the faces of an image and their points, keeps what the last render
 * left (face transform, shape, trimap, the makeup layers), and does the colour computations the panels ask
 * for (recommended foundation and contour, intensities, thumbnails). Where the engine finds no face, the
 * face list is empty and the callers go on with no face.
 */
public class VenusHelper {

    private static final int THUMBNAIL_SIZE = 48;

    private static final VenusHelper INSTANCE = new VenusHelper();

    /**
     * Volatile because it is read and written without a lock.
     */
    private static volatile FaceDataUnit.SessionType sessionType;

    /** Held around each native render, so no other user of the engine runs in the middle of it. */
    public final Object lock = new Object();

    public static VenusHelper getInstance() {
        return INSTANCE;
    }

    // region Session

    public static void setSessionType(FaceDataUnit.SessionType type) {
        sessionType = type;
    }

    public static FaceDataUnit.SessionType getSessionType() {
        return sessionType;
    }

    /** Ends the session: everything the engine left of the image is dropped. */
    public static void resetEngine() {
        sessionType = null;
        resetState();
        INSTANCE.clearFaceCache();
    }

    /** Drops what the last render left: transform, shape, trimap, layers and the export size. */
    public static void resetState() {
        // This locks on INSTANCE, the same monitor as the synchronized instance methods, so a
        // reset never lands in the middle of one of them.
        synchronized (INSTANCE) {
            INSTANCE.faceTransform = null;
            INSTANCE.shapeParams = null;
            INSTANCE.trimap = null;
            INSTANCE.layerBitmaps.clear();
            INSTANCE.exportWidth = 0;
            INSTANCE.exportHeight = 0;
            INSTANCE.needsReset = false;
        }
    }

    // endregion

    // region Faces

    /** Told the faces found, or that the detection failed or was dropped. */
    public interface FaceDetectCallback {
        void onComplete(List<FaceData> faces);

        void onError();
    }

    private List<FaceData> lastFaces = Collections.emptyList();
    private boolean detecting;

    /** The faces of the image as the engine's face finder gives them (FaceFinder): empty when there is none. */
    public List<FaceData> detectFaces(EditDocument document, UIImageOrientation orientation) {
        // A null document becomes a null bitmap for the finder. At most one face is added, always
        // at index 0.
        FaceFinder.Face face = FaceFinder.find(document == null ? null : document.getBitmap());
        List<FaceData> faces = new ArrayList<>();
        if (face != null) {
            faces.add(face.toFaceData(0));
        }
        // The same list is kept and returned. A caller that changes it changes what hair detection
        // and isSupported see.
        synchronized (this) {
            lastFaces = faces;
        }
        return faces;
    }

    /** Finds the faces off the calling thread and tells the callback. */
    public void detectFaces(final EditDocument document, final UIImageOrientation orientation,
            final FaceDetectCallback callback) {
        // Set before subscribing, so isProcessing is already true when this call returns.
        synchronized (this) {
            detecting = true;
        }
        // The callback runs on an io thread, since there is no observeOn. doFinally runs after
        // onComplete or onError returns, so isProcessing still reports true inside the callback.
        Single.fromCallable(() -> detectFaces(document, orientation))
                .subscribeOn(Schedulers.io())
                .doFinally(() -> {
                    synchronized (VenusHelper.this) {
                        detecting = false;
                    }
                })
                .subscribe(callback::onComplete, t -> callback.onError());
    }

    /** The face made up by default: the largest. -1 when there is none. */
    public static int getDefaultFaceIndex(List<FaceData> faces) {
        // Ties keep the earliest face. A null or empty list gives -1, and even a zero-area face
        // beats the starting -1.
        int best = -1;
        long bestArea = -1;
        for (int i = 0; faces != null && i < faces.size(); i++) {
            FaceRect r = faces.get(i).faceRect;
            // The area is computed in long so that a large width times height cannot overflow int.
            // For example, 100x80 = 8000 loses to 90x90 = 8100.
            long area = (long) (r.getRight() - r.getLeft()) * (r.getBottom() - r.getTop());
            if (area > bestArea) {
                bestArea = area;
                best = i;
            }
        }
        return best;
    }

    public synchronized void clearFaceCache() {
        // The hair flags come from lastFaces, so they are dropped together with it.
        lastFaces = Collections.emptyList();
        hairDetected = false;
        hairMaskSearched = false;
    }

    public synchronized void resetDetectState() {
        // This clears the flag even while a detection is still running. That detection's doFinally
        // clears it again when it ends.
        detecting = false;
    }

    /** A render or detection is running. */
    public synchronized boolean isProcessing() {
        return detecting || processing;
    }

    /** Finds the hair of the first face found; false when there is no face or the token no longer passes. */
    public Single<Boolean> detectHair(final PermissionChecker checker, final boolean force) {
        return Single.fromCallable(() -> {
            // The check runs before the lock is taken. A false result is not cached, so the next
            // call looks again.
            if (checker != null && !checker.pass()) {
                return false;
            }
            synchronized (VenusHelper.this) {
                if (!force && hairDetected) {
                    return true;
                }
                hairDetected = !lastFaces.isEmpty();
                return hairDetected;
            }
        }).subscribeOn(Schedulers.io());
    }

    private boolean hairDetected;

    private boolean hairMaskSearched;

    /** The hair mask of the image was looked for, found or not. */
    public synchronized boolean isHairMaskSearched() {
        return hairMaskSearched;
    }

    /** Finds the hair mask of the image as the options say; false when the condition no longer passes or no face is known. */
    public Single<Boolean> detectHairMask(final com.pf.common.utility.check.TokenTask condition,
            final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.config.AppConfig.HairDetectOptions options) {
        return Single.fromCallable(() -> {
            // options is dereferenced whenever the condition passes, so it must not be null then.
            // hairMaskSearched is set only on a real search, not on the cached shortcut.
            if (condition != null && !condition.pass()) {
                return false;
            }
            synchronized (VenusHelper.this) {
                if (!options.isForceDetect() && hairDetected) {
                    return true;
                }
                hairMaskSearched = true;
                hairDetected = !lastFaces.isEmpty();
                return hairDetected;
            }
        }).subscribeOn(Schedulers.io());
    }

    /** Detects the hair mask for a render task and hands the task on. */
    public Single<BeautifierTaskInfo> applyHairMask(final BeautifierTaskInfo info,
            final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.config.AppConfig.HairDetectOptions options) {
        // The detection result is dropped: the task is handed on whether or not hair was found.
        return detectHairMask(null, options).map(detected -> info);
    }

    public static ShapePoints copyShapePoints(ShapePoints points) {
        // Null stays null in both copy helpers.
        return points == null ? null : new ShapePoints(points);
    }

    public static PointGroup copyPointGroup(PointGroup points) {
        return points == null ? null : new PointGroup(points);
    }

    /** The engine's data of an image state; a fresh one stands for its copy, the stand-in holding none. */
    public static VenusData copyVenusData(VenusData data) {
        return data == null ? null : new VenusData();
    }

    public static List<FaceData> copyFaceDataList(List<FaceData> faces) {
        // Null becomes an empty list. The copy is shallow, so the FaceData objects are shared with
        // the original.
        return faces == null ? new ArrayList<>() : new ArrayList<>(faces);
    }

    // endregion

    // region What the last render left

    private FaceTransform faceTransform;
    private NativeMakeupParams shapeParams;
    private Trimap trimap;
    private boolean processing;
    private boolean needsReset;
    private int exportWidth;
    private int exportHeight;
    /** The 3D eyebrow edit points of the engine: none (empty) with the stand-in engine, which has no eyebrow model. */
    private FaceDataUnit.FeaturePointPair eyebrow3dPoints = new FaceDataUnit.FeaturePointPair(new ShapePoints(), new ShapePoints());
    private final Map<String, Bitmap> layerBitmaps = new HashMap<>();

    public synchronized void setFaceTransform(FaceTransform transform) {
        faceTransform = transform;
    }

    public synchronized void setShapeParams(NativeMakeupParams params) {
        shapeParams = params;
    }

    public synchronized void setTrimap(Trimap trimap) {
        this.trimap = trimap;
    }

    public synchronized FaceDataUnit.FeaturePointPair getEyebrow3dPoints() {
        return eyebrow3dPoints;
    }

    /** The engine's image of the session: null while no image is prepared. */
    public synchronized Object getVenus() {
        return preparedImage;
    }

    private EditDocument preparedImage;

    /** The image the next renders start from; a first apply resets what the last image left. */
    public synchronized void prepareImage(EditDocument document, boolean keepState) {
        preparedImage = document;
        // Unlike resetState, this keeps the export size, needsReset, lastFaces and
        // hairMaskSearched.
        if (!keepState) {
            faceTransform = null;
            shapeParams = null;
            trimap = null;
            layerBitmaps.clear();
            hairDetected = false;
        }
    }

    /** The export renders at this size; {@link #restoreFromExport()} goes back. */
    public synchronized void resizeForExport(int width, int height) {
        exportWidth = width;
        exportHeight = height;
    }

    public Single<Boolean> restoreFromExport() {
        // Nothing changes until the Single is subscribed. It runs on the subscriber's thread and
        // reports whether an export size was set.
        return Single.fromCallable(() -> {
            synchronized (VenusHelper.this) {
                boolean resized = exportWidth != 0 || exportHeight != 0;
                exportWidth = 0;
                exportHeight = 0;
                return resized;
            }
        });
    }

    public synchronized void setNeedsReset(boolean needsReset) {
        this.needsReset = needsReset;
    }

    // endregion

    // region Makeup layers drawn over the result

    /** Readies the bitmap the layer is drawn into: the face's size. */
    private void setLayer(String name, AccessorySetting.Layer layer, FaceRect rect) {
        // Called only with the lock held. The old bitmap is recycled, so a bitmap got earlier from
        // a layer getter must not be drawn after that layer is set or cleared.
        Bitmap old = layerBitmaps.remove(name);
        if (old != null) {
            old.recycle();
        }
        if (layer == null || rect == null) {
            return;
        }
        // Both sides are at least 1, since createBitmap rejects 0. A rect from 100 to 260 gives
        // 160 wide; an inverted rect gives 1.
        int w = Math.max(1, rect.getRight() - rect.getLeft());
        int h = Math.max(1, rect.getBottom() - rect.getTop());
        // At 4 bytes per pixel, a 160x200 face makes a 128000-byte layer.
        layerBitmaps.put(name, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    }

    public synchronized void setEyeShadow(AccessorySetting.Layer layer, FaceRect rect, FaceAlignData align) {
        setLayer("eyeShadow", layer, rect);
    }

    public synchronized void setEyeLiner(AccessorySetting.Layer layer, FaceRect rect, FaceAlignData align) {
        setLayer("eyeLiner", layer, rect);
    }

    public synchronized void setBlush(AccessorySetting.Layer layer, FaceRect rect, FaceAlignData align) {
        setLayer("blush", layer, rect);
    }

    public synchronized void setLipstick(AccessorySetting.Layer layer, FaceRect rect, FaceAlignData align) {
        setLayer("lipstick", layer, rect);
    }

    public synchronized void setEyeLashAndBrow(AccessorySetting.Layer lash, AccessorySetting.Layer brow, FaceRect rect,
            FaceAlignData align) {
        setLayer("eyeLash", lash, rect);
        setLayer("eyeBrow", brow, rect);
    }

    public synchronized void clearEyeShadow() {
        setLayer("eyeShadow", null, null);
    }

    public synchronized void clearEyeLiner() {
        setLayer("eyeLiner", null, null);
    }

    public synchronized void clearBlush() {
        setLayer("blush", null, null);
    }

    public synchronized void clearLipstick() {
        setLayer("lipstick", null, null);
    }

    public synchronized void clearEyeLash() {
        setLayer("eyeLash", null, null);
    }

    public synchronized void clearEyeBrow() {
        setLayer("eyeBrow", null, null);
    }

    public synchronized Bitmap getEyeShadowBitmap() {
        return layerBitmaps.get("eyeShadow");
    }

    public synchronized Bitmap getEyeLinerBitmap() {
        return layerBitmaps.get("eyeLiner");
    }

    public synchronized Bitmap getBlushBitmap() {
        return layerBitmaps.get("blush");
    }

    public synchronized Bitmap getLipstickBitmap() {
        return layerBitmaps.get("lipstick");
    }

    public synchronized Bitmap getEyeLashBitmap() {
        return layerBitmaps.get("eyeLash");
    }

    public synchronized Bitmap getEyeBrowBitmap() {
        return layerBitmaps.get("eyeBrow");
    }

    // endregion

    // region Colour computations

    /** The foundation shade closest (in RGB) to the face's skin colour; -1 with no shade or no face. */
    public int recommendFoundation(List<YMKPrimitiveData.MakeupColor> shades) {
        int skin = Stylist.getInstance().skinColor();
        // A skin colour of 0 is taken as no face.
        if (shades == null || shades.isEmpty() || skin == 0) {
            return -1;
        }
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < shades.size(); i++) {
            // Squared RGB distance: the ranking is the same without the square root. Ties keep the
            // earliest shade. For example, skin (200,160,140) and shade (190,150,150) give 100 +
            // 100 + 100 = 300.
            long d = distance(shades.get(i).getColor(), skin);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * For each palette (of layerCount colours each, in order), how far its colours are from the face's
     * colour, and the palette indices from best to worst. The colour list must hold paletteCount * layerCount.
     */
    public List<Integer> recommendContour(int paletteCount, int layerCount, List<YMKPrimitiveData.MakeupColor> colors,
            List<Integer> layerTypes) {
        // This throws before reading the skin. Colours past paletteCount * layerCount are ignored.
        if (colors == null || paletteCount <= 0 || layerCount <= 0 || colors.size() < paletteCount * layerCount) {
            throw new IllegalArgumentException("Expected " + paletteCount * layerCount + " colours");
        }
        final int skin = Stylist.getInstance().skinColor();
        final long[] score = new long[paletteCount];
        List<Integer> order = new ArrayList<>(paletteCount);
        for (int p = 0; p < paletteCount; p++) {
            for (int l = 0; l < layerCount; l++) {
                // Palette p's layer l sits at p * layerCount + l. With 3 layers, palette 2 starts
                // at index 6. Each colour adds at most 3 * 255^2 = 195075 to the score.
                score[p] += distance(colors.get(p * layerCount + l).getColor(), skin);
            }
            order.add(p);
        }
        // Collections.sort is stable, so palettes with equal scores stay in palette order.
        Collections.sort(order, (a, b) -> Long.compare(score[a], score[b]));
        return order;
    }

    /** The intensity of each contour colour: darker colours than the skin are toned down more. */
    public ContourIntensityInfo getContourIntensities(YMKPrimitiveData.Mask mask, List<YMKPrimitiveData.MakeupColor> colors) {
        ContourIntensityInfo info = new ContourIntensityInfo();
        int skin = Stylist.getInstance().skinColor();
        // colors must not be null. Any luma gap, lighter or darker, lowers the intensity.
        for (YMKPrimitiveData.MakeupColor c : colors) {
            int diff = Math.abs(luma(c.getColor()) - luma(skin));
            // For example, skin luma 180 and colour luma 78 give a gap of 102. 102 * 100 / 255 =
            // 40, so the intensity is 60.
            info.getIntensities().add(Math.max(0, Math.min(100, 100 - diff * 100 / 255)));
        }
        return info;
    }

    private static long distance(int a, int b) {
        long dr = Color.red(a) - Color.red(b);
        long dg = Color.green(a) - Color.green(b);
        long db = Color.blue(a) - Color.blue(b);
        return dr * dr + dg * dg + db * db;
    }

    private static int luma(int c) {
        // The weights sum to 1000, so the result stays in 0..255. White gives 255.
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    // endregion

    // region Looks and smoothing

    /** The look's strength of the edit state. */
    public static LookParam toLookParam(DataEditCenter center) {
        LookParam param = new LookParam();
        param.setIntensity(center.getIntensity());
        return param;
    }

    /** The look at the given slider position (0..100). */
    public LookParam adjustIntensity(LookParam param, int progress) {
        LookParam out = new LookParam();
        // For example, 150 gives 100 and -5 gives 0.
        out.setIntensity(Math.max(0, Math.min(100, progress)));
        return out;
    }

    /** A copy of the edit state with the look's strength. */
    public static DataEditCenter applyLookParam(DataEditCenter center, LookParam param) {
        // The copy keeps the passed state unchanged.
        DataEditCenter copy = new DataEditCenter(center);
        copy.setIntensity(param.getIntensity());
        return copy;
    }

    public static SkinSmoothParams getSmoothParams(DataEditCenter center) {
        SkinSmoothParams params = new SkinSmoothParams();
        params.setLevel(center.getSkinSmooth());
        return params;
    }

    /** The quick smooth at the given strength: the level scaled to it, never below the one set. */
    public SkinSmoothParams computeQuickSmooth(SkinSmoothParams params, int strength) {
        SkinSmoothParams out = new SkinSmoothParams();
        // The strength is clamped first. With level 40, a strength of 25 gives 40 and a strength
        // of 130 gives 100. A set level above 100 passes through as it is.
        out.setLevel(Math.max(params.getLevel(), Math.max(0, Math.min(100, strength))));
        return out;
    }

    public static DataEditCenter applySmoothResult(DataEditCenter center, SkinSmoothParams params) {
        DataEditCenter copy = new DataEditCenter(center);
        copy.setSkinSmooth(params.getLevel());
        return copy;
    }

    /** Applies the session's look to the image; false when the token no longer passes or no face is known. */
    public Single<Boolean> applyToImage(final TokenTask token, final boolean pushToQueue) {
        return Single.fromCallable(() -> {
            if (token != null && !token.pass()) {
                return false;
            }
            return Stylist.getInstance().refresh().get().isApplied();
        }).subscribeOn(Schedulers.io());
    }

    /** Takes a finished render's result into the session: its image becomes the prepared one. */
    public Single<BeautifierTaskInfo> applyTaskResult(final BeautifierTaskInfo result, final boolean pushToQueue) {
        return Single.fromCallable(() -> {
            synchronized (VenusHelper.this) {
                // Without pushToQueue, or with no result buffer, the prepared image stays. There
                // is no scheduler, so this runs on the subscriber's thread.
                if (result.getResultBuffer() != null && pushToQueue) {
                    preparedImage = result.getResultBuffer();
                }
            }
            return result;
        });
    }

    /** Readies a face reshape task: the reshape restarts from the prepared image. */
    public Single<BeautifierTaskInfo> prepareTask(final BeautifierTaskInfo info, final boolean hairCam) {
        return Single.fromCallable(() -> {
            synchronized (VenusHelper.this) {
                // Only reshape tasks outside the hair camera drop the face transform.
                if (info.isReshaping() && !hairCam) {
                    faceTransform = null;
                }
            }
            return info;
        });
    }

    // endregion

    // region Hair dye

    private YMKPrimitiveData.Palette hairPalette;
    private YMKPrimitiveData.Pattern hairPattern;
    private YMKPrimitiveData.Palette fineTuneBackup;
    private final Map<Integer, Bitmap> colorThumbnails = new HashMap<>();

    public synchronized void setPalette(YMKPrimitiveData.Palette palette) {
        hairPalette = palette;
    }

    public synchronized void setPattern(YMKPrimitiveData.Pattern pattern) {
        hairPattern = pattern;
    }

    /** Keeps the palette so that a cancelled fine tune goes back to it. */
    public Single<Boolean> prepareFineTune() {
        return Single.fromCallable(() -> {
            synchronized (VenusHelper.this) {
                // This keeps the same palette object, not a copy. Cancel undoes a setPalette
                // replacement but not changes made to that object in place. With no palette it
                // returns false, and commit and cancel then report false too.
                fineTuneBackup = hairPalette;
                return hairPalette != null;
            }
        });
    }

    public Single<Boolean> commitFineTune() {
        return Single.fromCallable(() -> {
            synchronized (VenusHelper.this) {
                boolean had = fineTuneBackup != null;
                fineTuneBackup = null;
                return had;
            }
        });
    }

    public Single<Boolean> cancelFineTune() {
        return Single.fromCallable(() -> {
            synchronized (VenusHelper.this) {
                boolean had = fineTuneBackup != null;
                // With no backup there is nothing to restore, and the palette stays as it is.
                if (had) {
                    hairPalette = fineTuneBackup;
                }
                fineTuneBackup = null;
                return had;
            }
        });
    }

    /** Makes a swatch for each colour not made yet; true when any was made. */
    public Single<Boolean> createHairDyeThumbnails(final Iterable<? extends YMKPrimitiveData.Color> colors) {
        return Single.fromCallable(() -> {
            boolean made = false;
            for (YMKPrimitiveData.Color c : colors) {
                // The lock is taken per colour, so getHairDyeThumbnail is not held off for the
                // whole batch. Swatches are keyed by the colour int, so a colour shared by
                // palettes gets one swatch. Nothing here removes a swatch.
                synchronized (VenusHelper.this) {
                    if (!colorThumbnails.containsKey(c.getColor())) {
                        Bitmap b = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Bitmap.Config.ARGB_8888);
                        b.eraseColor(c.getColor());
                        colorThumbnails.put(c.getColor(), b);
                        made = true;
                    }
                }
            }
            return made;
        }).subscribeOn(Schedulers.computation());
    }

    /** The swatches of the palettes with the given ids. */
    public Single<Boolean> loadThumbnails(final List<String> paletteIds) {
        return Single.fromCallable(() -> {
            List<YMKPrimitiveData.Color> colors = new ArrayList<>();
            // Unknown ids are skipped. The swatches themselves are made on the computation
            // scheduler through flatMap.
            for (String id : paletteIds) {
                YMKPrimitiveData.Palette p = perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template
                        .PanelDataCenter.getPalette(id);
                if (p != null) {
                    colors.addAll(p.<YMKPrimitiveData.Color>getColors());
                }
            }
            return colors;
        }).flatMap(this::createHairDyeThumbnails).subscribeOn(Schedulers.io());
    }

    public synchronized Bitmap getHairDyeThumbnail(int color) {
        return colorThumbnails.get(color);
    }

    // endregion

    // region Wig and accessories

    private boolean wigPlaced;

    /** Where the accessory of that type is placed on the face; null while it is not placed. */
    private static NativeMakeupParams placed(String type) {
        return Stylist.getInstance().getAccessoryParams(type);
    }

    /** The wig is placed again after the render changed the face. */
    public synchronized void updateWig() {
        // The wig counts as placed only when the render left a face transform.
        wigPlaced = faceTransform != null;
    }

    public synchronized void clearWigCache() {
        wigPlaced = false;
    }

    public synchronized void resetWarp() {
        wigPlaced = false;
        Stylist.getInstance().setWarpStep(false, 0);
    }

    /** Whether the engine can place an accessory of the type (named as its beauty mode) now: a face is known. */
    public synchronized boolean isSupported(Enum<?> type) {
        // The type is only checked for null. Once a face is known from detection or align data,
        // every type counts as supported.
        return type != null && (!lastFaces.isEmpty() || Stylist.getInstance().getAlignData() != null);
    }

    public synchronized NativeMakeupParams getEyeWearData() {
        return placed("EYE_WEAR");
    }

    public synchronized NativeMakeupParams getHatData() {
        return placed("HAT");
    }

    public synchronized NativeMakeupParams getHairBandData() {
        return placed("HAIR_BAND");
    }

    public synchronized NativeMakeupParams getNecklaceData() {
        return placed("NECKLACE");
    }

    public synchronized NativeMakeupParams getLeftEarringData() {
        return placed("LEFT_EARRING");
    }

    public synchronized NativeMakeupParams getRightEarringData() {
        return placed("RIGHT_EARRING");
    }





    // endregion

    // region Skin care

    private boolean skinCareReady;
    private boolean skinCareLive;

    public synchronized void initSkinCare(boolean live) {
        skinCareLive = live;
        skinCareReady = true;
    }

    public synchronized void releaseSkinCare() {
        skinCareReady = false;
        // Dropping the last face makes drawSkinAnalysis do nothing until the next successful
        // analysis.
        lastSkinFace = null;
    }

    /** Waits up to the given time for the skin analysis to be ready. */
    public boolean waitUntilReady(int timeoutMillis) {
        // The deadline uses the wall clock, so a clock change moves it. A timeout of 0 still
        // checks once.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // The lock is released while sleeping, so initSkinCare can get in between polls.
            synchronized (this) {
                if (skinCareReady) {
                    return true;
                }
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, and the wait counts as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Scores the skin of the face found in the image (FaceFinder measures it); the face rectangle the caller gives
     * must meet it. False when not ready, or the image has no face there.
     */
    public boolean analyzeSkin(int[] argb, int width, int height, int stride, Rect face, boolean live,
            SkinCare.SkinAnalysisReport report, com.cyberlink.youcammakeup.jniproxy.FaceInfo faceInfo) {
        synchronized (this) {
            if (!skinCareReady) {
                return false;
            }
        }
        // The stride is divided by 4 to count ints per row, so 2880 gives 720.
        FaceFinder.Face found = FaceFinder.find(argb, width, height, stride / 4);
        // Rect.intersects needs real overlap: rectangles that only touch at an edge do not count.
        if (found == null || face == null || !Rect.intersects(found.rect, face)) {
            return false;
        }
        found.measure(report);
        synchronized (this) {
            // Kept only on success. A failed analysis leaves the previous face for
            // drawSkinAnalysis.
            lastSkinFace = found;
        }
        return true;
    }

    private FaceFinder.Face lastSkinFace;

    /** Marks what the last analysis found: the face's dark spots are outlined in red. */
    public void drawSkinAnalysis(int[] argb, int width, int height, int stride, SkinCare.SkinAnalysisParameters params) {
        FaceFinder.Face face;
        synchronized (this) {
            face = lastSkinFace;
        }
        if (face == null) {
            return;
        }
        // The face is read under the lock, but it is drawn outside it.
        face.markSpots(argb, stride / 4);
    }

    // endregion
}
