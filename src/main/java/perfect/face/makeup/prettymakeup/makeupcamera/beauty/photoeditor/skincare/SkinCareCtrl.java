/*
 * Runs a live skin-analysis camera screen on top of the makeup camera kernel and turns its scores
 * into a saved diary record. The lifecycle methods gate the camera on three flags: surface ready,
 * screen on and resumed. CameraHelper opens and closes the device on the kernel's camera executor,
 * and the preview callback crops each NV21 frame and pushes it into the live controller. The
 * controller reports back through onSkinCareCheckResult and onSkinAnalysisReport, and a complete
 * report starts a 3-2-1 countdown that captures, merges the live and captured scores and switches
 * the screen into result mode, which is marked by the compare view being visible. From result mode
 * the user can rescan single metrics on the still image, compare before and after, or save a
 * record and open the diary.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageRender;
import com.cyberlink.clgpuimage.OutputSizeListener;
import com.cyberlink.clgpuimage.Rotation;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.debug.Profiler;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.permission.PermissionUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Checkers;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ElapsedTimer;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ScreenOnHelper;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraUiHelper;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.FocusViewHelper;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.camera.PreviewSize;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.abtest.ABTestController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAcneCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAcneDiagnosticEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKCamPreviewEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSkinScoreEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSkincareLivecam;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.LiveDemoConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.render.RenderSettings;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.AppPreferences;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog.SkinCareTutorialDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog.SkinScoreInputDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.AcneDaily;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareBrandCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareDaily;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.CloudBenchmarkUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.LocationCache;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.GpuBenchmarkActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.DeviceCapability2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.SkinCareCompareView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye.TutorialHelper;

import ui.FrameSize;
import ui.dialogs.AlertDialog;

/**
 * Implements the surface, live-view and record-loading callbacks for one camera screen. UI work
 * runs on the main thread, camera open and close on MakeupCamKernel.cameraExecutor, capture on
 * MakeupCamKernel.workExecutor and filter setup on the GL thread. State shared between these
 * threads uses atomics, a volatile field or synchronized methods.
 */
public final class SkinCareCtrl implements SurfaceHolder.Callback, LiveCameraView, AcneDaily.Listener,
        SkinCareDaily.Listener, SkinCare.ResultListener {
    /**
     * Counts onCreate calls in this process. Each call increments it to build a distinct
     * brand-center key, for example "SkinCareBrandCenter3" for the third screen.
     */
    private static int brandCenterCount;
    /**
     * Static, so every instance shares it. showLiveMakeupHint sets it before building its dialog,
     * so a second request returns early. The frame-rate listener checks it before asking for the
     * hint.
     */
    private static final AtomicBoolean hintShowing = new AtomicBoolean(false);
    /**
     * Static one-shot flag. The first qualifying low-frame-rate event clears it, so the
     * performance hint is requested at most once per process, however many screens are opened.
     */
    private static boolean lowFpsWarningPending = true;
    private CameraUiHelper cameraUiHelper;
    /**
     * True when buildPreviewConfig picked exactly 640x480 or the benchmark estimate was negative.
     * Only then can a frame rate under 10 trigger the performance hint.
     */
    private boolean lowResPreview;
    /**
     * Last result of LiveMakeupBenchmark.selectPreviewSize. startCamera reads its preview size to
     * size the frames handed to the preview callback, and postBenchmarkResult shows it on the
     * debug overlay.
     */
    private LiveMakeupBenchmark.LiveBenchmarkResult benchmarkResult;
    private OutputSizeListener outputSizeListener;
    /**
     * Written on the GL thread by the output-size listener and read by takePicture on the work
     * executor, hence volatile. It stays false until the filter reports a positive output size,
     * and a capture requested before then is cancelled.
     */
    private volatile boolean previewReady;
    private SkinCareCtrl.DetectIndicator lightingIndicator;
    private SkinCareCtrl.DetectIndicator frontalIndicator;
    private SkinCareCtrl.DetectIndicator faceAreaIndicator;
    private FocusAreaView focusAreaView;
    private boolean aspectRatioWide;
    /**
     * Whether the compare view is in compare mode. compareTapListener flips it through
     * startCompare and stopCompare.
     */
    private boolean comparing;
    /**
     * Set while a countdown runs and returned by isLoading. CountdownRunnable keeps ticking only
     * while it is true.
     */
    private boolean takingPhoto;
    /**
     * The capture shown in result mode: raw image, before and after images, detected faces and the
     * merged report. A single-metric rescan replaces it with a new image, and onDestroy recycles
     * its raw image.
     */
    private LiveMakeupCtrl.CaptureResult captureResult;
    /**
     * Set by onResume when the screen comes back in result mode, where the camera stays closed.
     * restartPreview then reopens through the surface path instead of reopenCamera, and clears the
     * flag.
     */
    private boolean pendingReport;
    /**
     * Private copy of the latest live report, or null while in landscape. takePicture requires it
     * to be complete, and mergeReport edits it in place to build the final report.
     */
    private SkinCare.SkinAnalysisReport skinAnalysisReport;
    private OrientationEventListener orientationListener;
    private ScreenOnHelper screenOnHelper;
    /**
     * Result of the last updateSkinDiaryButton run. restartPreview uses it to restore the diary
     * button's visibility without reloading records.
     */
    private boolean hasSkinRecords;
    /**
     * Measures time spent on the live view. captureAndAnalyze reports its elapsed time, onPause
     * pauses it, and stopFpsTimerAndReset restarts it from zero after a capture or a return to
     * live.
     */
    private ElapsedTimer fpsTimer;
    private SkinCareBrandCenter brandCenter;
    /**
     * Registry key of this screen's brand center. It is passed in the intents that start the acne
     * camera and the diary.
     */
    private String brandCenterKey;
    /**
     * Non-null only while an automatic capture countdown is pending. showReport creates it when a
     * complete report arrives and cancels it when the report turns incomplete; onPause and
     * stopFpsTimer cancel it too.
     */
    private SkinCareCtrl.ShotAndCountdownTimer countdownTimer;
    /**
     * True between onPause and onResume. showReport will not start a countdown while it is set.
     */
    private boolean paused;
    private TextView countdownText;
    private TextView takePhotoText;
    private TextView detectAcneText;
    private TextView skinDiaryText;
    private TextView bottomBarTextSample;
    private View cameraFacingButton;
    private View cameraDailyButton;
    private View cameraBackButton;
    private View skinDetectRegion;
    private View skinScoreRegion;
    private View scorePanel;
    private View cameraHelpButton;
    private View compareButton;
    private View faceCenterRegion;
    private SkinCareCompareView compareView;
    private TextView skinAgeText;
    private TextView warningText;
    private TextView totalScoreText;
    private TextView skinHealthText;
    private View skinHealth;
    private View skinDiaryBtn;
    private View acneDetectButton;
    private Display display;
    private Camera camera;
    private FocusViewHelper focusViewHelper;
    private int cameraId;
    /**
     * startCamera opens the device only when screenOn, resumed and surfaceReady are all true. They
     * are set from different places (lifecycle, broadcast receiver, surface callbacks), so each is
     * an AtomicBoolean. Both onResume and surfaceCreated try to open the camera, and whichever
     * runs last finds all three set.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    /**
     * Requested camera facing. It comes first from the CAMERA_FACING_BACK intent extra, is toggled
     * by changeCameraFacing, and is overwritten by startCamera with the facing of the camera
     * actually opened.
     */
    private boolean useBackCamera = false;
    /**
     * These three preferences are read once when the controller is built. A change made elsewhere
     * takes effect only on the next screen.
     */
    private final boolean mirrorEnabled = PreferenceHelper.isMirrorEnabled();
    private final boolean vibrateEnabled = PreferenceHelper.isVibrateEnabled();
    private final boolean beautyEnabled = PreferenceHelper.isBeautyEnabled();
    /**
     * Re-read by refreshQuickLaunch. When true, onResume enables location updates and
     * processCapture caches the last location.
     */
    private boolean quickLaunchEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
    /**
     * While set, orientation changes, live reports and quality checks are ignored. startCamera
     * clears it each time a camera opens.
     */
    private final AtomicBoolean orientationLocked = new AtomicBoolean(false);
    /**
     * One holder per score view, indexed by SkinCareDaily.Score ordinal. initViews reads
     * SCORE_VIEW_IDS[0] to [4], so that array needs at least five entries.
     */
    private final FpsMeter[] scoreViews = new FpsMeter[5];
    /**
     * Quarter-turn index 0 to 3 last computed by the orientation listener. A new reading that maps
     * to the same index is ignored.
     */
    private int displayRotation = -1;
    /**
     * True while the device is held sideways (index 1 or 3). In that state live reports are
     * dropped and the quality indicators reset.
     */
    private final AtomicBoolean landscapeFlag = new AtomicBoolean(false);
    /**
     * Metric the user last chose for a scan. It is reset to ALL on each return to the live view
     * and passed to ActivityHelper.openSkinCareDiary.
     */
    private SkinCareDaily.Score currentScore = SkinCareDaily.Score.ALL;
    /**
     * Number of captures processed on this screen. It is sent with the preview-page analytics
     * events.
     */
    private int captureCount = 0;
    /**
     * One-shot account listener: both callbacks remove it. A success saves a new skin record on
     * the UI thread.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onSuccess() {
            if (SkinCareCtrl.this.activity != null) {
                SkinCareCtrl.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SkinCareCtrl.this.saveSkinRecord(true);
                    }
                });
            }
            AccountManager.removeListener(SkinCareCtrl.this.accountListener);
            Log.debug("SkinCareCtrl", "SkinCareCtrl onSuccess");
        }

        @Override
        public void onFail(int code) {
            AccountManager.removeListener(SkinCareCtrl.this.accountListener);
            Log.e("SkinCareCtrl", "SkinCareCtrl onFail");
        }
    };
    /**
     * Tracks screen power. Screen off clears screenOn; screen on sets both screenOn and
     * surfaceReady. ACTION_CAMERA_BUTTON is registered as well, but it only reaches the log line.
     */
    private BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                SkinCareCtrl.this.screenOn.set(false);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                SkinCareCtrl.this.screenOn.set(true);
                SkinCareCtrl.this.surfaceReady.set(true);
            }
            Log.debug("isScreenOn", String.valueOf(SkinCareCtrl.this.screenOn.get()));
        }
    };
    /**
     * Installed on the camera view when the first preview frame arrives, and removed by
     * stopCamera. It receives the renderer's frame rate.
     */
    private final GPUImageRender.RenderFrameRateListener fpsListener = new GPUImageRender.RenderFrameRateListener() {
        // Frame rates reach the debug overlay only when live-FPS debugging or the demo FPS display
        // is on. The subject is sampled every 500 ms, so the overlay gets at most two updates per
        // second.
        private final boolean fpsSamplingEnabled = TestConfigHelper.getInstance().isDebugLiveFps()
                || LiveDemoConfigHelper.getInstance().isShowFps();
        private final PublishSubject<Float> fpsSubject = PublishSubject.create();
        // Forwards sampled frame rates to the debug overlay.
        private final Disposable fpsDisposable = fpsSubject.sample(500L, TimeUnit.MILLISECONDS)
                .subscribe(fps -> SkinCareCtrl.this.postFps(fps), RxUtils.LOG_ERROR);

        @Override
        public void onFrameRateChanged(float fps) {
            if (fpsSamplingEnabled) {
                fpsSubject.onNext(fps);
            }
            // Asks for the performance hint once: when a low-resolution preview still renders
            // below 10 fps and no hint is showing. The static flag is cleared before posting, so
            // frames that arrive meanwhile do not post again.
            if (fps < 10.0F && SkinCareCtrl.this.lowResPreview && !hintShowing.get() && lowFpsWarningPending) {
                lowFpsWarningPending = false;
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SkinCareCtrl.this.showLiveMakeupHint(true);
                    }
                });
            }
        }
    };
    /**
     * Emits once per drawn frame from the GL thread; the emitted object is the render runnable
     * itself. onCameraReady waits on its first emission to reveal the preview.
     */
    private final PublishSubject<Object> frameSubject = PublishSubject.create();
    /**
     * Subscription to that first emission. It starts disposed, so onPause can always dispose it.
     */
    private Disposable analysisSubscription = Disposables.disposed();
    /**
     * Run once right after a camera opens, then reset to a no-op so it cannot fire twice.
     */
    private Runnable pendingCameraAction = Runnables.doNothing();
    /**
     * Attached to the skin-health view and the four metric views only while scores are shown. A
     * tap goes to startScan for the tapped view.
     */
    private final View.OnClickListener screenTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SkinCareCtrl.this.startScan(view, true);
        }
    };
    /**
     * Toggles the before/after comparison when the compare button is tapped.
     */
    private final View.OnClickListener compareTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (SkinCareCtrl.this.comparing) {
                SkinCareCtrl.this.stopCompare();
            } else {
                SkinCareCtrl.this.startCompare();
            }
        }
    };
    /**
     * Posted one second after the first preview frame. Only when it runs does this controller
     * start receiving check results and analysis reports. onPause removes it and clears the
     * listener, and showCompareResult clears the listener too.
     */
    private final Runnable openCameraRunnable = new Runnable() {
        @Override
        public void run() {
            SkinCareCtrl.this.makeupCamKernel.getController().setResultListener(SkinCareCtrl.this);
        }
    };
    private final Activity activity;
    private final PhotoEditorHost photoEditorHost;
    private final View rootView;
    private final GPUImageCameraView cameraView;
    private final StatusListener statusListener;
    private final ClickThrottle clickThrottle;
    private final Handler uiHandler;
    private final LocationHelper locationHelper;
    private final CameraHelper cameraHelper;
    private final MakeupCamKernel makeupCamKernel;

    /**
     * Builds the kernel and configures its live controller for skin care. The views are looked up
     * later in onCreate, except by DebugInfoCallback, which reads its text views when uiHandler is
     * built; rootView must therefore be assigned before it.
     */
    SkinCareCtrl(Activity activity, PhotoEditorHost photoEditorHost, View rootView, GPUImageCameraView cameraView,
            StatusListener statusListener) {
        this.activity = activity;
        this.photoEditorHost = photoEditorHost;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.statusListener = statusListener;
        this.clickThrottle = new ClickThrottle();
        // Main-looper handler used both for posting UI work and for the numbered debug messages
        // that DebugInfoCallback handles.
        this.uiHandler = new Handler(Looper.getMainLooper(), new SkinCareCtrl.DebugInfoCallback());
        this.locationHelper = new LocationHelper(activity, null);
        this.cameraHelper = new CameraHelper(this);
        // Kernel subclass with two changes. Every applied effect gets an ExtendedCallback, and the
        // apply task runs the request directly on whichever thread calls the Callable, then
        // returns it unchanged.
        this.makeupCamKernel = new MakeupCamKernel(cameraView, RenderSettings.getDefault(),
                GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectRequest> applyEffect(Class<?> type,
                    ApplyEffectCtrl.EffectRequest request) {
                return CallbackBinder.addCallback(super.applyEffect(type, request),
                        new SkinCareCtrl.ExtendedCallback(type));
            }

            @Override
            public Callable<ApplyEffectCtrl.EffectRequest> createApplyTask(final ApplyEffectCtrl.EffectRequest request) {
                return new Callable<ApplyEffectCtrl.EffectRequest>() {
                    @Override
                    public ApplyEffectCtrl.EffectRequest call() throws Exception {
                        request.execute();
                        return request;
                    }
                };
            }
        };
        // Defaults to the front camera when the extra is absent.
        this.useBackCamera = this.activity.getIntent().getBooleanExtra("CAMERA_FACING_BACK", false);
        // The view's GPUImage scales the camera buffer with FIT_XY. The preview callback crops
        // each frame to the display aspect ratio before it is pushed.
        this.cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        this.makeupCamKernel.getController().setDebugEnabled(TestConfigHelper.getInstance().isDebugLiveFps());
        this.makeupCamKernel.getController().setBeautyConfig(TestConfigHelper.getInstance().getCameraOrientation());
        TestConfigHelper.CameraConfig cameraConfig = TestConfigHelper.getInstance().getCameraConfig();
        this.makeupCamKernel.getController().setTestParams(cameraConfig != null ? cameraConfig.toMakeupParams() : null);
        // Skin-care mode with SKIN_TONER removed from the effect settings. Face reshaper and eye
        // enlarger are set to 0 on the shared MakeupCameraManager and applied, so neither
        // reshaping effect alters the face being analysed.
        this.makeupCamKernel.getController().setSkinCareMode(true);
        this.makeupCamKernel.setEffectSetting(
                this.makeupCamKernel.getEffectSetting().removeMode(BeautyMode.SKIN_TONER).build());
        MakeupCameraManager.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, 0);
        MakeupCameraManager.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, 0);
        MakeupCameraManager.getInstance().apply();
    }

    /**
     * Resolves ids against rootView. A missing id yields null, which several callers check.
     */
    private <V extends View> V findViewById(int viewId) {
        return this.rootView.findViewById(viewId);
    }

    /**
     * Back from result mode returns to the live camera and restarts the stay timer. Back from the
     * live view disables live tracking and hands control to the StatusListener, which may be null.
     */
    private void handleBack() {
        if (this.isPreviewShowing()) {
            this.restartPreview();
            this.stopFpsTimerAndReset();
            YMKCamPreviewEvent.newBuilder("back").setPage("cam_preview").send();
            YMKSkincareLivecam.newBuilder("show").send();
        } else {
            YMKSkincareLivecam.newBuilder("back").send();
            YMKSkincareLivecam.setEnabled(false);
            if (this.statusListener != null) {
                this.statusListener.onBack();
            }
        }

    }

    /**
     * Sets up the screen once. cameraUiHelper must exist before initViews, which builds
     * FocusViewHelper from it. setupListeners must run before onResume, because it creates the
     * orientation listener and screen-on helper that onResume uses.
     */
    @SuppressLint({"CheckResult"})
    public void onCreate() {
        Log.debug("SkinCareCtrl", "Create");
        this.display = this.activity.getWindowManager().getDefaultDisplay();
        this.displayRotation = this.display.getRotation() / 90;
        // Must be created before initViews uses it.
        this.cameraUiHelper = new CameraUiHelper(this.activity);
        this.initViews();
        this.setupListeners();
        this.registerScreenReceiver();
        this.brandCenter = new SkinCareBrandCenter();
        // The brand center's stream is subscribed with an empty consumer, so only its errors are
        // acted on, by logging.
        this.brandCenter.observe().subscribe(Functions.emptyConsumer(), RxUtils.LOG_ERROR);
        // The counter gives each controller its own registry key.
        ++brandCenterCount;
        this.brandCenterKey = "SkinCareBrandCenter" + brandCenterCount;
        SkinCareBrandCenter.register(this.brandCenterKey, this.brandCenter);
        this.refreshQuickLaunch();
        CameraUtils.initialize(this.activity);
        Log.debug("SkinCareCtrl", "setIntentFromCamera to false");
        // Clears shared status left by an earlier screen: not aborted, not mirrored, no detected
        // faces.
        StatusManager.getCurrent().setAborted(false);
        StatusManager.getCurrent().setMirrored(false);
        StatusManager.getCurrent().setDetectedFaces(Collections.emptyList());
        this.makeupCamKernel.getController().setFocusViewHelper(this.focusViewHelper);
        // Registers for record-load callbacks before loading the one-week records, so the diary
        // buttons refresh when loading finishes.
        SkinCareDaily.addListener(this);
        SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1W, false);
        AcneDaily.addListener(this);
        AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1W, false);
        // First visit with the tutorial enabled and permissions granted: live analysis stays off
        // until the tutorial is dismissed. Dismissing it also records that the tutorial was shown.
        if (ABTestController.isSkinCareTutorialEnabled()
                && AppPreferences.getInstance().getBoolean("FIRST_ENTER_SKIN_CARE", true)
                && PermissionChecker.of(this.activity).pass()) {
            this.makeupCamKernel.getController().setAnalysisEnabled(false);
            SkinCareTutorialDialog skinCareTutorialDialog = new SkinCareTutorialDialog(this.activity);
            skinCareTutorialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AppPreferences.getInstance().putBoolean("FIRST_ENTER_SKIN_CARE", false);
                    SkinCareCtrl.this.makeupCamKernel.getController().setAnalysisEnabled(true);
                }
            });
            skinCareTutorialDialog.show();
        }

    }

    /**
     * Starts the focus area view; onStop stops it.
     */
    public void onStart() {
        Log.debug("SkinCareCtrl", "Start");
        this.focusAreaView.start();
    }

    /**
     * Returning to the live view resets the scan UI and opens the camera, or waits for the
     * surface. Returning in result mode only re-shows the stored report and leaves the camera
     * closed. Both paths then attach the screen-on helper, resume the controller and enable
     * location when quick launch is on.
     */
    public void onResume() {
        Log.debug("SkinCareCtrl", "Resume");
        this.paused = false;
        LiveMakeupCtrl.setFocusing(false);
        this.resumed.set(true);
        if (!this.isPreviewShowing()) {
            this.stopFpsTimer();
            this.warningText.setText(Globals.getInstance().getString(R.string.skin_care_keep_your_face_inside_the_circle));
            // With only one camera on the device, the facing switch is hidden.
            if (Camera.getNumberOfCameras() == 1) {
                this.cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            this.screenOn.set(true);
            // If the surface survived, open now. Otherwise the camera view is hidden and shown
            // again, and surfaceCreated opens the camera once a surface exists, because screenOn
            // and resumed are already set.
            if (this.surfaceReady.get()) {
                this.cameraHelper.openCamera();
            } else {
                this.setPreviewAlpha(false);
                this.cameraView.setVisibility(View.INVISIBLE);
                this.cameraView.setVisibility(View.VISIBLE);
            }
            this.warningText.setText(Globals.getInstance().getString(R.string.skin_care_keep_your_face_inside_the_circle));
            this.orientationListener.enable();
            YMKSkincareLivecam.resetScoreShow();
            YMKSkincareLivecam.newBuilder("show").send();
            // The first resume creates the stay timer; later resumes restart the paused one.
            ElapsedTimer timer = this.fpsTimer;
            if (timer == null) {
                this.fpsTimer = new ElapsedTimer();
            } else {
                timer.start();
            }
        } else {
            // pendingReport makes a later restartPreview take the surface path. showReport cannot
            // start a countdown here, because result mode is showing.
            this.pendingReport = true;
            this.showReport(this.captureResult.report, false);
            YMKCamPreviewEvent.newBuilder("show").setAcneShown(this.acneDetectButton.getVisibility() == View.VISIBLE)
                    .setPage("cam_preview").send();
        }
        this.screenOnHelper.attach(this.warningText);
        this.makeupCamKernel.getController().resume();
        if (this.quickLaunchEnabled) {
            this.locationHelper.setEnabled(true);
        }

    }

    /**
     * Tears down in an order that keeps late callbacks out. The delayed runnable is removed before
     * the result listener is cleared, so it cannot re-attach the listener. The camera closes
     * asynchronously, and the three gate flags are cleared so surfaceCreated will not reopen it.
     * Analysis, the first-frame subscription and any countdown are stopped.
     */
    public void onPause() {
        Log.debug("SkinCareCtrl", "Pause");
        this.locationHelper.setEnabled(false);
        this.orientationListener.disable();
        this.screenOnHelper.detach();
        this.uiHandler.removeCallbacks(this.openCameraRunnable);
        this.makeupCamKernel.getController().setResultListener(null);
        this.cameraHelper.closeCamera();
        this.screenOn.set(false);
        this.resumed.set(false);
        this.surfaceReady.set(false);
        this.setPreviewAlpha(false);
        this.makeupCamKernel.getController().stopAnalysis();
        this.makeupCamKernel.getController().pause();
        this.analysisSubscription.dispose();
        if (this.fpsTimer != null) {
            this.fpsTimer.pause();
        }

        this.paused = true;
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }

    }

    /**
     * Stops the focus area view started in onStart.
     */
    public void onStop() {
        Log.debug("SkinCareCtrl", "Stop");
        this.focusAreaView.stop();
    }

    /**
     * Releases what onCreate and captures acquired: the account listener, screen receiver, UI
     * helper, the capture's raw bitmap, the compare view via hideCompare, the live controller and
     * the record listeners.
     */
    public void onDestroy() {
        Log.debug("SkinCareCtrl", "Destroy");
        AccountManager.removeListener(this.accountListener);
        this.activity.unregisterReceiver(this.screenStateReceiver);
        this.cameraUiHelper.release();
        // rawImage is recycled here, so nothing may draw or save captureResult after onDestroy.
        if (this.captureResult != null && this.captureResult.rawImage != null) {
            Log.debug("FABRIC_CANT_DRAW_TAG", "onDestroy - mSkinCareCaptureResult.originalResultImage.recycle()");
            this.captureResult.rawImage.recycle();
        }

        this.hideCompare();
        this.makeupCamKernel.getController().release();
        SkinCareDaily.removeListener(this);
        AcneDaily.removeListener(this);
    }

    public boolean isCaptureKey(int keyCode) {
        // The capture keys are KEYCODE_CAMERA, KEYCODE_ENTER and any key CameraCtrl
        // treats as a shutter.
        return keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_ENTER || CameraCtrl.isShutterKey(keyCode);
    }

    public boolean isVolumeKey(int keyCode) {
        // The volume keys and the camera key are consumed. Back is consumed only
        // while focusing.
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_BACK && LiveMakeupCtrl.isFocusing();
    }

    /**
     * Always consumes back. handleBack decides between leaving result mode and leaving the screen.
     */
    public boolean onBackPressed() {
        this.handleBack();
        return true;
    }

    /**
     * Opens the camera only if the screen is on and the activity is resumed. Otherwise
     * surfaceReady stays false, and onResume later takes the path that waits for a new surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.debug("SkinCareCtrl", "surfaceCreated");
        if (this.screenOn.get() && this.resumed.get()) {
            this.surfaceReady.set(true);
            this.cameraHelper.openCamera();
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.debug("SkinCareCtrl", "surfaceChanged");
    }

    /**
     * The camera must not outlive its surface. It is closed on the camera executor and the preview
     * is hidden.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.debug("SkinCareCtrl", "surfaceDestroyed");
        this.surfaceReady.set(false);
        this.cameraHelper.closeCamera();
        this.setPreviewAlpha(false);
    }

    /**
     * Alpha 0 hides blank or stale frames while the camera starts or stops. waitForFirstFrame sets
     * it back to 1 once a frame is drawn.
     */
    private void setPreviewAlpha(boolean show) {
        this.cameraView.setAlpha(show ? 1.0F : 0.0F);
    }

    private void initViews() {
        this.focusAreaView = (FocusAreaView) this.findViewById(R.id.focusAreaView);
        this.cameraFacingButton = this.findViewById(R.id.cameraFacingButton);
        this.cameraDailyButton = this.findViewById(R.id.cameraDailyButton);
        this.cameraBackButton = this.findViewById(R.id.cameraBackButton);
        this.skinDetectRegion = this.findViewById(R.id.skinDetectRegion);
        this.skinScoreRegion = this.findViewById(R.id.skinScoreRegion);
        this.scorePanel = this.findViewById(R.id.scorePanel);
        // Focus helper over the focus area view. onCreate hands it to the live controller, and
        // bindCameraToView gives it each opened camera.
        this.focusViewHelper = new FocusViewHelper(this.cameraUiHelper, this.focusAreaView);
        this.compareView = (SkinCareCompareView) this.findViewById(R.id.detail_image);
        this.skinAgeText = (TextView) this.findViewById(R.id.skinAge);
        this.warningText = (TextView) this.findViewById(R.id.faceCenterWaringText);
        this.faceCenterRegion = this.findViewById(R.id.faceCenterRegion);
        this.countdownText = (TextView) this.findViewById(R.id.countdownTextView);
        this.takePhotoText = (TextView) this.findViewById(R.id.takePhotoText);
        this.compareButton = this.findViewById(R.id.compareButton);
        this.totalScoreText = (TextView) this.findViewById(R.id.totalScore);
        this.skinHealthText = (TextView) this.findViewById(R.id.skinHealthText);
        this.skinHealth = this.findViewById(R.id.skinHealth);
        this.skinDiaryBtn = this.findViewById(R.id.skinDiaryBtn);
        // The diary button acts only in result mode, where opening the diary first saves the
        // capture.
        this.skinDiaryBtn.setOnClickListener(this.clickThrottle.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YMKCamPreviewEvent.newBuilder("skin_diary").setCaptureCount(SkinCareCtrl.this.captureCount)
                        .setPage("cam_preview").send();
                if (SkinCareCtrl.this.isPreviewShowing()) {
                    SkinCareCtrl.this.openDiary();
                }
            }
        }));
        this.acneDetectButton = this.findViewById(R.id.dectecAcneBtn);
        // Switches to the acne camera and finishes this screen. The intent carries the
        // back-to-makeup flag, the brand-center key and this activity as the back target.
        this.acneDetectButton.setOnClickListener(this.clickThrottle.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YMKCamPreviewEvent.newBuilder("acne_cam").setCaptureCount(SkinCareCtrl.this.captureCount)
                        .setPage("cam_preview").send();
                YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKINCARE_PREVIEW, null);
                YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKINCARE_PREVIEW, null);
                Intent i = new Intent(SkinCareCtrl.this.activity, AcneCamActivity.class);
                i.putExtra("SKINCAM_BACK_TO_MAKEUPCAM", SkinCareCtrl.this.activity.getIntent() != null ? SkinCareCtrl.this.activity.getIntent().getBooleanExtra("SKINCAM_BACK_TO_MAKEUPCAM", false) : false);
                i.putExtra("BRAND_CENTER_KEY", SkinCareCtrl.this.brandCenterKey);
                i.putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_CLASS), SkinCareActivity.class);
                SkinCareCtrl.this.activity.startActivity(i);
                SkinCareCtrl.this.activity.finish();
            }
        }));

        // Wraps the five score views in order, so scoreViews[i] belongs to the Score with ordinal
        // i.
        for (int i = 0; i < this.scoreViews.length; ++i) {
            this.scoreViews[i] = new FpsMeter(this.findViewById(SkinCareDaily.SCORE_VIEW_IDS[i]));
        }

        // Three quality indicators: lighting, frontal face and face inside the circle. Each one is
        // a panel plus a label.
        this.lightingIndicator = new SkinCareCtrl.DetectIndicator(R.id.detectLightingPanel, R.id.detectLighting);
        this.frontalIndicator = new SkinCareCtrl.DetectIndicator(R.id.detectFacePanel, R.id.detectFace);
        this.faceAreaIndicator = new SkinCareCtrl.DetectIndicator(R.id.detectFaceInCirclePanel, R.id.detectFaceInCircle);
        if (TestConfigHelper.getInstance().isDebugLiveFps()) {
            this.findViewById(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }

        // The diary buttons start from cached records. onSkinRecordsLoaded and onAcneRecordsLoaded
        // refresh them when loading finishes.
        this.updateSkinDiaryButton();
        this.updateAcneDiaryButton();
        this.initTutorialButton();
        this.detectAcneText = (TextView) this.findViewById(R.id.detectAcneText);
        this.skinDiaryText = (TextView) this.findViewById(R.id.skinDiaryText);
        this.bottomBarTextSample = (TextView) this.findViewById(R.id.bottomBarTextSample);
        // The hidden sample label holds the longer of the two button texts. Once the acne button
        // is visible, the sample's laid-out text size is copied to both labels and the listener
        // removes itself, so the two buttons share one size.
        setDetectLabels(this.bottomBarTextSample);
        this.bottomBarTextSample.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (SkinCareCtrl.this.acneDetectButton.getVisibility() == View.VISIBLE) {
                    SkinCareCtrl.this.bottomBarTextSample.removeOnLayoutChangeListener(this);
                    float finalTextSize = SkinCareCtrl.this.bottomBarTextSample.getTextSize();
                    SkinCareCtrl.this.detectAcneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalTextSize);
                    SkinCareCtrl.this.skinDiaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, finalTextSize);
                }

            }
        });
    }

    /**
     * Picks the longer label by character count. On equal length the acne label wins.
     */
    public static void setDetectLabels(TextView targetView) {
        String detectAcneText = AppContext.get().getString(R.string.detect_acne);
        String skinDiaryText = AppContext.get().getString(R.string.analyze_skin);
        targetView.setText(detectAcneText.length() < skinDiaryText.length() ? skinDiaryText : detectAcneText);
    }

    /**
     * On a background task, checks whether a signed-in user has any skin record in the last three
     * months, built from the cached one-week records. It then shows or hides the daily button and
     * stores the answer in hasSkinRecords. No signed-in user gives false.
     */
    private void updateSkinDiaryButton() {
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void voidObj) throws PromisedTask.TaskError {
                UserInfo loginUser = AccountManager.getUserInfo();
                boolean hasSkinRecord = false;
                // Records exist only for a signed-in user; with nobody signed in the answer stays
                // false.
                if (loginUser != null) {
                    TreeMap<Date, SkinCareDaily.SkinRecord> weekSkinRecords = SkinCareDaily.getCachedRecords(SkinCareDaily.Period.TITLE_1W);
                    TreeMap<Date, SkinCareDaily.SkinRecord> threeMonthSkinRecord = SkinCareDaily.buildPeriodRecords(new Date(), weekSkinRecords, SkinCareDaily.Period.TITLE_3M, false);
                    if (threeMonthSkinRecord != null && !threeMonthSkinRecord.isEmpty()) {
                        hasSkinRecord = true;
                    }
                }

                return hasSkinRecord;
            }
        }.execute(null).done(new PromisedTask.ResultCallback<Boolean>() {
            @Override
            protected void onDone(Boolean result) {
                SkinCareCtrl.this.hasSkinRecords = result;
                SkinCareCtrl.this.cameraDailyButton.setVisibility(result ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Runs only when acne tracking is enabled. With at least one acne record in the same
     * three-month window, the two bottom buttons switch to their alternate colours and the red dot
     * is hidden. With none, nothing changes and the layout's defaults stay.
     */
    private void updateAcneDiaryButton() {
        if (AcneDaily.isEnabled()) {
            new PromisedTask<Void, Void, Boolean>() {
                @Override
                protected Boolean run(Void voidObj) throws PromisedTask.TaskError {
                    UserInfo loginUser = AccountManager.getUserInfo();
                    boolean hasAcneRecord = false;
                    if (loginUser != null) {
                        TreeMap<Date, AcneDaily.AcneRecord> weekAcneRecords = AcneDaily.getCachedRecords(SkinCareDaily.Period.TITLE_1W);
                        TreeMap<Date, AcneDaily.AcneRecord> threeMonthSkinRecord = AcneDaily.buildPeriodRecords(new Date(), weekAcneRecords, SkinCareDaily.Period.TITLE_3M, false);
                        if (threeMonthSkinRecord != null && !threeMonthSkinRecord.isEmpty()) {
                            hasAcneRecord = true;
                        }
                    }

                    return hasAcneRecord;
                }
            }.execute(null).done(new PromisedTask.ResultCallback<Boolean>() {
                @Override
                protected void onDone(Boolean result) {
                    // The diary button turns white with green content, while the acne button takes
                    // the acne colour with white content.
                    if (result) {
                        SkinCareCtrl.this.skinDiaryBtn.setBackgroundColor(Color.WHITE);
                        ((ImageView) SkinCareCtrl.this.skinDiaryBtn.findViewById(R.id.skinDiaryImg)).setImageResource(R.drawable.ico_skincare_calendar_green);
                        ((TextView) SkinCareCtrl.this.skinDiaryBtn.findViewById(R.id.skinDiaryText)).setTextColor(ResourceUtils.getColor(R.color.skin_care_main_style_color));
                        SkinCareCtrl.this.acneDetectButton.setBackgroundColor(ResourceUtils.getColor(R.color.skin_care_acne_main_color));
                        ((ImageView) SkinCareCtrl.this.acneDetectButton.findViewById(R.id.detectAcneImg)).setImageResource(R.drawable.ico_skincare_camera_wht_l);
                        ((TextView) SkinCareCtrl.this.acneDetectButton.findViewById(R.id.detectAcneText)).setTextColor(Color.WHITE);
                        SkinCareCtrl.this.acneDetectButton.findViewById(R.id.redDot).setVisibility(View.GONE);
                    }

                }
            });
        }
    }

    /**
     * Wires the camera buttons and builds the orientation listener and screen-on helper. Called
     * once from onCreate, after initViews.
     */
    private void setupListeners() {
        YMKSkincareLivecam.setEnabled(true);
        YMKSkincareLivecam.resetScoreShow();
        this.cameraView.setKeepScreenOn(true);
        // This controller receives the camera view's surface callbacks, which drive surfaceReady.
        this.cameraView.getHolder().addCallback(this);
        this.cameraFacingButton.setOnClickListener(this.clickThrottle.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each camera button is ignored unless LiveMakeupCtrl.canOperate(false, true)
                // allows it; a switch first disables both buttons.
                if (LiveMakeupCtrl.canOperate(false, true)) {
                    SkinCareCtrl.this.setControlsVisible(false);
                    SkinCareCtrl.this.cameraHelper.switchCamera();
                    YMKSkincareLivecam.newBuilder("change_camera").send();
                }

            }
        }));
        this.cameraDailyButton.setOnClickListener(this.clickThrottle.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YMKCamPreviewEvent.newBuilder("see_diary").setCaptureCount(SkinCareCtrl.this.captureCount)
                        .setPage("cam_preview").send();
                // In result mode the diary is reached by saving the capture. In live mode it opens
                // directly without a new record, and this screen finishes.
                if (SkinCareCtrl.this.isPreviewShowing()) {
                    SkinCareCtrl.this.openDiary();
                } else {
                    ActivityHelper.openSkinCareDiary(SkinCareCtrl.this.activity, SkinCareActivity.class, false, SkinCareCtrl.this.currentScore, SkinCareCtrl.this.useBackCamera, SkinCareCtrl.this.brandCenterKey, false);
                    SkinCareCtrl.this.activity.finish();
                    YMKSkincareLivecam.newBuilder("skin_diary").send();
                    YMKSkincareLivecam.setEnabled(false);
                }

            }
        }));
        this.cameraBackButton.setOnClickListener(this.clickThrottle.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (LiveMakeupCtrl.canOperate(false, true)) {
                    SkinCareCtrl.this.handleBack();
                }

            }
        }));
        // Rate 3 is SensorManager.SENSOR_DELAY_NORMAL. Readings of -1 (orientation unknown) and
        // readings taken while no camera is open are ignored.
        this.orientationListener = new OrientationEventListener(this.activity, 3) {
            @Override
            public void onOrientationChanged(int degree) {
                if (SkinCareCtrl.this.camera != null && degree != -1) {
                    if (!SkinCareCtrl.this.orientationLocked.get()) {
                        // Rounds degrees to the nearest quarter turn. For example, 80 gives (125 %
                        // 360) / 90 = 1, 320 gives 5 / 90 = 0, and 300 gives 345 / 90 = 3.
                        int newRotation = (degree + 45) % 360 / 90;
                        if (newRotation == SkinCareCtrl.this.displayRotation) {
                            return;
                        }

                        SkinCareCtrl.this.displayRotation = newRotation;
                        // Only a change between upright and sideways matters. Entering landscape
                        // wipes the scan state and shows the landscape warning; leaving it just
                        // lets the next report refill the UI.
                        boolean isLandscape = SkinCareCtrl.this.displayRotation == 1 || SkinCareCtrl.this.displayRotation == 3;
                        if (isLandscape != SkinCareCtrl.this.landscapeFlag.get()) {
                            SkinCareCtrl.this.landscapeFlag.set(isLandscape);
                            if (isLandscape) {
                                SkinCareCtrl.this.resetScanState();
                                SkinCareCtrl.this.warningText.setText(Globals.getInstance().getString(R.string.skin_care_landscape_warning));
                            }
                        }
                    }

                }
            }
        };
        this.screenOnHelper = new ScreenOnHelper(this.activity);
    }

    /**
     * Sets or clears one click listener on several views, skipping nulls. A non-null listener is
     * wrapped by clickThrottle on each call.
     */
    private void setClickListeners(View.OnClickListener listener, View... views) {
        for (View view : views) {
            if (view != null) {
                if (listener != null) {
                    view.setOnClickListener(this.clickThrottle.wrap(listener));
                } else {
                    view.setOnClickListener(null);
                }
            }
        }

    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so the flags follow screen power for
     * the whole life of the screen.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CAMERA_BUTTON);
        this.activity.registerReceiver(this.screenStateReceiver, filter);
    }

    /**
     * Re-reads the quick-launch location setting and makes sure benchmark data has been stored.
     */
    private void refreshQuickLaunch() {
        this.quickLaunchEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
        this.startGpuBenchmark();
    }

    /**
     * Fills the quick-launch benchmark store from the cloud benchmark the first time one is
     * available. If that is already done, or camera permission is missing, it only refreshes the
     * low-end flag. With no cloud result the store is left untouched, so the next onCreate tries
     * again.
     */
    private void startGpuBenchmark() {
        if (QuickLaunchPreferenceAccess.isBenchmarkDone() || !PermissionUtils.hasPermission(this.activity, Manifest.permission.CAMERA)) {
            DeviceCapability2.updateLowEndFlag();
            return;
        }

        CloudBenchmarkUnit.BenchmarkResult benchmarkResult = CloudBenchmarkUnit.getResult2();
        if (benchmarkResult != null) {
            QuickLaunchPreferenceAccess.setSource(benchmarkResult.source);
            CloudBenchmarkUnit.DeviceBenchmark deviceBenchmark = benchmarkResult.model;
            FrameSize size = new FrameSize(deviceBenchmark.res_width, deviceBenchmark.res_height);
            // Pixel count of the benchmarked resolution; for example, 1280x720 gives 921600.
            float pixel = size.getWidth() * size.getHeight();
            // The estimates for modes 1 and 0 become the stored CPU and GPU scores respectively.
            LiveMakeupBenchmark.LiveBenchmarkResult fallbackResult = CameraUtils.estimateBenchmark(1, deviceBenchmark.fps, pixel);
            LiveMakeupBenchmark.LiveBenchmarkResult planarBenchmark = CameraUtils.estimateBenchmark(0, deviceBenchmark.fps, pixel);
            saveBenchmarkResult(new GpuBenchmarkActivity.BenchmarkResult.Builder().setFrameSize(size)
                    .setCpuFps(deviceBenchmark.cpu_fps).setGpuFps(deviceBenchmark.fps)
                    .setCpuScore(CameraUtils.toBenchmarkScore(fallbackResult))
                    .setGpuScore(CameraUtils.toBenchmarkScore(planarBenchmark)).build());
            // The benchmarked resolution becomes the preferred size that buildPreviewConfig reads.
            // Marking the benchmark done keeps this block from running again.
            QuickLaunchPreferenceAccess.setPreviewSize(size);
            QuickLaunchPreferenceAccess.markBenchmarkDone();
        }

    }

    /**
     * Runs a capture only if a camera is open and the camera may be operated. Otherwise the
     * returned future fails at once with IllegalStateException.
     */
    private ListenableFuture<Void> requestAnalysis(final SkinCare.SkinAnalysisParameters skinAnalysisParams, final String scanName) {
        if (this.camera != null && LiveMakeupCtrl.canOperate(false, true)) {
            this.setControlsVisible(false);
            return this.captureAndAnalyze(skinAnalysisParams, scanName);
        } else {
            return Futures.immediateFailedFuture(new IllegalStateException("Camera is not ready"));
        }
    }

    /**
     * Enables or disables the back and facing buttons; it does not hide them. Disabling also makes
     * them unclickable.
     */
    private void setControlsVisible(boolean visible) {
        ViewGroupHelper helper = ViewGroupHelper.of(new View[]{this.cameraBackButton, this.cameraFacingButton});
        if (!visible) {
            helper.setClickable(false);
        }

        helper.setEnabled(visible);
    }

    /**
     * Shows or hides the same two buttons by visibility. INVISIBLE keeps their space in the
     * layout.
     */
    private void setCameraButtonsVisible(boolean visible) {
        if (visible) {
            this.cameraBackButton.setVisibility(View.VISIBLE);
            this.cameraFacingButton.setVisibility(View.VISIBLE);
        } else {
            this.cameraBackButton.setVisibility(View.INVISIBLE);
            this.cameraFacingButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Restarts the camera on the calling thread. It hides the preview and disables the buttons on
     * the UI thread, stops the camera and live analysis, then starts again. The restart succeeds
     * only if the three gate flags are still set.
     */
    private void reopenCamera() {
        Log.debug("SkinCareCtrl", "reopenCamera");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SkinCareCtrl.this.setPreviewAlpha(false);
                SkinCareCtrl.this.setControlsVisible(false);
            }
        });
        this.stopCamera();
        if (this.makeupCamKernel.getController() != null) {
            this.makeupCamKernel.getController().stopAnalysis();
        }

        this.startCamera();
    }

    /**
     * Runs on the camera executor. It stops the current camera and live analysis first.
     */
    private void changeCameraFacing() {
        Log.debug("SkinCareCtrl", "changeCameraFacing");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SkinCareCtrl.this.setPreviewAlpha(false);
            }
        });
        this.stopCamera();
        if (this.makeupCamKernel.getController() != null) {
            this.makeupCamKernel.getController().stopAnalysis();
        }

        // The facing flip and the new openCamera are posted to the main thread, so the flip
        // happens only after the old device was released.
        Globals.post(new Runnable() {
            @Override
            public void run() {
                SkinCareCtrl.this.useBackCamera = !SkinCareCtrl.this.useBackCamera;
                SkinCareCtrl.this.cameraHelper.openCamera();
            }
        });
    }

    /**
     * Shows the performance warning only on a low-end device or when forced, and never after the
     * user ticked the do-not-ask box. synchronized plus the atomic flag keep two callers from
     * building two dialogs.
     */
    private synchronized void showLiveMakeupHint(boolean forceShow) {
        boolean shown = PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false);
        if ((DeviceCapability2.getLowEndFlag() || forceShow) && !shown) {
            // getAndSet marks the hint as showing and reports whether it already was.
            if (hintShowing.getAndSet(true)) {
                return;
            }

            new AlertDialog.AlertDialogBuilder(this.activity).enableCheckbox()
                    .setMessage(R.string.camera_live_makeup_warning_message)
                    .setCheckboxText(R.string.Message_Dialog_Do_not_ask_me_agian)
                    .setCheckboxPositiveButton(R.string.dialog_Ok, new AlertDialog.CheckboxListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            if (isChecked) {
                                PreferenceHelper.setBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                            }

                        }
                    }).show();
        }

    }

    /**
     * True only when every permission CameraCtrl requires is granted.
     */
    boolean hasCameraPermission() {
        return PermissionUtils.hasPermissions(this.activity, CameraCtrl.getRequiredPermissions());
    }

    /** The camera permissions are granted (see {@link #hasCameraPermission()}). */
    @Override
    public boolean isPermissionGranted() {
        return hasCameraPermission();
    }

    /**
     * Persists the benchmark values for quick launch, then recomputes the low-end flag from them.
     */
    private static void saveBenchmarkResult(GpuBenchmarkActivity.BenchmarkResult benchmarkResult) {
        QuickLaunchPreferenceAccess.setBenchmark(benchmarkResult.frameSize, benchmarkResult.cpuFps, benchmarkResult.gpuFps);
        QuickLaunchPreferenceAccess.setCpuScore(benchmarkResult.cpuScore);
        QuickLaunchPreferenceAccess.setGpuScore(benchmarkResult.gpuScore);
        DeviceCapability2.updateLowEndFlag();
    }

    /**
     * Sends debug message 1. stopCamera posts -1 to mark that no frames are coming.
     */
    private void postFps(float fps) {
        this.uiHandler.obtainMessage(1, Float.valueOf(fps)).sendToTarget();
    }

    /**
     * Opens and configures the camera, normally on the camera executor. Nothing happens unless no
     * camera is open and the surface, screen and resume flags are all set. If a camera is already
     * open, it only re-enables the buttons that openCamera disabled. It is synchronized with
     * stopCamera, so opening and releasing the camera field never interleave.
     */
    private synchronized void startCamera() {
        // All three must hold at this moment. A flag that turns true later leads to another
        // attempt from onResume or surfaceCreated.
        boolean readyToStart = this.surfaceReady.get() && this.screenOn.get() && this.resumed.get();
        if (this.camera == null && readyToStart) {
            Log.debug("SkinCareCtrl", "startCamera");

            try {
                // 0 asks for a back camera and 1 for a front one, matching the Camera.CameraInfo
                // facing values.
                this.cameraId = CameraUtils.findCameraId(this.useBackCamera ? 0 : 1);

                try {
                    this.camera = Camera.open(this.cameraId);
                } catch (Exception openError) {
                    // Open failed: release any partial handle, show the permission warning on the
                    // UI thread, and leave as if back had been pressed.
                    if (this.camera != null) {
                        try {
                            this.camera.release();
                        } catch (Exception releaseError) {
                        }
                    }

                    this.camera = null;
                    if (!PackageUtils.isPackageInstalled(Globals.getInstance(), "com.huawei.pmplus") &&
                            !PackageUtils.isPackageInstalled(Globals.getInstance(), "com.lbe.security.miui") &&
                            !Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") &&
                            !Build.MANUFACTURER.equalsIgnoreCase("HUAWEI"))
                        this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(R.string.camera_permission_warning_message);
                            }
                        });
                    else
                        this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(R.string.camera_permission_warning_message);
                            }
                        });

                    this.handleBack();
                    return;
                }

                // A freshly opened camera starts with orientation handling unlocked.
                this.orientationLocked.set(false);
                // buildPreviewConfig sets the preview size, NV21 and focus on the device.
                // updateAspectRatio then records whether that size is wide.
                this.updateAspectRatio(this.buildPreviewConfig());
                // Facing is read back from the camera that actually opened, so findCameraId's
                // choice overrides the request.
                this.useBackCamera = CameraUtils.getCameraFacing(this.cameraId) == 0;
                Log.debug("FacingBack", String.valueOf(this.useBackCamera));
                Camera.Parameters cameraParam = this.camera.getParameters();
                this.setCameraOrientation();
                // The demo config may switch to continuous focus. On the back camera, focus
                // movement toggles the shared focusing flag, which isVolumeKey consults for the
                // back key.
                if (LiveDemoConfigHelper.getInstance().isContinuousFocusEnabled()) {
                    if (CameraUtils.isContinuousPictureSupported(cameraParam)) {
                        cameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        if (useBackCamera) {
                            this.camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                                @Override
                                public void onAutoFocusMoving(boolean start, Camera camera) {
                                    Log.debug("onAutoFocusMoving", String.valueOf(start));
                                    if (start)
                                        LiveMakeupCtrl.setFocusing(true);
                                    else
                                        LiveMakeupCtrl.setFocusing(false);
                                }
                            });
                        }
                    } else if (CameraUtils.isAutoFocusSupported(cameraParam)) {
                        cameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }

                // Applies the focus choice on top of what buildPreviewConfig already set.
                this.camera.setParameters(cameraParam);
                // Every frame is treated as this size. An ArrayIndexOutOfBoundsException while
                // building a frame drops that frame and logs all the sizes.
                final int previewWidth = this.benchmarkResult.previewSize.width;
                final int previewHeight = this.benchmarkResult.previewSize.height;
                // Receives each NV21 preview frame, crops it to the display aspect ratio and
                // pushes it into the live controller.
                this.camera.setPreviewCallback(new Camera.PreviewCallback() {
                    private boolean firstFrame = true;
                    private final Profiler cropDebugger = Profiler.create(TestConfigHelper.getInstance().isDebugLiveFps(), "cropNV21");
                    private int previewW = previewWidth;
                    private int previewH = previewHeight;
                    private final Runnable renderRunnable = new Runnable() {
                        @Override
                        public void run() {
                            SkinCareCtrl.this.frameSubject.onNext(this);
                        }
                    };

                    @Override
                    public void onPreviewFrame(byte[] bytes, Camera camera) {
                        if (bytes != null) {
                            try {
                                // The first frame only installs the frame-rate listener and
                                // schedules result delivery one second later. Each later frame
                                // queues a GL-thread runnable that emits on frameSubject when
                                // drawn, so waitForFirstFrame fires on the draw of the second
                                // frame.
                                if (this.firstFrame) {
                                    SkinCareCtrl.this.cameraView.setRenderFrameRateListener(SkinCareCtrl.this.fpsListener);
                                    SkinCareCtrl.this.uiHandler.postDelayed(SkinCareCtrl.this.openCameraRunnable, 1000L);
                                } else {
                                    SkinCareCtrl.this.makeupCamKernel.getCameraView().getGPUImage().runOnDraw(this.renderRunnable);
                                }

                                // Renderer frame size; the crop below matches its aspect ratio.
                                int frameW = SkinCareCtrl.this.cameraView.getGPUImage().getRenderer().getFrameWidth();
                                int frameH = SkinCareCtrl.this.cameraView.getGPUImage().getRenderer().getFrameHeight();

                                LiveMakeupCtrl.PreviewFrame previewFrame;
                                try {
                                    previewFrame = this.buildFrame(bytes, previewWidth, previewHeight, frameW, frameH);
                                } catch (ArrayIndexOutOfBoundsException indexError) {
                                    Camera.Size cameraSize = camera.getParameters().getPreviewSize();
                                    Log.logException("SkinCareCtrl", String.format(Locale.US, "data.length=%d, previewW=%d, previewH=%d, frameW=%d, frameH=%d, cameraW=%d, cameraH=%d", bytes.length, previewWidth, previewHeight, frameW, frameH, cameraSize.width, cameraSize.height), indexError);
                                    return;
                                }

                                // A crop changes the frame size, and the controller and filter are
                                // told only when the size differs from the last one pushed. The
                                // tracker starts at the full preview size, so the first cropped
                                // frame updates them.
                                if (previewFrame.width != this.previewW || previewFrame.height != this.previewH) {
                                    this.previewW = previewFrame.width;
                                    this.previewH = previewFrame.height;
                                    if (SkinCareCtrl.this.camera != null) {
                                        SkinCareCtrl.this.makeupCamKernel.getController().setCameraSize(SkinCareCtrl.this.camera.new Size(this.previewW, this.previewH));
                                    }

                                    SkinCareCtrl.this.makeupCamKernel.getController().getLiveFilter().setFrameSize(this.previewW, this.previewH);
                                }

                                SkinCareCtrl.this.makeupCamKernel.getController().pushFrame(previewFrame);
                            } finally {
                                // Cleared even when the frame is dropped, so the one-time setup
                                // above never repeats for this camera.
                                this.firstFrame = false;
                            }

                        }
                    }

                    // Wraps the buffer in a PreviewFrame. When the preview ratio differs from the
                    // on-screen ratio, it crops the buffer in place to a centred rectangle whose
                    // cut side is a multiple of 16. If the camera info cannot be read, the frame
                    // goes out uncropped.
                    private LiveMakeupCtrl.PreviewFrame buildFrame(byte[] bytes, int v_previewW, int v_previewH, int frameW, int frameH) {
                        LiveMakeupCtrl.PreviewFrame frame = new LiveMakeupCtrl.PreviewFrame();
                        frame.data = bytes;
                        frame.width = v_previewW;
                        frame.height = v_previewH;
                        frame.firstFrame = this.firstFrame;

                        Camera.CameraInfo cameraInfo;
                        try {
                            cameraInfo = CameraUtils.getCameraInfo(SkinCareCtrl.this.cameraId);
                        } catch (Exception infoError) {
                            Log.e("SkinCareCtrl", "onApplyOnPreview", infoError);
                            return frame;
                        }

                        int rotationDegrees;
                        // Maps the Surface rotation constants to degrees.
                        switch (SkinCareCtrl.this.display.getRotation()) {
                            case Surface.ROTATION_0:
                                rotationDegrees = 0;
                                break;
                            case Surface.ROTATION_90:
                                rotationDegrees = 90;
                                break;
                            case Surface.ROTATION_180:
                                rotationDegrees = 180;
                                break;
                            case Surface.ROTATION_270:
                                rotationDegrees = 270;
                                break;
                            default:
                                rotationDegrees = 0;
                        }

                        int deviceOrientation;
                        // Angle between sensor and display. Back camera with orientation 90 at
                        // rotation 0 gives 90. Front camera with orientation 270 at rotation 0
                        // gives (360 - 270) % 360 = 90; at rotation 90 it gives (360 - 0) % 360 =
                        // 0.
                        if (SkinCareCtrl.this.useBackCamera) {
                            deviceOrientation = (cameraInfo.orientation - rotationDegrees + 360) % 360;
                        } else {
                            deviceOrientation = (360 - (cameraInfo.orientation + rotationDegrees) % 360) % 360;
                        }

                        Rotation rotation;
                        switch (deviceOrientation) {
                            case 90:
                                rotation = Rotation.ROTATION_90;
                                break;
                            case 180:
                                rotation = Rotation.ROTATION_180;
                                break;
                            case 270:
                                rotation = Rotation.ROTATION_270;
                                break;
                            default:
                                rotation = Rotation.NORMAL;
                        }

                        int rotatedFrameW = frameW;
                        int rotatedFrameH = frameH;
                        // At NORMAL or 180 the renderer's width and height are swapped before the
                        // ratios are compared; at 90 and 270 they are used as they are.
                        if (rotation != Rotation.ROTATION_270 && rotation != Rotation.ROTATION_90) {
                            rotatedFrameW = frameH;
                            rotatedFrameH = frameW;
                        }

                        // Center-crops the NV21 buffer to the display aspect ratio.
                        float developAspectRatio = (float) v_previewH / (float) v_previewW;
                        float displayAspectRatio = (float) rotatedFrameW / rotatedFrameH;
                        // Worked example for a 1280x720 preview (ratio 0.5625). A 1080x2160 target
                        // (0.5) gives a quotient of 1.125, so the height is cut to roundTo16(640)
                        // = 640 from top 40, giving rect 0,40,1280,680. A 1080x1440 target (0.75)
                        // gives 0.75, so the width is cut to 960 from left 160, giving rect
                        // 160,0,1120,720. Equal ratios skip cropping.
                        if (developAspectRatio != displayAspectRatio) {
                            Rect cropRect;
                            if (developAspectRatio / displayAspectRatio >= 1.0F) {
                                int cropHeight = this.roundTo16((int) ((float) v_previewW * displayAspectRatio));
                                int top = (v_previewH - cropHeight) / 2;
                                cropRect = new Rect(0, top, v_previewW, cropHeight + top);
                            } else {
                                int cropWidth = this.roundTo16((int) ((float) v_previewH / displayAspectRatio));
                                int left = (v_previewW - cropWidth) / 2;
                                cropRect = new Rect(left, 0, cropWidth + left, v_previewH);
                            }

                            Profiler.Section section = this.cropDebugger.start();
                            // cropNv21 rewrites the same array, so frame.data stays this buffer
                            // and only width and height change.
                            CameraUtils.cropNv21(bytes, v_previewW, v_previewH, cropRect);
                            section.close();
                            frame.data = bytes;
                            frame.width = cropRect.width();
                            frame.height = cropRect.height();
                        }

                        return frame;
                    }

                    // Rounds down to a multiple of 16; for example, 650 gives 640 and 639 gives
                    // 624.
                    private int roundTo16(int value) {
                        return value - value % 16;
                    }
                });
                // The controller gets the camera before onCameraReady posts the UI setup and the
                // preview start.
                this.makeupCamKernel.getController().setCamera(this.camera, this.cameraId);
                this.onCameraReady();
                this.pendingCameraAction.run();
                this.pendingCameraAction = Runnables.doNothing();
            } catch (Exception startError) {
                // Any other failure during configuration releases the camera, shows a no-camera
                // toast and leaves the screen.
                Log.debug("SkinCareCtrl", "startCamera", startError);
                if (this.camera != null) {
                    this.camera.release();
                    this.camera = null;
                }

                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(R.string.launcherNoCameraAvailable);
                        SkinCareCtrl.this.handleBack();
                    }
                });
            }

        } else {
            // Camera already open: the call only undoes the setControlsVisible(false) from
            // openCamera.
            if (this.camera != null) {
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SkinCareCtrl.this.setControlsVisible(true);
                    }
                });
            }

        }
    }

    /**
     * Posts UI-thread setup after the camera opens: layout, focus helper, GL filter setup, then
     * the buttons. It subscribes to the first drawn frame before asking the executor to start the
     * preview, because frameSubject is a PublishSubject and does not replay a frame emitted before
     * subscription. Failures are only logged.
     */
    private void onCameraReady() {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SkinCareCtrl.this.cameraView.requestLayout();
                    SkinCareCtrl.this.bindCameraToView();
                    SkinCareCtrl.this.applyOnPreview();
                    SkinCareCtrl.this.setControlsVisible(true);
                    this.waitForFirstFrame();
                    this.applyDefaultBeautyOnce();
                    SkinCareCtrl.this.cameraHelper.startPreview();
                } catch (Exception setupError) {
                    Log.e("SkinCareCtrl", "setupCameraParameters", setupError);
                }

            }

            // Takes one emission, then on the main thread makes the preview opaque and posts
            // applyDefaultBeauty. An error also makes the preview opaque, so the screen is not
            // left blank.
            private void waitForFirstFrame() {
                SkinCareCtrl.this.analysisSubscription = SkinCareCtrl.this.frameSubject.take(1L).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object ignored) {
                        SkinCareCtrl.this.setPreviewAlpha(true);
                        SkinCareCtrl.this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                SkinCareCtrl.this.applyDefaultBeauty();
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable ignored) {
                        SkinCareCtrl.this.setPreviewAlpha(true);
                    }
                });
            }

            // Ends at alpha 0, so the preview stays hidden until waitForFirstFrame reveals it.
            private void applyDefaultBeautyOnce() {
                SkinCareCtrl.this.setPreviewAlpha(true);
                SkinCareCtrl.this.setPreviewAlpha(false);
            }
        });
    }

    /**
     * Turns on all four analysis targets at level 50. Analysis is enabled only if the tutorial was
     * already seen or is switched off, so a tutorial still on screen keeps it off until its
     * dismiss listener turns it on.
     */
    private void applyDefaultBeauty() {
        this.makeupCamKernel.getController().setAnalysisTargets(true, true, true, true);
        this.makeupCamKernel.getController().setAnalysisLevel(50);
        if (!AppPreferences.getInstance().getBoolean("FIRST_ENTER_SKIN_CARE", true) || !ABTestController.isSkinCareTutorialEnabled()) {
            this.makeupCamKernel.getController().setAnalysisEnabled(true);
        }
    }

    /**
     * Rotates the preview display to match the current screen rotation for this camera id.
     */
    private void setCameraOrientation() {
        if (this.camera != null) {
            int degree = CameraUtils.getDisplayOrientation(this.display.getRotation(), this.cameraId);
            this.camera.setDisplayOrientation(degree);
        }

    }

    /**
     * Points the focus helper at the new camera and its facing.
     */
    private void bindCameraToView() {
        if (this.focusViewHelper != null) {
            this.focusViewHelper.setCamera(this.camera);
            this.focusViewHelper.setFacingBack(this.useBackCamera);
        }

    }

    /**
     * Releases the camera in a fixed order: detach the frame-rate listener, clear the debug FPS,
     * stop the preview, tell the controller, then release. Each camera call's exception is logged,
     * so the remaining steps still run and the field is always cleared.
     */
    synchronized void stopCamera() {
        if (this.camera != null) {
            Log.debug("SkinCareCtrl", "stopCamera");
            this.cameraView.setRenderFrameRateListener(null);
            this.postFps(-1.0F);

            try {
                this.camera.stopPreview();
            } catch (Exception stopError) {
                Log.e("SkinCareCtrl", "stopCamera", stopError);
            }

            // The controller is told before release, while the handle still exists.
            this.makeupCamKernel.getController().onCameraReleased();

            try {
                this.camera.release();
            } catch (Exception releaseError) {
                Log.e("SkinCareCtrl", "stopCamera", releaseError);
            }

            this.camera = null;
        }
    }

    /**
     * Shown when a capture lacks a complete live report or is invalid. OK returns to the live
     * camera and restarts the stay timer.
     */
    private void showAnalysisWarning() {
        new AlertDialog.AlertDialogBuilder(this.activity).hideTitle().setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SkinCareCtrl.this.restartPreview();
                SkinCareCtrl.this.stopFpsTimerAndReset();
            }
        }).setMessage(R.string.skin_care_analysis_status_warning).show();
    }

    /**
     * Runs on the work executor. Before the filter reports an output size, the capture is refused:
     * the buttons come back and a cancelled future is returned. Otherwise the controller captures,
     * and the camera is closed as soon as the image is ready. The returned future completes once
     * the capture has been handled, either way.
     */
    private ListenableFuture<Void> takePicture(final SkinCare.SkinAnalysisParameters skinAnalysisParams) {
        if (!this.previewReady) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    SkinCareCtrl.this.setControlsVisible(true);
                }
            });
            return Futures.immediateCancelledFuture();
        } else {
            final SettableFuture<Void> result = SettableFuture.create();
            this.makeupCamKernel.getController().takePicture(new LiveMakeupCtrl.CaptureCallback() {
                @Override
                public void onCaptured(LiveMakeupCtrl.CaptureResult skinCareCaptureResult) {
                    // Only a valid capture with a complete live report proceeds. The future then
                    // completes after processCapture finishes, whatever its outcome.
                    if (isReportComplete(SkinCareCtrl.this.skinAnalysisReport) && skinCareCaptureResult.valid) {
                        CallbackBinder.addCallback(SkinCareCtrl.this.processCapture(skinCareCaptureResult), new CallbackAdapter<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                            }

                            @Override
                            public void onFinish() {
                                result.set(null);
                            }
                        });
                        return;
                    }
                    // Any other case completes immediately and shows the warning on the UI thread.
                    result.set(null);
                    SkinCareCtrl.this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SkinCareCtrl.this.showAnalysisWarning();
                        }
                    });

                }

                @Override
                public void onImageReady() {
                    Log.debug("PICTURE_TAKEN", "[CameraCtrl] - onImageReady");
                    // Closing here freezes the screen on the capture; restartPreview or onResume
                    // opens a camera again.
                    SkinCareCtrl.this.cameraHelper.closeCamera();
                }
            }, this.useBackCamera, true, skinAnalysisParams);
            return result;
        }
    }

    /**
     * Finishes a capture on the UI thread, with the work wrapped by a PermissionChecker token
     * taken now. It merges the reports, optionally shows the test score-input dialog, then
     * switches to result mode with all metrics selected. The future is set at the end of that
     * path.
     */
    private ListenableFuture<Void> processCapture(final LiveMakeupCtrl.CaptureResult skinCareCaptureResult) {
        final SettableFuture<Void> settableFuture = SettableFuture.create();
        final Checkers.TokenTask token = PermissionChecker.of(this.activity);
        this.uiHandler.post(PermissionChecker.wrap(token, new Runnable() {
            @Override
            public void run() {
                SkinCareCtrl.this.captureResult = SkinCareCtrl.this.mergeReport(skinCareCaptureResult);
                // With the test dialog enabled, result mode starts only after the dialog is
                // dismissed.
                if (TestConfigHelper.getInstance().isEnableSkinCareScoreInputDialog()) {
                    SkinScoreInputDialog dialog = new SkinScoreInputDialog(SkinCareCtrl.this.activity, SkinCareCtrl.this.captureResult.report);
                    dialog.setOnDismissListener(PermissionChecker.wrapDismissListener(token,
                            dismissed -> this.onDialogDismissed(dismissed)));
                    dialog.show();
                } else {
                    this.cleanupAndFinish();
                }

            }

            private void onDialogDismissed(DialogInterface dialog) {
                this.cleanupAndFinish();
            }

            // Caches the location when quick launch is on, shows the result, fills in the scores
            // with animation, selects all metrics, resets the stay timer and counts the capture.
            private void cleanupAndFinish() {
                if (SkinCareCtrl.this.quickLaunchEnabled) {
                    LocationCache.getInstance().updateLocation(SkinCareCtrl.this.locationHelper.getLastLocation());
                }

                SkinCareCtrl.this.showCompareResult(false);
                SkinCareCtrl.this.updateReportUi(SkinCareCtrl.this.captureResult.report, true);
                ScoreFlags scoreFlags = new ScoreFlags(true, true, true, true);
                SkinCareCtrl.this.applyScoreFlags(scoreFlags);
                SkinCareCtrl.this.stopFpsTimerAndReset();
                ++SkinCareCtrl.this.captureCount;
                YMKCamPreviewEvent.newBuilder("show").setAcneShown(SkinCareCtrl.this.acneDetectButton.getVisibility() == View.VISIBLE)
                        .setPage("cam_preview").send();
                settableFuture.set(null);
            }
        }));
        return settableFuture;
    }

    /**
     * Combines the live report with the captured one. Each metric keeps its live value unless the
     * captured value differs by more than 10: live spot 70 against captured 85 becomes 85, but
     * against 78 it stays 70. The live report is edited in place, and the result carries valid
     * true. With no live report, the capture passes through unchanged.
     */
    private LiveMakeupCtrl.CaptureResult mergeReport(LiveMakeupCtrl.CaptureResult captureResult) {
        if (this.skinAnalysisReport != null) {
            if (Math.abs(this.skinAnalysisReport.spot_report - captureResult.report.spot_report) > 10) {
                this.skinAnalysisReport.spot_report = captureResult.report.spot_report;
            }

            if (Math.abs(this.skinAnalysisReport.texture_report - captureResult.report.texture_report) > 10) {
                this.skinAnalysisReport.texture_report = captureResult.report.texture_report;
            }

            if (Math.abs(this.skinAnalysisReport.wrinkle_report - captureResult.report.wrinkle_report) > 10) {
                this.skinAnalysisReport.wrinkle_report = captureResult.report.wrinkle_report;
            }

            if (Math.abs(this.skinAnalysisReport.dark_circle_report - captureResult.report.dark_circle_report) > 10) {
                this.skinAnalysisReport.dark_circle_report = captureResult.report.dark_circle_report;
            }

            // Total score and skin age come from the capture only where the live value is 0.
            if (this.skinAnalysisReport.total_score == 0) {
                this.skinAnalysisReport.total_score = captureResult.report.total_score;
            }

            if (this.skinAnalysisReport.skin_age == 0) {
                this.skinAnalysisReport.skin_age = captureResult.report.skin_age;
            }

            captureResult = new LiveMakeupCtrl.CaptureResult(captureResult.rawImage, captureResult.afterImage, captureResult.beforeImage, captureResult.faces, this.skinAnalysisReport, true);
        }

        return captureResult;
    }

    /**
     * Enters result mode. The compare view shows the before and after images, and its becoming
     * visible is what isPreviewShowing tests. Orientation handling, the live result listener and
     * event tracking are switched off, the score views are enabled and the detail region is
     * hidden.
     */
    private void showCompareResult(boolean animateReport) {
        this.orientationListener.disable();
        this.compareView.reset();
        this.compareView.setBeforeImage(this.captureResult.beforeImage);
        this.compareView.setAfterImage(this.captureResult.afterImage);
        this.compareView.setVisibility(View.VISIBLE);
        this.cameraBackButton.setClickable(true);
        this.cameraFacingButton.setVisibility(View.INVISIBLE);
        this.compareButton.setVisibility(View.GONE);
        this.compareButton.setOnClickListener(this.compareTapListener);
        this.cameraDailyButton.setVisibility(View.GONE);
        this.makeupCamKernel.getController().setResultListener(null);
        this.setScoreViewsEnabled(true);
        this.setDetailVisible(false);
        LiveMakeupCtrl.setFocusing(false);
        YMKSkincareLivecam.setEnabled(false);
        this.skinDiaryBtn.setVisibility(View.VISIBLE);
        this.acneDetectButton.setVisibility(!AcneDaily.isEnabled() ? View.GONE : View.VISIBLE);
    }

    /**
     * Leaves fpsTimer untouched. It cancels the countdown, disables and shows the two camera
     * buttons, and clears the score UI.
     */
    private void stopFpsTimer() {
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }

        this.setControlsVisible(false);
        this.setCameraButtonsVisible(true);
        this.resetScanState();
    }

    /**
     * Zeroes the scores, blanks the indicators, deselects and reactivates the score views, and
     * returns to the detection stage.
     */
    private void resetScanState() {
        this.setScoreValues(true, 0, 0, 0, 0);
        this.resetIndicators();
        this.resetScoreViews();
        this.showScoreState(false);
    }

    /**
     * Leaves result mode and returns to the live camera. The metric resets to ALL and the diary
     * and acne buttons are hidden.
     */
    private void restartPreview() {
        this.hideCompare();
        LiveMakeupCtrl.setFocusing(false);
        this.stopFpsTimer();
        this.currentScore = SkinCareDaily.Score.ALL;
        this.orientationListener.enable();
        this.cameraDailyButton.setVisibility(this.hasSkinRecords ? View.VISIBLE : View.INVISIBLE);
        this.warningText.setText(Globals.getInstance().getString(R.string.skin_care_keep_your_face_inside_the_circle));
        this.skinDiaryBtn.setVisibility(View.GONE);
        this.acneDetectButton.setVisibility(View.GONE);
        // If onResume left the camera closed in result mode, the camera view is hidden and shown
        // again so surfaceCreated can open it. Otherwise the camera is reopened directly.
        if (this.pendingReport) {
            this.pendingReport = false;
            if (Camera.getNumberOfCameras() == 1) {
                this.cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            this.screenOn.set(true);
            this.setPreviewAlpha(false);
            this.cameraView.setVisibility(View.INVISIBLE);
            this.cameraView.setVisibility(View.VISIBLE);
        } else {
            this.reopenCamera();
        }
    }

    /**
     * Ends comparison and hides the compare view, which takes the screen out of result mode. It
     * also releases the view, restores the detail region, clears the live analysis and re-enables
     * live tracking.
     */
    private void hideCompare() {
        this.stopCompare();
        this.compareView.setVisibility(View.GONE);
        this.compareView.release();
        this.compareButton.setVisibility(View.GONE);
        this.setDetailVisible(true);
        this.makeupCamKernel.getController().clearAnalysis();
        YMKSkincareLivecam.setEnabled(true);
    }

    private void setDetailVisible(boolean visible) {
        this.faceCenterRegion.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The LiveCameraView queries describe a plain camera with no tab category. isLoading is true
     * while a countdown runs.
     */
    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return LiveCategoryCtrl.TabCategory.NONE;
    }

    @Override
    public MakeupCamKernel getCamera() {
        return this.makeupCamKernel;
    }

    @Override
    public boolean isLoading() {
        return this.takingPhoto;
    }

    /**
     * Plays the capture feedback and reports the event with the time spent on the live view (0 if
     * the timer was never created). It then runs takePicture on the work executor and mirrors that
     * future.
     */
    private ListenableFuture<Void> captureAndAnalyze(final SkinCare.SkinAnalysisParameters parameters, String trackEvent) {
        this.cameraUiHelper.playFeedback(2);
        YMKSkincareLivecam.Builder builder = YMKSkincareLivecam.newBuilder(trackEvent);
        ElapsedTimer timer = this.fpsTimer;
        builder.setStaytime(timer != null ? timer.getElapsedTime() : 0L).send();
        final SettableFuture<Void> result = SettableFuture.create();
        MakeupCamKernel.workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                result.setFuture(SkinCareCtrl.this.takePicture(parameters));
            }
        });
        return result;
    }

    /**
     * Sets up the live filter on the GL thread: demo parameters if enabled, intensity 50, and
     * mirror and beauty from the preferences.
     */
    private void applyOnPreview() {
        this.makeupCamKernel.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.debug("SkinCareCtrl", "applyOnPreview");
                CLMakeupLiveFilter liveFilter = SkinCareCtrl.this.makeupCamKernel.getController().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().isEnabled()) {
                    liveFilter.setDemoParams(LiveDemoConfigHelper.getInstance().getFilterParams());
                }

                SkinCareCtrl.this.makeupCamKernel.getController().initFilter();
                SkinCareCtrl.this.makeupCamKernel.getController().setIntensity(50);
                SkinCareCtrl.this.makeupCamKernel.getController().setMirrorEnabled(SkinCareCtrl.this.mirrorEnabled);
                SkinCareCtrl.this.makeupCamKernel.getController().setBeautyConfig(SkinCareCtrl.this.beautyEnabled);
                // The filter is wrapped in an OutputSizeListener that drives previewReady. A new
                // wrapper is made only when none exists or the camera view's filter is no longer
                // that wrapper.
                if (SkinCareCtrl.this.outputSizeListener == null || SkinCareCtrl.this.outputSizeListener != SkinCareCtrl.this.cameraView.getFilter()) {
                    SkinCareCtrl.this.outputSizeListener = new OutputSizeListener() {
                        @Override
                        public void onOutputSizeChanged(int width, int height) {
                            Log.debug("SkinCareCtrl", "onOutputSizeChanged width " + width + " height " + height);
                            super.onOutputSizeChanged(width, height);
                            // Both sides must be positive: 1280x720 gives true, 0x720 gives false.
                            SkinCareCtrl.this.previewReady = width > 0 && height > 0;
                        }
                    };
                    SkinCareCtrl.this.outputSizeListener.addFilter(liveFilter);
                    SkinCareCtrl.this.cameraView.setFilter(SkinCareCtrl.this.outputSizeListener);
                }

            }
        });
    }

    /**
     * Chooses and applies the preview size from the supported sizes, the stored GPU benchmark, the
     * stored resolution's pixel count and a 15 fps target. It also sets NV21, a picture size equal
     * to the preview size where the camera supports it, and auto focus, falling back to
     * continuous-picture.
     */
    private PreviewSize buildPreviewConfig() {
        Camera.Parameters params = this.camera.getParameters();
        List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();
        float preferredFps = QuickLaunchPreferenceAccess.getGpuBenchmark();
        FrameSize resolution = QuickLaunchPreferenceAccess.getPreviewSize();
        this.benchmarkResult = LiveMakeupBenchmark.selectPreviewSize(supportedSizes, preferredFps, resolution.getWidth() * resolution.getHeight(), this.getTargetFps());
        PreviewSize previewSize = this.benchmarkResult.previewSize;
        this.makeupCamKernel.getController().getLiveFilter().setFrameSize(previewSize.width, previewSize.height);
        params.setPreviewSize(previewSize.width, previewSize.height);
        // ImageFormat.NV21 is the layout that cropNv21 and the frame pipeline expect.
        params.setPreviewFormat(ImageFormat.NV21);
        this.postBenchmarkResult(this.benchmarkResult);
        // The picture size changes only on an exact width and height match; otherwise the camera
        // default stays.
        for (Camera.Size picture : params.getSupportedPictureSizes()) {
            if (picture.width == previewSize.width && picture.height == previewSize.height) {
                params.setPictureSize(previewSize.width, previewSize.height);
            }
        }

        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        this.camera.setParameters(params);
        this.makeupCamKernel.getController().setPreviewSize(previewSize);
        // Exactly 640x480, or a negative fps estimate, counts as low resolution. For example,
        // 1280x720 with an estimate of 20 does not.
        this.lowResPreview = this.benchmarkResult.previewSize.width == 640 && this.benchmarkResult.previewSize.height == 480 || this.benchmarkResult.estimatedFps < 0.0F;
        return previewSize;
    }

    /**
     * Messages 2 to 6 feed the debug overlay: the size as WxH, estimated fps, bit rate, CPU score
     * and GPU score.
     */
    private void postBenchmarkResult(LiveMakeupBenchmark.LiveBenchmarkResult benchmarkResult) {
        this.uiHandler.obtainMessage(2, benchmarkResult.previewSize.width + "x" + benchmarkResult.previewSize.height).sendToTarget();
        this.uiHandler.obtainMessage(3, Float.valueOf(benchmarkResult.estimatedFps)).sendToTarget();
        this.uiHandler.obtainMessage(4, Integer.valueOf(benchmarkResult.bitRate)).sendToTarget();
        this.uiHandler.obtainMessage(5, Float.valueOf(QuickLaunchPreferenceAccess.getCpuScore())).sendToTarget();
        this.uiHandler.obtainMessage(6, Float.valueOf(QuickLaunchPreferenceAccess.getGpuScore())).sendToTarget();
    }

    /**
     * Returns whether the preview aspect ratio fell in the wide range set by updateAspectRatio.
     */
    @Override
    public boolean isSponsored() {
        return this.aspectRatioWide;
    }

    /**
     * Computed on the UI thread after each camera opens; until then the previous value stays.
     */
    private void updateAspectRatio(final PreviewSize previewSize) {
        this.uiHandler.post(PermissionChecker.wrap(PermissionChecker.of(this.activity), new Runnable() {
            @Override
            public void run() {
                // Open range from 1.6778 to 1.8778, bounds excluded. 1920x1080 gives 1.7778 and
                // counts as wide; 1280x960 gives 1.3333 and does not.
                Range<Float> wideRange = Range.open(1.6777778F, 1.8777778F);
                float previewAspectRatio = (float) previewSize.width / previewSize.height;
                SkinCareCtrl.this.aspectRatioWide = wideRange.contains(previewAspectRatio);
            }
        }));
    }

    /**
     * The work is posted to the UI thread. A portrait report is copied into skinAnalysisReport and
     * shown. In landscape the report is dropped and null is shown, which also cancels any
     * countdown.
     */
    @Override
    public void onSkinAnalysisReport(final SkinCare.SkinAnalysisReport report) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!SkinCareCtrl.this.orientationLocked.get()) {
                    if (!SkinCareCtrl.this.landscapeFlag.get()) {
                        SkinCareCtrl.this.skinAnalysisReport = SkinCareCtrl.this.copyReport(report);
                        SkinCareCtrl.this.showReport(report, true);
                    } else {
                        SkinCareCtrl.this.skinAnalysisReport = null;
                        SkinCareCtrl.this.showReport(null, true);
                    }

                }
            }
        });
    }

    /**
     * Copies the six scores, so mergeReport can edit them without touching the controller's
     * object.
     */
    private SkinCare.SkinAnalysisReport copyReport(SkinCare.SkinAnalysisReport report) {
        SkinCare.SkinAnalysisReport newReport = new SkinCare.SkinAnalysisReport();
        newReport.wrinkle_report = report.wrinkle_report;
        newReport.spot_report = report.spot_report;
        newReport.texture_report = report.texture_report;
        newReport.dark_circle_report = report.dark_circle_report;
        newReport.total_score = report.total_score;
        newReport.skin_age = report.skin_age;
        return newReport;
    }

    /**
     * Posts to the UI thread and, unless orientation is locked, starts or cancels the auto-capture
     * countdown before updating the score UI.
     */
    private void showReport(final SkinCare.SkinAnalysisReport report, final boolean animate) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!SkinCareCtrl.this.orientationLocked.get()) {
                    // A complete report starts a countdown from 3 only if none exists, the screen
                    // is not paused and it is not in result mode.
                    if (SkinCareCtrl.this.countdownTimer == null && isReportComplete(report) && !SkinCareCtrl.this.paused && !SkinCareCtrl.this.isPreviewShowing()) {
                        SkinCareCtrl.this.countdownTimer = SkinCareCtrl.this.new ShotAndCountdownTimer();
                        SkinCareCtrl.this.countdownTimer.start(3);
                    }

                    // An incomplete report, including null, cancels a running countdown.
                    if (SkinCareCtrl.this.countdownTimer != null && !isReportComplete(report)) {
                        SkinCareCtrl.this.countdownTimer.cancel();
                        SkinCareCtrl.this.countdownTimer = null;
                    }

                    SkinCareCtrl.this.updateReportUi(report, animate);
                }
            }
        });
    }

    /**
     * A complete report shows full opacity, the total score, skin age and the four metrics.
     * Anything else dims the panel to 0.4, deselects all metric flags and zeroes the scores.
     */
    private void updateReportUi(SkinCare.SkinAnalysisReport report, boolean animate) {
        boolean scoreComplete = isReportComplete(report);
        this.showScoreState(scoreComplete);
        if (scoreComplete) {
            this.scorePanel.setAlpha(1.0F);
            this.scorePanel.setActivated(true);
            this.totalScoreText.setText(String.valueOf(report.total_score));
            this.skinAgeText.setText(String.valueOf(report.skin_age));
            this.setScoreValues(animate, report.spot_report, report.wrinkle_report, report.texture_report, report.dark_circle_report);
        } else {
            this.applyScoreFlags(new ScoreFlags(false, false, false, false));
            this.scorePanel.setAlpha(0.4F);
            this.scorePanel.setActivated(false);
            this.setScoreValues(animate, 0, 0, 0, 0);
        }

    }

    /**
     * Writes the four metric values to their views by Score ordinal. Total score and skin age are
     * set elsewhere.
     */
    private void setScoreValues(boolean animate, int spotScore, int wrinkleScore, int textureScore, int darkCircleScore) {
        this.scoreViews[SkinCareDaily.Score.SPOT.ordinal()].setScore(spotScore, animate);
        this.scoreViews[SkinCareDaily.Score.SPOT.ordinal()].setActive(spotScore != 0);
        this.scoreViews[SkinCareDaily.Score.WRINKLE.ordinal()].setScore(wrinkleScore, animate);
        this.scoreViews[SkinCareDaily.Score.WRINKLE.ordinal()].setActive(spotScore != 0);
        this.scoreViews[SkinCareDaily.Score.TEXTURE.ordinal()].setScore(textureScore, animate);
        this.scoreViews[SkinCareDaily.Score.TEXTURE.ordinal()].setActive(spotScore != 0);
        this.scoreViews[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore(darkCircleScore, animate);
        this.scoreViews[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setActive(spotScore != 0);
    }

    /**
     * Deselects the four metric views without animation and marks all five holders active.
     */
    private void resetScoreViews() {
        this.scoreViews[SkinCareDaily.Score.SPOT.ordinal()].setSelected(false, false);
        this.scoreViews[SkinCareDaily.Score.WRINKLE.ordinal()].setSelected(false, false);
        this.scoreViews[SkinCareDaily.Score.TEXTURE.ordinal()].setSelected(false, false);
        this.scoreViews[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setSelected(false, false);
        for (FpsMeter scoreView : this.scoreViews) {
            scoreView.setActive(true);
        }

    }

    /**
     * Blanks each indicator that was built; a null one is skipped.
     */
    private void resetIndicators() {
        if (this.lightingIndicator != null) {
            this.lightingIndicator.setState(0);
        }

        if (this.frontalIndicator != null) {
            this.frontalIndicator.setState(0);
        }

        if (this.faceAreaIndicator != null) {
            this.faceAreaIndicator.setState(0);
        }

    }

    /**
     * A report counts as complete only when it exists and all six values are non-zero. A single 0,
     * such as a skin age still at 0, means not ready.
     */
    private static boolean isReportComplete(SkinCare.SkinAnalysisReport report) {
        return report != null && report.skin_age != 0 && report.total_score != 0 && report.spot_report != 0 && report.wrinkle_report != 0 && report.texture_report != 0 && report.dark_circle_report != 0;
    }

    /**
     * Switches between the detection stage (indicators and detail region) and the score stage.
     */
    private void showScoreState(boolean scoreStage) {
        this.skinDetectRegion.setVisibility(scoreStage ? View.GONE : View.VISIBLE);
        this.skinScoreRegion.setVisibility(scoreStage ? View.VISIBLE : View.GONE);
        // In the score stage, the skin-health and four metric views get screenTapListener;
        // otherwise their listeners are removed.
        this.setClickListeners(scoreStage ? this.screenTapListener : null, this.skinHealth, this.scoreViews[SkinCareDaily.Score.SPOT.ordinal()].getView(), this.scoreViews[SkinCareDaily.Score.WRINKLE.ordinal()].getView(), this.scoreViews[SkinCareDaily.Score.TEXTURE.ordinal()].getView(), this.scoreViews[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView());
        this.setDetailVisible(!scoreStage);
        YMKSkincareLivecam.enableScoreShow(scoreStage);
    }

    /**
     * Turns the controller's quality check into three indicator states and one warning text on the
     * UI thread.
     */
    @Override
    public void onSkinCareCheckResult(final SkinCare.SkinCareCheckResult skinCareCheckResult) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!SkinCareCtrl.this.orientationLocked.get()) {
                    if (skinCareCheckResult != null && !SkinCareCtrl.this.landscapeFlag.get()) {
                        // A quality of 0 means "not measured"; any such value blanks all indicators.
                        boolean undetermined = false;
                        int lightingState;
                        // Lighting: 2 and 3 pass through as ok and good, 0 is undetermined, and
                        // anything else is not good.
                        switch (skinCareCheckResult.m_lighting_quality) {
                            case 0:
                                undetermined = true;
                                lightingState = 0;
                                break;
                            case 2:
                                lightingState = 2;
                                break;
                            case 3:
                                lightingState = 3;
                                break;
                            default:
                                lightingState = 1;
                        }

                        int frontalState;
                        // Frontal face: 2 maps to good, 0 is undetermined, and anything else is
                        // not good. This indicator has no ok state.
                        switch (skinCareCheckResult.m_face_frontal_quality) {
                            case 0:
                                undetermined = true;
                                frontalState = 0;
                                break;
                            case 2:
                                frontalState = 3;
                                break;
                            default:
                                frontalState = 1;
                        }

                        int faceAreaState;
                        // Face area: 3 maps to good, 0 is undetermined, and anything else is not
                        // good.
                        switch (skinCareCheckResult.m_face_area_quality) {
                            case 0:
                                undetermined = true;
                                faceAreaState = 0;
                                break;
                            case 3:
                                faceAreaState = 3;
                                break;
                            default:
                                faceAreaState = 1;
                        }

                        SkinCareCtrl.this.lightingIndicator.setState(undetermined ? 0 : lightingState);
                        SkinCareCtrl.this.frontalIndicator.setState(undetermined ? 0 : frontalState);
                        SkinCareCtrl.this.faceAreaIndicator.setState(!undetermined ? faceAreaState : 0);
                        // Warnings follow a priority: lighting, then frontal, then face area. A
                        // dark scene with a turned face therefore shows only the lighting warning.
                        // A face-area quality of exactly 1 reads as too far away, and other bad
                        // values read as outside the circle. All good clears the text.
                        if (skinCareCheckResult.m_is_face_detected && !undetermined) {
                            if (1 == lightingState) {
                                SkinCareCtrl.this.warningText.setText(Globals.getInstance().getString(R.string.skin_care_light_warning));
                            } else if (1 == frontalState) {
                                SkinCareCtrl.this.warningText.setText(Globals.getInstance().getString(R.string.skin_care_frontal_face_warning));
                            } else if (1 == faceAreaState) {
                                if (skinCareCheckResult.m_face_area_quality != 1) {
                                    SkinCareCtrl.this.warningText.setText(Globals.getInstance().getString(R.string.skin_care_keep_your_face_inside_the_circle));
                                } else {
                                    SkinCareCtrl.this.warningText.setText(Globals.getInstance().getString(R.string.skin_care_too_far_away));
                                }
                            } else {
                                SkinCareCtrl.this.warningText.setText("");
                            }
                        } else {
                            SkinCareCtrl.this.warningText.setText(Globals.getInstance().getString(R.string.skin_care_keep_your_face_inside_the_circle));
                        }

                    } else {
                        // A null result, or landscape, blanks all three indicators.
                        SkinCareCtrl.this.resetIndicators();
                    }
                }
            }
        });
    }

    /**
     * Enables or disables the four metric views together. Disabling also makes them unclickable.
     */
    private void setScoreViewsEnabled(boolean value) {
        ViewGroupHelper helper = ViewGroupHelper.of(new View[]{this.scoreViews[SkinCareDaily.Score.SPOT.ordinal()].getView(), this.scoreViews[SkinCareDaily.Score.WRINKLE.ordinal()].getView(), this.scoreViews[SkinCareDaily.Score.TEXTURE.ordinal()].getView(), this.scoreViews[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()});
        if (!value) {
            helper.setClickable(false);
        }

        helper.setEnabled(value);
    }

    /**
     * Maps the tapped view to one metric, or to all four for the skin-health view, records it as
     * currentScore and hands the matching parameters to applyScan. The views are disabled first;
     * showCompareResult enables them again after a rescan.
     */
    private void startScan(View view, boolean animate) {
        // A view that is already selected is ignored, so the same metric is not rescanned.
        if (!view.isSelected()) {
            this.setScoreViewsEnabled(false);
            String scanName;
            SkinCare.SkinAnalysisParameters scanParam;
            ScoreFlags scoreFlags;
            if (view == this.scoreViews[SkinCareDaily.Score.WRINKLE.ordinal()].getView()) {
                scoreFlags = new ScoreFlags(true, false, false, false);
                scanParam = this.buildParameters(scoreFlags);
                this.currentScore = SkinCareDaily.Score.WRINKLE;
                this.isPreviewShowing();
                scanName = "wrinkle";
            } else if (view == this.scoreViews[SkinCareDaily.Score.SPOT.ordinal()].getView()) {
                scoreFlags = new ScoreFlags(false, true, false, false);
                scanParam = this.buildParameters(scoreFlags);
                this.currentScore = SkinCareDaily.Score.SPOT;
                this.isPreviewShowing();
                scanName = "spot";
            } else if (view == this.scoreViews[SkinCareDaily.Score.TEXTURE.ordinal()].getView()) {
                scoreFlags = new ScoreFlags(false, false, true, false);
                scanParam = this.buildParameters(scoreFlags);
                this.currentScore = SkinCareDaily.Score.TEXTURE;
                this.isPreviewShowing();
                scanName = "texture";
            } else if (view == this.scoreViews[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].getView()) {
                scoreFlags = new ScoreFlags(false, false, false, true);
                scanParam = this.buildParameters(scoreFlags);
                this.currentScore = SkinCareDaily.Score.DARK_CIRCLE;
                this.isPreviewShowing();
                scanName = "dark_circle";
            } else {
                scoreFlags = new ScoreFlags(true, true, true, true);
                scanParam = this.buildParameters(scoreFlags);
                this.currentScore = SkinCareDaily.Score.ALL;
                // The event name is null unless the screen is in result mode, and applyScan acts
                // only in result mode.
                scanName = this.isPreviewShowing() ? "all" : null;
            }

            this.applyScan(scanParam, scanName, scoreFlags, animate);
        }

    }

    /**
     * In result mode, highlights the chosen metrics, sends the event and reruns analysis on the
     * stored capture.
     */
    private void applyScan(SkinCare.SkinAnalysisParameters analysisParams, String scanName, ScoreFlags scoreFlags, boolean animate) {
        if (this.isPreviewShowing()) {
            this.applyScoreFlags(scoreFlags);
            YMKCamPreviewEvent.newBuilder(scanName).setAcneShown(this.acneDetectButton.getVisibility() == View.VISIBLE)
                    .setPage("cam_preview").send();
            this.analyzeCapture(analysisParams, this.captureResult, animate);
        }
    }

    /**
     * Opening the diary from result mode always saves the current capture as a record first.
     */
    private void openDiary() {
        this.saveSkinRecord(false);
    }

    /**
     * Saves the capture on a background task as a full image, a face avatar and a score record
     * named from the current time, then opens the diary and finishes this activity. On error it
     * shows a toast and re-enables the score views.
     */
    private void saveSkinRecord(final boolean createNew) {
        final Date now = new Date();
        String recordName = SkinCareDaily.getRecordName(now);
        final String originalPath = SkinCareDaily.getOriginalPath(recordName);
        final String avatarPath = SkinCareDaily.getAvatarPath(recordName);
        // The session is opened on the calling thread and closed by cleanup in both result
        // callbacks.
        final Session session = this.photoEditorHost.openSession(500L, 0);
        new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void voidObj) throws PromisedTask.TaskError {
                if (this.saveImages()) {
                    this.saveRecord();
                }

                return null;
            }

            // Returns false, and no record is saved, if the folder cannot be created or the avatar
            // step fails.
            private boolean saveImages() {
                File imageFile = new File(originalPath);
                if (!imageFile.getParentFile().exists() && !imageFile.getParentFile().mkdirs()) {
                    return false;
                }
                Bitmaps.Writer.DEFAULT.write(SkinCareCtrl.this.captureResult.rawImage, imageFile);
                Bitmap bitmap = null;

                try {
                    // The avatar is cut around the first detected face, so a capture with no faces
                    // fails here.
                    bitmap = SkinCareDaily.createAvatar(SkinCareCtrl.this.captureResult.rawImage, SkinCareCtrl.this.captureResult.faces.get(0).faceRect);
                    File avatarFile = new File(avatarPath);
                    Bitmaps.Writer.DEFAULT.write(bitmap, avatarFile);
                } catch (Exception saveError) {
                    // The full image was already written, so it is deleted and no image is left
                    // without a record.
                    imageFile.delete();
                    saveError.printStackTrace();
                    return false;
                } finally {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }

                }

                return true;
            }

            // Copies the merged scores into the record and stamps date and time with the same
            // instant.
            private void saveRecord() {
                SkinCareDaily.SkinRecord record = new SkinCareDaily.SkinRecord();
                record.date = now;
                record.originalUrl = Uri.fromFile(new File(originalPath));
                record.avatarUrl = Uri.fromFile(new File(avatarPath));
                record.spot = SkinCareCtrl.this.captureResult.report.spot_report;
                record.texture = SkinCareCtrl.this.captureResult.report.texture_report;
                record.wrinkle = SkinCareCtrl.this.captureResult.report.wrinkle_report;
                record.darkCircle = SkinCareCtrl.this.captureResult.report.dark_circle_report;
                record.totalScore = SkinCareCtrl.this.captureResult.report.total_score;
                record.skinAge = SkinCareCtrl.this.captureResult.report.skin_age;
                record.time = now;
                record.deviceInfo = new SkinCareDaily.DeviceInfo();
                // Maker and model are stored lower-cased in US locale and trimmed.
                record.deviceInfo.manufacture = Build.MANUFACTURER.toLowerCase(Locale.US).trim();
                record.deviceInfo.model = Build.MODEL.toLowerCase(Locale.US).trim();
                SkinCareDaily.saveRecord(record);
                new YMKSkinScoreEvent(record.skinAge, record.totalScore, record.spot, record.wrinkle, record.texture, record.darkCircle).send();
            }
        }.execute(null).done(new PromisedTask.ResultCallback<Void>() {
            @Override
            protected void onDone(Void result) {
                YMKSkincareLivecam.setEnabled(false);
                this.cleanup();
                String backTargetClassName = SkinCareCtrl.this.activity.getResources().getString(R.string.BACK_TARGET_CLASS);
                Class backTargetClass = (Class) SkinCareCtrl.this.activity.getIntent().getSerializableExtra(backTargetClassName);
                // The diary returns to the intent's back target only when that target is this
                // activity or the acne camera. Any other or missing value falls back to
                // SkinCareActivity.
                boolean useDefaultClass = backTargetClass == null || !backTargetClass.equals(AcneCamActivity.class) && !backTargetClass.equals(SkinCareActivity.class);
                ActivityHelper.openSkinCareDiary(SkinCareCtrl.this.activity, useDefaultClass ? SkinCareActivity.class : backTargetClass, createNew, SkinCareCtrl.this.currentScore, SkinCareCtrl.this.useBackCamera, SkinCareCtrl.this.brandCenterKey, false);
                SkinCareCtrl.this.activity.finish();
            }

            @Override
            protected void onError(int code) {
                super.onError(code);
                ToastUtils.show(R.string.more_error);
                this.cleanup();
            }

            private void cleanup() {
                session.close();
                SkinCareCtrl.this.setScoreViewsEnabled(true);
            }
        });
    }

    /**
     * Single-image analysis (live mode off), limited to the flagged metrics.
     */
    private SkinCare.SkinAnalysisParameters buildParameters(ScoreFlags scoreFlags) {
        return SkinCare.SkinAnalysisParameters.builder().setLiveMode(false).setWrinkle(scoreFlags.wrinkle).setSpot(scoreFlags.spot).setTexture(scoreFlags.texture).setDarkCircle(scoreFlags.darkCircle);
    }

    /**
     * Highlights the chosen metrics. With all four flags set, the skin-health view is selected,
     * each metric is deselected and the text shadows are removed. With a subset, only those metric
     * views are selected.
     */
    private void applyScoreFlags(ScoreFlags scoreFlags) {
        boolean allSelected = scoreFlags.wrinkle && scoreFlags.spot && scoreFlags.texture && scoreFlags.darkCircle;
        this.scoreViews[SkinCareDaily.Score.SPOT.ordinal()].setSelected(scoreFlags.spot && !allSelected, true);
        this.scoreViews[SkinCareDaily.Score.WRINKLE.ordinal()].setSelected(scoreFlags.wrinkle && !allSelected, true);
        this.scoreViews[SkinCareDaily.Score.TEXTURE.ordinal()].setSelected(scoreFlags.texture && !allSelected, true);
        this.scoreViews[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setSelected(scoreFlags.darkCircle && !allSelected, true);
        this.skinHealth.setSelected(allSelected);
        if (allSelected) {
            this.skinHealthText.setShadowLayer(0.0F, 0.0F, 0.0F, Color.TRANSPARENT);
            this.totalScoreText.setShadowLayer(0.0F, 0.0F, 0.0F, Color.TRANSPARENT);
        } else {
            // Black is used as a shadow so the text stays readable
            // over the image.
            this.skinHealthText.setShadowLayer(2.0F, 1.0F, 1.0F, Color.BLACK);
            this.totalScoreText.setShadowLayer(2.0F, 1.0F, 1.0F, Color.BLACK);
        }

    }

    /**
     * Result mode is defined by the compare view being visible. showCompareResult makes it visible
     * and hideCompare hides it.
     */
    private boolean isPreviewShowing() {
        return this.compareView.getVisibility() == View.VISIBLE;
    }

    /**
     * Runs the selected skin analysis on the captured image and shows the result.
     */
    private void analyzeCapture(
            final SkinCare.SkinAnalysisParameters parameters, final LiveMakeupCtrl.CaptureResult captureResult,
            final boolean animate) {
        // Holds a session for the whole analysis; cleanup closes it on success or error.
        final Session session = this.photoEditorHost.openSession(500L, 0);
        new PromisedTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap run(Void v) throws PromisedTask.TaskError {
                // Analysis needs parameters, a capture with faces and its raw image. Without any
                // of them the task returns null and only cleanup runs.
                if (parameters != null && captureResult != null && !CollectionUtils.isEmpty(captureResult.faces) && captureResult.rawImage != null) {
                    int width = captureResult.rawImage.getWidth();
                    int height = captureResult.rawImage.getHeight();
                    // Copies the whole raw image into an int array; for example, 1280x720 gives
                    // 921600 ints, about 3.7 MB.
                    int[] pixels = new int[width * height];
                    captureResult.rawImage.getPixels(pixels, 0, width, 0, 0, width, height);
                    return SkinCareCtrl.this.makeupCamKernel.getController().analyze(width, height, parameters, pixels);
                } else {
                    return null;
                }
            }

            @Override
            protected void onDone(Bitmap bitmap) {
                if (bitmap != null) {
                    // The analysed bitmap takes the beforeImage slot of a new CaptureResult. Raw
                    // image, after image, faces, report and valid are carried over.
                    SkinCareCtrl.this.captureResult = new LiveMakeupCtrl.CaptureResult(captureResult.rawImage, captureResult.afterImage, bitmap, captureResult.faces, captureResult.report, captureResult.valid);
                }

                this.cleanup();
            }

            @Override
            protected void onTaskError(PromisedTask.TaskError error) {
                super.onTaskError(error);
                this.cleanup();
            }

            // Both outcomes end by stopping comparison and re-entering result mode, which reloads
            // the compare view from captureResult.
            private void cleanup() {
                session.close();
                SkinCareCtrl.this.stopCompare();
                SkinCareCtrl.this.showCompareResult(animate);
            }
        }.execute(null);
    }


    /**
     * The comparison flag, compare view and button state change together.
     */
    private void startCompare() {
        this.comparing = true;
        this.compareView.startCompare();
        YMKCamPreviewEvent.newBuilder("compare").setPage("cam_preview").send();
        this.compareButton.setActivated(true);
    }

    private void stopCompare() {
        this.comparing = false;
        this.compareView.stopCompare();
        this.compareButton.setActivated(false);
    }

    /**
     * Record-load callback that refreshes the acne styling of the bottom buttons from the new
     * cache.
     */
    @Override
    public void onAcneRecordsLoaded(SkinCareDaily.Period key, TreeMap<Date, AcneDaily.AcneRecord> cached) {
        this.updateAcneDiaryButton();
    }

    /**
     * Record-load callback that refreshes the daily button's visibility from the new cache.
     */
    @Override
    public void onSkinRecordsLoaded(SkinCareDaily.Period key, TreeMap<Date, SkinCareDaily.SkinRecord> cached) {
        this.updateSkinDiaryButton();
    }

    /**
     * Restarts the stay timer from zero by pausing, resetting and starting it. Does nothing before
     * the first onResume has created it.
     */
    private void stopFpsTimerAndReset() {
        if (this.fpsTimer != null) {
            this.fpsTimer.pause();
            this.fpsTimer.reset();
            this.fpsTimer.start();
        }

    }

    /**
     * After the tutorial post ids load, shows the help button only if the skin-care tutorial has a
     * post, and opens that post on tap. Load errors are logged, and the button keeps its layout
     * visibility.
     */
    private void initTutorialButton() {
        TutorialHelper.loadPostIds().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Map<String, Long>>() {
            @Override
            public void accept(Map<String, Long> postIds) throws Exception {
                SkinCareCtrl.this.cameraHelpButton = SkinCareCtrl.this.findViewById(R.id.cameraHelpButton);
                if (SkinCareCtrl.this.cameraHelpButton != null && TutorialHelper.hasPostId(TutorialHelper.SKIN_CARE.getButtonId())) {
                    SkinCareCtrl.this.cameraHelpButton.setVisibility(View.VISIBLE);
                    // The click listener is wrapped by the host's callback set.
                    SkinCareCtrl.this.cameraHelpButton.setOnClickListener(SkinCareCtrl.this.photoEditorHost.getCallbackSet().wrap(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            YMKSkincareLivecam.newBuilder("tutorial").send();
                            Uri postUri = TutorialHelper.getPostUri(TutorialHelper.SKIN_CARE.getButtonId());
                            Intents.openPost(SkinCareCtrl.this.activity, postUri, null, null);
                        }
                    }));
                }

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) throws Exception {
                Log.d("SkinCareCtrl", "", error);
            }
        });
    }

    /**
     * The only writer of takingPhoto; see isLoading.
     */
    private void setCapturing(boolean doing) {
        this.takingPhoto = doing;
    }

    /**
     * Target frame rate passed to selectPreviewSize.
     */
    private float getTargetFps() {
        return 15.0F;
    }

    /**
     * No shopping cart on this screen, so callers get null.
     */
    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return null;
    }

    @Override
    public boolean isFrontFacing() {
        return false;
    }

    @Override
    public final boolean isVideoMode() {
        return false;
    }

    /**
     * The remaining LiveCameraView callbacks have no effect here.
     */
    @Override
    public void onCameraStart() {
    }

    @Override
    public void onCameraStop() {
    }

    @Override
    public final void setPreviewUri(Uri uri) {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void applySkuItem(SkuUnit skuItem, int type) {
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void showLookUri(Uri uri) {
    }

    @Override
    public void setProgress(int progress) {
    }

    @Override
    public void setSelectedTab(int index) {
    }

    @Override
    public void setBottomBarVisible(boolean visible) {
    }

    @Override
    public void setGridVisible(boolean show) {
    }

    /**
     * Counts down on the main looper, then captures. start(3) shows 3, 2 and 1 at 666 ms steps,
     * vibrating on each step if enabled, and after about two seconds requests an all-metric
     * capture. cancel stops it at any point and hides the count.
     */
    class ShotAndCountdownTimer {
        private int remaining;
        private CountdownRunnable countdown;
        /**
         * Bound to the looper of the constructing thread. showReport creates the timer inside a
         * uiHandler runnable, so that is the main looper.
         */
        private final Handler handler = new Handler();

        /**
         * Clears the capturing flag, fails the pending step's future, removes the scheduled tick
         * and hides both texts. It also works when nothing is running.
         */
        public void cancel() {
            SkinCareCtrl.this.setCapturing(false);
            CountdownRunnable current = this.countdown;
            if (current != null) {
                // The timer's own CancellationException subclass marks this failure as a cancel.
                current.future.setException(new ShotAndCountdownTimer.Exception());
                this.handler.removeCallbacks(this.countdown);
                this.countdown = null;
            }

            SkinCareCtrl.this.countdownText.setVisibility(View.GONE);
            SkinCareCtrl.this.takePhotoText.setVisibility(View.GONE);
        }

        /**
         * Cancels any earlier countdown first, so only one runs per timer.
         */
        void start(int seconds) {
            this.cancel();
            this.remaining = seconds;
            this.countdown = new ShotAndCountdownTimer.CountdownRunnable();
            this.countdown.begin();
        }

        /**
         * Requests an automatic all-metric capture named auto_captured on the work executor.
         */
        ListenableFuture<Void> captureNow() {
            final SettableFuture<Void> result = SettableFuture.create();
            MakeupCamKernel.workExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ScoreFlags scoreFlags = new ScoreFlags(true, true, true, true);
                    SkinCareCtrl.this.requestAnalysis(SkinCareCtrl.this.buildParameters(scoreFlags), "auto_captured");
                }
            });
            return result;
        }

        /**
         * Shows a count value at the given pixel size, together with the take-photo text.
         */
        private void showCount(CharSequence text, float size) {
            SkinCareCtrl.this.countdownText.setVisibility(View.VISIBLE);
            SkinCareCtrl.this.countdownText.setText(text);
            SkinCareCtrl.this.countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            SkinCareCtrl.this.takePhotoText.setVisibility(View.VISIBLE);
        }

        /**
         * One countdown. Each run shows the current number and reschedules itself until the number
         * reaches 0 or capturing is cleared, then triggers the capture. cancel fails its future;
         * otherwise the future is chained to captureNow.
         */
        class CountdownRunnable implements Runnable {
            final SettableFuture<Void> future = SettableFuture.create();

            /**
             * Marks capturing before the first tick, because run counts only while isLoading is
             * true.
             */
            public void begin() {
                SkinCareCtrl.this.setCapturing(true);
                this.run();
            }

            public void end() {
                SkinCareCtrl.this.setCapturing(false);
            }

            @Override
            public void run() {
                if (ShotAndCountdownTimer.this.remaining > 0 && SkinCareCtrl.this.isLoading()) {
                    ShotAndCountdownTimer.this.showCount(String.valueOf(ShotAndCountdownTimer.this.remaining), ResourceUtils.getDimension(new int[]{ShotAndCountdownTimer.this.remaining > 0 ? R.dimen.t126dp : R.dimen.t47dp}));
                    // 666 ms per step, so three steps take about 2 s.
                    ShotAndCountdownTimer.this.handler.postDelayed(this, 666L);
                    if (SkinCareCtrl.this.vibrateEnabled) {
                        SkinCareCtrl.this.cameraUiHelper.playFeedback(1);
                    }

                    --ShotAndCountdownTimer.this.remaining;
                } else {
                    // Reached when the count runs out: the number is cleared, the capture is
                    // requested and the capturing flag is cleared.
                    SkinCareCtrl.this.countdownText.setText(null);
                    SkinCareCtrl.this.takePhotoText.setVisibility(View.GONE);
                    this.future.setFuture(ShotAndCountdownTimer.this.captureNow());
                    this.end();
                }

            }
        }

        /**
         * Its constructor logs each time a countdown is cancelled.
         */
        class Exception extends CancellationException {
            public Exception() {
                Log.e("SkinCareCtrl", "ShotAndCountdownTimer#Exception");
            }
        }
    }

    /**
     * Score view holder whose selection ignores the animate flag.
     */
    private class FpsMeter extends SkinCareDaily.ScoreViewHolder {
        FpsMeter(View item) {
            super(item);
        }

        @Override
        public void setSelected(boolean selected, boolean animate) {
            // The view is touched only when the selection state actually changes.
            if (this.scoreView != null && selected != this.scoreView.isSelected()) {
                this.scoreView.setSelected(selected);
            }

        }
    }

    /**
     * Which of the four metrics a scan or highlight applies to. All four true means overall skin
     * health.
     */
    private static class ScoreFlags {
        boolean wrinkle;
        boolean spot;
        boolean texture;
        boolean darkCircle;

        ScoreFlags(boolean wrinkle, boolean spot, boolean texture, boolean darkCircle) {
            this.wrinkle = wrinkle;
            this.spot = spot;
            this.texture = texture;
            this.darkCircle = darkCircle;
        }
    }

    /**
     * Runs camera work on MakeupCamKernel.cameraExecutor, off the UI thread.
     */
    private static class CameraHelper {
        private final Executor executor = MakeupCamKernel.cameraExecutor;
        /**
         * Holds the controller weakly, so each call is skipped once the controller has been
         * collected.
         */
        private final WeakReference<SkinCareCtrl> ctrlRef;

        CameraHelper(SkinCareCtrl ctrl) {
            this.ctrlRef = new WeakReference<>(ctrl);
        }

        /**
         * If starting the preview throws, the camera is released and the field cleared, without
         * any message to the user.
         */
        void startPreview() {
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    SkinCareCtrl ctrl = CameraHelper.this.ctrlRef.get();
                    if (ctrl != null && ctrl.camera != null) {
                        try {
                            ctrl.camera.startPreview();
                        } catch (Exception previewError) {
                            try {
                                ctrl.camera.release();
                            } catch (Exception releaseError) {
                            }

                            ctrl.camera = null;
                        }

                    }
                }
            });
        }

        /**
         * Disables the buttons on the caller's thread before the executor starts the camera.
         * Afterwards the focusing flag is reset on the UI thread, whether or not the camera
         * opened.
         */
        void openCamera() {
            final SkinCareCtrl ctrl = this.ctrlRef.get();
            if (ctrl != null) {
                ctrl.setControlsVisible(false);
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ctrl.startCamera();
                        this.resetFocusing();
                    }

                    private void resetFocusing() {
                        ctrl.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LiveMakeupCtrl.setFocusing(false);
                            }
                        });
                    }
                });
            }
        }

        /**
         * Stops and releases the camera on the executor; the caller does not wait.
         */
        void closeCamera() {
            final SkinCareCtrl ctrl = this.ctrlRef.get();
            if (ctrl != null) {
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ctrl.stopCamera();
                    }
                });
            }
        }

        /**
         * Moves the facing switch onto the executor; changeCameraFacing posts the reopen back.
         */
        void switchCamera() {
            final SkinCareCtrl ctrl = this.ctrlRef.get();
            if (ctrl != null) {
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ctrl.changeCameraFacing();
                    }
                });
            }
        }
    }

    /**
     * Handles uiHandler messages 1 to 6 by writing to the debug overlay texts. Its views are
     * looked up when the handler is created.
     */
    private class DebugInfoCallback implements Handler.Callback {
        private final boolean enabled = TestConfigHelper.getInstance().isDebugLiveFps();
        private final TextView fpsText = (TextView) SkinCareCtrl.this.findViewById(R.id.cameraFpsTextView);
        private final TextView previewSizeText = (TextView) SkinCareCtrl.this.findViewById(R.id.previewSizeTextView);
        private final TextView estimatedFpsText = (TextView) SkinCareCtrl.this.findViewById(R.id.estimatedFpsTextView);
        private final TextView bitRateText = (TextView) SkinCareCtrl.this.findViewById(R.id.videoBitRateTextView);
        private final TextView cpuBenchmarkText = (TextView) SkinCareCtrl.this.findViewById(R.id.cpuBenchmarkTextView);
        private final TextView gpuBenchmarkText = (TextView) SkinCareCtrl.this.findViewById(R.id.gpuBenchmarkTextView);
        /**
         * Values are formatted with one decimal in US style: 14.56 prints as 14.6, and the stop
         * value -1 prints as -1.0.
         */
        private final DecimalFormat formatter = this.enabled ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;

        DebugInfoCallback() {
        }

        @Override
        @SuppressLint({"SetTextI18n"})
        public boolean handleMessage(Message msg) {
            // When live-FPS debugging is off, every message returns false and is left to the
            // handler.
            if (!this.enabled) {
                return false;
            } else {
                // Codes: 1 fps, 2 preview size, 3 estimated fps, 4 bit rate, 5 CPU score, 6 GPU
                // score. Any other code returns false.
                switch (msg.what) {
                    case 1:
                        this.fpsText.setText("FPS : " + this.formatter.format(msg.obj));
                        break;
                    case 2:
                        this.previewSizeText.setText("Preview Size : " + msg.obj);
                        break;
                    case 3:
                        this.estimatedFpsText.setText("Estimated FPS : " + this.formatter.format(msg.obj));
                        break;
                    case 4:
                        this.bitRateText.setText("Video Bit Rate : " + msg.obj);
                        break;
                    case 5:
                        this.cpuBenchmarkText.setText("CPU Benchmark : " + msg.obj);
                        break;
                    case 6:
                        this.gpuBenchmarkText.setText("GPU Benchmark : " + msg.obj);
                        break;
                    default:
                        return false;
                }

                return true;
            }
        }
    }

    /**
     * Callback attached to every applied effect. Success goes to onEffectApplied, and failures are
     * dropped; both do nothing here.
     */
    private final class ExtendedCallback extends CallbackAdapter<ApplyEffectCtrl.EffectRequest> {
        private final Class<?> targetClass;

        @Override
        public void onSuccess(ApplyEffectCtrl.EffectRequest result) {
            onEffectApplied(result);
        }

        ExtendedCallback(Class<?> targetClass) {
            this.targetClass = targetClass;
        }

        public void onEffectApplied(ApplyEffectCtrl.EffectRequest result) {
        }

        @Override
        public void onFailure(Throwable error) {
        }
    }

    /**
     * One quality indicator: a label, plus a panel whose enabled, selected and activated states
     * drive its look.
     */
    private class DetectIndicator {
        View view;
        TextView textView;

        DetectIndicator(int viewId, int textId) {
            this.view = SkinCareCtrl.this.findViewById(viewId);
            this.textView = (TextView) SkinCareCtrl.this.findViewById(textId);
        }

        /**
         * States: 0 disables the panel and clears the label; 1 is not good (neither flag set); 2
         * is ok (activated only); 3 is good (selected and activated). Other values leave the panel
         * enabled with its previous look. Missing views make this a no-op.
         */
        public void setState(int state) {
            if (this.view != null && this.textView != null) {
                this.view.setEnabled(true);
                if (state == 0) {
                    this.view.setEnabled(false);
                    this.textView.setText("");
                } else if (state == 1) {
                    this.view.setSelected(false);
                    this.view.setActivated(false);
                    this.textView.setText(R.string.skin_care_detect_result_not_good);
                } else if (state == 2) {
                    this.view.setSelected(false);
                    this.view.setActivated(true);
                    this.textView.setText(R.string.skin_care_detect_result_ok);
                } else if (state == 3) {
                    this.view.setSelected(true);
                    this.view.setActivated(true);
                    this.textView.setText(R.string.skin_care_detect_result_good);
                }

            }
        }
    }

    /**
     * Receives the request to leave the screen from handleBack.
     */
    interface StatusListener {
        void onBack();
    }
}
