/*
 * Drives a guided three-shot skin analysis camera: it opens an android.hardware.Camera on a
 * background executor, crops each NV21 preview frame to the render surface and feeds it to the
 * live makeup kernel, and uses the kernel's per-frame skin-care check results to show hints, speak
 * prompts and start an automatic countdown. Each countdown ends in a capture that is appended to
 * capturedFaces on the UI thread. After the third capture the camera closes, acne detection runs
 * on a single-thread scheduler while a two-question survey is shown, and once both finish the
 * detail page shows per-side images, grades, a tip panel and products fetched from the network.
 * Camera state is shared between the UI thread and the executors through AtomicBoolean flags and
 * the synchronized startCamera/stopCamera pair. onCreate must run before onResume, and onDestroy
 * releases what onCreate registered.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.RecyclerViewUtils;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.CLFilterGroup;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.cyberlink.clgpuimage.Rotation;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.debug.DebugTimer;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.permission.PermissionHelper;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.BitmapUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Conditions;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.StopWatch;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.AcneCapture;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSoundPlayer;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.FocusHelper;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.preview.PreviewSize;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAcneCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAcneDiagnosticEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAcneResultEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.LiveDemoConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.render.RenderSettings;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog.AcneGeaTipBubbleDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog.AcneTutorialDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.AcneCompareView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.AcneDaily;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.Product;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.ProductMenuAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareBrandCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareDaily;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.CloudBenchmarkUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.LowMemoryRestriction;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.GpuBenchmarkActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.WebViewerExActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.DeviceCapability2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl;

import ui.BarrierView;
import ui.FrameSize;
import ui.LoadingCircleView;
import ui.dialogs.AlertDialog;
import ui.utility.RecyclerSnapHelper;

/**
 * Implements the text-to-speech init callback, the surface callbacks, the LiveCameraView contract
 * and the capture check listener, so the TTS engine, the camera surface and the kernel all call
 * back into this one object.
 */
public final class AcneCameraCtrl implements TextToSpeech.OnInitListener, SurfaceHolder.Callback, LiveCameraView,
        AcneCapture.CheckListener {
    /**
     * Incremented in each onCreate so that every instance registers its brand center under a
     * distinct tag; for example, the second instance uses SkinCareBrandCenter2.
     */
    private static int brandCounter;
    /**
     * Folders of turn-arrow animation frames played by setFaceSideArrows; a missing or empty
     * folder yields no animation rather than an error.
     */
    private static final String leftImageDir = DownloadFolderHelper.getSkinCareFolder() + "/camera/left";
    private static final String rightImageDir = DownloadFolderHelper.getSkinCareFolder() + "/camera/right";
    /**
     * Shared by all instances; getAndSet in showLiveMakeupHint lets only one performance dialog
     * through per process.
     */
    private static final AtomicBoolean hintShown = new AtomicBoolean(false);
    /**
     * Cleared the first time a slow render rate is reported. Nothing in this class sets it back to
     * true, so the hint is requested at most once.
     */
    private static boolean hintAllowed = true;
    /**
     * View ids paired by index with acneScoreViews; when the grade views are built, element 0 is
     * the one that gets the flag set to true.
     */
    public static final int[] scoreViewIds = {R.id.skin_care_gea, R.id.skin_care_pimple, R.id.skin_care_blackHead, R.id.skin_care_pigmentedMark};
    private CameraSoundPlayer cameraHelper;
    /**
     * Id of the opened camera, looked up from backFacing in startCamera and read again by
     * buildFrame to get the sensor orientation.
     */
    private int cameraId;
    /**
     * True when the chosen preview is 640x480 or the benchmark gave a negative fps estimate; only
     * then can a render rate below 10 fps raise the performance hint.
     */
    private boolean lowResolution;
    private LiveMakeupBenchmark.Result previewBenchmark;
    /**
     * Filter group that wraps the kernel's live filter. applyOnPreview recreates it whenever the
     * camera view holds a different filter, and its size callback sets outputSizeValid.
     */
    private CLFilterGroup outputFilter;
    /**
     * Written from the render side and read by captureAndDetect on a capture thread, hence
     * volatile; a capture is cancelled while this is false.
     */
    private volatile boolean outputSizeValid;
    private DetectPanel lightingPanel;
    private DetectPanel facePanel;
    private DetectPanel faceInCirclePanel;
    private TextView faceWarningText;
    private FocusAreaView focusAreaView;
    private ImageView detailImage;
    private AcneCompareView compareView;
    private View swipeView;
    private Display display;
    private Camera camera;
    private FocusHelper focusHelper;
    private OrientationEventListener orientationListener;
    private StopWatch sessionTimer;
    /**
     * Set when onResume finds the detail page open. leaveDetailPage then restarts the preview
     * through the surface callbacks instead of calling reopenCamera.
     */
    private boolean reopenAfterDetail;
    private ViewGroupHelper compareViewGroupHelper;
    private View compareDisclaimer;
    private boolean paused;
    private SkinCareBrandCenter brandCenter;
    private String brandCenterTag;
    private final Handler uiHandler;
    private final ClickThrottle touchHelper;
    /**
     * Single thread behind cameraScheduler, so acne detection runs off the UI thread one analysis
     * at a time; onDestroy shuts it down.
     */
    private final ExecutorService cameraExecutor = Executors.newFixedThreadPool(1);
    private final Scheduler cameraScheduler = io.reactivex.schedulers.Schedulers.from(cameraExecutor);
    /**
     * startCamera proceeds only when screenOn, surfaceReady and surfaceCreatedFlag are all true.
     * onPause clears all three, so a late surface callback cannot reopen the camera while paused.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    private final AtomicBoolean surfaceCreatedFlag = new AtomicBoolean(false);

    /**
     * Requested facing. It is read from the CAMERA_FACING_BACK intent extra at construction,
     * flipped by changeCameraFacing, and then overwritten in startCamera from the facing of the
     * camera that was actually opened.
     */
    private boolean backFacing = false;

    private final CameraCallbackHelper cameraCallbackHelper;
    private final boolean useCpuBenchmark = PreferenceHelper.useCpuBenchmark();
    private final boolean useGpuBenchmark = PreferenceHelper.useGpuBenchmark();
    private final boolean lowLightEnabled = PreferenceHelper.isLowLightEnabled();
    private boolean quickLaunchEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
    private final LocationHelper locationHelper;
    /**
     * Set when a countdown starts its capture and cleared when a camera opens; while it is set,
     * the orientation listener ignores every change.
     */
    private final AtomicBoolean cameraBusy = new AtomicBoolean(false);
    private final Activity activity;
    private final MakeupCamKernel gpuCameraCtrl;
    /**
     * Quarter-turn index from 0 to 3 computed by the orientation listener; 1 and 3 count as
     * landscape.
     */
    private int displayRotation = -1;
    /**
     * While true, onSkinCareCheck blanks the detect panels instead of evaluating the frame, so no
     * countdown can start in landscape.
     */
    private final AtomicBoolean landscapeWarning = new AtomicBoolean(false);
    /**
     * Captures in shot order, appended only on the UI thread by addCapture. Index 0 is saved as
     * the front face, 1 as the right and 2 as the left, and the list size selects each step of the
     * guided sequence.
     */
    private final List<AcneCapture.Result> capturedFaces = new ArrayList<>();
    /**
     * capturedFaces reordered by enterDetailPage for display; resultIndex selects the entry that
     * is shown.
     */
    private final List<AcneCapture.Result> resultFaces = new ArrayList<>();
    /**
     * Starts at 1, the middle entry, so both switch arrows show when the detail page opens;
     * leaveDetailPage restores it to 1.
     */
    private int resultIndex = 1;
    private final RecyclerSnapHelper recyclerSnapHelper = new RecyclerSnapHelper();
    /**
     * Stays empty until the product request returns while the detail page is open; tip gestures
     * expand toward the product strip only when this list is non-empty.
     */
    private List<Product> products = Collections.emptyList();
    private final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
    /**
     * Ids already logged by logProductShown. Both lists are cleared on pause and on leaving the
     * detail page, so the next showing logs them again.
     */
    private final List<String> reportedRoutineIds = new ArrayList<>();
    private final List<String> reportedProductIds = new ArrayList<>();

    /**
     * Session time at which the analysis finished; it is attached as the duration of the
     * detail-page diagnostic events.
     */
    private long detailStartTime;
    /**
     * Indexed by AcneDaily.Score ordinal: GEA, pimple, blackhead and pigmented mark views are each
     * addressed through their enum constant.
     */
    private final AcneDaily.GradeView[] acneScoreViews = new AcneDaily.GradeView[4];

    /**
     * Registered in onCreate for screen on/off and camera button actions. Screen on sets both
     * screenOn and surfaceCreatedFlag, so a following startCamera can pass its flag check.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOn.set(false);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOn.set(true);
                surfaceCreatedFlag.set(true);
            } else if (Intent.ACTION_CAMERA_BUTTON.equals(intent.getAction())) {
                isCameraIdle();
            }
            Log.d("isScreenOn", String.valueOf(screenOn.get()));
        }
    };
    /**
     * Swipes on swipeView page through results on the detail page. A leftward fling (negative
     * velocityX) goes to the next result and a rightward one goes to the previous, each only while
     * its arrow is visible, so neither end can be passed.
     */
    private final GestureDetector.OnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.v("fling", "Flinged.");
            if (inDetailPage) {
                if (velocityX < 0 && switchNext.getVisibility() == View.VISIBLE) {
                    showNextResult();
                } else if (velocityX > 0 && switchPrevious.getVisibility() == View.VISIBLE) {
                    showPreviousResult();
                }
            }
            return true;
        }

        // Only flings matter here; down and scroll events are reported as not handled by this
        // listener.
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }
    };

    private GestureDetector gestureDetector;
    private View cameraFacingButton;
    private TextToSpeech tts;
    private final ImageReadyListener closeListener;
    private TextView countdownText;
    private TextView takePhotoText;
    private boolean doctorAnswer;
    private boolean tightAnswer;
    private View analyzingView;
    private View loadingView;
    private LoadingCircleView loadingCircle;
    private ImageView backgroundPhoto;
    private BarrierView barrierView;
    private View cameraBackButton;
    private ProductMenuAdapter productMenuAdapter;
    private RecyclerView productRecyclerView;
    private TextView gradeTextSample;
    private View switchPrevious;
    private View switchNext;
    private View takePhotoAutoText;
    private View faceCenterRegion;
    private View scorePanel;
    private View productPanel;
    private View tipPanel;
    private ImageView brandIcon;
    private boolean surveyDone;
    private boolean analysisDone;
    private AcneCameraCtrl.ShotAndCountdownTimer countdownTimer;
    private View productTitle;
    private View backMenu;
    private View tipShortDescription;
    private View tipDescription;
    private View tipBackground;
    private boolean tipExpanded;
    private boolean tipAnimating;
    private View turnLeftArrow;
    private View turnRightArrow;
    private ImageView turnLeftAnimation;
    private ImageView turnRightAnimation;
    private View saveToDiaryButton;
    private boolean inDetailPage;
    private View gradeTip;
    private View compareButton;
    private GestureDetector tipGestureDetector;
    private boolean savedToDiary;
    private AnimatorSet tipAnimatorSet;
    private View bottomLeftContainer;
    /**
     * Performs the expand slide. expandTip only makes tipDescription visible, and the layout pass
     * that follows lands here, where the final offset depends on the measured height of the
     * description.
     */
    private final View.OnLayoutChangeListener tipLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Collapsing also lays the panel out again; a hidden description means the tip is
            // closed, so nothing is animated in that case.
            if (tipDescription.getVisibility() != View.VISIBLE) {
                return;
            }

            int translationY;
            if (!CollectionUtils.isEmpty(products)) {
                // Worked example: if t80dp resolves to 240 px and the description measures 600 px,
                // the collapse offset is -360; with products and t134dp at 402 px, the target
                // becomes -762, which leaves room for the product strip.
                int collapseTranslationY = ResourceUtils.getDimensionPixelSize(R.dimen.t80dp) - tipDescription.getHeight();
                int expandTranslationY = ResourceUtils.getDimensionPixelSize(R.dimen.t134dp);
                translationY = collapseTranslationY - expandTranslationY;
            } else {
                translationY = ResourceUtils.getDimensionPixelSize(R.dimen.t80dp) - tipDescription.getHeight();
            }

            // Rotating tipScrollUp by 180 flips the arrow to show that the tip can be collapsed.
            // Listeners are removed when the animation ends so that a later cancel cannot run them
            // again.
            animateTipPanel(translationY, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    tipAnimating = true;
                    tipPanel.findViewById(R.id.tipScrollUp).setRotation(180);
                    tipExpanded = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    tipAnimating = false;
                    tipAnimatorSet.removeAllListeners();
                }
            });
        }
    };
    private boolean aspectRatioMatches;
    private boolean productsVisible;
    private final PhotoEditorHost photoEditorCtrl;
    private final View previewContainer;
    private boolean comparing;
    /**
     * Removes itself after either outcome, so it fires at most once; onDestroy removes it as well
     * in case it never fired.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onSuccess() {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            AccountManager.removeListener(accountListener);
            Log.d("AcneCameraCtrl", "AcneCameraCtrl onSuccess");
        }

        @Override
        public void onFail(int i) {
            AccountManager.removeListener(accountListener);
            Log.e("AcneCameraCtrl", "AcneCameraCtrl onFail");
        }
    };
    /**
     * Anchors the GEA explanation bubble at the horizontal center and top edge of gradeTip in
     * window coordinates; for example, a 60 px wide tip at (300, 900) gives (330, 900).
     */
    private final View.OnClickListener gradeTipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int[] location = new int[2];
            gradeTip.getLocationInWindow(location);
            new AcneGeaTipBubbleDialog(activity, location[0] + gradeTip.getWidth() / 2, location[1]).show();
        }
    };

    /**
     * Returns true for every event, so touches on the product title and product panel never reach
     * the views beneath them.
     */
    private final View.OnTouchListener consumeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * Routes every touch on the tip panel to tipGestureDetector and consumes it, so taps and
     * vertical flings are the only ways the tip expands or collapses.
     */
    private final View.OnTouchListener tipTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            tipGestureDetector.onTouchEvent(event);
            return true;
        }
    };

    /**
     * Installed on the first preview frame and removed in stopCamera; it feeds the debug fps line
     * and the one-time performance hint.
     */
    private final GPUImageRenderer.RenderFrameRateListener renderFrameListenerImpl = new GPUImageRenderer.RenderFrameRateListener() {
        private final boolean debugFps = TestConfigHelper.getInstance().isDebugLiveFps() || LiveDemoConfigHelper.getInstance().isShowFps();
        private final PublishSubject<Float> fpsSubject = PublishSubject.create();
        private final io.reactivex.disposables.Disposable fpsSubscription;

        {
            // sample(500 ms) forwards at most one fps value per half second to the debug handler,
            // so per-frame callbacks do not flood the UI queue.
            this.fpsSubscription = this.fpsSubject.sample(500L, TimeUnit.MILLISECONDS).subscribe((io.reactivex.functions.Consumer<Float>) fps -> postFps(fps), RxUtils.ERROR_CONSUMER);
        }

        @Override
        public void onRenderFrameRate(float fps) {
            // Values are pushed only when fps debugging or the demo fps overlay is switched on.
            if (this.debugFps) {
                this.fpsSubject.onNext(fps);
            }
            // A slow preview on a low-resolution setup triggers the performance hint once
            if (fps < 10 && lowResolution && !hintShown.get() && hintAllowed) {
                // The flag is cleared before the UI runnable is posted, so frames that arrive
                // before that runnable runs cannot post it a second time.
                hintAllowed = false;
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLiveMakeupHint(true);
                    }
                });
            }
        }
    };
    /**
     * Emits from the GL draw each time a frame after the first is rendered; the subscription made
     * in startPreviewCallbacks takes only the first emission and uses it to reveal the preview.
     */
    private final PublishSubject<Object> captureTrigger = PublishSubject.create();
    /**
     * Starts out disposed, so onPause can dispose it even if no camera has opened yet.
     */
    private io.reactivex.disposables.Disposable countdownSubscription = io.reactivex.disposables.Disposables.disposed();
    /**
     * Runs once at the end of a successful startCamera and is then reset to a no-op, so a queued
     * action fires for exactly one camera start.
     */
    private Runnable pendingAction = Runnables.doNothing();
    private final GPUImageCameraView cameraView;
    /**
     * Posted one second after the first preview frame. Registering this object as the skin-care
     * check listener is what starts the onSkinCareCheck callbacks; onPause removes both the
     * runnable and the listener.
     */
    private final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            gpuCameraCtrl.getLiveMakeupCtrl().setSkinCareCheckListener(AcneCameraCtrl.this);
        }
    };

    /**
     * The first tap on a product switches the strip into detail mode through showProductPanel,
     * which rebuilds the adapter, so selection and scrolling are applied to the new adapter
     * afterwards. A tap in detail mode opens the product's detail page instead.
     */
    private final ProductMenuAdapter.OnItemClickListener productMenuListener = new ProductMenuAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            Product product = productMenuAdapter.getItem(position).getProduct();
            if (!productMenuAdapter.isDetailMode()) {
                YMKAcneDiagnosticEvent.of("open_product_detail").productId(product.getProductId()).send();
                showProductPanel();
                productMenuAdapter.setSelectedPosition(position);
                RecyclerViewUtils.scrollToPosition(productRecyclerView, position);
            } else {
                productMenuAdapter.setSelectedPosition(position);
                YMKAcneDiagnosticEvent.of("more").productId(product.getProductId()).send();
                openWebPage(productMenuAdapter.getSelectedItem().getProduct().getDetailUrl());
            }
        }
    };

    /**
     * Selecting the item first makes getSelectedItem return the tapped product, whose store URL is
     * then opened.
     */
    private final ProductMenuAdapter.OnFindStoreClickListener productFindStoreListener = new ProductMenuAdapter.OnFindStoreClickListener() {
        @Override
        public void onFindStoreClick(int position) {
            Product product = productMenuAdapter.getItem(position).getProduct();
            productMenuAdapter.setSelectedPosition(position);
            YMKAcneDiagnosticEvent.of("find_store").productId(product.getProductId()).send();
            openWebPage(productMenuAdapter.getSelectedItem().getProduct().getStoreUrl());
        }
    };

    /**
     * Toggles comparison on the detail page; onBackPressed also closes an open comparison before
     * doing anything else.
     */
    private final View.OnClickListener compareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (comparing) {
                hideCompare();
            } else {
                showCompare();
            }
        }
    };
    /**
     * Last text handed to TTS. speakText skips any request equal to it ignoring case, so a hint
     * repeated on every frame is spoken once.
     */
    private String lastSpokenText = "";

    /**
     * Only stores dependencies and configures the kernel; views are bound later in onCreate.
     * previewContainer must be assigned before DebugInfoHandler is created, because that handler
     * looks up its views through findView in its field initializers.
     */
    AcneCameraCtrl(final Activity activity, final PhotoEditorHost host, final View previewContainer,
                   final GPUImageCameraView cameraView, final ImageReadyListener listener) {
        this.activity = activity;
        this.photoEditorCtrl = host;
        this.previewContainer = previewContainer;
        this.cameraView = cameraView;
        this.closeListener = listener;
        this.touchHelper = new ClickThrottle();
        this.uiHandler = new Handler(Looper.getMainLooper(), new AcneCameraCtrl.DebugInfoHandler());
        this.locationHelper = new LocationHelper(activity, null);
        this.cameraCallbackHelper = new AcneCameraCtrl.CameraCallbackHelper(this);
        // The kernel subclass attaches an EffectCallback to every effect result, and it runs each
        // effect request synchronously inside the returned Callable, returning the same request
        // object.
        this.gpuCameraCtrl = new MakeupCamKernel(cameraView, RenderSettings.getDefault(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectRequest> applyEffect(Class<?> tag, ApplyEffectCtrl.EffectRequest request) {
                return CallbackBinder.addCallback(super.applyEffect(tag, request), new AcneCameraCtrl.EffectCallback(tag));
            }

            @Override
            public Callable<ApplyEffectCtrl.EffectRequest> createEffectTask(final ApplyEffectCtrl.EffectRequest request) {
                return new Callable<ApplyEffectCtrl.EffectRequest>() {
                    @Override
                    public ApplyEffectCtrl.EffectRequest call() throws Exception {
                        request.apply();
                        return request;
                    }
                };
            }
        };
        this.backFacing = this.activity.getIntent().getBooleanExtra("CAMERA_FACING_BACK", false);
        // Replaces the CENTER_INSIDE scale type passed to the kernel with FIT_XY; buildFrame crops
        // every frame to the surface aspect ratio to match it.
        this.cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        this.gpuCameraCtrl.getLiveMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugLiveFps());
        this.gpuCameraCtrl.getLiveMakeupCtrl().setLowLightEnabled(PreferenceHelper.isLowLightEnabled());
        // A missing test camera config passes null to the kernel instead of failing.
        TestConfigHelper.CameraConfig sensorGpsConfig = TestConfigHelper.getInstance().getCameraConfig();
        this.gpuCameraCtrl.getLiveMakeupCtrl().setCameraConfig(sensorGpsConfig != null ? sensorGpsConfig.getValue() : null);
        this.gpuCameraCtrl.getLiveMakeupCtrl().setSkinCareEnabled(true);
        // Adds skin toner to the effect config and sets face reshaping and eye enlarging to zero;
        // commit then applies both intensities together.
        this.gpuCameraCtrl.setEffectConfig(this.gpuCameraCtrl.getEffectConfig().with(BeautyMode.SKIN_TONER).build());
        MakeupCameraManager.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, 0);
        MakeupCameraManager.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, 0);
        MakeupCameraManager.getInstance().commit();
    }

    /**
     * Called by the kernel with each frame's quality result and head yaw degree. All of the work
     * is posted to uiHandler, where it decides whether the automatic countdown may run and picks
     * the hint and speech for the next shot.
     */
    @Override
    public void onSkinCareCheck(final SkinCare.SkinCareCheckResult result, final float degree) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!landscapeWarning.get()) {
                    this.updateDetectPanels();
                    // Because && binds tighter than ||, the face passes only when area quality is
                    // 3 and naked-eye quality is non-zero, and, while neither one nor two captures
                    // exist, frontal and lighting quality are non-zero; after the first shot those
                    // two no longer gate it.
                    boolean rightFace = !(result.m_face_frontal_quality == 0 && !isOneFaceCaptured() && !isTwoFacesCaptured() || result.m_face_area_quality != 3 || result.m_lighting_quality == 0 && !isOneFaceCaptured() && !isTwoFacesCaptured() || result.m_naked_eye_quality == 0);
                    // The yaw window depends on the shot. The first shot needs -10 < degree < 10;
                    // the second needs degree < -20 on the front camera or > 20 on the back; the
                    // third needs the opposite. Example: front camera with one capture, -25 passes
                    // and 15 fails.
                    if (noFaceCaptured()) {
                        rightFace = rightFace && degree < 10 && degree > -10;
                    } else if (isTwoFacesCaptured()) {
                        rightFace = rightFace && (AcneCameraCtrl.this.backFacing ? degree < -20 : degree > 20);
                    } else if (isOneFaceCaptured()) {
                        rightFace = rightFace && (AcneCameraCtrl.this.backFacing ? degree > 20 : degree < -20);
                    }

                    String hint = "";
                    String speech = "";
                    // Before the first shot, later checks overwrite earlier ones, so a lighting
                    // warning wins over the frontal warning, which wins over distance and position
                    // hints.
                    if (noFaceCaptured()) {
                        if (!result.m_is_face_detected) {
                            hint = this.getString(R.string.skin_care_keep_your_face_inside_the_circle);
                        } else if (result.m_face_area_quality == 1) {
                            hint = this.getString(R.string.skin_care_too_far_away);
                        } else if (result.m_face_area_quality == 2) {
                            hint = this.getString(R.string.skin_care_keep_your_face_inside_the_circle);
                        }

                        if (result.m_face_frontal_quality == 1) {
                            hint = this.getString(R.string.skin_care_frontal_face_warning);
                        }
                        if (result.m_lighting_quality == 1) {
                            hint = this.getString(R.string.skin_care_light_warning);
                        }
                    } else if (isTwoFacesCaptured() || isOneFaceCaptured()) {
                        // During the side shots each hint is paired with speech, and the turn
                        // direction is requested only when the face is detected and close enough
                        // but outside the yaw window.
                        if (!result.m_is_face_detected) {
                            hint = this.getString(R.string.skin_care_keep_your_face_inside_the_circle);
                            speech = this.getString(R.string.acne_your_face_cannot_be_detected);
                        } else if (result.m_face_area_quality == 1) {
                            hint = this.getString(R.string.skin_care_too_far_away);
                            speech = this.getString(R.string.acne_please_come_closer);
                        } else if (!rightFace) {
                            if (isOneFaceCaptured()) {
                                hint = this.getString(R.string.turn_left_and_hold_still);
                                speech = this.getString(R.string.turn_left_and_hold_still);
                            } else if (isTwoFacesCaptured()) {
                                hint = this.getString(R.string.turn_right_and_hold_still);
                                speech = this.getString(R.string.turn_right_and_hold_still);
                            }
                        }
                    }
                    // Any frame that fails cancels a running countdown, so the user must hold a
                    // valid pose for the whole count.
                    if (!rightFace && countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }
                    // A countdown starts only when there is no hint, none is running, the
                    // controller is not paused, the detail page is closed and there are fewer than
                    // three captures.
                    if (TextUtils.isEmpty(hint) && countdownTimer == null &&
                            !paused && !inDetailPage && capturedFaces.size() < 3 && rightFace) {
                        countdownTimer = new AcneCameraCtrl.ShotAndCountdownTimer();
                        countdownTimer.start(3);
                    }
                    // speakText ignores an empty string, so frames that produce no speech stay
                    // silent.
                    AcneCameraCtrl.this.speakText(speech);
                    AcneCameraCtrl.this.faceWarningText.setText(hint);
                } else {
                    // In landscape every panel is blanked and the hint text is left as it is.
                    AcneCameraCtrl.this.resetDetectPanels();
                }
            }

            private String getString(int stringId) {
                return Globals.getContext().getString(stringId);
            }

            // Panels show live quality only before the first capture and while no countdown runs;
            // isLoading reports the countdown flag.
            private void updateDetectPanels() {
                boolean gotResult = isTwoFacesCaptured() || isOneFaceCaptured() || AcneCameraCtrl.this.isLoading();
                if (!gotResult) {
                    setTipPanelsVisible(true);
                    // Without lighting or frontal face info all panels show no result
                    boolean notDetected = false;
                    int lightingPanelFlag;
                    switch (result.m_lighting_quality) {
                        case 0:
                            notDetected = true;
                            lightingPanelFlag = 0;
                            break;
                        case 2:
                            lightingPanelFlag = 2;
                            break;
                        case 3:
                            lightingPanelFlag = 3;
                            break;
                        default:
                            lightingPanelFlag = 1;
                            break;
                    }
                    int facePanelFlag;
                    switch (result.m_face_frontal_quality) {
                        case 0:
                            notDetected = true;
                            facePanelFlag = 0;
                            break;
                        case 2:
                            facePanelFlag = 3;
                            break;
                        default:
                            facePanelFlag = 1;
                            break;
                    }
                    // Worked example: lighting 2, frontal 2 and area 1 give panel states 2, 3 and
                    // 1, shown as ok, good and not good.
                    int facePanelInCircleFlag = result.m_face_area_quality == 3 ? 3 : 1;
                    AcneCameraCtrl.this.lightingPanel.setState(notDetected ? 0 : lightingPanelFlag);
                    AcneCameraCtrl.this.facePanel.setState(notDetected ? 0 : facePanelFlag);
                    AcneCameraCtrl.this.faceInCirclePanel.setState(notDetected ? 0 : facePanelInCircleFlag);
                } else {
                    setTipPanelsVisible(false);
                }
            }
        });
    }

    /**
     * The size of capturedFaces marks the step of the sequence: none before the front shot, one
     * before the first side shot, two before the last.
     */
    private boolean noFaceCaptured() {
        return this.capturedFaces.isEmpty();
    }

    private boolean isOneFaceCaptured() {
        return this.capturedFaces.size() == 1;
    }

    private boolean isTwoFacesCaptured() {
        return this.capturedFaces.size() == 2;
    }

    /**
     * Callback from the engine created in onCreate. On success it sets neutral pitch and rate and
     * the app locale; a missing or unsupported language is only logged.
     */
    @Override   // TextToSpeech.OnInitListener
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            this.tts.setPitch(1.0f);
            this.tts.setSpeechRate(1.0f);
            int result = tts.setLanguage(LocaleUtils.getLocale());
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }

    /** 依 id 取得子元素 View. */
    private <V extends View> V findView(final int id) {
        // The cast is unchecked, so a wrong target type fails with ClassCastException where the
        // caller assigns the result, not inside this method.
        return (V) this.previewContainer.findViewById(id);
    }

    /**
     * Back navigation has two levels: from the detail page it returns to a fresh capture session
     * with a restarted timer, and from the camera it closes through the listener. With no listener
     * on the camera screen, it does nothing.
     */
    private void exitDetailOrCamera() {
        if (inDetailPage) {
            resetSessionTimer();
            leaveDetailPage();
            YMKAcneCamEvent.of("show").send();
            YMKAcneDiagnosticEvent.of("back").send();
        } else if (closeListener != null) {
            YMKAcneCamEvent.of("back").send();
            closeListener.onClose();
            YMKAcneCamEvent.setInCamera(false);
        }
    }

    /**
     * Order matters: cameraHelper must exist before bindViews, which hands it to FocusHelper, and
     * bindViews must run before setupCameraListeners and setFocusHelper, which use the views and
     * the helper it creates.
     */
    public void onCreate() {
        Log.d("AcneCameraCtrl", "Create");
        this.display = this.activity.getWindowManager().getDefaultDisplay();
        displayRotation = display.getRotation() / 90;
        this.cameraHelper = new CameraSoundPlayer(activity);
        this.tts = new TextToSpeech(activity, this);
        SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1W, true);
        AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1W, true);
        this.bindViews();

        this.setupCameraListeners();
        this.registerScreenReceiver();
        this.brandCenter = new SkinCareBrandCenter();
        // The load result is discarded; only errors are routed to the shared error consumer.
        this.brandCenter.load().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxUtils.ERROR_CONSUMER);
        AcneCameraCtrl.brandCounter++;
        // The static counter makes each tag unique, for example SkinCareBrandCenter3 for the third
        // instance; the same tag is later passed to openSkinCareDiary.
        this.brandCenterTag = "SkinCareBrandCenter" + AcneCameraCtrl.brandCounter;
        SkinCareBrandCenter.register(this.brandCenterTag, this.brandCenter);
        loadQuickLaunchSettings();

        CameraUtils.init(activity);
        Log.d("AcneCameraCtrl", "setIntentFromCamera to false");
        // Clears the camera-origin flags and the selected items on the shared status before this
        // flow begins.
        StatusManager.getCurrent().setIntentFromCamera(false);
        StatusManager.getCurrent().setFromLiveCam(false);
        StatusManager.getCurrent().setSelectedItems((Collection) Collections.emptyList());
        gpuCameraCtrl.getLiveMakeupCtrl().setFocusHelper(focusHelper);
        this.setupFocusGesture();
        this.gestureDetector = new GestureDetector(this.activity, this.flingListener);
    }

    /**
     * Keeps the kernel filter and its features off until the tutorial dialog is dismissed;
     * dismissal stores the tutorial as shown, which also lets speakText start speaking.
     */
    private void setupFocusGesture() {
        if (!PreferenceHelper.isAcneTutorialShown()) {
            this.setFilterEnabled(false);
            AcneTutorialDialog tutorialDialog = new AcneTutorialDialog(this.activity);
            tutorialDialog.show();
            tutorialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AcneCameraCtrl.this.setFilterEnabled(true);
                    PreferenceHelper.setAcneTutorialShown(true);
                }
            });
        } else {
            this.setFilterEnabled(true);
        }

    }

    /**
     * Outside the detail page it restarts a capture session: pending countdowns are cancelled, the
     * centering hint is set, and the camera opens either at once, when the surface already exists,
     * or later from surfaceCreated after the visibility toggle below.
     */
    public void onResume() {
        Log.d("AcneCameraCtrl", "Resume");
        this.paused = false;
        LiveMakeupCtrl.setFrameSkipping(false);
        this.surfaceReady.set(true);
        if (!inDetailPage) {
            cancelCountdownAndResetHints();
            speakText(ResourceUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            faceWarningText.setText(ResourceUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            if (Camera.getNumberOfCameras() == 1) {
                this.cameraFacingButton.setVisibility(View.INVISIBLE);
            }
            // screenOn and surfaceReady are both true by this point, which surfaceCreated requires
            // before it opens the camera.
            this.screenOn.set(true);

            if (this.surfaceCreatedFlag.get()) {
                this.cameraCallbackHelper.openCamera();
            } else {
                // The preview stays transparent until the first drawn frame sets alpha back to 1
                // through captureTrigger.
                setPreviewAlpha(false);
                this.cameraView.setVisibility(View.INVISIBLE);
                this.cameraView.setVisibility(View.VISIBLE);
            }
            speakText(ResourceUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            faceWarningText.setText(ResourceUtils.getString(R.string.skin_care_keep_your_face_inside_the_circle));
            orientationListener.enable();
            // The first resume creates the session timer; later resumes restart the one stopped in
            // onPause.
            if (sessionTimer == null) {
                sessionTimer = new StopWatch();
            } else {
                sessionTimer.start();
            }
            YMKAcneCamEvent.of("show").send();
        } else {
            // Resuming on the detail page sets reopenAfterDetail, so leaving the page restarts the
            // preview through the surface callbacks rather than reopenCamera.
            reopenAfterDetail = true;
            this.enterDetailPage();
            YMKAcneDiagnosticEvent.of("show").duration(detailStartTime).send();
            logProductShown();
        }
        gpuCameraCtrl.getLiveMakeupCtrl().resume();
        if (quickLaunchEnabled) {
            this.locationHelper.setEnabled(true);
        }
    }

    /**
     * Stops checks before closing the camera: the delayed captureRunnable and the check listener
     * are removed first so that no new onSkinCareCheck arrives, and then closeCamera is queued on
     * the camera executor.
     */
    public void onPause() {
        Log.d("AcneCameraCtrl", "Pause");
        this.locationHelper.setEnabled(false);
        orientationListener.disable();
        uiHandler.removeCallbacks(captureRunnable);
        gpuCameraCtrl.getLiveMakeupCtrl().setSkinCareCheckListener((AcneCapture.CheckListener) null);
        cameraCallbackHelper.closeCamera();
        // Clearing all three flags blocks startCamera until onResume and a new surface set them
        // again.
        this.screenOn.set(false);
        this.surfaceReady.set(false);
        this.surfaceCreatedFlag.set(false);
        setPreviewAlpha(false);
        gpuCameraCtrl.getLiveMakeupCtrl().stopFrames();
        gpuCameraCtrl.getLiveMakeupCtrl().pause();

        this.countdownSubscription.dispose();
        if (sessionTimer != null) {
            sessionTimer.stop();
        }

        // paused stops onSkinCareCheck from starting a new countdown between now and the next
        // onResume.
        paused = true;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        // Clearing these lets product and routine impressions be logged again after resuming.
        reportedProductIds.clear();
        reportedRoutineIds.clear();
    }

    /**
     * Releases what onCreate set up: the analysis executor, the screen receiver registered there,
     * the sound player, the kernel and the TTS engine. It must run only after onCreate, because it
     * uses the fields and the receiver that onCreate set up.
     */
    public void onDestroy() {
        Log.d("AcneCameraCtrl", "Destroy");
        cameraExecutor.shutdown();
        AccountManager.removeListener(accountListener);
        activity.unregisterReceiver(screenReceiver);
        cameraHelper.release();
        this.gpuCameraCtrl.getLiveMakeupCtrl().release();
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }
        this.tipDescription.removeOnLayoutChangeListener(tipLayoutListener);
    }

    /**
     * Always consumes the back press: an open comparison closes first, and otherwise
     * exitDetailOrCamera chooses between leaving the detail page and closing.
     */
    public boolean onBackPressed() {
        if (comparing) {
            hideCompare();
        } else {
            exitDetailOrCamera();
        }
        return true;
    }

    public void onNewIntent(Intent intent) {
        if (inDetailPage) {
            this.leaveDetailPage();
        }
    }

    /**
     * Opens the camera only when the screen is on, onResume has marked the surface ready and the
     * detail page is closed; a surface created while paused is ignored.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("AcneCameraCtrl", "surfaceCreated");
        if (screenOn.get() && surfaceReady.get() && !inDetailPage) {
            surfaceCreatedFlag.set(true);
            cameraCallbackHelper.openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("AcneCameraCtrl", "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("AcneCameraCtrl", "surfaceDestroyed");
        // Clearing the flag before closing means a later startCamera waits for the next
        // surfaceCreated.
        surfaceCreatedFlag.set(false);
        cameraCallbackHelper.closeCamera();
        setPreviewAlpha(false);
    }

    /**
     * Shows the camera view (alpha 1) or hides it (alpha 0) without changing its visibility.
     */
    private void setPreviewAlpha(boolean show) {
        cameraView.setAlpha(show ? 1.0F : 0.0F);
    }

    /**
     * Looks up views inside previewContainer and wires their listeners. It runs once from onCreate
     * and must come before any method that touches these fields.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {
        this.focusAreaView = (FocusAreaView) findView(R.id.focusAreaView);
        this.cameraFacingButton = findView(R.id.cameraFacingButton);
        this.cameraBackButton = findView(R.id.cameraBackButton);
        this.compareButton = findView(R.id.compareButton);
        // FocusHelper receives the sound player created just before bindViews in onCreate.
        this.focusHelper = new FocusHelper(cameraHelper, this.focusAreaView);
        this.faceWarningText = (TextView) findView(R.id.faceCenterWaringText);
        this.lightingPanel = new DetectPanel(R.id.detectLightingPanel, R.id.detectLighting);
        this.facePanel = new DetectPanel(R.id.detectFacePanel, R.id.detectFace);
        this.faceInCirclePanel = new DetectPanel(R.id.detectFaceInCirclePanel, R.id.detectFaceInCircle);
        this.detailImage = (ImageView) findView(R.id.detail_image);
        this.compareView = (AcneCompareView) findView(R.id.compareView);
        this.swipeView = findView(R.id.swipeView);
        this.swipeView.setOnTouchListener((View.OnTouchListener) (view, event) -> handleSwipeTouch(view, event));
        if (TestConfigHelper.getInstance().isDebugLiveFps()) {
            this.findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }

        this.analyzingView = this.findView(R.id.analyzingView);
        this.loadingView = this.findView(R.id.loadingView);
        this.loadingCircle = (LoadingCircleView) this.findView(R.id.loadingCircle);
        this.backgroundPhoto = (ImageView) this.findView(R.id.backgroundPhoto);
        this.barrierView = (BarrierView) this.findView(R.id.barrier_view);
        // 吃掉下層的 touch event
        this.barrierView.setOnBarrierTouchListener((v, event, barrier) -> handleBarrierTouch(v, event, barrier));
        this.faceCenterRegion = this.findView(R.id.faceCenterRegion);
        this.takePhotoAutoText = this.findView(R.id.takePhotoAutoText);
        this.scorePanel = this.findView(R.id.scorePanel);
        this.gradeTextSample = (TextView) this.findView(R.id.gradeTextSample);
        // The sample view holds the longest of the four score labels. After its first layout, its
        // text size is copied to every grade view, so all four labels share one size.
        setGradeText(this.gradeTextSample);

        this.gradeTextSample.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself, so the size is copied only on the first layout; the
                // grade views it iterates are filled by the loop below, which runs within this
                // same bindViews call before any layout happens.
                AcneCameraCtrl.this.gradeTextSample.removeOnLayoutChangeListener(this);
                float textSize = AcneCameraCtrl.this.gradeTextSample.getTextSize();

                for (AcneDaily.GradeView scoreView : AcneCameraCtrl.this.acneScoreViews) {
                    scoreView.setTextSize(textSize);
                }

            }
        });

        for (int i = 0; i < this.acneScoreViews.length; ++i) {
            // Index 0, the GEA view, is built with the flag set to true, and the other three with
            // false.
            this.acneScoreViews[i] = new AcneDaily.GradeView(this.findView(AcneCameraCtrl.scoreViewIds[i]), i == 0);
        }

        this.acneScoreViews[AcneDaily.Score.GEA.ordinal()].getView().setOnClickListener(touchHelper.wrap(gradeTipClickListener));
        this.bindTipViews();
        this.switchPrevious = this.findView(R.id.switchPrevious);
        this.switchNext = this.findView(R.id.switchNext);
        // 切換到上一張測試
        this.switchPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousResult();
            }
        });
        // 切換到下一張測試
        this.switchNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextResult();
            }
        });

        this.saveToDiaryButton = this.findView(R.id.saveTodiary);
        // Once the record has been saved, this button opens the diary instead of saving a second
        // record.
        this.saveToDiaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AcneCameraCtrl.this.savedToDiary) {
                    ActivityHelper.openSkinCareDiary(AcneCameraCtrl.this.activity, AcneCameraCtrl.this.activity.getClass(), false, SkinCareDaily.Score.ALL, AcneCameraCtrl.this.backFacing, AcneCameraCtrl.this.brandCenterTag, true);
                } else {
                    YMKAcneDiagnosticEvent.of("save_to_diary").send();
                    saveAcneRecord(false);
                }
            }
        });
        this.turnLeftArrow = this.findView(R.id.turnLeftArrow);
        this.turnRightArrow = this.findView(R.id.turnRightArrow);
        this.turnLeftAnimation = (ImageView) this.findView(R.id.turnLeftAnimation);
        this.turnRightAnimation = (ImageView) this.findView(R.id.turnRightAnimation);
        this.countdownText = (TextView) this.findView(R.id.countdownTextView);
        this.takePhotoText = (TextView) this.findView(R.id.takePhotoText);
        this.compareDisclaimer = this.findView(R.id.compareDisclaimerText);
    }

    private boolean handleSwipeTouch(View v, MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Picks the longest of the four localized labels by character count and keeps the earlier one
     * on a tie; for example, lengths 9, 14, 14 and 12 select the pimples label.
     */
    public static void setGradeText(TextView gradeTextSample) {
        String geaGrade = AppContext.get().getString(R.string.gea_grade);
        String pimples = AppContext.get().getString(R.string.pimples_found);
        String blackHead = AppContext.get().getString(R.string.blackheads_found);
        String pigmentedMark = AppContext.get().getString(R.string.pigmented_marks_found);
        String sampleText = geaGrade;
        if (sampleText.length() < pimples.length()) {
            sampleText = pimples;
        }

        if (sampleText.length() < blackHead.length()) {
            sampleText = blackHead;
        }

        if (sampleText.length() < pigmentedMark.length()) {
            sampleText = pigmentedMark;
        }

        gradeTextSample.setText(sampleText);
    }

    /**
     * Steps back and clamps at 0: from index 0 the decrement gives -1, which is reset to 0 without
     * redrawing, and the arrows are refreshed in either case.
     */
    private void showPreviousResult() {
        --resultIndex;
        if (resultIndex >= 0) {
            this.updateScoreViews();
            this.showResultImages();
        } else {
            resultIndex = 0;
        }
        updateSwitchArrows();
    }

    /**
     * Mirror of showPreviousResult with the clamp at the last index; for example, with three
     * results and index 2, the increment gives 3, which is reset to 2.
     */
    private void showNextResult() {
        ++resultIndex;
        if (resultIndex < resultFaces.size()) {
            this.updateScoreViews();
            this.showResultImages();
        } else {
            resultIndex = resultFaces.size() - 1;
        }
        updateSwitchArrows();
    }

    private void showResultImages() {
        detailImage.setImageBitmap((resultFaces.get(resultIndex)).getResultImage());
        this.compareView.setBeforeImage((resultFaces.get(resultIndex)).getOriginalImage());
        this.compareView.setAfterImage((resultFaces.get(resultIndex)).getAfterImage());
    }

    private void bindTipViews() {
        this.gradeTip = this.findView(R.id.gradeTip);
        this.gradeTip.setOnClickListener(this.touchHelper.wrap(gradeTipClickListener));
        this.tipPanel = this.findView(R.id.acneTipPanel);
        this.tipPanel.setOnTouchListener(this.tipTouchListener);
        // A tap toggles the tip. An upward fling expands it only when products exist, and a
        // downward fling collapses it only when it is expanded.
        this.tipGestureDetector = new GestureDetector(this.tipPanel.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tipExpanded) {
                    collapseTip();
                } else {
                    expandTip();
                }

                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!tipExpanded && velocityY < 0.0F && !CollectionUtils.isEmpty(products)) {
                    expandTip();
                } else if (tipExpanded && velocityY > 0.0F) {
                    collapseTip();
                }

                return true;
            }
        });
        this.tipShortDescription = this.tipPanel.findViewById(R.id.tipShortDescription);
        this.tipDescription = this.tipPanel.findViewById(R.id.tipDescription);
        // This layout listener performs the actual expand slide; onDestroy removes it.
        this.tipDescription.addOnLayoutChangeListener(this.tipLayoutListener);
        this.tipBackground = this.findView(R.id.tipBackground);
        this.tipBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseTip();
            }
        });
        this.productTitle = this.findView(R.id.productTitle);
        this.productTitle.setOnTouchListener(this.consumeTouchListener);
        this.productPanel = this.findView(R.id.productPanel);
        this.productPanel.setOnTouchListener(this.consumeTouchListener);
        this.productRecyclerView = (RecyclerView) this.findView(R.id.productGridView);
        this.brandIcon = (ImageView) this.productPanel.findViewById(R.id.brandIcon);
        this.backMenu = this.productPanel.findViewById(R.id.backMenu);
        this.backMenu.setOnClickListener(this.touchHelper.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideProductMenu();
            }
        }));
        this.bottomLeftContainer = this.productPanel.findViewById(R.id.bottomLeftContainer);
        this.bottomLeftContainer.findViewById(R.id.brandBorder).setBackgroundResource(R.drawable.unit_skincare_acne_border);
        this.bottomLeftContainer.findViewById(R.id.brandIndicator).setVisibility(View.GONE);
    }

    /**
     * Registers this object as the surface callback, so surfaceCreated and surfaceDestroyed open
     * and close the camera, and builds the orientation listener that onResume enables and onPause
     * disables.
     */
    private void setupCameraListeners() {
        YMKAcneCamEvent.setInCamera(true);
        this.cameraView.setKeepScreenOn(true);
        this.cameraView.getHolder().addCallback(this);
        this.cameraFacingButton.setOnClickListener(this.touchHelper.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button acts only when LiveMakeupCtrl.canCapture allows it; the same check
                // guards the back button below.
                if (LiveMakeupCtrl.canCapture(false, true)) {
                    setButtonsVisible(false);
                    cameraCallbackHelper.switchCamera();
                    if (isOneFaceCaptured() || isTwoFacesCaptured()) {
                        // Mid-sequence, the turn arrows are re-pointed. backFacing still holds the
                        // old facing, because the switch runs later on the camera executor.
                        // Example: after one capture on the front camera, true != false gives
                        // true, the right-hand arrow, which is the same arrow the turn-left prompt
                        // shows for the back camera.
                        setFaceSideArrows(isOneFaceCaptured() != AcneCameraCtrl.this.backFacing);
                    }
                    YMKAcneCamEvent.of("change_camera").send();
                }
            }
        }));
        this.cameraBackButton.setOnClickListener(this.touchHelper.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LiveMakeupCtrl.canCapture(false, true)) {
                    exitDetailOrCamera();
                }
            }
        }));
        // Turns device tilt into a landscape warning; the listener is enabled in onResume,
        // disabled in onPause, and disabled again when a capture starts.
        this.orientationListener = new OrientationEventListener(this.activity, 3) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Ignored when there is no camera, when the angle is unknown (-1) or while a
                // capture is in progress.
                if (camera != null && orientation != -1) {
                    if (!cameraBusy.get()) {
                        // Rounds to the nearest quarter turn: 100 degrees gives (100 + 45) % 360 =
                        // 145, and 145 / 90 = 1 (landscape); 330 gives 375 % 360 = 15, and 15 / 90
                        // = 0 (portrait).
                        int newRotation = (orientation + 45) % 360;
                        newRotation /= 90;
                        if (newRotation != displayRotation) {
                            displayRotation = newRotation;
                            boolean isLandScape = displayRotation == 1 || displayRotation == 3;
                            // Only a switch between portrait and landscape changes the warning. On
                            // returning to portrait nothing is spoken, and the next check result
                            // replaces the text.
                            if (isLandScape != landscapeWarning.get()) {
                                landscapeWarning.set(isLandScape);
                                if (isLandScape) {
                                    AcneCameraCtrl.this.speakText(ResourceUtils.getString(R.string.skin_care_landscape_warning));
                                    AcneCameraCtrl.this.faceWarningText.setText(ResourceUtils.getString(R.string.skin_care_landscape_warning));
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Writes the three captures and their record under a date key on a PromisedTask, holding a
     * photo editor session open until the task finishes or fails, and then marks the record saved
     * and opens the diary. It needs at least three captures, because indexes 0 to 2 are read.
     */
    private void saveAcneRecord(final boolean needCrop) {
        final Date date = new Date();
        String mainDate = AcneDaily.getDateKey(date);
        final String frontOriPath = AcneDaily.getFrontOriginalPath(mainDate);
        final String frontThumbPath = AcneDaily.getFrontThumbnailPath(mainDate);
        final String frontResultPath = AcneDaily.getFrontResultPath(mainDate);
        final String leftOriPath = AcneDaily.getLeftOriginalPath(mainDate);
        final String leftThumbPath = AcneDaily.getLeftThumbnailPath(mainDate);
        final String leftResultPath = AcneDaily.getLeftResultPath(mainDate);
        final String rightOriPath = AcneDaily.getRightOriginalPath(mainDate);
        final String rightThumbPath = AcneDaily.getRightThumbnailPath(mainDate);
        final String rightResultPath = AcneDaily.getRightResultPath(mainDate);
        final Session session = this.photoEditorCtrl.openSession(500L, 0);
        (new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void param) throws PromisedTask.TaskError {
                // The && chain stops at the first side that fails, so later images are not written
                // and saveRecord runs only when all three succeed.
                if (this.saveCaptured(capturedFaces.get(0), frontOriPath, frontThumbPath, frontResultPath) &&
                        this.saveCaptured(capturedFaces.get(1), rightOriPath, rightThumbPath, rightResultPath) &&
                        this.saveCaptured(capturedFaces.get(2), leftOriPath, leftThumbPath, leftResultPath)) {
                    this.saveRecord();
                }
                return null;
            }

            // Writes the original and result images after creating their parent folders, then a
            // thumbnail cut around the first detected face; a thumbnail failure deletes the
            // original file and returns false.
            private boolean saveCaptured(AcneCapture.Result captured, String oriPath, String thumbPath, String resultPath) {
                File oriFile = new File(oriPath);
                if (!oriFile.getParentFile().exists() && !oriFile.getParentFile().mkdirs()) {
                    return false;
                }
                Bitmaps.Writer.DEFAULT.write(captured.getOriginalImage(), oriFile);
                File resultFile = new File(resultPath);
                if (!resultFile.getParentFile().exists() && !resultFile.getParentFile().mkdirs()) {
                    return false;
                }
                Bitmaps.Writer.DEFAULT.write(captured.getResultImage(), resultFile);

                Bitmap thumbnail = null;
                try {
                    thumbnail = AcneDaily.createThumbnail(captured.getOriginalImage(), captured.getFaces().get(0));
                    File thumbFile = new File(thumbPath);
                    Bitmaps.Writer.DEFAULT.write(thumbnail, thumbFile);
                } catch (Exception e) {
                    oriFile.delete();
                    Log.e("AcneCameraCtrl", "createThumbnail exception", e);
                    return false;
                } finally {
                    // The thumbnail bitmap is recycled whether or not writing it succeeded.
                    if (thumbnail != null) {
                        thumbnail.recycle();
                    }
                }
                return true;
            }

            private void saveRecord() {
                AcneDaily.AcneRecord record = new AcneDaily.AcneRecord();
                // time and date are the same Date, taken when saving started, which also gave the
                // key for every file path.
                record.time = record.date = date;
                record.deviceInfo = new AcneDaily.DeviceInfo();
                record.deviceInfo.manufacture = Build.MANUFACTURER.toLowerCase(Locale.US).trim();
                record.deviceInfo.model = Build.MODEL.toLowerCase(Locale.US).trim();
                record.doctor = doctorAnswer;
                record.tight = tightAnswer;

                // geaGrade is the rounded mean of the per-capture grades; for example, 1, 2 and 2
                // give 5 / 3 = 1.67, rounded to 2. Counts are stored per side by capture index.
                int total = 0;
                for (int index = 0; index < capturedFaces.size(); ++index) {
                    AcneCapture.Stats capturedStats = (capturedFaces.get(index)).getStats();
                    total += capturedStats.getGeaGrade();
                    switch (index) {
                        case 0:
                            record.frontFacePimple = capturedStats.getPimpleCount();
                            record.frontFaceBlackhead = capturedStats.getBlackheadCount();
                            record.frontFacePigmentedMark = capturedStats.getPigmentedMarkCount();
                            break;
                        case 1:
                            record.rightFacePimple = capturedStats.getPimpleCount();
                            record.rightFaceBlackhead = capturedStats.getBlackheadCount();
                            record.rightFacePigmentedMark = capturedStats.getPigmentedMarkCount();
                            break;
                        case 2:
                            record.leftFacePimple = capturedStats.getPimpleCount();
                            record.leftFaceBlackhead = capturedStats.getBlackheadCount();
                            record.leftFacePigmentedMark = capturedStats.getPigmentedMarkCount();
                            break;
                        default:
                            break;
                    }
                }

                record.geaGrade = Math.round((float) total / capturedFaces.size());
                record.leftFaceOriImg = leftOriPath;
                record.leftFaceThumbnail = leftThumbPath;
                record.leftFaceResultImg = leftResultPath;
                record.frontFaceOriImg = frontOriPath;
                record.frontFaceThumbnail = frontThumbPath;
                record.frontFaceResultImg = frontResultPath;
                record.rightFaceOriImg = rightOriPath;
                record.rightFaceThumbnail = rightThumbPath;
                record.rightFaceResultImg = rightResultPath;
                AcneDaily.addRecord(record);
                new YMKAcneResultEvent(record.geaGrade, record.leftFacePimple, record.leftFaceBlackhead, record.leftFacePigmentedMark, record.frontFacePimple, record.frontFaceBlackhead, record.frontFacePigmentedMark, record.rightFacePimple, record.rightFaceBlackhead, record.rightFacePigmentedMark).send();
            }
        }).execute((Void) null).done(new PromisedTask.TaskCallback() {
            @Override
            protected void onDone(Object result) {
                this.handleResult((Void) result);
            }

            protected void handleResult(Void v) {
                this.closeSession();
                savedToDiary = true;
                ActivityHelper.openSkinCareDiary(AcneCameraCtrl.this.activity, AcneCameraCtrl.this.activity.getClass(), needCrop, SkinCareDaily.Score.ALL, backFacing, brandCenterTag, true);
            }

            // An error closes the session without setting savedToDiary or opening the diary.
            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                this.closeSession();
            }

            private void closeSession() {
                session.close();
            }
        });
    }

    /**
     * The receiver registered here is unregistered in onDestroy.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CAMERA_BUTTON);
        this.activity.registerReceiver(this.screenReceiver, filter);
    }

    private void loadQuickLaunchSettings() {
        this.quickLaunchEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
        this.runQuickLaunchBenchmark();
    }

    /**
     * Acts only until a benchmark is stored and only with camera permission: the device's cloud
     * result becomes CPU and GPU benchmarks, which are stored with its preview size. For example,
     * a 1280x720 result gives an area of 921600 for both estimates. Without a cloud result it
     * returns early; DeviceCapability2 is refreshed only when the benchmark is done or permission
     * is missing.
     */
    private void runQuickLaunchBenchmark() {
        if (!QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.isBenchmarkDone() && PermissionHelper.hasPermission(this.activity, Manifest.permission.CAMERA)) {
            CloudBenchmarkUnit.BenchmarkResult benchmarkResult = CloudBenchmarkUnit.getResult2();
            if (benchmarkResult != null) {
                QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setCloudBenchmarkSupported(benchmarkResult.supported);
                CloudBenchmarkUnit.DeviceBenchmark device = benchmarkResult.model;
                FrameSize resolution = new FrameSize(device.res_width, device.res_height);
                float frameSize = resolution.getWidth() * resolution.getHeight();
                LiveMakeupBenchmark.Result bestCpuBenchmark = CameraUtils.estimateBenchmark(1, device.fps, frameSize);
                LiveMakeupBenchmark.Result bestGpuBenchmark = CameraUtils.estimateBenchmark(0, device.fps, frameSize);
                startBenchmark(new GpuBenchmarkActivity.BenchmarkResult.Builder().setFrameSize(resolution).setCpuFps(device.cpu_fps).setGpuFps(device.fps).setCpuScore(CameraUtils.getScore(bestCpuBenchmark)).setGpuScore(CameraUtils.getScore(bestGpuBenchmark)).build());
                QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setPreviewSize(resolution);
                QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.markBenchmarkDone();
            }
            return;
        }
        DeviceCapability2.refresh();
    }

    /**
     * Last capture gate, run on the capture executor: with no open camera, or when
     * LiveMakeupCtrl.canCapture refuses, it returns a failed future; otherwise the buttons are
     * disabled and the capture goes on through resetCaptureCounter.
     */
    private ListenableFuture<Void> captureImageFuture() {
        if (this.camera != null && LiveMakeupCtrl.canCapture(false, true)) {
            this.setButtonsVisible(false);
            return this.resetCaptureCounter();
        } else {
            return Futures.immediateFailedFuture(new IllegalStateException("Camera is not ready"));
        }
    }

    /**
     * Disabling also makes the back and facing buttons non-clickable; enabling restores only the
     * enabled state.
     */
    private void setButtonsVisible(boolean visible) {
        ViewGroupHelper viewGroupHelper = ViewGroupHelper.of(new View[]{this.cameraBackButton, this.cameraFacingButton});
        if (!visible) {
            viewGroupHelper.setClickable(false);
        }

        viewGroupHelper.setEnabled(visible);
    }

    /**
     * Restarts the camera on the calling thread after hiding the preview and buttons on the UI
     * thread; startCamera still requires all three surface flags before it opens anything.
     */
    private void reopenCamera() {
        Log.d("AcneCameraCtrl", "reopenCamera");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewAlpha(false);
                setButtonsVisible(false);
            }
        });
        this.stopCamera();
        if (this.gpuCameraCtrl.getLiveMakeupCtrl() != null) {
            this.gpuCameraCtrl.getLiveMakeupCtrl().stopFrames();
        }

        this.startCamera();
    }

    /**
     * Runs on the camera executor: it hides the preview, closes the current camera and stops
     * frames, then uses Globals.post to flip backFacing and call openCamera.
     */
    private void changeCameraFacing() {
        Log.d("AcneCameraCtrl", "changeCameraFacing");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewAlpha(false);
            }
        });
        this.stopCamera();
        if (this.gpuCameraCtrl.getLiveMakeupCtrl() != null) {
            this.gpuCameraCtrl.getLiveMakeupCtrl().stopFrames();
        }

        Globals.post(new Runnable() {
            @Override
            public void run() {
                backFacing = !backFacing;
                cameraCallbackHelper.openCamera();
            }
        });
    }

    /**
     * Shown only for a low-performance device or when the caller passes true, and only without the
     * don't-ask-again preference. hintShown lets a single dialog through, and ticking the checkbox
     * stores that preference.
     */
    synchronized private void showLiveMakeupHint(boolean cpuCapable) {
        boolean dontAskAgain = PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false);
        if ((DeviceCapability2.isLowPerformance() || cpuCapable) && !dontAskAgain) {
            if (hintShown.getAndSet(true)) {
                return;
            }

            (new AlertDialog.Builder(activity)).withCheckbox().setMessage(R.string.camera_live_makeup_warning_message).setCheckboxText(R.string.Message_Dialog_Do_not_ask_me_agian).setPositiveCheckableButton(R.string.dialog_Ok, new AlertDialog.OnCheckableClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton, boolean isCheck) {
                    if (isCheck) {
                        PreferenceHelper.setBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                    }

                }
            }).show();
        }

    }

    private static void startBenchmark(GpuBenchmarkActivity.BenchmarkResult result) {
        QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setBenchmark(result.frameSize, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setCpuScore(result.cpuScore);
        QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setGpuScore(result.gpuScore);
        DeviceCapability2.updateLowEndFlag();
    }

    /**
     * Message 1 is the fps line of DebugInfoHandler, which ignores it when debug info is off.
     */
    private void postFps(float fps) {
        this.uiHandler.obtainMessage(1, fps).sendToTarget();
    }

    /**
     * Runs on the camera executor and is synchronized with stopCamera. It opens a camera only when
     * none is open and all three surface flags are set; if a camera is already open, it just
     * re-enables the buttons that openCamera disabled. Order: open, configure size and format,
     * record the aspect ratio, read the real facing, set focus, install the frame callback, attach
     * to the kernel, then start the preview from the UI thread.
     */
    synchronized private void startCamera() {
        boolean isCameraStartable = this.surfaceCreatedFlag.get() && this.screenOn.get() && this.surfaceReady.get();
        if (this.camera == null && isCameraStartable) {
            Log.d("AcneCameraCtrl", "startCamera");

            try {
                // findCameraId receives 0 when backFacing is set and 1 otherwise.
                this.cameraId = CameraUtils.findCameraId(this.backFacing ? 0 : 1);

                try {
                    this.camera = Camera.open(this.cameraId);
                } catch (Exception e) {
                    if (this.camera != null) {
                        try {
                            this.camera.release();
                        } catch (Exception ignored) {
                        }
                    }

                    // When opening fails, the camera is cleared, a permission warning toast is
                    // posted, and the controller leaves the detail page or closes.
                    this.camera = null;
                    if (!PackageUtils.isPackageInstalled(Globals.getContext(), "com.huawei.pmplus") && !PackageUtils.isPackageInstalled(Globals.getContext(), "com.lbe.security.miui") && !Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && !Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                        this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(R.string.camera_permission_warning_message);
                            }
                        });
                    } else {
                        this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(R.string.camera_permission_warning_message);
                            }
                        });
                    }
                    this.exitDetailOrCamera();
                    return;
                }
                // A newly opened camera clears cameraBusy, so orientation changes are handled
                // again.
                this.cameraBusy.set(false);
                this.startPreviewFrames(this.configurePreview());
                // backFacing is taken from the camera that was actually opened, where a facing
                // value of 0 counts as back.
                this.backFacing = CameraUtils.getCameraFacing(this.cameraId) == 0;
                Log.d("FacingBack", String.valueOf(this.backFacing));
                final Camera.Parameters cameraParameters = this.camera.getParameters();
                this.updateDisplayOrientation();
                // The focus mode chosen in configurePreview (auto preferred) is replaced here only
                // when the demo config asks for continuous focus; with the back camera, frames are
                // skipped while focus moves.
                if (LiveDemoConfigHelper.getInstance().isContinuousFocusEnabled()) {
                    if (CameraUtils.supportsContinuousPictureFocus(cameraParameters)) {
                        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        if (this.backFacing) {
                            this.camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                                @Override
                                public void onAutoFocusMoving(boolean start, Camera camera) {
                                    Log.d("onAutoFocusMoving", String.valueOf(start));
                                    if (start) {
                                        LiveMakeupCtrl.setFrameSkipping(true);
                                    } else {
                                        LiveMakeupCtrl.setFrameSkipping(false);
                                    }
                                }
                            });
                        }
                    } else if (CameraUtils.supportsAutoFocus(cameraParameters)) {
                        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }

                this.camera.setParameters(cameraParameters);
                // These sizes are fixed when the callback is created, so buildFrame always crops
                // against the size the camera was configured with.
                final int previewWidth = this.previewBenchmark.previewSize.width;
                final int previewHeight = this.previewBenchmark.previewSize.height;
                this.camera.setPreviewCallback(new Camera.PreviewCallback() {
                    private boolean first = true;
                    private final DebugTimer cropTimer = DebugTimer.create(TestConfigHelper.getInstance().isDebugLiveFps(), "cropNV21");
                    private int frameWidth = previewWidth;
                    private int frameHeight = previewHeight;
                    private final Runnable frameRunnable = new Runnable() {
                        @Override
                        public void run() {
                            AcneCameraCtrl.this.captureTrigger.onNext(this);
                        }
                    };

                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        if (data != null) {
                            LiveMakeupCtrl.PreviewFrame frame;
                            try {
                                // The first frame installs the fps listener and schedules
                                // captureRunnable one second later; every later frame queues
                                // frameRunnable on the GL draw, whose first emission reveals the
                                // preview. first is cleared in finally, including on early
                                // returns.
                                if (this.first) {
                                    AcneCameraCtrl.this.cameraView.setRenderFrameRateListener(AcneCameraCtrl.this.renderFrameListenerImpl);
                                    AcneCameraCtrl.this.uiHandler.postDelayed(AcneCameraCtrl.this.captureRunnable, 1000L);
                                } else {
                                    AcneCameraCtrl.this.gpuCameraCtrl.getCameraView().getGPUImage().runOnDraw(this.frameRunnable);
                                }

                                int frameW = AcneCameraCtrl.this.cameraView.getGPUImage().getRenderer().getFrameWidth();
                                int frameH = AcneCameraCtrl.this.cameraView.getGPUImage().getRenderer().getFrameHeight();

                                try {
                                    frame = this.buildFrame(data, previewWidth, previewHeight, frameW, frameH);
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    Camera.Size cameraSize = camera.getParameters().getPreviewSize();
                                    String errorMsg = String.format(Locale.US, "data.length=%d, previewW=%d, previewH=%d, frameW=%d, frameH=%d, cameraW=%d, cameraH=%d",
                                            data.length, previewWidth, previewHeight, frameW, frameH, cameraSize.width, cameraSize.height);
                                    Log.w("AcneCameraCtrl", errorMsg, e);
                                    return;
                                }

                                // When the cropped size differs from the previous one, the
                                // kernel's camera size and the filter frame size are updated
                                // before the frame is processed.
                                if (frame.width != this.frameWidth || frame.height != this.frameHeight) {
                                    this.frameWidth = frame.width;
                                    this.frameHeight = frame.height;
                                    if (AcneCameraCtrl.this.camera != null) {
                                        AcneCameraCtrl.this.gpuCameraCtrl.getLiveMakeupCtrl().setCameraSize(AcneCameraCtrl.this.camera.new Size(this.frameWidth, this.frameHeight));
                                    }

                                    AcneCameraCtrl.this.gpuCameraCtrl.getLiveMakeupCtrl().getFilter().setFrameSize(this.frameWidth, this.frameHeight);
                                }

                                AcneCameraCtrl.this.gpuCameraCtrl.getLiveMakeupCtrl().processFrame(frame);
                                return;
                            } finally {
                                this.first = false;
                            }
                        }

                    }

                    // Builds the kernel frame and crops the NV21 data to the render surface's
                    // aspect ratio; if the camera info cannot be read, the frame is returned
                    // uncropped.
                    private LiveMakeupCtrl.PreviewFrame buildFrame(byte[] dataPassed, int frameWidthIn, int frameHeightIn, int frameW, int frameH) {
                        LiveMakeupCtrl.PreviewFrame frame = new LiveMakeupCtrl.PreviewFrame();
                        frame.data = dataPassed;
                        frame.width = frameWidthIn;
                        frame.height = frameHeightIn;
                        frame.isFirstFrame = this.first;

                        Camera.CameraInfo info;
                        try {
                            info = CameraUtils.getCameraInfo(AcneCameraCtrl.this.cameraId);
                        } catch (Exception e) {
                            Log.e("AcneCameraCtrl", "onApplyOnPreview", e);
                            return frame;
                        }

                        int rotDegrees;
                        switch (AcneCameraCtrl.this.display.getRotation()) {
                            case Surface.ROTATION_0:
                                rotDegrees = 0;
                                break;
                            case Surface.ROTATION_90:
                                rotDegrees = 90;
                                break;
                            case Surface.ROTATION_180:
                                rotDegrees = 180;
                                break;
                            case Surface.ROTATION_270:
                                rotDegrees = 270;
                                break;
                            default:
                                rotDegrees = 0;
                        }

                        // Combines sensor orientation with display rotation. Front camera with
                        // sensor 270 and display 0: (270 + 0) % 360 = 270, then (360 - 270) % 360
                        // = 90. Back camera with sensor 90 and display 0: (90 - 0 + 360) % 360 =
                        // 90.
                        if (!AcneCameraCtrl.this.backFacing) {
                            int degrees = info.orientation;
                            rotDegrees = (degrees + rotDegrees) % 360;
                            rotDegrees = (360 - rotDegrees) % 360;
                        } else {
                            rotDegrees = (info.orientation - rotDegrees + 360) % 360;
                        }

                        Rotation rotation;
                        switch (rotDegrees) {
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

                        // For 0 and 180 degrees, the renderer's width and height are swapped, with
                        // rotDegrees reused as a temporary, so the two aspect ratios below compare
                        // like orientations.
                        if (rotation != Rotation.ROTATION_270 && rotation != Rotation.ROTATION_90) {
                            rotDegrees = frameH;
                            frameH = frameW;
                            frameW = rotDegrees;
                        }

                        // Crop the NV21 data so its aspect ratio matches the render surface
                        float dataAspectRatio = (float) frameHeightIn / (float) frameWidthIn;
                        // For a 1280x720 frame: a 1080x2160 surface gives 0.5625 / 0.5 = 1.125, so
                        // the height becomes alignTo16(1280 * 0.5) = 640 and the rect is (0, 40,
                        // 1280, 680); a 1080x1440 surface gives a ratio of 0.75, so the width
                        // becomes alignTo16(720 / 0.75) = 960 and the rect is (160, 0, 1120, 720).
                        // A 1080x1920 surface matches exactly and is not cropped.
                        float surfaceAspectRatio = (float) frameW / (float) frameH;
                        if (dataAspectRatio != surfaceAspectRatio) {
                            float diffAspectRatio = dataAspectRatio / surfaceAspectRatio;
                            Rect cropRect;
                            if (diffAspectRatio >= 1.0F) {
                                rotDegrees = this.alignTo16((int) ((float) frameWidthIn * surfaceAspectRatio));
                                int offsetY = (frameHeightIn - rotDegrees) / 2;
                                cropRect = new Rect(0, offsetY, frameWidthIn, offsetY + rotDegrees);
                            } else {
                                rotDegrees = this.alignTo16((int) ((float) frameHeightIn / surfaceAspectRatio));
                                int offsetX = (frameWidthIn - rotDegrees) / 2;
                                cropRect = new Rect(offsetX, 0, offsetX + rotDegrees, frameHeightIn);
                            }

                            DebugTimer.Token token = this.cropTimer.start();
                            // The cropped result is read back from dataPassed, so frame.data stays
                            // the same array with the crop's width and height.
                            CameraUtils.cropNV21(dataPassed, frameWidthIn, frameHeightIn, cropRect);
                            token.close();
                            frame.data = dataPassed;
                            frame.width = cropRect.width();
                            frame.height = cropRect.height();
                        }

                        return frame;
                    }

                    // Rounds down to a multiple of 16; for example, 650 becomes 640 and 640 stays
                    // 640.
                    private int alignTo16(int value) {
                        return value - value % 16;
                    }
                });
                // The camera is attached after the frame callback is installed, and the preview
                // start is then scheduled on the UI thread.
                this.gpuCameraCtrl.getLiveMakeupCtrl().attachCamera(this.camera, this.cameraId);
                this.startPreviewCallbacks();
                this.pendingAction.run();
                this.pendingAction = Runnables.doNothing();
            } catch (Exception e) {
                Log.d("AcneCameraCtrl", "startCamera", e);
                if (this.camera != null) {
                    this.camera.release();
                    this.camera = null;
                }

                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(R.string.launcherNoCameraAvailable);
                        AcneCameraCtrl.this.exitDetailOrCamera();
                    }
                });
            }
        } else {
            // With a camera already open, this call only re-enables the buttons that openCamera
            // disabled.
            if (this.camera != null) {
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AcneCameraCtrl.this.setButtonsVisible(true);
                    }
                });
            }

        }
    }

    /**
     * On the UI thread it relays out the view, hands the camera to the focus helper, sets up
     * filters, re-enables buttons, subscribes for the first drawn frame and only then starts the
     * preview on the camera executor. captureTrigger keeps no past values, so the subscription has
     * to exist before the first frame is drawn.
     */
    private void startPreviewCallbacks() {
        AcneCameraCtrl self = this;
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    self.cameraView.requestLayout();
                    self.updateCameraHelper();
                    self.applyOnPreview();
                    self.setButtonsVisible(true);
                    this.setupCountdownSubscription();
                    this.setPreviewIdle();
                    self.cameraCallbackHelper.startPreview();
                } catch (Exception e) {
                    Log.e("AcneCameraCtrl", "setupCameraParameters", e);
                }
            }

            private void setupCountdownSubscription() {
                // take(1) means only the first drawn frame counts: it makes the preview visible
                // and then runs onCameraSetupDone. An error also makes the preview visible.
                self.countdownSubscription = self.captureTrigger.take(1L).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer<Object>() {
                            @Override
                            public void accept(Object o) {
                                setPreviewAlpha(true);
                                self.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onCameraSetupDone();
                                    }
                                });
                            }
                        },
                        new io.reactivex.functions.Consumer() {
                            @Override
                            public void accept(Object throwable) throws Exception {
                                onError((Throwable) throwable);
                            }

                            public void onError(Throwable throwable) {
                                setPreviewAlpha(true);
                            }
                        });
            }

            // Sets alpha to 1 and straight back to 0, which leaves the preview hidden until
            // captureTrigger fires.
            private void setPreviewIdle() {
                setPreviewAlpha(true);
                setPreviewAlpha(false);
            }
        });
    }

    /**
     * Sets skin-care strength to 65 and re-enables the filter unless the tutorial is still
     * pending; in that case the dismissal of the tutorial enables it.
     */
    private void onCameraSetupDone() {
        this.gpuCameraCtrl.getLiveMakeupCtrl().setSkinCareStrength(65);
        if (PreferenceHelper.isAcneTutorialShown()) {
            this.setFilterEnabled(true);
        }

    }

    private void setFilterEnabled(boolean on) {
        this.gpuCameraCtrl.getLiveMakeupCtrl().setFilterEnabled(on);
        this.gpuCameraCtrl.getLiveMakeupCtrl().setFeaturesEnabled(on, on, on, on);
    }

    private void updateDisplayOrientation() {
        if (this.camera != null) {
            int degree = CameraUtils.getDisplayOrientation(this.display.getRotation(), this.cameraId);
            this.camera.setDisplayOrientation(degree);
        }

    }

    private void updateCameraHelper() {
        if (this.focusHelper != null) {
            this.focusHelper.setCamera(this.camera);
            this.focusHelper.setFacingBack(this.backFacing);
        }

    }

    /**
     * Synchronized with startCamera. It removes the fps listener and posts -1 to the debug fps
     * line, stops the preview, detaches the camera from the kernel before releasing it, and logs
     * each failing step instead of throwing, so release is still attempted.
     */
    synchronized void stopCamera() {
        if (this.camera != null) {
            Log.d("AcneCameraCtrl", "stopCamera");
            this.cameraView.setRenderFrameRateListener(null);
            this.postFps(-1.0F);

            try {
                this.camera.stopPreview();
            } catch (Exception e) {
                Log.e("AcneCameraCtrl", "stopCamera", e);
            }

            this.gpuCameraCtrl.getLiveMakeupCtrl().detachCamera();
            try {
                this.camera.release();
            } catch (Exception e) {
                Log.e("AcneCameraCtrl", "stopCamera", e);
            }

            this.camera = null;
        }
    }

    /**
     * Shown when detection fails; OK returns to a fresh capture session with a reset timer.
     */
    private void showRetakeDialog() {
        (new AlertDialog.Builder(this.activity)).defaultStyle().setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                leaveDetailPage();
                resetSessionTimer();
            }
        }).setMessage(R.string.skin_care_analysis_status_warning).show();
    }

    /**
     * Runs on the capture executor. Until the output filter has reported a positive size, capture
     * is refused with a cancelled future. Otherwise the kernel takes a picture, the result is
     * appended on the UI thread, and the new number of captures decides the next prompt; the
     * returned future completes when that handling finishes.
     */
    private ListenableFuture<Void> captureAndDetect() {
        this.logAutoCapture();
        if (!this.outputSizeValid) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    setButtonsVisible(true);
                }
            });
            return Futures.immediateCancelledFuture();
        } else {
            final SettableFuture<Void> future = SettableFuture.create();
            this.gpuCameraCtrl.getLiveMakeupCtrl().takePicture(new AcneCapture.CaptureCallback() {
                @Override
                public void onCaptured(AcneCapture.Result captureResult) {
                    CallbackBinder.addCallback(addCapture(captureResult), new CallbackAdapter() {
                        @Override
                        @SuppressLint("CheckResult")
                        public void onSuccess(Object o) {
                            this.handleCaptured((Void) o);
                        }

                        @SuppressLint("CheckResult")
                        public void handleCaptured(Void aVoid) {
                            // One capture: the first time ever, a sound warning dialog appears and
                            // its OK gives the turn-left prompt; once that warning has been stored
                            // as shown, the prompt comes at once.
                            if (capturedFaces.size() == 1) {
                                if (!PreferenceHelper.isOpenSoundWarningShown()) {
                                    new AlertDialog.Builder(activity).defaultStyle()
                                            .setMessage(R.string.open_sound_warning_message)
                                            .setPositiveButton(R.string.dialog_Ok, (di, index) -> this.onSoundWarningConfirmed(di, index))
                                            .show();
                                    PreferenceHelper.setOpenSoundWarningShown(true);
                                } else {
                                    promptTurnLeft();
                                }
                            } else if (capturedFaces.size() == 2) {
                                // Two captures: the prompt asks for the other side, with arrows
                                // pointing opposite to the turn-left prompt.
                                cancelCountdownAndResetHints();
                                LiveMakeupCtrl.setFrameSkipping(false);
                                AcneCameraCtrl.this.speakText(ResourceUtils.getString(R.string.turn_right_and_hold_still));
                                faceWarningText.setText(R.string.turn_right_and_hold_still);
                                setFaceSideArrows(!backFacing);
                            } else {
                                // Third capture: the arrow animations are freed, the analyzing
                                // overlay appears, and the survey and detection run together;
                                // loadProductsIfReady waits until both are done.
                                AcneCameraCtrl.clearAnimationBackground(turnLeftAnimation);
                                AcneCameraCtrl.clearAnimationBackground(turnRightAnimation);
                                AcneCameraCtrl.this.showAnalyzing();
                                AcneCameraCtrl.this.askSecondFace();
                                AcneCameraCtrl.this.runAnalysis().subscribe((io.reactivex.functions.Consumer<Boolean>) analysisSucceed -> {
                                    this.onAnalysisDone(analysisSucceed);
                                }, RxUtils.ERROR_CONSUMER);
                            }

                            setButtonsVisible(true);
                        }

                        private void onSoundWarningConfirmed(DialogInterface di, int index) {
                            di.dismiss();
                            promptTurnLeft();
                        }

                        private void onAnalysisDone(Boolean analysisSucceed) throws Exception {
                            analysisDone = true;
                            hideAnalysisViews();
                            if (analysisSucceed) {
                                // detailStartTime is the session time when analysis ends, or 0
                                // when no session timer exists.
                                detailStartTime = sessionTimer != null ? sessionTimer.getElapsedTime() : 0L;
                                YMKAcneDiagnosticEvent.of("create").duration(detailStartTime).send();
                                YMKAcneDiagnosticEvent.of("show").duration(detailStartTime).send();
                                AcneCameraCtrl.this.enterDetailPage();
                                AcneCameraCtrl.this.loadProductsIfReady();
                            } else {
                                showRetakeDialog();
                            }

                        }

                        @Override
                        public void onComplete() {
                            future.set((Void) null);
                        }
                    });
                }

                @Override
                public void onImageReady() {
                    // With two captures already stored, this stops the check callbacks and closes
                    // the camera, so no further frames or countdowns follow the final shot.
                    Log.d("PICTURE_TAKEN", "[CameraCtrl] - onImageReady");
                    if (isTwoFacesCaptured()) {
                        gpuCameraCtrl.getLiveMakeupCtrl().setSkinCareCheckListener((AcneCapture.CheckListener) null);
                        cameraCallbackHelper.closeCamera();
                    }

                }

                // Resets the countdown and hints, speaks the turn-left prompt, and points the
                // arrows according to the current facing.
                private void promptTurnLeft() {
                    LiveMakeupCtrl.setFrameSkipping(false);
                    AcneCameraCtrl.this.cancelCountdownAndResetHints();
                    AcneCameraCtrl.this.speakText(ResourceUtils.getString(R.string.turn_left_and_hold_still));
                    faceWarningText.setText(R.string.turn_left_and_hold_still);
                    AcneCameraCtrl.this.setFaceSideArrows(backFacing);
                }
            }, this.backFacing, true);
            return future;
        }
    }

    /**
     * Subscribes on the single camera scheduler so that detectAcne runs off the UI thread, and
     * delivers the boolean result on the main thread.
     */
    @SuppressLint("CheckResult")
    private Single<Boolean> runAnalysis() {
        return Single.just((Object) this.capturedFaces)
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, SingleSource>) list -> analyzeCaptures(list)))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(this.cameraScheduler);
    }

    /**
     * Saves debug copies when configured, then runs detectAcne on the kernel over every capture; a
     * failure is logged with the capture count and reported as false rather than thrown.
     */
    private SingleSource analyzeCaptures(List param) throws Exception {
        logCaptures(param);
        boolean analysisOk = getCamera().getLiveMakeupCtrl().detectAcne(param);
        if (!analysisOk) {
            Log.e("AcneCameraCtrl", "detectAcne unsuccessful, captureResult size: " + param.size());
        }
        return Single.just(Boolean.valueOf(analysisOk));
    }

    private static void logCaptures(List<AcneCapture.Result> param) {
        if (TestConfigHelper.getInstance().isAcneSaveOriginalPhoto()) {
            for (AcneCapture.Result face : param) {
                try {
                BitmapUtils.save(face.getOriginalImage(), Bitmap.CompressFormat.JPEG, Exporter.getDebugFolder());
                } catch (java.io.IOException e) {
                    // A debug copy that cannot be written is only logged.
                    Log.e("AcneCameraCtrl", "can't save original photo", e);
                }
            }
        }

    }

    /**
     * Appends on the UI handler through PermissionChecker.guard, using a condition taken from the
     * activity, which keeps every change to capturedFaces on the main thread; the future completes
     * after the append.
     */
    private ListenableFuture<Void> addCapture(final AcneCapture.Result captureResult) {
        final SettableFuture<Void> future = SettableFuture.create();
        Conditions.Condition token = PermissionChecker.forActivity(this.activity);
        this.uiHandler.post(PermissionChecker.guard(token, new Runnable() {
            @Override
            public void run() {
                capturedFaces.add(captureResult);
                future.set((Void) null);
            }
        }));
        return future;
    }

    /**
     * Uses the first capture, the front shot, as the background behind the loading circle.
     */
    private void showAnalyzing() {
        this.backgroundPhoto.setImageBitmap(this.capturedFaces.get(0).getOriginalImage());
        this.loadingCircle.startLoading();
        this.loadingView.setVisibility(View.VISIBLE);
        this.analyzingView.setVisibility(View.VISIBLE);
    }

    /**
     * Called when either the analysis or the survey finishes. The spinner goes once the analysis
     * is done, and the overlay and background go only when both are done.
     */
    private void hideAnalysisViews() {
        if (this.analysisDone) {
            this.loadingView.setVisibility(View.GONE);
            if (this.surveyDone) {
                this.analyzingView.setVisibility(View.GONE);
                this.backgroundPhoto.setImageBitmap((Bitmap) null);
            }
        }
    }

    /**
     * Two-step survey that cannot be cancelled. No to the first question sets doctorAnswer false
     * and ends the survey; Yes sets it true and asks the second question, whose answer sets
     * tightAnswer. Each ending marks surveyDone and calls loadProductsIfReady.
     */
    private void askSecondFace() {
        (new AlertDialog.Builder(this.activity)).defaultStyle().setMessage(R.string.survey_question1).setCancelable(false).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doctorAnswer = false;
                dialog.dismiss();
                surveyDone = true;
                hideAnalysisViews();
                loadProductsIfReady();
            }
        }).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doctorAnswer = true;
                (new AlertDialog.Builder(activity)).defaultStyle().setMessage(R.string.survey_question2)
                        .setCancelable(false)
                        .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tightAnswer = false;
                                dialog.dismiss();
                                surveyDone = true;
                                hideAnalysisViews();
                                loadProductsIfReady();
                            }
                        })
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tightAnswer = true;
                                dialog.dismiss();
                                surveyDone = true;
                                hideAnalysisViews();
                                loadProductsIfReady();
                            }
                        }).show();
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Most LiveCameraView members below are empty or return constants; getCamera exposes the
     * kernel used by analyzeCaptures, and isLoading reports the countdown flag.
     */
    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return LiveCategoryCtrl.TabCategory.NONE;
    }

    @Override
    public void applySkuItem(SkuController item, int index) {
    }

    @Override
    public void setBottomBarVisible(boolean visible) {
    }

    @Override
    public void showMessage(String msg) {
    }

    @Override
    public final void showLookUri(Uri uri) {
    }

    @Override
    public void setPreviewUri(Uri uri) {
    }

    @Override
    public void setSelectedTab(int tabIndex) {
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void setProgress(int progress) {
    }

    @Override
    public void setGridVisible(boolean visible) {
    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return null;
    }

    @Override
    public MakeupCamKernel getCamera() {
        return this.gpuCameraCtrl;
    }

    /**
     * Returns productsVisible, which the countdown sets on start and clears on cancel or finish;
     * CountdownTask keeps ticking only while it is true.
     */
    @Override
    public boolean isLoading() {
        return this.productsVisible;
    }

    @Override
    public void onCameraStart() {
    }

    @Override
    public void onCameraStop() {
    }

    @Override
    public boolean isFrontFacing() {
        return false;
    }

    @Override
    public final boolean isPermissionGranted() {
        return false;
    }

    /**
     * Plays the player's sound with id 2, then runs captureAndDetect on the capture executor and
     * forwards its outcome into the returned future.
     */
    private ListenableFuture<Void> resetCaptureCounter() {
        this.cameraHelper.play(2);
        final SettableFuture<Void> future = SettableFuture.create();
        MakeupCamKernel.CAPTURE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                future.setFuture(captureAndDetect());
            }
        });
        return future;
    }

    /**
     * Runs on the preview render path. It resets effects, sets beauty strength to 50, applies CPU
     * mode and low light from the stored preferences, and wraps the kernel filter in a new output
     * group only when the view does not already hold the current one, so repeated calls do not
     * stack groups.
     */
    private void applyOnPreview() {
        this.gpuCameraCtrl.runOnPreview(new Runnable() {
            @Override
            public void run() {
                Log.d("AcneCameraCtrl", "applyOnPreview");
                CLMakeupLiveFilter renderProxy = gpuCameraCtrl.getLiveMakeupCtrl().getFilter();
                if (LiveDemoConfigHelper.getInstance().isDemoVideoEnabled()) {
                    renderProxy.setDemoVideos(LiveDemoConfigHelper.getInstance().getDemoVideos());
                }

                gpuCameraCtrl.getLiveMakeupCtrl().resetEffects();
                gpuCameraCtrl.getLiveMakeupCtrl().setBeautyStrength(50);
                gpuCameraCtrl.getLiveMakeupCtrl().setCpuMode(useCpuBenchmark);
                gpuCameraCtrl.getLiveMakeupCtrl().setLowLightEnabled(lowLightEnabled);
                if (outputFilter == null || outputFilter != cameraView.getFilter()) {
                    outputFilter = new CLFilterGroup() {
                        @Override
                        public void onOutputSizeChanged(int width, int height) {
                            Log.d("AcneCameraCtrl", "onOutputSizeChanged width " + width + " height " + height);
                            super.onOutputSizeChanged(width, height);
                            // A size of zero in either dimension makes captureAndDetect refuse to
                            // capture.
                            outputSizeValid = width > 0 && height > 0;
                        }
                    };
                    outputFilter.addFilter(renderProxy);
                    cameraView.setFilter(outputFilter);
                }

            }
        });
    }

    /**
     * Chooses the preview size with LiveMakeupBenchmark, using the supported sizes, the stored GPU
     * benchmark as the minimum fps, the stored preview area as the preference and a minimum face
     * size of 15, then applies it to the camera and the kernel. The picture size is set to the
     * same size only when the camera lists it.
     */
    private PreviewSize configurePreview() {
        Camera.Parameters parameters = this.camera.getParameters();
        List<Camera.Size> cameraPreviewSizes = parameters.getSupportedPreviewSizes();
        float minFPS = QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getGpuBenchmark();
        FrameSize preferredFrameSize = QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getPreviewSize();
        float preferredFrameArea = preferredFrameSize.getWidth() * preferredFrameSize.getHeight();
        this.previewBenchmark = LiveMakeupBenchmark.selectPreviewSize(cameraPreviewSizes, minFPS, preferredFrameArea, this.getMinFaceSize());
        PreviewSize previewSize = this.previewBenchmark.previewSize;
        this.gpuCameraCtrl.getLiveMakeupCtrl().getFilter().setFrameSize(previewSize.width, previewSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // ImageFormat.NV21 is what buildFrame's cropNV21 expects.
        parameters.setPreviewFormat(ImageFormat.NV21);
        this.sendBenchmarkMessages(this.previewBenchmark);
        List<Camera.Size> cameraSizeList = parameters.getSupportedPictureSizes();

        for (Camera.Size cameraSize : cameraSizeList) {
            if (cameraSize.width == previewSize.width && cameraSize.height == previewSize.height) {
                parameters.setPictureSize(previewSize.width, previewSize.height);
            }
        }

        List<String> supportedModes = parameters.getSupportedFocusModes();
        // Auto focus is preferred here; startCamera may replace it with continuous focus.
        if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (supportedModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        this.camera.setParameters(parameters);
        this.gpuCameraCtrl.getLiveMakeupCtrl().setPreviewSize(previewSize);
        // Either a 640x480 choice or any negative fps estimate sets lowResolution.
        this.lowResolution = this.previewBenchmark.previewSize.width == 640 && this.previewBenchmark.previewSize.height == 480 || this.previewBenchmark.estimatedFps < 0.0F;
        return previewSize;
    }

    /**
     * Message codes 2 to 6 correspond to the preview size, estimated fps, bit rate, CPU score and
     * GPU score lines of DebugInfoHandler.
     */
    private void sendBenchmarkMessages(LiveMakeupBenchmark.Result result) {
        this.uiHandler.obtainMessage(2, result.previewSize.width + "x" + result.previewSize.height).sendToTarget();
        this.uiHandler.obtainMessage(3, result.estimatedFps).sendToTarget();
        this.uiHandler.obtainMessage(4, result.videoBitRate).sendToTarget();
        this.uiHandler.obtainMessage(5, QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getCpuScore()).sendToTarget();
        this.uiHandler.obtainMessage(6, QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getGpuScore()).sendToTarget();
    }

    @Override
    public boolean isSponsored() {
        return this.aspectRatioMatches;
    }

    /**
     * Records on the UI thread whether width/height lies strictly between 1.6777778 and 1.8777778:
     * 1920x1080 gives 1.778 and matches, while 640x480 gives 1.333 and does not.
     */
    private void startPreviewFrames(final PreviewSize previewFrameSize) {
        Conditions.Condition token = PermissionChecker.forActivity(this.activity);
        this.uiHandler.post(PermissionChecker.guard(token, new Runnable() {
            @Override
            public void run() {
                Range<Float> aspectRatioRange = Range.open(1.6777778F, 1.8777778F);
                float aspectRatio = (float) previewFrameSize.width / (float) previewFrameSize.height;
                aspectRatioMatches = aspectRatioRange.contains(aspectRatio);
            }
        }));
    }

    private float getMinFaceSize() {
        return 15.0F;
    }

    /**
     * The null checks let this run before bindViews has created the panels.
     */
    private void resetDetectPanels() {
        if (this.lightingPanel != null) {
            this.lightingPanel.setState(0);
        }

        if (this.facePanel != null) {
            this.facePanel.setState(0);
        }

        if (this.faceInCirclePanel != null) {
            this.faceInCirclePanel.setState(0);
        }

    }

    private boolean isCameraIdle() {
        return !this.cameraBusy.get();
    }

    /**
     * Restarts timing from zero, so diagnostic durations are measured from this point.
     */
    private void resetSessionTimer() {
        if (this.sessionTimer != null) {
            this.sessionTimer.stop();
            this.sessionTimer.reset();
            this.sessionTimer.start();
        }

    }

    /**
     * Only makes the expanded views visible and wires Read more; the slide itself starts from
     * tipLayoutListener once tipDescription lays out. Calls made while an animation runs are
     * ignored.
     */
    private void expandTip() {
        if (!this.tipAnimating) {
            if (!CollectionUtils.isEmpty(this.products)) {
                this.productPanel.setVisibility(View.VISIBLE);
                this.productTitle.setVisibility(View.VISIBLE);
            }

            this.tipShortDescription.setVisibility(View.GONE);
            this.tipDescription.setVisibility(View.VISIBLE);
            this.tipBackground.setVisibility(View.VISIBLE);
            this.tipPanel.findViewById(R.id.readMore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!CollectionUtils.isEmpty(products)) {
                        YMKAcneDiagnosticEvent.of("read_more").send();
                        // Read more always opens the first product's URL and does nothing while
                        // the list is empty.
                        Intents.openUrl(activity, Uri.parse(products.get(0).getReadMoreUrl()), null, null, true, false, null, 0L, true);
                    }

                }
            });
            this.logProductShown();
        }
    }

    /**
     * Slides back to offset 0 and restores the short description, hiding the products and
     * background, only when the animation ends, so the content stays visible during the slide.
     */
    private void collapseTip() {
        if (!this.tipAnimating) {
            this.animateTipPanel(0, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    tipAnimating = true;
                    tipPanel.findViewById(R.id.tipScrollUp).setRotation(0.0F);
                    tipExpanded = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    productPanel.setVisibility(View.GONE);
                    productTitle.setVisibility(View.GONE);
                    tipShortDescription.setVisibility(View.VISIBLE);
                    tipDescription.setVisibility(View.GONE);
                    tipBackground.setVisibility(View.GONE);
                    tipAnimating = false;
                    tipAnimatorSet.removeAllListeners();
                }
            });
        }
    }

    /**
     * Listeners are removed before cancel, so the end callbacks neither change visibility nor
     * clear the flags.
     */
    private void cancelTipAnimation() {
        if (this.tipAnimatorSet != null && this.tipAnimatorSet.isRunning()) {
            this.tipAnimatorSet.removeAllListeners();
            this.tipAnimatorSet.cancel();
        }

    }

    private void resetTipViews() {
        this.cancelTipAnimation();
        this.tipExpanded = false;
        this.tipAnimating = false;
        this.tipPanel.findViewById(R.id.tipScrollUp).setRotation(0);
        this.tipPanel.setTranslationY(0.0F);
        this.scorePanel.setTranslationY(0.0F);
        this.saveToDiaryButton.setTranslationY(0.0F);
        this.tipBackground.setTranslationY(0.0F);
        this.productPanel.setVisibility(View.GONE);
        this.productTitle.setVisibility(View.GONE);
        this.tipShortDescription.setVisibility(View.VISIBLE);
        this.tipDescription.setVisibility(View.GONE);
        this.tipBackground.setVisibility(View.GONE);
    }

    /**
     * Moves the tip, score panel and save button together by the same offset over 500 ms and fades
     * the background: expanding from closed fades from 0 to 1, and collapsing to 0 fades from 1 to
     * 0. The new set replaces tipAnimatorSet.
     */
    private void animateTipPanel(int translationY, Animator.AnimatorListener listener) {
        ObjectAnimator tipTranslation = ObjectAnimator.ofFloat(this.tipPanel, "translationY", new float[]{this.tipPanel.getTranslationY(), (float) translationY});
        ObjectAnimator scoreTranslation = ObjectAnimator.ofFloat(this.scorePanel, "translationY", new float[]{this.scorePanel.getTranslationY(), (float) translationY});
        ObjectAnimator saveToDiaryTranslation = ObjectAnimator.ofFloat(this.saveToDiaryButton, "translationY", new float[]{this.saveToDiaryButton.getTranslationY(), (float) translationY});
        ObjectAnimator backgroundAlphaAnimation = ObjectAnimator.ofFloat(this.tipBackground, "alpha", new float[]{translationY == 0 || this.tipExpanded ? 1.0F : 0.0F, translationY == 0 ? 0.0F : 1.0F});
        this.tipAnimatorSet = new AnimatorSet();
        this.tipAnimatorSet.addListener(listener);
        this.tipAnimatorSet.playTogether(new Animator[]{tipTranslation, scoreTranslation, saveToDiaryTranslation, backgroundAlphaAnimation});
        this.tipAnimatorSet.setDuration(500L);
        this.tipAnimatorSet.start();
    }

    /**
     * A yes to the first survey question takes priority; otherwise a GEA of 0 or 1 selects
     * description1 and higher grades the general text. Both tip views receive the same text.
     */
    private void updateTipDescription(int gea) {
        String description = doctorAnswer ? ResourceUtils.getString(R.string.skincare_tip_description2) : (gea <= 1 ? ResourceUtils.getString(R.string.skincare_tip_description1) : ResourceUtils.getString(R.string.skincare_tip_description));
        TextView tipDescription = (TextView) this.tipDescription.findViewById(R.id.tipDescriptionText);
        TextView tipShortDescription = (TextView) this.tipShortDescription.findViewById(R.id.tipShortDescriptionText);
        tipDescription.setText(description);
        tipShortDescription.setText(description);
    }

    /**
     * Shows only the arrows that lead somewhere among three results; any other index leaves the
     * arrows unchanged.
     */
    private void updateSwitchArrows() {
        switch (resultIndex) {
            case 0:
                this.switchPrevious.setVisibility(View.GONE);
                this.switchNext.setVisibility(View.VISIBLE);
                break;
            case 1:
                this.switchPrevious.setVisibility(View.VISIBLE);
                this.switchNext.setVisibility(View.VISIBLE);
                break;
            case 2:
                this.switchPrevious.setVisibility(View.VISIBLE);
                this.switchNext.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    /**
     * Needs at least three captures, since indexes 0 to 2 are read; resultIndex 1 then shows the
     * front capture first. compareViewGroupHelper collects the views that showCompare hides, and a
     * comparison that was active is shown again.
     */
    private void enterDetailPage() {
        YMKAcneCamEvent.setInCamera(false);
        this.resetSessionTimer();
        this.inDetailPage = true;
        // Results are shown in left, front, right order
        this.resultFaces.add(this.capturedFaces.get(2));
        this.resultFaces.add(this.capturedFaces.get(0));
        this.resultFaces.add(this.capturedFaces.get(1));
        this.compareView.reset();
        this.showResultImages();
        this.detailImage.setVisibility(View.VISIBLE);
        this.compareView.setVisibility(View.INVISIBLE);
        this.swipeView.setVisibility(View.VISIBLE);
        this.updateSwitchArrows();
        this.cameraFacingButton.setVisibility(View.INVISIBLE);
        this.compareButton.setOnClickListener(this.compareClickListener);
        this.updateScoreViews();
        this.compareViewGroupHelper = ViewGroupHelper.of(new View[]{this.detailImage, this.scorePanel, this.saveToDiaryButton, this.tipPanel, this.swipeView, this.cameraBackButton, this.switchPrevious, this.switchNext});
        this.setTipPanelsVisible(false);
        this.faceCenterRegion.setVisibility(View.GONE);
        this.takePhotoAutoText.setVisibility(View.GONE);
        this.scorePanel.setVisibility(View.VISIBLE);
        this.saveToDiaryButton.setVisibility(View.VISIBLE);
        LiveMakeupCtrl.setFrameSkipping(false);
        if (this.comparing) {
            this.showCompare();
        }

    }

    /**
     * Runs only once both the analysis and the survey have finished, whichever ends last. It shows
     * the tip from the combined stats and requests products. An empty response parses to an empty
     * list, and results are applied only while the detail page is still open and the list is
     * non-empty; the first product's brand icon loads only when the activity check passes.
     */
    private void loadProductsIfReady() {
        if (analysisDone && surveyDone) {
            AcneCapture.Stats capturedStats = computeStats();
            this.updateTipDescription(capturedStats.getGeaGrade());
            this.tipPanel.setVisibility(View.VISIBLE);
            NetworkUser.getAcneProducts(AccountManager.getAccountToken(), capturedStats.getGeaGrade(), capturedStats.getPimpleCount(), capturedStats.getBlackheadCount(), false, doctorAnswer, tightAnswer, Value.getLanguage(), null, null, CommonParams.getCountryCode()).then(new PromisedTask<String, Object, List<SkinCareDaily.Product>>() {
                @Override
                protected List<SkinCareDaily.Product> run(String param) throws PromisedTask.TaskError {
                    List productList = Collections.emptyList();
                    return !TextUtils.isEmpty(param) ? Model.parseList(SkinCareDaily.Product.class, param) : productList;
                }
            }).done(new PromisedTask.TaskCallback() {
                @Override
                protected void onDone(Object param) {
                    this.handleProducts((List) param);
                }

                protected void handleProducts(List<SkinCareDaily.Product> param) {
                    if (!CollectionUtils.isEmpty(param) && inDetailPage) {
                        ImmutableList.Builder<Product> builder = ImmutableList.builder();
                        for (SkinCareDaily.Product product : param) {
                            builder.add(new Product(product));
                        }
                        products = builder.build();
                        if (PermissionChecker.forActivity(activity).pass()) {
                            Glide.with(activity).load((products.get(0)).getBrandIconUrl()).into(brandIcon);
                        }
                        setProductMenu(false);
                    }

                }
            });
        }

    }

    /**
     * GEA is the rounded mean of the per-capture grades. Pimples and blackheads take the larger of
     * the front count and the sum of both sides; for example, a front count of 4 pimples and side
     * counts of 2 and 3 give max(4, 5) = 5. With no captures the mean is NaN, which Math.round
     * turns into 0.
     */
    private AcneCapture.Stats computeStats() {
        int size = this.capturedFaces.size();
        int geaSum = 0;
        int frontPimple = 0;
        int sidePimple = 0;
        int frontBlackHead = 0;
        int sideBlackHead = 0;

        for (int index = 0; index < size; ++index) {
            AcneCapture.Stats capturedStats = (this.capturedFaces.get(index)).getStats();
            geaSum += capturedStats.getGeaGrade();
            if (index == 0) {
                frontPimple = capturedStats.getPimpleCount();
                frontBlackHead = capturedStats.getBlackheadCount();
            } else {
                sidePimple += capturedStats.getPimpleCount();
                sideBlackHead += capturedStats.getBlackheadCount();
            }
        }

        int gea = Math.round((float) geaSum / size);
        int pimple = Math.max(frontPimple, sidePimple);
        int blackHead = Math.max(frontBlackHead, sideBlackHead);
        return new AcneCapture.Stats(gea, blackHead, pimple, 0);
    }

    private void setTipPanelsVisible(boolean visible) {
        this.lightingPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.facePanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.faceInCirclePanel.setVisibility(!visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns to a clean capture state: it clears the flags, images, compare and tip views, both
     * capture lists and the reported ids, and resets resultIndex to 1. The camera restarts through
     * the surface callbacks when reopenAfterDetail is set, and through reopenCamera otherwise.
     */
    private void leaveDetailPage() {
        Log.d("AcneCameraCtrl", "leaveDetailPage start");
        YMKAcneCamEvent.setInCamera(true);
        this.savedToDiary = false;
        this.inDetailPage = false;
        this.surveyDone = false;
        this.analysisDone = false;
        Log.d("AcneCameraCtrl", "leaveDetailPage mDetailImage.setImageBitmap(null)  " + this.detailImage);
        this.detailImage.setImageBitmap((Bitmap) null);
        Log.d("AcneCameraCtrl", "leaveDetailPage mDetailImage.setVisibility(View.GONE);");
        this.detailImage.setVisibility(View.GONE);
        Log.d("AcneCameraCtrl", "leaveDetailPage compareView.release();  " + this.compareView);
        this.compareView.release();
        Log.d("AcneCameraCtrl", "leaveDetailPage compareView.setVisibility(View.GONE);");
        this.compareView.setVisibility(View.GONE);
        this.cancelCountdownAndResetHints();
        this.swipeView.setVisibility(View.GONE);
        this.switchPrevious.setVisibility(View.GONE);
        this.switchNext.setVisibility(View.GONE);
        this.setTipPanelsVisible(true);
        this.faceCenterRegion.setVisibility(View.VISIBLE);
        this.takePhotoAutoText.setVisibility(View.VISIBLE);
        this.cameraFacingButton.setVisibility(View.VISIBLE);
        this.tipPanel.setVisibility(View.GONE);
        this.productTitle.setVisibility(View.GONE);
        this.scorePanel.setVisibility(View.GONE);
        this.productPanel.setVisibility(View.GONE);
        this.saveToDiaryButton.setVisibility(View.GONE);
        this.compareButton.setVisibility(View.GONE);
        this.hideProductMenu();
        this.resetTipViews();
        LiveMakeupCtrl.setFrameSkipping(false);
        this.capturedFaces.clear();
        this.resultFaces.clear();
        this.resultIndex = 1;
        this.hideResultArrows();
        if (this.reopenAfterDetail) {
            this.reopenAfterDetail = false;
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

        this.reportedRoutineIds.clear();
        this.reportedProductIds.clear();
        this.detailStartTime = 0L;
        Log.d("AcneCameraCtrl", "leaveDetailPage end");
    }

    /**
     * Before the first capture the detect panels are blanked; after it they are hidden.
     */
    private void cancelCountdownAndResetHints() {
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            this.countdownTimer = null;
        }

        if (this.noFaceCaptured()) {
            this.resetDetectPanels();
        } else {
            this.setTipPanelsVisible(false);
        }

    }

    /**
     * Builds a new adapter on every call; detail mode attaches the snap helper, and list mode
     * detaches it by passing null.
     */
    private void setProductMenu(boolean detail) {
        this.productMenuAdapter = new ProductMenuAdapter(this.activity, this.products, detail, SkinCareDaily.Score.ACNE, this.productMenuListener, this.productFindStoreListener);
        this.productRecyclerView.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false));
        this.productRecyclerView.setAdapter(this.productMenuAdapter);
        if (detail) {
            this.recyclerSnapHelper.attachToRecyclerView(this.productRecyclerView);
        } else {
            this.recyclerSnapHelper.attachToRecyclerView((RecyclerView) null);
        }

    }

    /**
     * Empty or null URLs are ignored, so products without a link open nothing.
     */
    private void openWebPage(String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(this.activity, WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", url);
            this.activity.startActivity(intent);
        }
    }

    private void hideProductMenu() {
        this.bottomLeftContainer.setTranslationX(0.0F);
        this.backMenu.setVisibility(View.INVISIBLE);
        this.setProductMenu(false);
    }

    /**
     * Shifts the brand container right by f_40dp to make room for the back arrow; hideProductMenu
     * puts it back at 0.
     */
    private void showProductPanel() {
        float backMenuTranslationX = (float) ResourceUtils.getDimensionPixelSize(R.dimen.f_40dp);
        this.backMenu.setVisibility(View.VISIBLE);
        this.bottomLeftContainer.setTranslationX(backMenuTranslationX);
        this.setProductMenu(true);
    }

    private void hideResultArrows() {
        this.turnLeftArrow.setVisibility(View.GONE);
        this.turnRightArrow.setVisibility(View.GONE);
        this.turnLeftAnimation.setVisibility(View.GONE);
        this.turnRightAnimation.setVisibility(View.GONE);
    }

    /**
     * Skipped under low memory or when the folder has no frames. Otherwise the drawable becomes
     * the view's background and is started from a pre-draw listener that stays registered and
     * calls start before every draw.
     */
    public static void playFrameAnimation(final ImageView view, final String animationDir, boolean oneShot, int durationMillis) {
        if (LowMemoryRestriction.isLowMemory()) {
            return;
        }
        final AnimationDrawable animation = createAnimation(animationDir, oneShot, durationMillis);
        if (animation != null) {
            view.setBackground(animation);
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    animation.start();
                    return true;
                }
            });
        }
    }

    private static AnimationDrawable createAnimation(String dir, boolean oneShot, int durationMillis) {
        AnimationDrawable animationDrawable = new AnimationDrawable();
        animationDrawable.setOneShot(oneShot);
        List<Drawable> frameList = loadAnimationFrames(dir);
        if (CollectionUtils.isEmpty(frameList)) {
            return null;
        }
        for (Drawable frame : frameList) {
            animationDrawable.addFrame(frame, durationMillis);
        }

        return animationDrawable;
    }

    /**
     * Frames are ordered by Collections.sort on the File paths, which compares them as strings, so
     * 10.png sorts before 2.png; a missing or empty folder gives null.
     */
    private static List<Drawable> loadAnimationFrames(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            return null;
        } else if (file.listFiles().length <= 0) {
            return null;
        } else {
            List<File> fileList = Arrays.asList(file.listFiles());
            Collections.sort(fileList);
            List<Drawable> frameList = new ArrayList<Drawable>();

            for (File f : fileList) {
                Log.d("AcneCameraCtrl", "animation image path:" + f.getPath());
                frameList.add(Drawable.createFromPath(f.getPath()));
            }

            return frameList;
        }
    }

    /**
     * Stops a running frame animation, recycles every bitmap frame and detaches the callbacks
     * before dropping the background; backgrounds that are not frame animations are left alone.
     */
    private static void clearAnimationBackground(ImageView view) {
        Drawable background = view.getBackground();
        if (background instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) background;
            if (animationDrawable.isRunning()) {
                animationDrawable.setVisible(false, true);
                animationDrawable.stop();
            }

            for (int i = 0; i < animationDrawable.getNumberOfFrames(); ++i) {
                Drawable frame = animationDrawable.getFrame(i);
                if (frame instanceof BitmapDrawable) {
                    ((BitmapDrawable) frame).getBitmap().recycle();
                }

                frame.setCallback((Drawable.Callback) null);
            }

            animationDrawable.setCallback((Drawable.Callback) null);
            view.setBackground((Drawable) null);
        }

    }

    /**
     * true shows the right-hand arrow and plays frames from rightImageDir, and false shows the
     * left-hand ones from leftImageDir, looping at 200 ms per frame.
     */
    private void setFaceSideArrows(boolean left) {
        this.turnLeftArrow.setVisibility(left ? View.GONE : View.VISIBLE);
        this.turnRightArrow.setVisibility(left ? View.VISIBLE : View.GONE);
        this.turnLeftAnimation.setVisibility(left ? View.GONE : View.VISIBLE);
        this.turnRightAnimation.setVisibility(left ? View.VISIBLE : View.GONE);
        playFrameAnimation(left ? this.turnRightAnimation : this.turnLeftAnimation, left ? rightImageDir : leftImageDir, false, 200);
    }

    /**
     * GEA is the rounded mean across all results; for example, 2, 3 and 3 give 2.67, shown as 3.
     * The three counts come from the selected result only. Compare is offered only for a GEA of 2
     * or less and a country code other than US.
     */
    private void updateScoreViews() {
        int geaSum = 0;

        for (AcneCapture.Result result : this.resultFaces) {
            geaSum += result.getStats().getGeaGrade();
        }

        int gea = Math.round((float) geaSum / (float) this.resultFaces.size());
        AcneCapture.Stats stats = (this.resultFaces.get(this.resultIndex)).getStats();
        this.acneScoreViews[AcneDaily.Score.GEA.ordinal()].setGrade(gea);
        this.acneScoreViews[AcneDaily.Score.PIMPLE.ordinal()].setGrade(stats.getPimpleCount());
        this.acneScoreViews[AcneDaily.Score.BLACKHEAD.ordinal()].setGrade(stats.getBlackheadCount());
        this.acneScoreViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setGrade(stats.getPigmentedMarkCount());
        if (gea <= 2 && !CommonParams.getCountryCode().equalsIgnoreCase("US")) {
            this.compareButton.setVisibility(View.VISIBLE);
        } else {
            this.compareButton.setVisibility(View.GONE);
        }

    }

    private void setProductVisibleFlag(boolean isVisible) {
        productsVisible = isVisible;
    }

    /**
     * compareViewGroupHelper is built in enterDetailPage, so comparison works only from the detail
     * page.
     */
    private void showCompare() {
        YMKAcneDiagnosticEvent.of("compare").send();
        this.comparing = true;
        this.compareView.startCompare();
        this.compareView.setVisibility(View.VISIBLE);
        this.compareButton.setActivated(true);
        this.compareViewGroupHelper.hide();
        this.compareDisclaimer.setVisibility(View.VISIBLE);
    }

    private void hideCompare() {
        this.comparing = false;
        this.compareView.stopCompare();
        this.compareView.setVisibility(View.INVISIBLE);
        this.compareButton.setActivated(false);
        this.compareViewGroupHelper.show();
        // Arrows are recomputed after the group is shown again, so only the valid directions stay
        // visible.
        this.updateSwitchArrows();
        this.compareDisclaimer.setVisibility(View.GONE);
    }

    /**
     * Speaks only non-empty text that differs from the last spoken text, while the engine is idle
     * and once the tutorial has been shown; a request made while speaking is dropped, not queued.
     */
    private void speakText(String text) {
        if (!TextUtils.isEmpty(text) && !lastSpokenText.equalsIgnoreCase(text)
                && !this.tts.isSpeaking() && PreferenceHelper.isAcneTutorialShown()) {
            this.lastSpokenText = text;
            this.tts.speak(text, 0, null);
        }

    }

    /**
     * Called before the new capture is added, so 0, 1 and 2 existing captures log shots 1, 2 and
     * 3.
     */
    private void logAutoCapture() {
        if (this.noFaceCaptured()) {
            YMKAcneCamEvent.of("auto_captured_1").send();
        } else if (this.isOneFaceCaptured()) {
            YMKAcneCamEvent.of("auto_captured_2").send();
        } else if (this.isTwoFacesCaptured()) {
            YMKAcneCamEvent.of("auto_captured_3").send();
        }

    }

    /**
     * Logs each product and routine id at most once per showing, and only while the product panel
     * is visible.
     */
    private void logProductShown() {
        if (this.productPanel.getVisibility() == View.VISIBLE) {

            for (Product product : this.products) {
                if (!this.reportedProductIds.contains(product.getProductId())) {
                    YMKAcneDiagnosticEvent.of("product_show").productId(product.getProductId()).send();
                    this.reportedProductIds.add(product.getProductId());
                }

                if (!this.reportedRoutineIds.contains(product.getRoutineId())) {
                    YMKAcneDiagnosticEvent.of("product_routine_show").routineId(product.getRoutineId()).send();
                    this.reportedRoutineIds.add(product.getRoutineId());
                }
            }
        }

    }

    private static boolean handleBarrierTouch(View view, MotionEvent event, boolean barrier) {
        return true;
    }

    /**
     * Visible countdown that ends in one capture. onSkinCareCheck creates one per held pose and
     * cancels it when the pose is lost; its handler belongs to the UI thread that creates it.
     */
    class ShotAndCountdownTimer {
        private int remainingSeconds;
        private CountdownTask countdownTask;
        private final Handler handler = new Handler();

        public void cancel() {
            setProductVisibleFlag(false);
            if (this.countdownTask != null) {
                // The pending task's future fails with this class's CancellationException subtype.
                this.countdownTask.future.setException(new AcneCameraCtrl.ShotAndCountdownTimer.Exception());
                this.handler.removeCallbacks(this.countdownTask);
                this.countdownTask = null;
            }

            countdownText.setVisibility(View.GONE);
            takePhotoText.setVisibility(View.GONE);
            faceCenterRegion.setVisibility(inDetailPage ? View.GONE : View.VISIBLE);
        }

        /**
         * Cancels any previous task first, so at most one countdown task is pending at a time.
         */
        void start(int countDown) {
            this.cancel();
            this.remainingSeconds = countDown;
            this.countdownTask = new CountdownTask();
            this.countdownTask.start();
            faceCenterRegion.setVisibility(View.GONE);
        }

        /**
         * Marks the camera busy and disables orientation handling before the capture is requested
         * on the capture executor; startCamera clears the busy flag again.
         */
        ListenableFuture<Void> capture() {
            cameraBusy.set(true);
            orientationListener.disable();
            final SettableFuture<Void> result = SettableFuture.create();
            MakeupCamKernel.CAPTURE_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    captureImageFuture();
                }
            });
            return result;
        }

        private void showCountdown(CharSequence text, float textSize) {
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(text);
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            takePhotoText.setVisibility(View.VISIBLE);
        }

        /**
         * start(3) shows 3 at once, 2 after 666 ms and 1 after 1332 ms, and captures at about 1998
         * ms; a sound plays per tick only when the GPU benchmark preference is on.
         */
        class CountdownTask implements Runnable {
            final SettableFuture<Void> future = SettableFuture.create();

            public void start() {
                setProductVisibleFlag(true);
                this.run();
            }

            public void finish() {
                setProductVisibleFlag(false);
            }

            @Override
            public void run() {
                // Ticking continues only while the productsVisible flag is set; cancel clears it
                // and removes the posted callback.
                if (remainingSeconds > 0 && AcneCameraCtrl.this.isLoading()) {
                    showCountdown(String.valueOf(remainingSeconds), ResourceUtils.getDimension(new int[]{remainingSeconds > 0 ? R.dimen.t126dp : R.dimen.t47dp}));
                    handler.postDelayed(this, 666L);
                    if (useGpuBenchmark) {
                        cameraHelper.play(1);
                    }

                    --remainingSeconds;
                } else {
                    hideResultArrows();
                    countdownText.setText(null);
                    takePhotoText.setVisibility(View.GONE);
                    this.future.setFuture(capture());
                    this.finish();
                }
            }
        }

        /**
         * Logs an error each time it is created, which happens on every cancel of a pending task.
         */
        class Exception extends CancellationException {
            public Exception() {
                Log.e("AcneCameraCtrl", "ShotAndCountdownTimer#Exception");
            }
        }
    }

    /**
     * Queues camera open, close, switch and preview start on MakeupCamKernel.CAMERA_EXECUTOR. Each
     * call looks up the controller through a weak reference and does nothing when that reference
     * has been cleared.
     */
    private static class CameraCallbackHelper {
        private final Executor executor = MakeupCamKernel.CAMERA_EXECUTOR;
        private final WeakReference<AcneCameraCtrl> ctrlRef;

        CameraCallbackHelper(final AcneCameraCtrl ctrl) {
            this.ctrlRef = new WeakReference<>(ctrl);
        }

        /**
         * A failed startPreview releases the camera and clears the field, so a later startCamera
         * can open a new one.
         */
        void startPreview() {
            this.executor.execute(new Runnable() {
                @Override
                public void run() {
                    AcneCameraCtrl ctrl = ctrlRef.get();
                    if (ctrl != null && ctrl.camera != null) {
                        try {
                            ctrl.camera.startPreview();
                        } catch (Exception e) {
                            try {
                                ctrl.camera.release();
                            } catch (Exception ignored) {
                            }

                            ctrl.camera = null;
                        }

                    }
                }
            });
        }

        /**
         * Buttons are disabled at once on the caller's thread, and startCamera re-enables them on
         * success or when a camera is already open; frame skipping is then cleared on the UI
         * thread.
         */
        void openCamera() {
            AcneCameraCtrl ctrl = ctrlRef.get();
            if (ctrl != null) {
                ctrl.setButtonsVisible(false);
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ctrl.startCamera();
                        this.startPreviewCallbacksSafely();
                    }

                    private void startPreviewCallbacksSafely() {
                        ctrl.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LiveMakeupCtrl.setFrameSkipping(false);
                            }
                        });
                    }
                });
            }
        }

        void closeCamera() {
            AcneCameraCtrl ctrl = ctrlRef.get();
            if (ctrl != null) {
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ctrl.stopCamera();
                    }
                });
            }
        }

        void switchCamera() {
            AcneCameraCtrl ctrl = ctrlRef.get();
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
     * Callback of uiHandler whose views are looked up once at construction. With fps debugging
     * off, it handles nothing and returns false.
     */
    private class DebugInfoHandler implements Handler.Callback {
        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugLiveFps();
        private final TextView fpsText = (TextView) findView(R.id.cameraFpsTextView);
        private final TextView previewSizeText = (TextView) findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsText = (TextView) findView(R.id.estimatedFpsTextView);
        private final TextView bitRateText = (TextView) findView(R.id.videoBitRateTextView);
        private final TextView cpuText = (TextView) findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuText = (TextView) findView(R.id.gpuBenchmarkTextView);
        private final DecimalFormat fpsFormat;

        DebugInfoHandler() {
            // Fps values are formatted with one decimal and US symbols; for example, 24.46 is
            // shown as 24.5.
            this.fpsFormat = this.debugEnabled ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public boolean handleMessage(Message msg) {
            if (!this.debugEnabled) {
                return false;
            } else {
                switch (msg.what) {
                    case 1:
                        this.fpsText.setText("FPS : " + this.fpsFormat.format(msg.obj));
                        return true;
                    case 2:
                        this.previewSizeText.setText("Preview Size : " + msg.obj);
                        return true;
                    case 3:
                        this.estimatedFpsText.setText("Estimated FPS : " + this.fpsFormat.format(msg.obj));
                        return true;
                    case 4:
                        this.bitRateText.setText("Video Bit Rate : " + msg.obj);
                        return true;
                    case 5:
                        this.cpuText.setText("CPU Benchmark : " + msg.obj);
                        return true;
                    case 6:
                        this.gpuText.setText("GPU Benchmark : " + msg.obj);
                        return true;
                    default:
                        return false;
                }
            }
        }
    }

    /**
     * Attached to every applied effect; success forwards the request to an empty hook, and
     * failures are ignored.
     */
    private final class EffectCallback extends CallbackAdapter {
        private final Class<?> targetClass;

        EffectCallback(Class<?> targetClass) {
            this.targetClass = targetClass;
        }

        @Override   // CallbackAdapter
        public void onSuccess(Object result) {
            this.onEffectApplied((ApplyEffectCtrl.EffectRequest) result);
        }

        public void onEffectApplied(ApplyEffectCtrl.EffectRequest request) {
        }

        @Override
        public void onFailure(Throwable throwable) {
        }
    }

    /**
     * State 0 disables the panel and clears its label; 1, 2 and 3 show not good, ok and good with
     * selected/activated set to false/false, false/true and true/true. Any other value leaves the
     * panel enabled and the label unchanged.
     */
    private class DetectPanel {
        View panel;
        TextView label;

        DetectPanel(final int panelId, final int labelId) {
            this.panel = findView(panelId);
            this.label = (TextView) findView(labelId);
        }

        public void setState(final int state) {
            if (this.panel != null && this.label != null) {
                this.panel.setEnabled(true);
                if (state == 0) {
                    this.panel.setEnabled(false);
                    this.label.setText("");
                } else if (state == 1) {
                    this.panel.setSelected(false);
                    this.panel.setActivated(false);
                    this.label.setText(R.string.skin_care_detect_result_not_good);
                } else if (state == 2) {
                    this.panel.setSelected(false);
                    this.panel.setActivated(true);
                    this.label.setText(R.string.skin_care_detect_result_ok);
                } else if (state == 3) {
                    this.panel.setSelected(true);
                    this.panel.setActivated(true);
                    this.label.setText(R.string.skin_care_detect_result_good);
                }

            }
        }

        public void setVisibility(int visibility) {
            this.panel.setVisibility(visibility);
            this.label.setVisibility(visibility);
        }
    }

    /**
     * exitDetailOrCamera calls onClose to close the camera screen when back is pressed outside the
     * detail page.
     */
    interface ImageReadyListener {
        void onClose();
    }
}
