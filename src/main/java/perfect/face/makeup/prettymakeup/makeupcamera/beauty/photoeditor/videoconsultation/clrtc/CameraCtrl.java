/*
 * Runs the live-makeup camera screen of a video consultation. It opens the hardware camera on its
 * own handler thread, crops each NV21 preview frame to a 0.575 height/width ratio and passes it to
 * the makeup kernel for rendering. Consultation messages (try look, try SKU, try skin care) arrive
 * through the consultation UI and are answered with acks; they and the category bar choose which
 * makeup panel fragment is shown. Lifecycle, surface and screen callbacks set three flags, and the
 * camera opens only while all three are true. Camera work is posted to the camera thread in order,
 * while view updates go through the main-thread handler.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.GPUImage;
import com.cyberlink.clgpuimage.GPUImageRender;
import com.cyberlink.clgpuimage.OutputSizeListener;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.concurrent.CallbackAdapter;
import com.pf.common.concurrent.CallbackBinder;
import com.pf.common.debug.DebugTracer;
import com.pf.common.debug.NotAnError;
import com.pf.common.permission.PermissionUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraPreviewHelper;
import com.pf.makeupcam.camera.CaptureOptions;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.FocusManager;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.FunStickerTemplate;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.LiveDemoConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.render.RenderSettings;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.CloudBenchmarkUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.shop.CloudLookUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuActionListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.IntentExtras;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.RemoteModelLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.MessageHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.MessageService;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message.BaseMessage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message.GuidMessage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message.MakeupMessage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message.ProductMessage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.GpuBenchmarkActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraZoomView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.DeviceCapability2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveMakeupMenuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.MotionEventDispatcher;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraEyeShadowPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.LookEffectPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.PanelCallbacks;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationLookHowToUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

import ui.FrameSize;
import ui.InterceptableRelativeLayout;

public class CameraCtrl extends CameraController implements MessageService {
    /**
     * A single random id, made when the class is loaded and shared by every instance.
     */
    public static final UUID instanceId = UUID.randomUUID();
    /**
     * The display status last passed to animatePanel; animatePanel compares the requested status
     * with it to choose between a slide animation and a plain visibility change.
     */
    private PanelDisplayStatus panelStatus;
    private View panelContainer;
    private View bottomContainer;
    private LiveCategoryCtrl.LiveCategory selectedLiveCategory;
    /**
     * Set in chooseCameraSize: true when the selected preview size is exactly 640x480 or the
     * benchmark's estimated frame rate is negative.
     */
    private boolean isSmallPreview;
    /**
     * Result of the last preview-size selection. startCamera reads its uncropped previewSize for
     * the crop callback, so chooseCameraSize must run before that read.
     */
    private LiveMakeupBenchmark.LiveBenchmarkResult previewBenchmark;
    /**
     * Filter group installed on the camera view by applyFilters; it is rebuilt only when missing
     * or when the view holds some other filter.
     */
    private OutputSizeListener previewFilter;
    /**
     * Written from the renderer's output-size callback, so it is volatile; true only when both
     * reported sides are above zero.
     */
    private volatile boolean previewSizeValid;
    /**
     * Either ActiveCallPresenter or VideoConsultationUIControl, picked by useWebRtc. Messaging,
     * acks and several lifecycle events are handed on to it.
     */
    private VideoConsultBaseUI consultationUi;
    /**
     * Set on the main thread from postPreviewSize, after a camera has opened.
     */
    private boolean isWideAspect;
    /**
     * Number of effect applications under way, raised and lowered by callers of the two counter
     * methods; a drop below zero is only logged.
     */
    private int applyingEffectCount;
    private FocusAreaView focusArea;
    private CameraZoomView zoomView;
    private Display display;
    private BroadcastReceiver screenReceiver;
    /**
     * The open camera, or null. startCamera and stopCamera write it under this object's lock, and
     * a failed startPreview on the camera thread clears it too.
     */
    private Camera camera;
    private FocusManager focusManager;
    private int cameraId;
    private boolean meteringSupported;
    /**
     * Before an open this is the requested facing; once a camera opens, startCamera overwrites it
     * with the facing that camera reports.
     */
    private boolean isBackCamera;
    private MotionEventDispatcher gestureListener;
    private CameraPreviewHelper cameraController;
    private LiveMakeupPanel currentPanel;
    /**
     * screenOn, resumed and surfaceReady gate startCamera: it opens a camera only when all three
     * are true. onPause clears all three; onResume sets the first two.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    private int lastRotation = -1;
    /**
     * Consultation mode read in onResume and passed to the current panel and the category
     * controller.
     */
    private int consultationMode = 0;
    /**
     * Container whose fragment commitPanel replaces; the same id is searched in getPanelView.
     */
    private final int panelContainerId;
    private final boolean isDebugInfo;
    private final boolean isMirrored;
    /**
     * Together with selectedLiveCategory this lets initPanel skip rebuilding when the same tab and
     * category are asked for again.
     */
    private LiveCategoryCtrl.TabCategory selectedTabCategory;
    /**
     * Preview frame rate in frames per second. CameraUtils.setPreviewFpsRange receives it times
     * 1000, so 30 becomes 30000, the unit of the platform's fps ranges.
     */
    private int targetFps;
    /**
     * Installed on the category container; consumeTouch returns true, so every touch on that
     * container is consumed there.
     */
    private final View.OnTouchListener touchListener;
    /**
     * Attached to the camera view on the first preview frame of each camera and detached in
     * stopCamera.
     */
    private final GPUImageRender.FrameRateListener renderFrameRateListener;
    /**
     * Emits on the GL thread for each accepted preview frame after the first; the subscription
     * made in setupCameraParameters shows the camera view on its first item.
     */
    private final PublishSubject<Object> previewFrameSubject;
    /**
     * Starts as an already disposed value so onPause can dispose it before any camera has opened.
     */
    private io.reactivex.disposables.Disposable subscription;
    private boolean useLocation;
    /**
     * Work run once on the AsyncTask pool right after a camera has started, then reset to a no-op.
     */
    private Runnable pendingAction;
    private final BaseFragmentActivity activity;
    private final PhotoEditorHost panelRunner;
    private final View rootView;
    private final GPUImageCameraView cameraView;
    private final CameraHost host;
    private final boolean useWebRtc;
    /**
     * Main-looper handler whose callback drives the debug overlay for messages with what 1 to 6
     * and 8; runnables posted to it run normally and bypass the callback.
     */
    private final Handler uiHandler;
    private final LocationHelper locationHelper;
    private final View categoryContainer;
    final LiveCategoryCtrl categoryCtrl;
    /**
     * Every camera open, close, facing switch and frame-rate change is posted to this thread, so
     * they run one at a time in post order.
     */
    private final CameraCtrl.CameraHandlerThread cameraThread;
    /**
     * Makeup kernel bound to cameraView; getApplyEffectCtrl returns it, and it owns the
     * LiveMakeupCtrl that receives frames.
     */
    private final MakeupCamKernel previewSession;
    /**
     * Message listeners registered in onCreate; each acts only in onAck, and their onMessage
     * bodies are empty.
     */
    private final MessageHelper.MessageListener<GuidMessage> tryLookListener;
    private final MessageHelper.MessageListener<MakeupMessage> trySkuListener;
    private final MessageHelper.MessageListener<ProductMessage> trySkinCareListener;

    public CameraCtrl(BaseFragmentActivity callerActivityparam, PhotoEditorHost panelRunner, View rootView, GPUImageCameraView cameraView, CameraCtrl.CameraHost host, boolean useWebRtcParam) {
        this.panelContainerId = R.id.cameraPanelContainer;
        this.isDebugInfo = PreferenceHelper.isDebugInfoEnabled();
        this.isMirrored = PreferenceHelper.isMirrorEnabled();
        this.useLocation = QuickLaunchPreferenceHelper.isLocationEnabled();
        this.selectedTabCategory = LiveCategoryCtrl.TabCategory.LOOKS;
        // Starting frame rate taken from the consultation settings; the camera thread's
        // setPreferredFps may change it later.
        this.targetFps = VideoConsultationUIControl.QVI.Settings.fps;
        this.touchListener = (view, event) -> consumeTouch(view, event);
        // Reports render frame rates to the overlay, sampled down so the overlay is not flooded.
        this.renderFrameRateListener = new GPUImageRender.FrameRateListener() {
            private final boolean enabled;
            private final PublishSubject<Float> fpsSubject;
            private final io.reactivex.disposables.Disposable disposable;

            {
                // Decided once at construction; when false, every frame rate sample is dropped
                // before reaching the subject.
                this.enabled = TestConfigHelper.getInstance().isDebugLiveFps() || LiveDemoConfigHelper.getInstance().isShowFps();
                this.fpsSubject = PublishSubject.create();
                // Forward at most one FPS sample every 500 ms to the overlay.
                this.disposable = this.fpsSubject.sample(500L, TimeUnit.MILLISECONDS).subscribe((Consumer<Float>) fps -> this.onThrottledFps(fps), RxUtils.LOG_ERROR);
            }

            private void onThrottledFps(Float fps) throws Exception {
                // Ends as a what=1 message to uiHandler, shown as "FPS : x.x" when the overlay is
                // enabled.
                CameraCtrl.this.postFps(fps.floatValue());
            }

            @Override
            public void onFrameRate(float fps) {
                if (this.enabled) {
                    this.fpsSubject.onNext(fps);
                }

            }
        };
        // previewFrameSubject and subscription are paired: each camera start subscribes anew in
        // setupCameraParameters and onPause disposes it.
        this.previewFrameSubject = PublishSubject.create();
        this.subscription = io.reactivex.disposables.Disposables.disposed();
        this.pendingAction = Runnables.doNothing();
        // Try-look handler: puts the look guid on the activity intent, runs onNewIntent so the
        // panel reloads or a new panel is entered, then refreshes the consultation panel and
        // selects the LOOKS category.
        this.tryLookListener = new MessageHelper.MessageListener<GuidMessage>() {
            @Override
            public void onAck(GuidMessage baseMessage) {
                if (VideoConsultationUtility.isDebugLogEnabled()) {
                    Log.debug("YMK183912-0009", "onMessageReceived try look start");
                }
                // getCachedProduct may give null; applyProductBrand then leaves the cart widget
                // unchanged.
                QueryProductBySkuResponse queryProductBySkuResponse = VideoConsultationUtility.getInstance().getCachedProduct(baseMessage.guid);
                CameraCtrl.this.applyProductBrand(queryProductBySkuResponse);
                // The extras must be on the activity's intent before onNewIntent runs, because
                // onNewIntent and enterPanel read them from there.
                Intent intent = CameraCtrl.this.activity.getIntent();
                intent.putExtra("Guid", baseMessage.guid);
                intent.putExtra("IS_APPLY_EFFECT", true);
                CameraCtrl.this.activity.setIntent(intent);
                CameraCtrl.this.onNewIntent();
                if (VideoConsultationUtility.isDebugLogEnabled()) {
                    Log.debug("YMK183912-0009", "after onNewIntent");
                }

                CameraCtrl.this.consultationUi.refreshPanel();
                CameraCtrl.this.categoryCtrl.selectLiveCategory(LiveCategoryCtrl.LiveCategory.LOOKS);
                if (VideoConsultationUtility.isDebugLogEnabled()) {
                    Log.debug("YMK183912-0009", "onMessageReceived end");
                }

            }

            @Override
            public void onMessage(GuidMessage baseMessage) {
            }
        };
        // Try-SKU handler: applies only the first makeup entry of the message, through the same
        // intent-then-onNewIntent path as a look.
        this.trySkuListener = new MessageHelper.MessageListener<MakeupMessage>() {
            @Override
            public void onAck(MakeupMessage baseMessage) {
                if (VideoConsultationUtility.isDebugLogEnabled()) {
                    Log.debug("YMK183912-0009", "onMessageReceived try sku start");
                }

                // An empty list is answered with an error ack and nothing is applied.
                if (CollectionUtils.isEmpty(baseMessage.info.makeups)) {
                    VideoConsultationUtility.VideoConsultationLogger.warn("CameraCtrl", "mTrySkuMessageListener makeups is empty");
                    CameraCtrl.this.sendAck(MessageHelper.Error.TRY_SKU_MAKEUP_LIST_IS_EMPTY);
                } else {
                    // Only the first entry is used; any further entries in the list are ignored.
                    MakeupMessage.SkuMakeup rawSkuMakeup = baseMessage.info.makeups.get(0);
                    QueryProductBySkuResponse queryProductBySkuResponse = VideoConsultationUtility.getInstance().getCachedProduct(rawSkuMakeup.skuItemGuid);
                    CameraCtrl.this.applyProductBrand(queryProductBySkuResponse);
                    Intent intent = CameraCtrl.this.activity.getIntent();
                    intent.putExtra("SkuType", rawSkuMakeup.type);
                    intent.putExtra("SkuGuid", rawSkuMakeup.skuGuid);
                    // With an item guid or a pattern guid the SKU is applied with both extras;
                    // with neither, APPLY_NONE is set and both extras are removed so values left
                    // from an earlier message are not read again.
                    if (!TextUtils.isEmpty(rawSkuMakeup.skuItemGuid) || !TextUtils.isEmpty(rawSkuMakeup.patternGuid)) {
                        intent.putExtra("APPLY_NONE", false);
                        intent.putExtra("SkuItemGuid", rawSkuMakeup.skuItemGuid);
                        intent.putExtra("PatternGuid", rawSkuMakeup.patternGuid);
                        intent.putExtra("subPalette", rawSkuMakeup.subPalette);
                    } else {
                        intent.putExtra("APPLY_NONE", true);
                        intent.removeExtra("SkuItemGuid");
                        intent.removeExtra("PatternGuid");
                    }

                    CameraCtrl.this.onNewIntent();
                    if (VideoConsultationUtility.isDebugLogEnabled()) {
                        Log.debug("YMK183912-0009", "after onNewIntent");
                    }

                    CameraCtrl.this.consultationUi.refreshPanel();
                    // The category follows the SKU's feature type, so a lipstick message opens the
                    // category mapped from that type rather than LOOKS.
                    CameraCtrl.this.categoryCtrl.selectLiveCategory(LiveCategoryCtrl.LiveCategory.fromFeatureType(rawSkuMakeup.type));
                    if (VideoConsultationUtility.isDebugLogEnabled()) {
                        Log.debug("YMK183912-0009", "onMessageReceived try sku end");
                    }

                }
            }

            @Override
            public void onMessage(MakeupMessage baseMessage) {
            }
        };
        // Try-skin-care handler: records the product for skin care when it is cached, then opens
        // and selects the SKINCARE panel.
        this.trySkinCareListener = new MessageHelper.MessageListener<ProductMessage>() {
            @Override
            public void onAck(ProductMessage baseMessage) {
                if (VideoConsultationUtility.isDebugLogEnabled()) {
                    Log.debug("YMK183912-0009", "onMessageReceived try skin care start");
                }

                // A missing product id is answered with an error ack and no panel is opened.
                if (TextUtils.isEmpty(baseMessage.prodId)) {
                    VideoConsultationUtility.VideoConsultationLogger.warn("CameraCtrl", "mTrySkinCareMessageListener product id is empty");
                    CameraCtrl.this.sendAck(MessageHelper.Error.TRY_SKIN_CARE_PRODUCT_IS_EMPTY);
                } else {
                    QueryProductBySkuResponse queryProductBySkuResponse = VideoConsultationUtility.getInstance().getCachedProduct(baseMessage.prodId);
                    CameraCtrl.this.applyProductBrand(queryProductBySkuResponse);
                    // Without a cached product the skin care product is left as it was, but the
                    // SKINCARE panel is still opened.
                    if (queryProductBySkuResponse != null) {
                        MakeupCameraManager.getInstance().setSkinCareProduct(queryProductBySkuResponse.brandId, queryProductBySkuResponse.productId);
                    }
                    // When SKINCARE is already selected, initPanel takes its early branch and
                    // reloads the current panel instead of building a new one.
                    CameraCtrl.this.initPanel(LiveCategoryCtrl.LiveCategory.SKINCARE, null);
                    CameraCtrl.this.categoryCtrl.selectLiveCategory(LiveCategoryCtrl.LiveCategory.SKINCARE);
                    if (VideoConsultationUtility.isDebugLogEnabled()) {
                        Log.debug("YMK183912-0009", "onMessageReceived end");
                    }

                }
            }

            @Override
            public void onMessage(ProductMessage baseMessage) {
            }
        };
        // These fields are assigned before setupConsultationUi, which passes the activity and this
        // controller to the consultation UI.
        this.activity = callerActivityparam;
        this.panelRunner = panelRunner;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.host = host;
        this.useWebRtc = useWebRtcParam;
        this.setupConsultationUi();
        // FpsOverlayHandler looks up its text views in rootView when it is created, so rootView
        // has to be assigned first.
        this.uiHandler = new Handler(Looper.getMainLooper(), new CameraCtrl.FpsOverlayHandler());
        this.locationHelper = new LocationHelper(this.activity, null);
        this.categoryContainer = this.findView(R.id.liveCameraCategoryContainer);
        this.categoryCtrl = new LiveCategoryCtrl(this.categoryContainer, this, this.activity);
        // The thread starts inside its constructor, so posting camera work is possible from here
        // on.
        this.cameraThread = new CameraHandlerThread(this);
        // The kernel is specialised so each effect request is applied inside a plain Callable and
        // every applyEffect future gets an ApplyEffectCallback tagged with the requesting class.
        this.previewSession = new MakeupCamKernel(cameraView, RenderSettings.getDefault(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public Callable<ApplyEffectCtrl.EffectRequest> createApplyTask(final ApplyEffectCtrl.EffectRequest request) {
                return new Callable<ApplyEffectCtrl.EffectRequest>() {
                    public ApplyEffectCtrl.EffectRequest applyRequest() throws Exception {
                        request.apply();
                        return request;
                    }

                    @Override
                    public ApplyEffectCtrl.EffectRequest call() throws Exception {
                        return this.applyRequest();
                    }
                };
            }

            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectRequest> applyEffect(Class<?> clazz, ApplyEffectCtrl.EffectRequest request) {
                return CallbackBinder.addCallback(super.applyEffect(clazz, request), new CameraCtrl.ApplyEffectCallback(clazz));
            }
        };
        this.previewSession.getLiveMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugLiveFps());
        // A test orientation other than -1 takes priority; otherwise live mode forces detect mode
        // 0, and in every other case the kernel's own default is kept.
        if (TestConfigHelper.getInstance().getCameraOrientation() != -1) {
            this.previewSession.getLiveMakeupCtrl().setDetectMode(TestConfigHelper.getInstance().getCameraOrientation());
        } else if (ConsultationModeUnit.getInstance().isLiveMode()) {
            this.previewSession.getLiveMakeupCtrl().setDetectMode(0);
        }

        TestConfigHelper.CameraConfig cameraConfig = TestConfigHelper.getInstance().getCameraConfig();
        // With no test camera config, null is passed as the makeup parameters.
        this.previewSession.getLiveMakeupCtrl().setMakeupParams(cameraConfig != null ? cameraConfig.toMakeupParams() : null);
    }

    /**
     * Returns at once with a future that the capture listener completes later, with the capture
     * result or with an IllegalStateException.
     */
    public ListenableFuture<LiveMakeupCtrl.CaptureResult> requestCaptureResult() {
        final SettableFuture<LiveMakeupCtrl.CaptureResult> future = SettableFuture.create();
        // The capture runs on the kernel executor. A failed capture completes the future with an
        // exception.
        MakeupCamKernel.EXECUTOR.execute(() -> {
            this.fillCameraSettings(future);
        });
        return future;
    }

    private void fillCameraSettings(final SettableFuture<LiveMakeupCtrl.CaptureResult> future) {
        // The capture asks for the makeup, face info and settings of the current facing, and
        // records whether an eyebrow effect is applied.
        CaptureOptions.CaptureOptionsBuilder captureOptionsBuilder = (new CaptureOptions.CaptureOptionsBuilder()).backCamera(this.isBackCamera).includeMakeup(true).includeFaceInfo(true).includeSettings(true).eyebrowApplied(MakeupCameraManager.getInstance().isEffectApplied(BeautyMode.EYE_BROW));
        this.previewSession.getLiveMakeupCtrl().capture(captureOptionsBuilder.build(), null, new LiveMakeupCtrl.CaptureListener() {
            @Override
            public void onFailed() {
                future.setException(new IllegalStateException("capture failed"));
            }

            @Override
            public void onCaptured(LiveMakeupCtrl.CaptureResult cameraSettingsParam) {
                future.set(cameraSettingsParam);
            }
        });
    }

    /**
     * The return type is inferred from the assignment, so callers get any View subtype without a
     * cast, and a wrong target type fails only when the value is used.
     */
    private <V extends View> V findView(int id) {
        return this.rootView.findViewById(id);
    }

    /**
     * host may be null; CameraHost's default onCameraUnavailable calls onExit.
     */
    private void notifyHost() {
        if (this.host != null) {
            this.host.onCameraUnavailable();
        }

    }

    void resetPanel() {
        if (this.currentPanel != null) {
            this.currentPanel.reset();
        }

    }

    /**
     * Reads SkuType and SkuGuid from the activity's intent and maps the type to a BeautyMode. If
     * the current panel already shows that mode it is reloaded; otherwise a custom panel is closed
     * first and the new panel entered once it has closed, or the new panel is entered at once.
     * Without extras the mode stays UNDEFINED.
     */
    @Override
    public void onNewIntent() {
        String intentSkuType = "";
        String intentSkuGuid = "";
        BeautyMode interestedLiveCategory = BeautyMode.UNDEFINED;
        Intent intent = this.activity.getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            intentSkuType = extras.getString("SkuType", "");
            intentSkuGuid = extras.getString("SkuGuid", "");
            interestedLiveCategory = BeautyMode.valueOfDeepLinkType(intentSkuType);
        }

        Bundle fragmentExtra = new Bundle();
        // This flag tells the panel built next that it was created from onNewIntent.
        fragmentExtra.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);
        if (this.currentPanel != null && this.currentPanel.getBeautyMode() == interestedLiveCategory) {
            this.currentPanel.reload();
        } else {
            final Bundle fragmentExtraFinal = fragmentExtra;
            final BeautyMode interestedLiveCategoryFinal = interestedLiveCategory;
            final String intentSkuGuidFinal = intentSkuGuid;
            if (this.hasCustomPanel()) {
                // Enter the requested panel only after the current custom panel has closed.
                ((CameraBasePanel) this.currentPanel).setOnEnterRunnable(new Runnable() {
                    @Override
                    public void run() {
                        CameraCtrl.this.hideInterceptors();
                        CameraCtrl.this.enterPanel(interestedLiveCategoryFinal, intentSkuGuidFinal, fragmentExtraFinal);
                    }
                });
                ((CameraBasePanel) this.currentPanel).performCloseAction();
            } else {
                this.enterPanel(interestedLiveCategory, intentSkuGuid, fragmentExtra);
            }

        }
    }

    /**
     * Works out the live category from the mode, the intent, the subType extra and the SKU guid,
     * selects it in the category bar, then builds its panel.
     */
    private void enterPanel(BeautyMode interestedLiveCategory, String intentSkuGuid, Bundle fragmentExtra) {
        if (VideoConsultationUtility.isDebugLogEnabled()) {
            Log.debug("YMK183912-0009", "enterPanel");
        }

        String intentSkuSubType = IntentExtras.getIntentStringOrDefault(this.activity, "subType", "");
        LiveCategoryCtrl.LiveCategory category = LiveCategoryCtrl.LiveCategory.fromIntent(interestedLiveCategory, this.activity.getIntent(), intentSkuSubType, intentSkuGuid);
        this.categoryCtrl.selectLiveCategory(category);
        this.initPanel(category, fragmentExtra);
    }

    /**
     * Order matters: cameraController must exist before setupViews builds FocusManager with it,
     * and setupViews must run before setupCameraListeners, which uses focusArea, gestureListener
     * and focusManager.
     */
    @Override
    public void onCreate() {
        Log.error("CameraCtrl", "Create");
        // Kept for applyDisplayOrientation and for the screen aspect read by each
        // CropPreviewCallback.
        this.display = this.activity.getWindowManager().getDefaultDisplay();
        this.cameraController = new CameraPreviewHelper(this.activity);
        RemoteModelLoader.loadModel();
        this.setupViews();
        this.setupCameraListeners();
        this.registerScreenReceiver();
        this.checkQuickLaunch();
        CameraUtils.init(this.activity);
        Log.debug("CameraCtrl", "setIntentFromCamera to false");
        StatusManager.getCurrent().setIntentFromCamera(false);
        StatusManager.getCurrent().setIntentFromDeepLink(false);
        // Clears shared selection state so nothing chosen on an earlier screen carries into this
        // one.
        StatusManager.getCurrent().setSelectedItems(Collections.emptyList());
        LiveMakeupData.clearCurrent();
        this.getApplyEffectCtrl().getLiveMakeupCtrl().setFocusManager(this.focusManager);
        this.getApplyEffectCtrl().getLiveMakeupCtrl().setOptions(false, false, false, false);
        // Replaces the CENTER_INSIDE scale type given when the kernel was built.
        this.cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        this.cameraView.setZOrderMediaOverlay(true);
        // Listeners are added to the consultation UI, which must already exist; the constructor
        // creates it.
        this.addListener(GuidMessage.class, this.tryLookListener);
        this.addListener(MakeupMessage.class, this.trySkuListener);
        this.addListener(ProductMessage.class, this.trySkinCareListener);
    }

    private void setupConsultationUi() {
        this.consultationUi = this.useWebRtc ? new ActiveCallPresenter(this.activity, this) : new VideoConsultationUIControl(this.activity, this);
        this.consultationUi.initialize();
    }

    @Override
    public void onStart() {
        Log.error("CameraCtrl", "Start");
        this.focusArea.start();
        this.consultationUi.onStart();
    }

    /**
     * When the consultation UI asks to skip, none of the flags are set, so no camera is opened by
     * this resume.
     */
    @Override
    public void onResume() {
        Log.error("CameraCtrl", "Resume");
        if (this.consultationUi != null && this.consultationUi.shouldSkipResume()) {
            return;
        }

        Intent intent = this.activity.getIntent();
        // The START_AS_VIDEO extra is dropped so a later resume does not see it again.
        if (intent.getBooleanExtra("START_AS_VIDEO", false)) {
            intent.removeExtra("START_AS_VIDEO");
        }

        LiveMakeupCtrl.setFocusLocked(false);
        this.screenOn.set(true);
        this.resumed.set(true);
        this.getApplyEffectCtrl().getLiveMakeupCtrl().onResume();
        // With the surface already there the open is posted now; otherwise the view is hidden and
        // surfaceCreated opens the camera, since it will find screenOn and resumed set just above.
        if (this.surfaceReady.get()) {
            this.cameraThread.openCamera();
        } else {
            this.setCameraVisible(false);
            this.cameraView.setVisibility(View.INVISIBLE);
            this.cameraView.setVisibility(View.VISIBLE);
        }

        // Location tracking runs only between resume and pause, and only when enabled in the
        // quick-launch preferences.
        if (this.useLocation) {
            this.locationHelper.setEnabled(true);
        }

        this.consultationMode = ConsultationModeUnit.getInstance().getConsultationMode();
        this.notifyPanelFps(this.consultationMode);
        this.consultationUi.onResume();
    }

    /**
     * The close is posted to the camera thread; the flags are cleared here so a later startCamera
     * on that thread finds the preview not ready.
     */
    @Override
    public void onPause() {
        Log.error("CameraCtrl", "Pause");
        this.consultationUi.onPause();
        this.locationHelper.setEnabled(false);
        this.cameraThread.closeCamera();
        this.screenOn.set(false);
        this.resumed.set(false);
        this.surfaceReady.set(false);
        this.zoomView.setCamera(null);
        this.setCameraVisible(false);
        this.getApplyEffectCtrl().getLiveMakeupCtrl().stopRendering();
        this.getApplyEffectCtrl().getLiveMakeupCtrl().onPause();
        // Drops the first-frame subscription so a frame arriving after pause does not show the
        // camera view.
        this.subscription.dispose();
    }

    @Override
    public void onStop() {
        Log.error("CameraCtrl", "Stop");
        this.focusArea.stop();
    }

    /**
     * The camera thread quits here, after the work already posted to it, such as a close, has run.
     */
    @Override
    public void onDestroy() {
        Log.error("CameraCtrl", "Destroy");
        // Listeners added in onCreate are removed through the consultation UI before that UI is
        // destroyed at the end of this method.
        this.removeListener(GuidMessage.class, this.tryLookListener);
        this.removeListener(MakeupMessage.class, this.trySkuListener);
        this.cameraThread.quitSafely();
        // Matches registerScreenReceiver in onCreate; a second call would throw, since a receiver
        // can be unregistered once.
        this.activity.unregisterReceiver(this.screenReceiver);
        this.cameraController.release();
        this.getApplyEffectCtrl().getLiveMakeupCtrl().release();
        this.consultationUi.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This consumes volume up, volume down and camera keys. It consumes back
        // only while focus is locked.
        return keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_CAMERA ? keyCode == KeyEvent.KEYCODE_BACK && LiveMakeupCtrl.isFocusLocked() : true;
    }

    /**
     * Returns false when the consultation UI or the current panel handled back; otherwise true,
     * unless the current panel is a custom one that reports it cannot close.
     */
    @Override
    public boolean onBackPressed() {
        if (this.consultationUi.onBackPressed()) {
            return false;
        } else if (this.currentPanel != null && this.currentPanel.onBackPressed()) {
            return false;
        } else {
            return !this.hasCustomPanel() || ((CameraBasePanel) this.currentPanel).canClose();
        }
    }

    /**
     * surfaceReady is set only while the screen is on and the screen is resumed; either way the
     * consultation UI is told about the surface on the kernel executor.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.error("CameraCtrl", "surfaceCreated");
        if (this.screenOn.get() && this.resumed.get()) {
            this.surfaceReady.set(true);
            this.cameraThread.openCamera();
        }

        MakeupCamKernel.EXECUTOR.execute(() -> {
            this.onSurfaceReady();
        });
    }

    private void onSurfaceReady() {
        this.consultationUi.onSurfaceCreated();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.error("CameraCtrl", "surfaceChanged");
    }

    /**
     * Clearing surfaceReady first makes any open still queued on the camera thread find the
     * preview not ready.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.error("CameraCtrl", "surfaceDestroyed");
        this.surfaceReady.set(false);
        this.cameraThread.closeCamera();
        this.setCameraVisible(false);
    }

    /**
     * Shows or hides the camera preview through alpha, leaving the view's visibility as it is.
     */
    private void setCameraVisible(boolean visible) {
        if (visible) {
            this.cameraView.setAlpha(1.0F);
        } else {
            this.cameraView.setAlpha(0.0F);
        }

    }

    /**
     * Looks up the focus and zoom overlays and wires them to a new FocusManager and gesture
     * dispatcher; category selections from the bar are routed to showTabCategory or initPanel.
     */
    private void setupViews() {
        this.focusArea = (FocusAreaView) this.findView(R.id.focusAreaView);
        this.zoomView = (CameraZoomView) this.findView(R.id.cameraZoomView);
        this.focusManager = new FocusManager(this.cameraController, this.focusArea);
        this.gestureListener = new MotionEventDispatcher(this.activity, this.focusManager, this.zoomView, null);
        this.categoryCtrl.setCategorySelectionListener(new LiveCategoryCtrl.CategoryListener() {
            @Override
            public void onTabCategorySelected(LiveCategoryCtrl.TabCategory tabCategory) {
                CameraCtrl.this.showTabCategory(tabCategory);
            }

            @Override
            public void onLiveCategorySelected(LiveCategoryCtrl.LiveCategory liveCategory) {
                CameraCtrl.this.initPanel(liveCategory, null);
            }
        });
        this.panelContainer = this.findView(R.id.cameraPanelContainer);
        this.bottomContainer = this.findView(R.id.bottomContainer);
        // Resets the shared selected-look and how-to guids to empty so a new session starts with
        // none chosen.
        CloudLookUnit.setSelectedGuid("");
        ConsultationLookHowToUnit.setHowToGuid("");
        if (TestConfigHelper.getInstance().isDebugLiveFps()) {
            this.findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Hides the bottom container, then opens panels for the valid feature types: none opens
     * nothing, one opens that panel directly, more fill the category bar and open LOOKS when
     * present, else the first provided category.
     */
    void setupMakeupPanel() {
        VideoConsultationUtility.VideoConsultationLogger.debug("CameraCtrl", "[setupMakeupPanel] by productPanelTypeHelper productTypeEnumSet: " + VideoConsultationUtility.getInstance().productTypeHelper.getProductTypes());
        if (this.consultationUi != null) {
            VideoConsultationUtility.VideoConsultationLogger.debug("CameraCtrl", "[setupMakeupPanel] isBa=" + this.consultationUi.isBa() + " isInTeachMode=" + this.consultationUi.isInTeachMode() + " isPreviewMode=" + this.consultationUi.isPreviewMode());
        }

        List<LiveCategoryCtrl.LiveCategory> validFeatureTypeList = VideoConsultationUtility.getInstance().getValidFeatureTypes();
        this.hideBottomContainer();
        if (!validFeatureTypeList.isEmpty()) {
            if (validFeatureTypeList.size() == 1) {
                this.initPanel(validFeatureTypeList.get(0), null);
            } else {
                this.removeBottomExtras();
                this.categoryCtrl.setLiveCategories(validFeatureTypeList);
                if (validFeatureTypeList.contains(LiveCategoryCtrl.LiveCategory.LOOKS)) {
                    this.initPanel(LiveCategoryCtrl.LiveCategory.LOOKS, null);
                    this.categoryCtrl.selectLiveCategory(LiveCategoryCtrl.LiveCategory.LOOKS);
                } else {
                    LiveCategoryCtrl.LiveCategory featureItem;
                    // A null first provided category becomes NONE, which initPanel records as
                    // selected without building a panel.
                    if (VideoConsultationUtility.getInstance().getProvidedCategories().get(0) != null) {
                        featureItem = VideoConsultationUtility.getInstance().getProvidedCategories().get(0);
                    } else {
                        featureItem = LiveCategoryCtrl.LiveCategory.NONE;
                    }

                    // The chosen category is added to the shared selected-features collection.
                    VideoConsultationUtility.getInstance().getSelectedFeatures().add(featureItem);
                    this.initPanel(featureItem, null);
                    this.categoryCtrl.selectLiveCategory(featureItem);
                }

            }
        }
    }

    /**
     * Undoes the two extras hideBottomContainer puts on the activity's intent.
     */
    void removeBottomExtras() {
        this.activity.getIntent().removeExtra("WITHOUT_BOTTOM_CONTAINER");
        this.activity.getIntent().removeExtra("WITHOUT_BOTTOM_CONTAINER_ENTER");
    }

    void hideBottomContainer() {
        if (this.bottomContainer != null) {
            this.bottomContainer.setVisibility(View.GONE);
        }

        // The extras go on the activity's intent so code reading it later also sees that the
        // bottom container is hidden.
        this.activity.getIntent().putExtra("WITHOUT_BOTTOM_CONTAINER", true);
        this.activity.getIntent().putExtra("WITHOUT_BOTTOM_CONTAINER_ENTER", true);
    }

    /**
     * MAKEUP shows the category bar's menu panel; EFFECTS and LOOKS go through initPanel, which
     * already records the tab. selectedTabCategory is then set for every case, MAKEUP included.
     */
    private void showTabCategory(LiveCategoryCtrl.TabCategory tabCategory) {
        switch (tabCategory) {
            case MAKEUP:
                LiveMakeupMenuPanel menuPanel = this.categoryCtrl.getMenuPanel();
                menuPanel.setCategories(VideoConsultationUtility.getInstance().getProvidedCategories());
                this.replacePanel(menuPanel);
                // panelStatus is set to OPEN before animatePanel(OPEN), so animatePanel takes its
                // same-status branch and shows the menu panel without the slide animation.
                this.panelStatus = PanelDisplayStatus.OPEN;
                this.animatePanel(this.panelStatus);
                break;
            case EFFECTS:
                this.initPanel(LiveCategoryCtrl.LiveCategory.EFFECTS, null);
                break;
            case LOOKS:
                this.initPanel(LiveCategoryCtrl.LiveCategory.LOOKS, null);
                break;
            default:
                break;
        }

        this.selectedTabCategory = tabCategory;
    }

    /**
     * Builds and swaps in a new panel only when the tab or live category differs from the current
     * ones. For example, asking for LOOKS while LOOKS is shown only passes the extras to the
     * current panel, and reloads it only for SKINCARE. NONE is recorded but builds no panel.
     */
    private void initPanel(LiveCategoryCtrl.LiveCategory liveCategory, Bundle fragmentExtra) {
        Log.debug("CameraCtrl", "initPanel", new NotAnError());
        VideoConsultationUtility.VideoConsultationLogger.debug("CameraCtrl", "[initPanel] by liveCategory=" + liveCategory + ", liveCategory.getTabCategory(): " + liveCategory.getTabCategory() + ", fragmentExtra=" + fragmentExtra);
        Log.debug("CameraCtrl", "selectedLiveCategory: " + this.selectedLiveCategory + ", selectedTabCategory: " + this.selectedTabCategory);
        LiveCategoryCtrl.TabCategory tabCategory = liveCategory.getTabCategory();
        if (tabCategory != this.selectedTabCategory || liveCategory != this.selectedLiveCategory) {
            this.selectedLiveCategory = liveCategory;
            this.selectedTabCategory = tabCategory;
            if (this.selectedLiveCategory != LiveCategoryCtrl.LiveCategory.NONE) {
                // Interception is switched off on every interceptable layout outside the category
                // container before the new panel goes in.
                this.setInterceptors(false);
                LiveMakeupPanel newPanel = this.categoryCtrl.createPanel(this.selectedLiveCategory, false);
                newPanel.setExtras(fragmentExtra);
                Log.debug("CameraCtrl", "initPanel, newPanel: " + newPanel);
                this.replacePanel(newPanel);
                // NONE makes animatePanel only record the status, so a new panel appears without
                // the slide animation.
                this.panelStatus = PanelDisplayStatus.NONE;
                this.animatePanel(this.panelStatus);
                if (!(newPanel instanceof LookEffectPanel)) {
                    this.showHint(false);
                }
            }

            // The eye shadow panel is redrawn 550 ms later, after the posted fragment commit has
            // had time to run.
            if (this.selectedLiveCategory == LiveCategoryCtrl.LiveCategory.EYE_SHADOW) {
                Globals.postDelayed(() -> {
                    this.invalidatePanel();
                }, 550L);
            }

        } else if (this.currentPanel != null) {
            this.currentPanel.setExtras(fragmentExtra);
            VideoConsultationUtility.VideoConsultationLogger.debug("CameraCtrl", "[initPanel] early returned");
            if (liveCategory == LiveCategoryCtrl.LiveCategory.SKINCARE) {
                this.currentPanel.reload();
            }

        }
    }

    private void invalidatePanel() {
        if (this.panelContainer != null) {
            this.panelContainer.invalidate();
        }

    }

    private void hideInterceptors() {
        this.setInterceptors(false);
    }

    /**
     * Walks rootView with ViewGroupHelper, leaving out categoryContainer, and sets interception on
     * each InterceptableRelativeLayout it visits.
     */
    private void setInterceptors(final boolean intercepted) {
        ViewGroupHelper.ViewVisitor visitor = new ViewGroupHelper.ViewVisitor() {
            @Override
            public void set(View view) {
                if (view instanceof InterceptableRelativeLayout) {
                    ((InterceptableRelativeLayout) view).setIntercepted(intercepted);
                }

            }
        };
        ViewGroupHelper.excluding(this.rootView, new Object[]{this.categoryContainer}).apply(new ViewGroupHelper.ViewVisitor[]{visitor});
    }

    /**
     * Keeps the screen on while the preview shows, receives the surface callbacks, routes gestures
     * on the focus area to the dispatcher, and unlocks focus whenever the focus manager resets.
     */
    private void setupCameraListeners() {
        this.cameraView.setKeepScreenOn(true);
        this.cameraView.getHolder().addCallback(this);
        this.focusArea.setOnTouchListener(this.gestureListener);
        this.categoryContainer.setOnTouchListener(this.touchListener);
        this.focusManager.setFocusListener(new FocusManager.FocusListener() {
            @Override
            public void onFocusFail() {
            }

            @Override
            public void onFocusStart(PointF point) {
            }

            @Override
            public void onFocusReset() {
                LiveMakeupCtrl.setFocusLocked(false);
            }

            @Override
            public void onFocusSuccess() {
            }
        });
        this.activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Screen off clears screenOn; screen on sets both screenOn and surfaceReady, so a later open
     * can pass startCamera's check without a fresh surfaceCreated.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        this.activity.registerReceiver(this.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    CameraCtrl.this.screenOn.set(false);
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    CameraCtrl.this.screenOn.set(true);
                    CameraCtrl.this.surfaceReady.set(true);
                }

                Log.error("isScreenOn", String.valueOf(CameraCtrl.this.screenOn.get()));
            }
        }, filter);
    }

    /**
     * Reloads the location setting before the benchmark, since it may have changed since the
     * constructor read it.
     */
    private void checkQuickLaunch() {
        this.useLocation = QuickLaunchPreferenceHelper.isLocationEnabled();
        this.runQuickLaunchBenchmark();
    }

    /**
     * Runs only with every required permission. Once a benchmark is stored it just refreshes the
     * low-end flag; otherwise a cloud result, when present, is estimated for both facings and
     * saved. For a 1080x1920 result the screen area is 2,073,600. With no cloud result nothing is
     * marked done, so a later call tries again.
     */
    @Override
    public void runQuickLaunchBenchmark() {
        if (this.hasPermissions()) {
            if (QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.isBenchmarkDone()) {
                DeviceCapability2.updateLowEndFlag();
            } else {
                CloudBenchmarkUnit.BenchmarkResult benchmarkResult = CloudBenchmarkUnit.getResult2();
                if (benchmarkResult != null) {
                    QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setSource(benchmarkResult.source);
                    CloudBenchmarkUnit.DeviceBenchmark deviceBenchmark = benchmarkResult.model;
                    FrameSize frameSize = new FrameSize(deviceBenchmark.res_width, deviceBenchmark.res_height);
                    float screenSize = frameSize.getWidth() * frameSize.getHeight();
                    LiveMakeupBenchmark.LiveBenchmarkResult frontResult = CameraUtils.estimateBenchmark(1, deviceBenchmark.fps, screenSize);
                    LiveMakeupBenchmark.LiveBenchmarkResult backResult = CameraUtils.estimateBenchmark(0, deviceBenchmark.fps, screenSize);
                    saveBenchmarkResult((new GpuBenchmarkActivity.BenchmarkResult.Builder()).setFrameSize(frameSize).setCpuFps(deviceBenchmark.cpu_fps).setGpuFps(deviceBenchmark.fps).setFrontLevel(CameraUtils.formatBenchmark(frontResult)).setBackLevel(CameraUtils.formatBenchmark(backResult)).build());
                    QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setPreviewSize(frameSize);
                    QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.markBenchmarkDone();
                }
            }
        }
    }

    /**
     * Runs on the camera thread from doRequestResolution: the view is hidden on the UI thread, the
     * camera and rendering are stopped, and the camera is started again at the given frame rate.
     */
    private void reopenCamera(float fps) {
        Log.error("CameraCtrl", "reopenCamera:" + fps);
        this.activity.runOnUiThread(() -> {
            this.hideCameraView();
        });
        this.stopCamera();
        if (this.getApplyEffectCtrl().getLiveMakeupCtrl() != null) {
            this.getApplyEffectCtrl().getLiveMakeupCtrl().stopRendering();
        }

        this.startCamera(fps);
    }

    private void hideCameraView() {
        this.setCameraVisible(false);
    }

    /**
     * The focus lock doubles as a guard: the flip is posted only when the lock moves from false to
     * true, and openCamera clears it on the UI thread once the flipped camera is open.
     */
    void refreshFocus() {
        if (LiveMakeupCtrl.compareAndSetFocusLocked(false, true)) {
            this.cameraThread.switchFacing();
        }

    }

    /**
     * Runs on the camera thread. The flip itself is posted through Globals, and toggleCameraFacing
     * then posts a new open back to the camera thread.
     */
    private void changeCameraFacing() {
        Log.error("CameraCtrl", "changeCameraFacing");
        this.activity.runOnUiThread(() -> {
            this.hideCameraViewAfterFlip();
        });
        this.stopCamera();
        if (this.getApplyEffectCtrl().getLiveMakeupCtrl() != null) {
            this.getApplyEffectCtrl().getLiveMakeupCtrl().stopRendering();
        }

        Globals.post(() -> {
            this.toggleCameraFacing();
        });
    }

    private void hideCameraViewAfterFlip() {
        this.setCameraVisible(false);
    }

    private void toggleCameraFacing() {
        // Flipping isBackCamera before the open makes startCamera pick the other camera id.
        this.isBackCamera = !this.isBackCamera;
        this.cameraThread.openCamera();
    }

    /**
     * Camera, storage and audio permissions; hasPermissions and the quick-launch benchmark require
     * all three.
     */
    public static Collection<String> getRequiredPermissions() {
        Collection<String> p = new ArrayList<>();
        p.add(Manifest.permission.CAMERA);
        p.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        p.add(Manifest.permission.RECORD_AUDIO);
        return p;
    }

    @Override
    public boolean hasPermissions() {
        return PermissionUtils.hasPermissions(this.activity, getRequiredPermissions());
    }

    /**
     * On the first call this also marks the location request as made, so later calls add fine
     * location only while location is enabled.
     */
    public static Collection<String> getOptionalPermissions() {
        Collection<String> p = new ArrayList<>();
        if (PreferenceHelper.isFirstLocationRequest()) {
            PreferenceHelper.markLocationRequested();
            p.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else if (QuickLaunchPreferenceHelper.isLocationEnabled()) {
            p.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        return p;
    }

    /**
     * Enables location only when fine location was among the requested permissions and is now
     * granted; any throwable from the check is ignored.
     */
    public static void onPermissionGranted(Context context, PermissionUtils permissionUtils) {
        if (permissionUtils.permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    QuickLaunchPreferenceHelper.setLocationEnabled(true);
                }
            } catch (Throwable ignored) {
            }

        }
    }

    /**
     * Stores the frame size, CPU and GPU rates and the per-facing levels, then refreshes the
     * low-end flag from the stored values.
     */
    private static void saveBenchmarkResult(GpuBenchmarkActivity.BenchmarkResult result) {
        QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setBenchmark(result.frameSize, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setFrontCameraBenchmark(result.frontLevel);
        QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setBackCameraBenchmark(result.backLevel);
        DeviceCapability2.updateLowEndFlag();
    }

    /**
     * Message what=1; stopCamera posts -1, which an enabled overlay shows as "FPS : -1.0".
     */
    private void postFps(float fps) {
        this.uiHandler.obtainMessage(1, Float.valueOf(fps)).sendToTarget();
    }

    void startCameraThread() {
        this.cameraThread.openCamera();
    }

    /**
     * Synchronised with stopCamera and called on the camera thread. It does nothing when a camera
     * is already open or any gate flag is false. Otherwise it opens the camera, picks and posts
     * the preview size, sets metering, orientation and focus, installs the crop callback and posts
     * the UI-side setup that starts the preview.
     */
    private synchronized void startCamera(float fps) {
        boolean canStartPreview = this.surfaceReady.get() && this.screenOn.get() && this.resumed.get();
        if (this.camera == null && canStartPreview) {
            Log.error("CameraCtrl", "startCamera:" + fps);

            try {
                // CameraUtils.getCameraId gets 0 for a back camera and 1 for a front one.
                this.cameraId = CameraUtils.getCameraId(this.isBackCamera ? 0 : 1);

                try {
                    // A failed open releases whatever was opened, shows the permission warning,
                    // tells the host the camera is unavailable and returns without a camera.
                    this.camera = Camera.open(this.cameraId);
                } catch (Exception openException) {
                    try {
                        if (this.camera != null) {
                            this.camera.release();
                        }
                    } catch (Exception ignored) {
                    }

                    this.camera = null;
                    boolean permissionProtect = PackageUtils.isInstalled(Globals.getContext(), "com.huawei.pmplus") || PackageUtils.isInstalled(Globals.getContext(), "com.lbe.security.miui") || "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
                    if (!permissionProtect && !"HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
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

                    this.notifyHost();
                    return;
                }

                // The facing is re-read from the opened id, so isBackCamera matches the camera
                // actually in use.
                this.isBackCamera = CameraUtils.getCameraFacing(this.cameraId) == 0;
                Log.debug("CameraCtrl", "isCameraFacingBack=" + String.valueOf(this.isBackCamera));
                // chooseCameraSize writes its own parameters to the camera first; the parameters
                // read next therefore already hold the chosen size, format and frame rate.
                Camera.Size previewSize = this.chooseCameraSize(fps);
                this.postPreviewSize(previewSize);
                final Camera.Parameters parameters = this.camera.getParameters();
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    // A null list lets the camera pick its own metering areas; meteringSupported
                    // records whether the camera reports any metering areas.
                    parameters.setMeteringAreas(null);
                    this.meteringSupported = true;
                } else {
                    this.meteringSupported = false;
                }

                this.applyDisplayOrientation();
                // Continuous focus is used only when the demo config enables it, and this
                // overrides the focus mode chosen in chooseCameraSize. On a back camera, focus is
                // locked while the lens is moving.
                if (LiveDemoConfigHelper.getInstance().isContinuousFocusEnabled()) {
                    if (CameraUtils.supportsContinuousFocus(parameters)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        if (this.isBackCamera) {
                            this.camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                                @Override
                                public void onAutoFocusMoving(boolean start, Camera camera) {
                                    Log.error("onAutoFocusMoving", String.valueOf(start));
                                    if (start) {
                                        LiveMakeupCtrl.setFocusLocked(true);
                                    } else {
                                        LiveMakeupCtrl.setFocusLocked(false);
                                    }

                                }
                            });
                        }
                    } else if (CameraUtils.supportsAutoFocus(parameters)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }

                this.camera.setParameters(parameters);
                // These are the uncropped camera sizes; chooseCameraSize crops only its returned
                // copy, so the callback receives full frames and crops each one.
                int previewWidth = this.previewBenchmark.previewSize.width;
                int previewHeight = this.previewBenchmark.previewSize.height;
                this.camera.setPreviewCallback(new CameraCtrl.CropPreviewCallback(previewWidth, previewHeight));
                this.getApplyEffectCtrl().getLiveMakeupCtrl().setCamera(this.camera, this.cameraId);
                this.setupCameraParameters(previewWidth, previewHeight);
                // The pending action runs on the AsyncTask pool and is replaced by a no-op, so it
                // runs once.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(this.pendingAction);
                this.pendingAction = Runnables.doNothing();
            } catch (Exception startException) {
                Log.error("CameraCtrl", "startCamera", startException);
                if (this.camera != null) {
                    this.camera.release();
                    this.camera = null;
                }

                this.activity.runOnUiThread(() -> {
                    this.showNoCameraError();
                });
            }

        }
    }

    /**
     * Shows a long toast, reports the failure to the consultation UI and tells the host the camera
     * is unavailable.
     */
    private void showNoCameraError() {
        (new ToastUtils.ToastBuilder()).useLongDuration().setMessage(AppContext.getContext().getResources().getText(R.string.launcherNoCameraAvailable)).show();
        if (this.consultationUi != null) {
            this.consultationUi.onError(new IllegalStateException("no camera available"));
        }
        this.notifyHost();
    }

    /**
     * On the main thread: hands the camera to the focus manager and zoom view, installs the
     * filters, subscribes for the first frame, hides the view, and only then posts startPreview to
     * the camera thread, so the first frame finds a subscriber.
     */
    private void setupCameraParameters(final int previewWidth, final int previewHeight) {
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    CameraCtrl.this.applyCameraToOverlays();
                    CameraCtrl.this.zoomView.setCamera(CameraCtrl.this.camera);
                    if (LiveDemoConfigHelper.getInstance().isEnabled()) {
                        CameraCtrl.this.zoomView.setZoomLevel(LiveDemoConfigHelper.getInstance().getZoomLevel());
                    }

                    CameraCtrl.this.applyFilters();
                    subscribeFirstFrame();
                    refreshCameraAlpha();
                    CameraCtrl.this.cameraThread.startPreview();
                } catch (Exception e) {
                    Log.error("CameraCtrl", "setupCameraParameters", e);
                }

            }

            // Shows the camera view once the first preview frame has been rendered.
            private void subscribeFirstFrame() {
                // take(1) keeps only the first emitted frame; the view is shown on the main thread
                // when that single-item stream completes, and errors are ignored.
                CameraCtrl.this.subscription = CameraCtrl.this.previewFrameSubject.take(1L).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnComplete(() -> {
                    this.showCameraView();
                }).subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer());
            }

            private void showCameraView() throws Exception {
                CameraCtrl.this.setCameraVisible(true);
            }

            // Ends with the view hidden; it becomes visible once the first frame arrives.
            private void refreshCameraAlpha() {
                CameraCtrl.this.setCameraVisible(true);
                CameraCtrl.this.setCameraVisible(false);
            }
        });
    }

    /**
     * The same degrees go to the camera and the focus manager, so taps are mapped to the rotated
     * preview.
     */
    private void applyDisplayOrientation() {
        int degrees = CameraUtils.getDisplayOrientation(this.display.getRotation(), this.cameraId);
        this.camera.setDisplayOrientation(degrees);
        this.focusManager.setDisplayOrientation(degrees);
    }

    private void applyCameraToOverlays() {
        this.focusManager.setCamera(this.camera);
        this.focusManager.setBackCamera(this.isBackCamera);
    }

    public void pausePreviewThread() {
        this.cameraThread.closeCamera();
    }

    /**
     * Shares startCamera's lock. Each step after the null check runs even if stopPreview or
     * release throws, since both failures are only logged; the field and the zoom view are cleared
     * at the end.
     */
    @Override
    public synchronized void stopCamera() {
        if (this.camera == null) {
            return;
        }
        Log.error("CameraCtrl", "stopCamera");
        // The frame rate listener is detached first so no rate samples arrive for a camera being
        // stopped.
        this.cameraView.setRenderFrameRateListener(null);
        this.postFps(-1.0F);
        this.focusManager.setCamera((Camera) null);

        try {
            this.camera.stopPreview();
        } catch (Exception e) {
            Log.error("CameraCtrl", "stopCamera", e);
        }

        this.getApplyEffectCtrl().getLiveMakeupCtrl().onCameraStopped();

        try {
            this.camera.release();
        } catch (Exception e) {
            Log.error("CameraCtrl", "stopCamera", e);
        }

        this.camera = null;
        this.zoomView.setCamera(null);
    }

    /**
     * The change is applied on the camera thread, after any camera work already queued there.
     */
    void postFpsChange(int fps) {
        this.cameraThread.setPreferredFps(fps);
    }

    /**
     * Completes after the camera thread has handled the request, including any reopen at a larger
     * size.
     */
    io.reactivex.Completable createPreviewObservable(int previewWidth, int previewHeight) {
        return this.cameraThread.requestResolution(previewWidth, previewHeight);
    }

    Single<Point> getPreferredResolution() {
        return this.cameraThread.getPreferredResolution();
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.NONE;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return this.selectedTabCategory;
    }

    @Override
    public MakeupCamKernel getApplyEffectCtrl() {
        return this.previewSession;
    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return this.consultationUi.getShoppingCartWidget();
    }

    /**
     * currentPanel changes at once, even when the commit is skipped or still queued, so code
     * checking the current panel sees the new one before it is on screen.
     */
    private void replacePanel(final LiveMakeupPanel panel) {
        this.currentPanel = panel;
        if (!PermissionChecker.check(this.activity).pass()) {
            VideoConsultationUtility.VideoConsultationLogger.debug("CameraCtrl", "[replaceCurrentPanel] activity die");
        } else {
            Runnable switchPanelTask = () -> {
                this.scheduleReplacePanel(panel);
            };
            // The swap goes through the panel runner, then AppContext.post, before the fragment is
            // committed.
            this.panelRunner.postTask(switchPanelTask);
        }
    }

    private void scheduleReplacePanel(LiveMakeupPanel panel) {
        this.pausePanel();
        AppContext.post(() -> {
            this.commitPanel(panel);
        });
    }

    /**
     * The permission check is repeated because the activity may have changed state between the two
     * posts.
     */
    private void commitPanel(LiveMakeupPanel panel) {
        if (PermissionChecker.check(this.activity).pass()) {
            FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
            ft.replace(this.panelContainerId, panel);
            ft.setCustomAnimations(0, 0, 0, 0);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            // commitAllowingStateLoss lets the commit go through after the activity's state is
            // saved; animations and transitions are turned off.
            ft.commitAllowingStateLoss();
            VideoConsultationUtility.VideoConsultationLogger.debug("CameraCtrl", "[replaceCurrentPanel] fragment commit");
        } else {
            VideoConsultationUtility.VideoConsultationLogger.debug("CameraCtrl", "[replaceCurrentPanel] activity die after post");
        }
    }

    private void pausePanel() {
        if (this.currentPanel instanceof LookEffectPanel) {
            ((LookEffectPanel) this.currentPanel).setActive(false);
        }

    }

    /**
     * NONE only records the status. A status equal to the current one just sets visibility, and in
     * demo mode OPEN leaves it unchanged. A new OPEN shows the panel and slides it in; a new CLOSE
     * slides it out and hides it when the animation ends. Nothing animates when no panel view is
     * found.
     */
    private void animatePanel(final PanelDisplayStatus status) {
        if (status == PanelDisplayStatus.NONE) {
            this.panelStatus = PanelDisplayStatus.NONE;
            return;
        }
        if (this.panelStatus == status) {
            switch (status) {
                case OPEN:
                    if (!LiveDemoConfigHelper.getInstance().isEnabled()) {
                        this.setPanelVisible(true);
                    }
                    break;
                default:
                    this.setPanelVisible(false);
                    break;
            }
            return;
        }
        Animator animator;
        AnimatorListenerAdapter listener;
        switch (status) {
            case OPEN:
                listener = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animation.removeListener(this);
                        CameraCtrl.this.panelContainer.requestLayout();
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                };
                this.setPanelVisible(true);
                this.panelStatus = PanelDisplayStatus.OPEN;
                animator = AnimatorInflater.loadAnimator(this.activity, R.animator.panel_slide_fade_in_top);
                animator.addListener(listener);
                break;
            default:
                listener = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animation.removeListener(this);
                        CameraCtrl.this.panelContainer.requestLayout();
                        CameraCtrl.this.setPanelVisible(false);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                };
                this.panelStatus = PanelDisplayStatus.CLOSE;
                animator = AnimatorInflater.loadAnimator(this.activity, R.animator.panel_slide_fade_out_bottom);
                animator.addListener(listener);
                break;
        }

        View animationTarget = this.getPanelView();
        if (animationTarget != null) {
            animator.setTarget(animationTarget);
            animator.start();
        }
    }

    /**
     * Returns null while the container is hidden in teach mode. Since replacePanel posts its
     * commit, a call right after it can still find the previous fragment's animation target.
     */
    private View getPanelView() {
        if (this.panelContainer.getVisibility() != View.VISIBLE && this.consultationUi.isInTeachMode()) {
            return null;
        } else {
            LiveMakeupPanel panel = (LiveMakeupPanel) this.activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
            return panel != null ? panel.getAnimationTarget() : null;
        }
    }

    /**
     * Nothing changes, and the consultation UI is not told, when no panel view is found.
     */
    private void setPanelVisible(boolean visible) {
        View panelView = this.getPanelView();
        if (panelView != null) {
            panelView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            this.panelContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            this.consultationUi.onPanelVisibilityChanged(visible);
        }
    }

    /**
     * Runs on the preview through the kernel. The live filter gets demo parameters when the demo
     * is on, and is refreshed and set up for preview effects and mirroring. The filter group is
     * rebuilt only when needed: the live filter first, then on fast-path devices the consultation
     * UI's output filter.
     */
    private void applyFilters() {
        this.previewSession.applyOnPreview(new Runnable() {
            @Override
            public void run() {
                Log.debug("CameraCtrl", "applyOnPreview");
                CLMakeupLiveFilter filter = CameraCtrl.this.getApplyEffectCtrl().getLiveMakeupCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().isEnabled()) {
                    filter.setDemoParameter(LiveDemoConfigHelper.getInstance().getFilterParams());
                }

                CameraCtrl.this.getApplyEffectCtrl().getLiveMakeupCtrl().refresh();
                CameraCtrl.this.getApplyEffectCtrl().getLiveMakeupCtrl().setPreviewEffectEnabled(PreferenceHelper.isPreviewEffectEnabled());
                CameraCtrl.this.getApplyEffectCtrl().getLiveMakeupCtrl().setMirrored(CameraCtrl.this.isMirrored);
                if (CameraCtrl.this.previewFilter == null || CameraCtrl.this.previewFilter != CameraCtrl.this.cameraView.getFilter()) {
                    CameraCtrl.this.previewFilter = new OutputSizeListener() {
                        @Override
                        public void onOutputSizeChanged(int width, int height) {
                            Log.debug("CameraCtrl", "onOutputSizeChanged width " + width + " height " + height);
                            super.onOutputSizeChanged(width, height);
                            CameraCtrl.this.previewSizeValid = width > 0 && height > 0;
                        }
                    };
                    CameraCtrl.this.previewFilter.addFilter(filter);
                    if (DeviceCapability2.isFastPathEnabled()) {
                        CameraCtrl.this.previewFilter.addFilter(CameraCtrl.this.consultationUi.getOutputFilter());
                    }

                    CameraCtrl.this.cameraView.setFilter(CameraCtrl.this.previewFilter);
                }

            }
        });
    }

    @Override
    public void selectLiveCategory(LiveCategoryCtrl.LiveCategory liveCategory) {
        this.initPanel(liveCategory, null);
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getLiveCategories() {
        return this.categoryCtrl.getLiveCategories();
    }

    /**
     * Selects a preview size from the supported sizes, using the GPU benchmark as the limit and
     * the saved screen area, then sets NV21, the frame rate range, a matching picture size and a
     * focus mode, and writes them to the camera. It returns the size after cropping to the call
     * ratio, for example 1280x720 becomes 1252x720.
     */
    private Camera.Size chooseCameraSize(float fps) {
        Camera.Parameters parameters = this.camera.getParameters();
        List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
        float maxRatio = QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getGpuBenchmark();
        FrameSize screenSize = QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getPreviewSize();
        this.previewBenchmark = LiveMakeupBenchmark.selectPreviewSize(supportedSizes, maxRatio, screenSize.getWidth() * screenSize.getHeight(), fps);
        int testPreviewWidth = TestConfigHelper.getInstance().getCameraPreviewWidth();
        int testPreviewHeight = TestConfigHelper.getInstance().getCameraPreviewHeight();
        // The test preview size applies to the front camera only, and only when both test sides
        // are positive.
        if (!this.isBackCamera && testPreviewWidth > 0 && testPreviewHeight > 0) {
            Log.debug("CameraCtrl", "Use testing preview size. width=" + testPreviewWidth + ", height=" + testPreviewHeight);
            this.previewBenchmark.previewSize.width = testPreviewWidth;
            this.previewBenchmark.previewSize.height = testPreviewHeight;
        }

        // A new Size is built, so cropping it below leaves previewBenchmark.previewSize at the
        // camera's full size.
        Camera.Size previewSize = this.camera.new Size(this.previewBenchmark.previewSize.width, this.previewBenchmark.previewSize.height);
        this.previewSession.getLiveMakeupCtrl().getLiveFilter().setInputSize(previewSize.width, previewSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // ImageFormat.NV21 is the layout that the crop and length check
        // assume.
        parameters.setPreviewFormat(ImageFormat.NV21);
        // For example a targetFps of 30 asks for 30000.
        CameraUtils.setPreviewFpsRange(parameters, this.targetFps * 1000);
        this.postBenchmarkInfo(this.previewBenchmark);
        // The picture size is set only when a supported picture size equals the preview size
        // exactly.
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (size.width == previewSize.width && size.height == previewSize.height) {
                parameters.setPictureSize(previewSize.width, previewSize.height);
            }
        }

        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        // Auto focus is preferred over continuous focus; when neither is supported the camera's
        // current mode is kept.
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        this.camera.setParameters(parameters);
        // The live makeup controller is given the cropped size, which matches the frames
        // CropPreviewCallback produces.
        FrameSize adjustedPreviewSize = this.getCroppedPreviewSize(previewSize.width, previewSize.height);
        previewSize.width = adjustedPreviewSize.getWidth();
        previewSize.height = adjustedPreviewSize.getHeight();
        Log.verbose("CameraCtrl", "setupPreviewSize, video mode cropped previewSize width: " + previewSize.width + ", height: " + previewSize.height);
        this.getApplyEffectCtrl().getLiveMakeupCtrl().setPreviewSize(previewSize);
        this.isSmallPreview = this.previewBenchmark.previewSize.width == 640 && this.previewBenchmark.previewSize.height == 480 || this.previewBenchmark.estimatedFps < 0.0F;
        return previewSize;
    }

    /**
     * Sends what 2 to 6 to the overlay: preview size as "WxH", estimated fps, video bit rate, CPU
     * and GPU benchmark values.
     */
    private void postBenchmarkInfo(LiveMakeupBenchmark.LiveBenchmarkResult result) {
        this.uiHandler.obtainMessage(2, result.previewSize.width + "x" + result.previewSize.height).sendToTarget();
        this.uiHandler.obtainMessage(3, Float.valueOf(result.estimatedFps)).sendToTarget();
        this.uiHandler.obtainMessage(4, Integer.valueOf(result.videoBitRate)).sendToTarget();
        this.uiHandler.obtainMessage(5, Float.valueOf(QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getCpuBenchmark())).sendToTarget();
        this.uiHandler.obtainMessage(6, Float.valueOf(QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getGpuBenchmark())).sendToTarget();
    }

    @Override
    public LiveCategoryCtrl.LiveCategory getCategory() {
        return this.selectedLiveCategory;
    }

    @Override
    public boolean isWideAspectPreview() {
        return this.isWideAspect;
    }

    /**
     * The aspect update runs on the main thread, wrapped in the activity's permission check.
     */
    private void postPreviewSize(final Camera.Size size) {
        this.uiHandler.post(PermissionChecker.wrap(PermissionChecker.check(this.activity), (Runnable) () -> {
            this.updateAspectRatio(size);
        }));
    }

    private void updateAspectRatio(Camera.Size previewSize) {
        // The open range is 16:9 plus or minus 0.1. The size passed here is the cropped one, so
        // 1252x720 gives 1.739, inside the range, while 1280x960 gives 1.333, outside.
        this.isWideAspect = Range.open(1.6777778F, 1.8777778F).contains((float) previewSize.width / previewSize.height);
    }

    @Override
    public final void increaseApplyingEffectCount() {
        ++this.applyingEffectCount;
    }

    @Override
    public final void reduceApplyingEffectCount() {
        --this.applyingEffectCount;
        // A count below zero is logged with an exception for its stack but not corrected.
        if (this.applyingEffectCount < 0) {
            Log.error("CameraCtrl", "reduceApplyingEffectCount", new IllegalStateException("count < 0"));
        }

    }

    @Override
    public void onSkuSelected(SkuController skuController, int position) {
        this.consultationUi.onSkuSelected(skuController, position);
    }

    /**
     * The panel receives the field and the category controller the argument; onResume sets the
     * field just before, so both get the same mode.
     */
    private void notifyPanelFps(int consultationMode) {
        if (this.currentPanel != null) {
            this.currentPanel.onConsultationModeChanged(this.consultationMode);
        }

        if (this.categoryCtrl != null) {
            this.categoryCtrl.setConsultationMode(consultationMode);
        }

    }

    /**
     * Points the shopping cart widget at the product when one is known; null leaves the widget as
     * it is.
     */
    private void applyProductBrand(QueryProductBySkuResponse detailResponse) {
        if (detailResponse != null) {
            this.getShoppingCartWidget().setProductId(detailResponse.productId);
        }

    }

    /**
     * Sending, acks, listeners and connection state are all handed to the consultation UI.
     */
    @Override
    public ListenableFuture<Void> sendMessage(BaseMessage message) {
        return this.consultationUi.sendMessage(message);
    }

    @Override
    public ListenableFuture<Void> sendAck(MessageHelper.Error error) {
        VideoConsultationUtility.VideoConsultationLogger.info("CameraCtrl", "onSendAck");
        return this.consultationUi.sendAck(error);
    }

    @Override
    public final void addListener(Class<? extends BaseMessage> messageClass, MessageHelper.MessageListener<? extends BaseMessage> messageListener) {
        this.consultationUi.addListener(messageClass, messageListener);
    }

    @Override
    public final void removeListener(Class<? extends BaseMessage> messageClass, MessageHelper.MessageListener<? extends BaseMessage> messageListener) {
        this.consultationUi.removeListener(messageClass, messageListener);
    }

    @Override
    public boolean isConnected() {
        return this.consultationUi.isConnected();
    }

    /** The height / width ratio of the frames sent in a call. */
    private static final float CALL_FRAME_ASPECT = 0.575F;

    /**
     * The centred part of a width x height frame, whose height / width ratio is aspect, that has
     * the height / width ratio wantedAspect; its sides and corner are even, as NV21 frames need.
     */
    static Rect getCropRect(int width, int height, float aspect, float wantedAspect) {
        int cropWidth = width;
        int cropHeight = height;
        // A frame with a larger height/width ratio than wanted keeps its width and loses height;
        // otherwise it keeps its height and loses width. For 640x480, 0.75 is above 0.575, so the
        // height becomes round(640 * 0.575) = 368.
        if (aspect > wantedAspect) {
            cropHeight = Math.round(width * wantedAspect);
        } else {
            cropWidth = Math.round(height / wantedAspect);
        }
        // Masking with ~1 clears the lowest bit to make a value even, so 1253 becomes 1252.
        cropWidth = Math.min(width, cropWidth) & ~1;
        cropHeight = Math.min(height, cropHeight) & ~1;
        // For 640x480 the top is (480 - 368) / 2 = 56 and the left is 0, giving the rectangle 0,56
        // to 640,424.
        final int left = ((width - cropWidth) / 2) & ~1;
        final int top = ((height - cropHeight) / 2) & ~1;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    /** The preview size once the frames are cropped to the call's ratio. */
    private FrameSize getCroppedPreviewSize(int width, int height) {
        // Non-positive sizes are returned unchanged, which also keeps the ratio below from
        // dividing by zero.
        if (width <= 0 || height <= 0) {
            return new FrameSize(width, height);
        }
        // For 1280x720 the ratio is 0.5625, so the width becomes round(720 / 0.575) = 1252 and the
        // result is 1252x720.
        final Rect crop = getCropRect(width, height, (float) height / width, CALL_FRAME_ASPECT);
        return new FrameSize(crop.width(), crop.height());
    }

    /** Whether a message of the consultation is on its way and not yet answered. */
    @Override
    public boolean isSending() {
        return this.consultationUi != null && this.consultationUi.isSending();
    }

    /**
     * Sends an ack once the apply future finishes: NONE on success and
     * GET_APPLY_CONFIGURATION_FAIL on failure.
     */
    @Override
    public void setApplyFuture(ListenableFuture<ApplyEffectCtrl.EffectRequest> future) {
        CallbackBinder.addCallback(future, new CallbackAdapter() {
            @Override
            public void onSuccess(Object result) {
                onApplied((ApplyEffectCtrl.EffectRequest) result);
            }

            public void onApplied(ApplyEffectCtrl.EffectRequest requests) {
                super.onSuccess(requests);
                CameraCtrl.this.sendAck(MessageHelper.Error.NONE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                CameraCtrl.this.sendAck(MessageHelper.Error.GET_APPLY_CONFIGURATION_FAIL);
            }
        });
    }

    @Override
    public boolean isInTeachMode() {
        return this.consultationUi != null && this.consultationUi.isInTeachMode();
    }

    @Override
    public boolean isBa() {
        return this.consultationUi != null && this.consultationUi.isBa();
    }

    /** The makeup panel now in the panel container (null before one is set up). */
    LiveMakeupPanel getCurrentPanel() {
        return this.currentPanel;
    }

    public boolean hasCustomPanel() {
        return this.currentPanel instanceof CameraBasePanel;
    }

    /**
     * Calls onPanelHidden on the current panel first, then on every other panel the category
     * controller holds; the current one is skipped in the loop so it is told once.
     */
    void refreshPanels() {
        if (this.currentPanel instanceof PanelCallbacks) {
            ((PanelCallbacks) this.currentPanel).onPanelHidden();
        }

        for (PanelCallbacks panel : this.categoryCtrl.getPanels()) {
            if (panel != this.currentPanel) {
                panel.onPanelHidden();
            }
        }

    }

    @Override
    public SkuActionListener getSkuActionListener() {
        return this.consultationUi;
    }

    @Override
    public VideoConsultBaseUI getConsultationSession() {
        return this.consultationUi;
    }

    /**
     * The sticker guid goes to the overlay as what=8 before the sticker is applied.
     */
    @Override
    public ListenableFuture<FunStickerTemplate> applyFunSticker(FunStickerTemplate template) {
        this.uiHandler.obtainMessage(8, template.getGuid()).sendToTarget();
        return this.previewSession.getLiveMakeupCtrl().applyFunSticker(template);
    }

    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    /**
     * This screen has no video mode, timer or saving; it reports false for them, and the callbacks
     * below do nothing here.
     */
    @Override
    public boolean isVideoMode() {
        return false;
    }

    @Override
    public boolean isTimerEnabled() {
        return false;
    }

    @Override
    public final boolean isSaving() {
        return false;
    }

    @Override
    public final void onPhotoSaved(Uri uri) {
    }

    @Override
    public void showMessage(CharSequence text) {
    }

    @Override
    public void refreshSkuMakeup(boolean needRefreshSkuMakeup) {
    }

    @Override
    public void sendEvent(String eventType) {
    }

    @Override
    public void onVideoSaved(Uri uri) {
    }

    @Override
    public void setRepeat(int repeat) {
    }

    @Override
    public void setGenerateCount(int generateCount) {
    }

    @Override
    public void showHint(boolean show) {
    }

    @Override
    public void setCheckSameColorEffectOnce(boolean beginCheckSameColorEffectOnce) {
    }

    /**
     * Owns the looper all camera work is posted to. It holds the controller weakly, and each step
     * does nothing once the controller is gone. fps is the rate used for the next open: 30 at
     * first and 10 after a reopen for a larger resolution.
     */
    private static class CameraHandlerThread extends HandlerThread {
        private final WeakReference<CameraCtrl> ctrlRef;
        private final Handler handler;
        private float fps;
        private final PublishSubject<Camera> cameraSubject;

        CameraHandlerThread(CameraCtrl ctrl) {
            super("CameraHandlerThread");
            this.fps = 30.0F;
            this.cameraSubject = PublishSubject.create();
            // start must come first: a HandlerThread gives its looper only once running, so the
            // handler is built after start.
            this.start();
            this.handler = new Handler(this.getLooper());
            this.ctrlRef = new WeakReference<>(ctrl);
        }

        void startPreview() {
            this.handler.post(() -> {
                this.doStartPreview();
            });
        }

        /**
         * On a failed startPreview the camera is released and cleared, so later steps see no
         * camera.
         */
        private void doStartPreview() {
            CameraCtrl ctrl = this.ctrlRef.get();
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

        /**
         * The controller is captured strongly by the posted runnable, so it stays reachable until
         * the open has run.
         */
        void openCamera() {
            final CameraCtrl ctrl = this.ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // startCamera may leave no camera, for example when a gate flag is false or
                    // the open fails; then nothing below runs, and no camera is pushed to waiting
                    // resolution requests.
                    ctrl.startCamera(CameraHandlerThread.this.fps);
                    if (ctrl.camera == null) {
                        return;
                    }
                    resetFocusOnUi();
                    ctrl.consultationUi.onCameraOpened();
                    // onCameraOpened runs on the camera thread, while onCameraReady is posted to
                    // the main thread.
                    ctrl.uiHandler.post(() -> ctrl.consultationUi.onCameraReady(ctrl));
                    // Each opened camera is pushed to the subject, which stays open. A waiting
                    // resolution request therefore receives the first camera opened after it
                    // subscribed.
                    CameraHandlerThread.this.cameraSubject.onNext(ctrl.camera);
                }

                private void resetFocusOnUi() {
                    ctrl.uiHandler.post(() -> {
                        resetFocus();
                    });
                }

                private void resetFocus() {
                    LiveMakeupCtrl.setFocusLocked(false);
                }
            });
        }

        void closeCamera() {
            CameraCtrl ctrl = this.ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            this.handler.post(() -> {
                doCloseCamera(ctrl);
            });
        }

        /**
         * Stops the camera before telling the consultation UI it has closed.
         */
        private static void doCloseCamera(CameraCtrl ctrl) {
            ctrl.stopCamera();
            ctrl.consultationUi.onCameraClosed();
        }

        void switchFacing() {
            CameraCtrl ctrl = this.ctrlRef.get();
            if (ctrl != null) {
                this.handler.post(() -> {
                    doSwitchFacing(ctrl);
                });
            }
        }

        private static void doSwitchFacing(CameraCtrl ctrl) {
            ctrl.changeCameraFacing();
        }

        /**
         * Applied on the camera thread and only when the rate changes; an open camera gets the new
         * range at once, for example 15 becomes 15000, and later opens read the updated targetFps.
         */
        void setPreferredFps(int fps) {
            this.handler.post(() -> {
                this.doSetPreferredFps(fps);
            });
        }

        private void doSetPreferredFps(int fps) {
            CameraCtrl ctrl = this.ctrlRef.get();
            if (ctrl != null) {
                if (ctrl.targetFps != fps) {
                    ctrl.targetFps = fps;
                    Camera currentCamera = ctrl.camera;
                    if (currentCamera != null) {
                        try {
                            Camera.Parameters parameters = currentCamera.getParameters();
                            CameraUtils.setPreviewFpsRange(parameters, fps * 1000);
                            currentCamera.setParameters(parameters);
                        } catch (Throwable e) {
                            Log.error("CameraCtrl", "setPreferredFps", e);
                        }

                    }
                }
            }
        }

        /**
         * The subject only ever completes; a subscriber that arrives after completion still gets
         * it, since a terminated PublishSubject passes its terminal event to late subscribers.
         */
        io.reactivex.Completable requestResolution(int width, int height) {
            final PublishSubject<Object> subject = PublishSubject.create();
            this.handler.post(() -> {
                this.doRequestResolution(subject, width, height);
            });
            return io.reactivex.Completable.fromObservable(subject);
        }

        /**
         * Compares areas and reopens only for a larger request. With 1280x720 open (921,600) a
         * 1920x1080 request (2,073,600) reopens the camera at 10 fps, while a 640x480 request
         * (307,200) leaves it as it is. Completion is signalled in every case.
         */
        private void doRequestResolution(PublishSubject<Object> subject, int newPreviewWidth, int newPreviewHeight) {
            CameraCtrl ctrl = this.ctrlRef.get();
            if (ctrl == null) {
                subject.onComplete();
            } else {
                Camera currentCamera = ctrl.camera;
                if (currentCamera == null) {
                    subject.onComplete();
                } else {
                    Camera.Size currentSize = currentCamera.getParameters().getPreviewSize();
                    if (currentSize.width * currentSize.height >= newPreviewWidth * newPreviewHeight) {
                        Log.debug("CameraCtrl", "No need reopen, current(" + currentSize.width + "," + currentSize.height + "), prefer(" + newPreviewWidth + "," + newPreviewHeight + ")");
                        subject.onComplete();
                    } else {
                        this.fps = 10.0F;
                        ctrl.reopenCamera(this.fps);
                        subject.onComplete();
                    }
                }
            }
        }

        /**
         * The same selection chooseCameraSize makes, but at 10 fps, and the test size is applied
         * whatever the facing.
         */
        private static Point getPreferredResolutionForHDMode(Camera camera) {
            List<Camera.Size> supportedSizes = camera.getParameters().getSupportedPreviewSizes();
            float maxRatio = QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getGpuBenchmark();
            FrameSize screenSize = QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getPreviewSize();
            LiveMakeupBenchmark.LiveBenchmarkResult previewBenchmark = LiveMakeupBenchmark.selectPreviewSize(supportedSizes, maxRatio, screenSize.getWidth() * screenSize.getHeight(), 10.0F);
            int testPreviewWidth = TestConfigHelper.getInstance().getCameraPreviewWidth();
            int testPreviewHeight = TestConfigHelper.getInstance().getCameraPreviewHeight();
            if (testPreviewWidth > 0 && testPreviewHeight > 0) {
                Log.debug("CameraCtrl", "Use testing preview size. width=" + testPreviewWidth + ", height=" + testPreviewHeight);
                previewBenchmark.previewSize.width = testPreviewWidth;
                previewBenchmark.previewSize.height = testPreviewHeight;
            }

            Log.debug("CameraCtrl", "getPreferredResolutionForHDMode:(" + previewBenchmark.previewSize.width + "," + previewBenchmark.previewSize.height + ")");
            return new Point(previewBenchmark.previewSize.width, previewBenchmark.previewSize.height);
        }

        /**
         * With a camera open, the resolution is computed from it on the io scheduler; otherwise
         * the result waits for the next camera pushed by openCamera.
         */
        Single<Point> getPreferredResolution() {
            CameraCtrl ctrl = this.ctrlRef.get();
            Camera cam;
            if (ctrl != null) {
                cam = ctrl.camera;
            } else {
                cam = null;
            }

            if (cam != null) {
                final Camera currentCamera = cam;
                return Single.fromCallable((Callable<Point>) () -> getPreferredResolutionForHDMode(currentCamera)).subscribeOn(io.reactivex.schedulers.Schedulers.io());
            }
            // No camera yet: wait for the next opened camera.
            return this.cameraSubject.firstOrError().subscribeOn(io.reactivex.schedulers.Schedulers.io()).map((io.reactivex.functions.Function<Camera, Point>) openedCamera -> getPreferredResolutionForHDMode(openedCamera));
        }
    }

    /**
     * Debug overlay for uiHandler messages: what selects the text view and obj the value. When
     * disabled, every message returns false unhandled.
     */
    private class FpsOverlayHandler implements Handler.Callback {
        private final boolean enabled = TestConfigHelper.getInstance().isDebugLiveFps();
        private final TextView fpsTextView = (TextView) CameraCtrl.this.findView(R.id.cameraFpsTextView);
        private final TextView previewSizeTextView = (TextView) CameraCtrl.this.findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsTextView = (TextView) CameraCtrl.this.findView(R.id.estimatedFpsTextView);
        private final TextView videoBitRateTextView = (TextView) CameraCtrl.this.findView(R.id.videoBitRateTextView);
        private final TextView cpuBenchmarkTextView = (TextView) CameraCtrl.this.findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuBenchmarkTextView = (TextView) CameraCtrl.this.findView(R.id.gpuBenchmarkTextView);
        private final TextView funStickerGuidTextView = (TextView) CameraCtrl.this.findView(R.id.funStickerGuidTextView);
        /**
         * Only built when enabled; Locale.US keeps a dot as the separator, so 29.96 shows as
         * "30.0".
         */
        private final DecimalFormat decimalFormat = this.enabled ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;

        FpsOverlayHandler() {
        }

        @Override
        @SuppressLint({"SetTextI18n"})
        public boolean handleMessage(Message msg) {
            if (!this.enabled) {
                return false;
            } else {
                switch (msg.what) {
                    case 1:
                        this.fpsTextView.setText("FPS : " + this.decimalFormat.format(msg.obj));
                        break;
                    case 2:
                        this.previewSizeTextView.setText("Preview Size : " + msg.obj);
                        break;
                    case 3:
                        this.estimatedFpsTextView.setText("Estimated FPS : " + this.decimalFormat.format(msg.obj));
                        break;
                    case 4:
                        this.videoBitRateTextView.setText("Video Bit Rate : " + msg.obj);
                        break;
                    case 5:
                        this.cpuBenchmarkTextView.setText("CPU Benchmark : " + msg.obj);
                        break;
                    case 6:
                        this.gpuBenchmarkTextView.setText("GPU Benchmark : " + msg.obj);
                        break;
                    case 8:
                        this.funStickerGuidTextView.setText("Fun Sticker GUID : " + msg.obj);
                        break;
                    default:
                        return false;
                }

                return true;
            }
        }
    }

    /**
     * Built for each camera start with the camera's uncropped size. Each frame is cropped in place
     * to the call ratio and checked for length; when the cropped size changes, the live makeup
     * controller and filter get the new size before processing.
     */
    private final class CropPreviewCallback implements Camera.PreviewCallback {
        private final int previewWidth;
        private final int previewHeight;
        private final float expectedAspect;
        private final Range<Float> expectedRange;
        private final float defaultAspect;
        private final Range<Float> defaultRange;
        private int lastWidth;
        private int lastHeight;
        /**
         * True until the first delivered frame has been handled, whether that frame is accepted or
         * not.
         */
        private boolean firstFrame;
        private final DebugTracer tracer;
        private final float screenAspect;
        /**
         * Queued to the GL thread with runOnDraw, where it emits into previewFrameSubject.
         */
        private final Runnable emitFrame;

        private CropPreviewCallback(int width, int height) {
            this.firstFrame = true;
            this.tracer = DebugTracer.create(TestConfigHelper.getInstance().isDebugLiveFps(), "cropNV21");
            this.screenAspect = this.getScreenAspect();
            this.emitFrame = new Runnable() {
                @Override
                public void run() {
                    CameraCtrl.this.previewFrameSubject.onNext(this);
                }
            };
            this.previewWidth = width;
            this.previewHeight = height;
            this.expectedAspect = this.getExpectedAspect();
            this.expectedRange = Range.open(this.expectedAspect - 0.2F, this.expectedAspect + 0.2F);
            this.defaultAspect = this.screenAspect;
            this.defaultRange = Range.open(this.defaultAspect - 0.1F, this.defaultAspect + 0.1F);
            this.lastWidth = width;
            this.lastHeight = height;
        }

        /**
         * Height over width of the default display, for example 0.5625 for 1920x1080.
         */
        private float getScreenAspect() {
            Point point = new Point();
            CameraCtrl.this.display.getSize(point);
            return (float) point.y / point.x;
        }

        /**
         * Rejects null frames, zero sides and short buffers. For a frame cropped to 1252x720 at
         * least 1,352,160 bytes are needed, so the full 1280x720 buffer of 1,382,400 bytes passes.
         */
        private boolean verifyBufferLength(LiveMakeupCtrl.PreviewFrame frame) {
            try {
                // An NV21 frame needs width * height * 1.5 bytes.
                if (frame != null && frame.width != 0 && frame.height != 0 && frame.data != null && !(frame.data.length < frame.width * frame.height * 1.5)) {
                    return true;
                } else {
                    Log.warn("CameraCtrl", "Invalid frame!" + frame, new NotAnError());
                    return false;
                }
            } catch (Throwable e) {
                Log.warn("CameraCtrl", "verifyBufferLength", e);
                return false;
            }
        }

        /**
         * The camera was opened on the camera thread, so these callbacks arrive on that thread's
         * looper.
         */
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (data == null) {
                return;
            }
            try {
                // The frame rate listener is attached once per camera, on its first frame.
                if (this.firstFrame) {
                    CameraCtrl.this.cameraView.setRenderFrameRateListener(CameraCtrl.this.renderFrameRateListener);
                }

                int targetWidth = CameraCtrl.this.cameraView.getGPUImage().getRenderer().getFrameWidth();
                int targetHeight = CameraCtrl.this.cameraView.getGPUImage().getRenderer().getFrameHeight();
                CameraCtrl.this.consultationUi.setPreviewTargetSize(targetWidth, targetHeight);
                LiveMakeupCtrl.PreviewFrame frame = this.buildFrame(data, camera, targetWidth, targetHeight);
                if (!this.verifyBufferLength(frame)) {
                    return;
                }

                // No frame is emitted for the first frame, so the camera view turns visible when
                // the second accepted frame is drawn.
                if (!this.firstFrame) {
                    CameraCtrl.this.getApplyEffectCtrl().getCameraView().getGPUImage().runOnDraw(this.emitFrame);
                }

                CameraCtrl.this.getApplyEffectCtrl().getLiveMakeupCtrl().processFrame(frame);
            } finally {
                // The finally block clears firstFrame even when the frame is rejected or
                // processing throws.
                this.firstFrame = false;
            }
        }

        /**
         * lastWidth and lastHeight start at the uncropped size, so the first cropped frame, for
         * example 1252x720 from 1280x720, pushes the new size to the controller and the filter.
         * The timestamp is in microseconds.
         */
        private LiveMakeupCtrl.PreviewFrame buildFrame(byte[] data, Camera camera, int targetWidth, int targetHeight) {
            LiveMakeupCtrl.PreviewFrame frame = this.cropFrame(data, this.previewWidth, this.previewHeight);
            if (frame.width != this.lastWidth || frame.height != this.lastHeight) {
                this.lastWidth = frame.width;
                this.lastHeight = frame.height;
                if (camera != null) {
                    CameraCtrl.this.previewSession.getLiveMakeupCtrl().setPreviewSize(camera.new Size(this.lastWidth, this.lastHeight));
                }

                CameraCtrl.this.previewSession.getLiveMakeupCtrl().getLiveFilter().setInputSize(this.lastWidth, this.lastHeight);
            }

            frame.timestampUs = System.nanoTime() / 1000L;
            frame.sessionInfo = CameraCtrl.this.consultationUi.getSessionInfo();
            return frame;
        }

        private float getExpectedAspect() {
            return 1.7384615F;
        }

        /**
         * The frame keeps the original buffer; only its width and height change to the crop, and a
         * frame already at 0.575 is passed through untouched.
         */
        private LiveMakeupCtrl.PreviewFrame cropFrame(byte[] nv21, int width, int height) {
            LiveMakeupCtrl.PreviewFrame frame = new LiveMakeupCtrl.PreviewFrame();
            frame.data = nv21;
            frame.width = width;
            frame.height = height;
            frame.isFirstFrame = this.firstFrame;
            float targetAspect = (float) height / width;
            // Crop the NV21 buffer in place to a fixed 0.575 height/width ratio.
            if (Float.compare(targetAspect, 0.575F) != 0) {
                Rect crop = CameraCtrl.getCropRect(width, height, targetAspect, 0.575F);
                DebugTracer.TraceSection section = this.tracer.begin();
                CameraUtils.cropNV21(nv21, width, height, crop);
                section.close();
                frame.width = crop.width();
                frame.height = crop.height();
            }

            return frame;
        }
    }

    /**
     * After an effect requested from LookEffectPanel succeeds, the eye shadow panel's colour
     * picker stub is set up; requests from other classes, and any failures, cause nothing here.
     */
    private final class ApplyEffectCallback extends CallbackAdapter {
        private final Class<?> clazz;

        @Override
        public void onSuccess(Object result) {
            onEffectApplied((ApplyEffectCtrl.EffectRequest) result);
        }

        ApplyEffectCallback(Class<?> clazzParam) {
            this.clazz = clazzParam;
        }

        public void onEffectApplied(ApplyEffectCtrl.EffectRequest request) {
            this.setupEyeShadowColorPicker();
        }

        private void setupEyeShadowColorPicker() {
            if (this.clazz == LookEffectPanel.class) {
                LiveMakeupPanel panel = CameraCtrl.this.categoryCtrl.getEyeShadowPanel();
                if (panel instanceof CameraEyeShadowPanel) {
                    ((CameraEyeShadowPanel) panel).initEditingColorPickerStub();
                }
            }

        }

        @Override
        public void onFailure(Throwable throwable) {
        }
    }

    /**
     * Implemented by the screen hosting this controller; only onCameraUnavailable is called from
     * here, through notifyHost.
     */
    public interface CameraHost {
        /** Leaves the consultation screen. */
        void onExit();

        /** The camera cannot be used: the screen is left. */
        default void onCameraUnavailable() {
            onExit();
        }
    }

    /**
     * OPEN and CLOSE drive the slide animations in animatePanel, while NONE only records the
     * status without animating.
     */
    private enum PanelDisplayStatus {
        OPEN,
        CLOSE,
        NONE
    }
}
