// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.GPUImageRender;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.engine.FaceFinder;
import com.pf.ymk.template.FunStickerTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * The live makeup controller: camera state flags, and the frames that go to the view. No camera device and no
 * engine here: a frame is the picture that FramePicture names, shown unchanged. The face tracker and skin analysis
 * are the stand-in's face finder (FaceFinder): each frame's face is reported to the listeners that are set.
 */
public class LiveMakeupCtrl {

    /** A camera preview frame (NV21 bytes) for the live makeup. */
    public static class PreviewFrame {

        public byte[] data;
        /** The frame as ARGB pixels, width x height, when the renderer provides them. */
        public int[] pixels;
        public int width;
        public int height;
        public boolean isFirstFrame;
        public boolean firstFrame;
        public long timestampUs;
        public Object sessionInfo;
        public GPUImageRender.FrameListener<GPUImageRender.FrameData> frameListener;
        private Drawable.Callback callback;

        public void setCallback(Drawable.Callback callback) {
            this.callback = callback;
        }
    }

    /** A captured picture: the raw image, the image with and without makeup, the faces and the skin report. */
    public static class CaptureResult {

        public final Bitmap rawImage;
        public final Bitmap afterImage;
        public final Bitmap beforeImage;
        public final Bitmap bitmap;
        public final List<FaceData> faces;
        public final List<FaceData> detectedFaces;
        public final SkinCare.SkinAnalysisReport report;
        public final boolean valid;
        public final boolean success;
        public final Bitmap originalResultImage;

        public CaptureResult(Bitmap rawImage, Bitmap afterImage, Bitmap beforeImage, List<FaceData> faces,
                SkinCare.SkinAnalysisReport report, boolean valid) {
            this.rawImage = rawImage;
            this.afterImage = afterImage;
            this.beforeImage = beforeImage;
            this.bitmap = afterImage != null ? afterImage : rawImage;
            this.faces = faces != null ? faces : new ArrayList<FaceData>();
            this.detectedFaces = this.faces;
            this.report = report;
            this.valid = valid;
            this.success = valid;
            this.originalResultImage = rawImage;
        }

        public boolean isFaceDetected() {
            return !faces.isEmpty();
        }

        public List<FaceData> getFaceDataList() {
            return faces;
        }
    }

    /** A picture with makeup applied, with its faces and skin report. */
    public static class MakeupResult extends CaptureResult {

        public final Bitmap image;

        public MakeupResult(Bitmap image, Bitmap afterImage, Bitmap beforeImage, List<FaceData> faces,
                SkinCare.SkinAnalysisReport report, boolean valid) {
            super(image, afterImage, beforeImage, faces, report, valid);
            this.image = image;
        }
    }

    /** Camera settings for the live makeup: front or back camera, and the sensor orientation. */
    public static class MakeupParams {

        public final boolean isFront;
        public final int orientation;

        public MakeupParams(boolean isFront, int orientation) {
            this.isFront = isFront;
            this.orientation = orientation;
        }
    }

    public interface CaptureListener {
        void onCaptured(CaptureResult result);

        default void onFailed() {
        }

        default void onShutter() {
        }
    }

    public interface CaptureCallback {
        void onCaptured(CaptureResult result);

        /** The shutter fired: the picture is taken, its processing follows. */
        default void onImageReady() {
        }
    }

    private static volatile boolean busy;
    private static volatile boolean focusing;
    private static volatile boolean focusLocked;
    private static volatile boolean frameSkipping;
    private static volatile boolean capturing;
    private static volatile Bitmap capturedImage;

    private final GPUImageCameraView cameraView;
    private final CLMakeupLiveFilter liveFilter;

    LiveMakeupCtrl(GPUImageCameraView cameraView, CLMakeupLiveFilter liveFilter) {
        this.cameraView = cameraView;
        this.liveFilter = liveFilter;
    }

    public static void setBusy(boolean value) {
        busy = value;
    }

    public static boolean isBusy() {
        return busy;
    }

    public static boolean isApplying() {
        return busy;
    }

    public static boolean isApplyingEffect() {
        return busy;
    }

    public static boolean a() {
        return busy;
    }

    public static boolean isCapturing() {
        return capturing;
    }

    public static void setFocusing(boolean value) {
        focusing = value;
    }

    public static boolean isFocusing() {
        return focusing;
    }

    public static void setFocusLocked(boolean value) {
        focusLocked = value;
    }

    public static boolean isFocusLocked() {
        return focusLocked;
    }

    public static synchronized boolean compareAndSetFocusLocked(boolean expected, boolean value) {
        if (focusLocked != expected) {
            return false;
        }
        focusLocked = value;
        return true;
    }

    private static volatile boolean enabled = true;
    private static volatile boolean active;
    private static volatile boolean focusMoving;

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    public static void setFocusMoving(boolean value) {
        focusMoving = value;
    }

    public static void setFrameSkipping(boolean value) {
        frameSkipping = value;
    }

    /** Whether a capture may start: not busy, and (if asked) not focusing. */
    public static boolean canCapture(boolean allowBusy, boolean checkFocus) {
        return (allowBusy || !busy) && !capturing && !(checkFocus && focusing);
    }

    public static boolean canOperate(boolean allowBusy, boolean checkFocus) {
        return (allowBusy || !busy) && !(checkFocus && focusing);
    }

    /** The last captured picture (the camera's picture file here), or null. */
    public static Bitmap getCapturedImage() {
        return capturedImage;
    }

    public CLMakeupLiveFilter getLiveFilter() {
        return liveFilter;
    }

    public CLMakeupLiveFilter getFilter() {
        return liveFilter;
    }

    /** Shows the picture that stands for the camera's frame. */
    public void startRendering() {
        rendering = true;
        if (cameraView != null) {
            cameraView.setFrame(FramePicture.load());
        }
        feedFrames();
    }

    public void stopRendering() {
        rendering = false;
        feedFrames();
    }

    /** How often the controller takes a frame itself, when it opened the camera itself. */
    private static final long FRAME_MILLIS = 100;
    private final Handler frameHandler = new Handler(Looper.getMainLooper());
    private volatile boolean rendering;
    /** Given no camera object, the controller opens the camera of the id itself: its frames are the picture. */
    private boolean selfFed;
    private final Runnable pictureFrame = new Runnable() {
        @Override
        public void run() {
            if (!isFeeding()) {
                return;
            }
            Bitmap picture = FramePicture.load();
            if (picture != null) {
                PreviewFrame frame = new PreviewFrame();
                frame.width = picture.getWidth();
                frame.height = picture.getHeight();
                frame.pixels = new int[frame.width * frame.height];
                picture.getPixels(frame.pixels, 0, frame.width, 0, 0, frame.width, frame.height);
                analyzeFrame(frame);
            }
            frameHandler.postDelayed(this, FRAME_MILLIS);
        }
    };

    private boolean isFeeding() {
        return selfFed && rendering && !paused && hasAnalysisListeners();
    }

    /** Takes the picture as a frame every FRAME_MILLIS while the controller feeds itself and someone listens. */
    private void feedFrames() {
        frameHandler.removeCallbacks(pictureFrame);
        if (isFeeding()) {
            frameHandler.postDelayed(pictureFrame, FRAME_MILLIS);
        }
    }

    private boolean hasAnalysisListeners() {
        return (settings.analysisEnabled || settings.skinCareEnabled)
                && (resultListener != null || skinCareCheckListener != null
                || (settings.shadeFinderEnabled && shadeReportListener != null));
    }

    /** The frame as ARGB pixels: its own, or its NV21 bytes converted; null when it has neither. */
    private static int[] argbOf(PreviewFrame frame) {
        if (frame.pixels != null) {
            return frame.pixels;
        }
        int w = frame.width;
        int h = frame.height;
        if (frame.data == null || w <= 0 || h <= 0 || frame.data.length < w * h * 3 / 2) {
            return null;
        }
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int lum = (frame.data[y * w + x] & 0xFF) - 16;
                int uv = w * h + (y / 2) * w + (x & ~1);
                int v = (frame.data[uv] & 0xFF) - 128;
                int u = (frame.data[uv + 1] & 0xFF) - 128;
                int c = 1192 * Math.max(0, lum);
                int r = Math.max(0, Math.min(262143, c + 1634 * v));
                int g = Math.max(0, Math.min(262143, c - 833 * v - 400 * u));
                int b = Math.max(0, Math.min(262143, c + 2066 * u));
                argb[y * w + x] = 0xFF000000 | ((r << 6) & 0xFF0000) | ((g >> 2) & 0xFF00) | ((b >> 10) & 0xFF);
            }
        }
        return argb;
    }

    /**
     * A frame reached the controller: the face tracker (FaceFinder) finds the face in it, and the listeners that are
     * set hear of it: skin care of the frame's check and, when the face is fit for it, its live skin report; the acne
     * camera of the check and how far the head is turned; the shade finder of the skin's colour.
     */
    private void analyzeFrame(PreviewFrame frame) {
        if (!hasAnalysisListeners()) {
            return;
        }
        int[] argb = argbOf(frame);
        if (argb == null) {
            return;
        }
        FaceFinder.Face face = FaceFinder.find(argb, frame.width, frame.height, frame.width);
        SkinCare.SkinCareCheckResult check = face != null ? face.check() : new SkinCare.SkinCareCheckResult();
        SkinCare.ResultListener results = resultListener;
        if (results != null) {
            results.onSkinCareCheckResult(check);
            SkinCare.SkinAnalysisReport report = new SkinCare.SkinAnalysisReport();
            if (face != null && check.m_face_area_quality == 3 && check.m_face_frontal_quality == 2
                    && check.m_lighting_quality >= 2) {
                face.measure(report);
            }
            results.onSkinAnalysisReport(report);
        }
        AcneCapture.CheckListener checks = skinCareCheckListener;
        if (checks != null) {
            checks.onSkinCareCheck(check, face != null ? face.getYaw() : 0);
        }
        ShadeReport.ReportListener shades = settings.shadeFinderEnabled ? shadeReportListener : null;
        if (shades != null) {
            ShadeReport report = new ShadeReport();
            if (face != null) {
                // No Pantone table here: the nearest colour is the measured one.
                report.skin_color = face.skinColor;
                report.pantone_color = face.skinColor;
            }
            shades.onReport(report, check, frame);
        }
    }

    /** Takes the picture that stands for the camera's frame as the captured image. */
    Bitmap capturePicture() {
        capturing = true;
        try {
            Bitmap picture = FramePicture.load();
            capturedImage = picture;
            return picture;
        } finally {
            capturing = false;
        }
    }

    private MakeupParams makeupParams;
    private Object cameraConfig;
    private Camera camera;
    private int cameraId;
    private int detectMode;
    private int cameraOrientation;
    private boolean mirrored;
    private boolean debugMode;
    private boolean paused;
    private FocusManager focusManager;
    private FocusHelper focusHelper;
    private FocusController focusController;
    private FocusViewHelper focusViewHelper;
    private AcneCapture.CheckListener skinCareCheckListener;
    private SkinCare.ResultListener resultListener;
    private FunStickerTemplate funSticker;
    private final LiveSettings settings = new LiveSettings();

    /** The effect switches and strengths the callers set; kept, with no engine to use them. */
    static final class LiveSettings {
        boolean skinCareEnabled;
        boolean skinCareMode;
        int skinCareStrength;
        boolean filterEnabled = true;
        boolean beautyEnabled;
        int beautyStrength;
        int intensity;
        boolean cpuMode;
        boolean lowLightEnabled;
        boolean analysisEnabled;
        int analysisLevel;
        boolean[] features = new boolean[4];
        boolean[] analysisTargets = new boolean[4];
        boolean[] options = new boolean[4];
        boolean shadeFinderEnabled;
        com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode shadeFinderMode;
    }

    private ShadeReport.ReportListener shadeReportListener;
    private final Settings publicSettings = new Settings();

    /** The live makeup switches, for callers that set several of them at once. */
    public final class Settings {
        public void setFeatureFlags(boolean a, boolean b, boolean c, boolean d) {
            setFeaturesEnabled(a, b, c, d);
        }

        public void setFlags(boolean a, boolean b, boolean c, boolean d) {
            LiveMakeupCtrl.this.setFlags(a, b, c, d);
        }

        public void setShadeFinderMode(com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode mode) {
            settings.shadeFinderMode = mode;
        }

        public void setShadeFinderEnabled(boolean enabled) {
            settings.shadeFinderEnabled = enabled;
            feedFrames();
        }

        public boolean isShadeFinderEnabled() {
            return settings.shadeFinderEnabled;
        }

        public void setLevel(int level) {
            setIntensity(level);
        }

        public void setEnabled(boolean enabled) {
            setBeautyEnabled(enabled);
        }
    }

    public Settings getSettings() {
        return publicSettings;
    }

    /** Listener for the shade reports of the shade finder: one per analysed frame while the shade finder is on. */
    public void setShadeReportListener(ShadeReport.ReportListener listener) {
        shadeReportListener = listener;
        feedFrames();
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setDebugEnabled(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setDetectMode(int detectMode) {
        this.detectMode = detectMode;
    }

    public void setCameraOrientation(int orientation) {
        this.cameraOrientation = orientation;
    }

    public void setBeautyConfig(int orientation) {
        this.cameraOrientation = orientation;
    }

    public void setOrientation(int orientation) {
        this.cameraOrientation = orientation;
    }

    public void setBeautyConfig(boolean enabled) {
        settings.beautyEnabled = enabled;
    }

    public void setMakeupParams(MakeupParams params) {
        this.makeupParams = params;
    }

    public void setTestParams(MakeupParams params) {
        this.makeupParams = params;
    }

    public void setCameraConfig(Object config) {
        this.cameraConfig = config;
    }

    public void setFocusManager(FocusManager focusManager) {
        this.focusManager = focusManager;
    }

    public void setFocusHelper(FocusHelper focusHelper) {
        this.focusHelper = focusHelper;
    }

    public void setFocusController(FocusController focusController) {
        this.focusController = focusController;
    }

    public void setFocusViewHelper(FocusViewHelper focusViewHelper) {
        this.focusViewHelper = focusViewHelper;
    }

    public void setSkinCareCheckListener(AcneCapture.CheckListener listener) {
        this.skinCareCheckListener = listener;
        feedFrames();
    }

    public void setResultListener(SkinCare.ResultListener listener) {
        this.resultListener = listener;
        feedFrames();
    }

    private Object cameraEventListener;

    public void setCameraEventListener(Object listener) {
        this.cameraEventListener = listener;
    }

    public void setFlags(boolean a, boolean b, boolean c, boolean d) {
        setOptions(a, b, c, d);
    }

    public void stop() {
        stopRendering();
    }

    public void setOptions(boolean a, boolean b, boolean c, boolean d) {
        settings.options = new boolean[] {a, b, c, d};
    }

    public void setFeaturesEnabled(boolean a, boolean b, boolean c, boolean d) {
        settings.features = new boolean[] {a, b, c, d};
    }

    public void setAnalysisTargets(boolean a, boolean b, boolean c, boolean d) {
        settings.analysisTargets = new boolean[] {a, b, c, d};
    }

    public void setSkinCareEnabled(boolean enabled) {
        settings.skinCareEnabled = enabled;
        feedFrames();
    }

    public void setSkinCareMode(boolean enabled) {
        settings.skinCareMode = enabled;
    }

    public void setSkinCareStrength(int strength) {
        settings.skinCareStrength = strength;
    }

    public void setFilterEnabled(boolean enabled) {
        settings.filterEnabled = enabled;
    }

    public void setBeautyEnabled(boolean enabled) {
        settings.beautyEnabled = enabled;
    }

    public void setBeautyStrength(int strength) {
        settings.beautyStrength = strength;
    }

    public void setIntensity(int intensity) {
        settings.intensity = intensity;
    }

    public void setCpuMode(boolean cpuMode) {
        settings.cpuMode = cpuMode;
    }

    public void setLowLightEnabled(boolean enabled) {
        settings.lowLightEnabled = enabled;
    }

    public void setAnalysisEnabled(boolean enabled) {
        settings.analysisEnabled = enabled;
        feedFrames();
    }

    public void setAnalysisLevel(int level) {
        settings.analysisLevel = level;
    }

    public void setPreviewEffectEnabled(boolean enabled) {
        settings.filterEnabled = enabled;
    }

    public void setPreviewOption(boolean enabled) {
        settings.filterEnabled = enabled;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setMirrorEnabled(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setCamera(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
        this.selfFed = camera == null;
        startRendering();
    }

    public void attachCamera(Camera camera, int cameraId) {
        setCamera(camera, cameraId);
    }

    public void detachCamera() {
        this.camera = null;
        this.selfFed = false;
        feedFrames();
    }

    public void onCameraStopped() {
        stopRendering();
    }

    public void onCameraReleased() {
        detachCamera();
    }

    public void setPreviewSize(Camera.Size size) {
        liveFilter.setFrameSize(size.width, size.height);
    }

    public void setPreviewSize(com.pf.pfcamera.preview.PreviewSize size) {
        liveFilter.setFrameSize(size.width, size.height);
    }

    public void setCameraSize(Camera.Size size) {
        setPreviewSize(size);
    }

    public void initFilter() {
    }

    public void resetEffects() {
        funSticker = null;
    }

    public void resetPreviewState() {
    }

    public void refresh() {
        if (!paused) {
            startRendering();
        }
    }

    public void onResume() {
        resume();
    }

    public void onPause() {
        pause();
    }

    public void resume() {
        paused = false;
        startRendering();
    }

    public void pause() {
        paused = true;
        feedFrames();
    }

    public void stopFrames() {
        stopRendering();
    }

    /** A camera frame arrived: the view shows the picture that stands for the camera instead. */
    public void processFrame(PreviewFrame frame) {
        GPUImageRender.FrameData data = new GPUImageRender.FrameData();
        data.width = frame.width;
        data.height = frame.height;
        if (cameraView != null && !paused) {
            cameraView.setFrame(FramePicture.loadOrBlank(frame.width, frame.height));
            if (frame.frameListener != null) {
                frame.frameListener.onFrameRendered(data);
            }
            analyzeFrame(frame);
        } else if (frame.frameListener != null) {
            frame.frameListener.onFrameDiscarded(data);
        }
    }

    private int previewState;

    public void setPreviewState(int state) {
        previewState = state;
    }

    public void pushFrame(PreviewFrame frame) {
        processFrame(frame);
    }

    public void flushFrames() {
    }

    public void stopAnalysis() {
        settings.analysisEnabled = false;
        feedFrames();
    }

    public void clearAnalysis() {
    }

    public void release() {
        detachCamera();
        stopRendering();
    }

    /** Sets a fun sticker; with no engine the frame stays as it is. The future gives the sticker back. */
    public ListenableFuture<FunStickerTemplate> applyFunSticker(FunStickerTemplate template) {
        this.funSticker = template;
        return Futures.immediateFuture(template);
    }

    /** Captures the picture file that stands for the camera; the listener hears of it (or of a failure). */
    public void capture(CaptureOptions options, Object extra, CaptureListener listener) {
        capture(listener, options);
    }

    public void capture(CaptureListener listener, CaptureOptions options) {
        listener.onShutter();
        Bitmap picture = capturePicture();
        if (picture == null) {
            listener.onFailed();
        } else {
            listener.onCaptured(captured(picture, false));
        }
    }

    /**
     * The captured picture with the face the tracker finds in it; with analysis, the face's skin report too, and the
     * capture counts as valid only with a face.
     */
    private static CaptureResult captured(Bitmap picture, boolean withAnalysis) {
        List<FaceData> faces = new ArrayList<>();
        SkinCare.SkinAnalysisReport report = new SkinCare.SkinAnalysisReport();
        FaceFinder.Face face = FaceFinder.find(picture);
        if (face != null) {
            faces.add(face.toFaceData(0));
            if (withAnalysis) {
                face.measure(report);
            }
        }
        return new CaptureResult(picture, picture, picture, faces, report, picture != null && (face != null || !withAnalysis));
    }

    public void takePicture(CaptureCallback callback, boolean withMakeup, boolean withAnalysis) {
        Bitmap picture = capturePicture();
        callback.onImageReady();
        callback.onCaptured(picture == null ? new CaptureResult(null, null, null, null, new SkinCare.SkinAnalysisReport(), false)
                : captured(picture, withAnalysis));
    }

    public void takePicture(CaptureCallback callback, boolean withMakeup, boolean withAnalysis,
            SkinCare.SkinAnalysisParameters parameters) {
        takePicture(callback, withMakeup, withAnalysis);
    }

    public void takePicture(AcneCapture.CaptureCallback callback, boolean withMakeup, boolean withAnalysis) {
        Bitmap picture = capturePicture();
        callback.onImageReady();
        AcneCapture.Result result = new AcneCapture.Result(picture);
        FaceFinder.Face face = FaceFinder.find(picture);
        if (face != null) {
            result.getFaces().add(face.toFaceData(0).faceRect);
        }
        callback.onCaptured(result);
    }

    /** Skin analysis of a picture, as the analysed picture: its face's dark spots outlined; null with no face. */
    public Bitmap analyze(int width, int height, SkinCare.SkinAnalysisParameters parameters, int[] pixels) {
        FaceFinder.Face face = FaceFinder.find(pixels, width, height, width);
        if (face == null) {
            return null;
        }
        int[] marked = pixels.clone();
        face.markSpots(marked, width);
        return Bitmap.createBitmap(marked, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Finds the acne of each capture (AcneCapture.Result): the dark spots of its face, counted as pimples (reddish),
     * blackheads (small and very dark) and pigmented marks, and the grade (0..4) from how many there are. False when
     * a capture has no face.
     */
    public boolean detectAcne(List<?> regions) {
        for (Object region : regions) {
            AcneCapture.Result capture = (AcneCapture.Result) region;
            FaceFinder.Face face = FaceFinder.find(capture.getOriginalImage());
            if (face == null) {
                return false;
            }
            int pimples = 0;
            int blackheads = 0;
            int marks = 0;
            for (FaceFinder.Spot spot : face.findSpots()) {
                if (spot.kind == FaceFinder.Spot.PIMPLE) {
                    pimples++;
                } else if (spot.kind == FaceFinder.Spot.BLACKHEAD) {
                    blackheads++;
                } else {
                    marks++;
                }
            }
            int all = pimples + blackheads + marks;
            int grade = all == 0 ? 0 : all <= 2 ? 1 : all <= 5 ? 2 : all <= 10 ? 3 : 4;
            int width = face.width;
            int height = face.height;
            int[] pixels = new int[width * height];
            capture.getOriginalImage().getPixels(pixels, 0, width, 0, 0, width, height);
            face.markSpots(pixels, width);
            capture.setFindings(new AcneCapture.Stats(grade, blackheads, pimples, marks),
                    Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
        }
        return !regions.isEmpty();
    }
}
