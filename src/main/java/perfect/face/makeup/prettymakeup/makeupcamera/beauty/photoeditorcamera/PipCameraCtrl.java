/*
 * Drives the live makeup camera screen. It opens an android.hardware.Camera on a dedicated handler
 * thread, sizes the preview from stored benchmark data, pushes each non-null NV21 preview frame
 * into the live makeup controller, and swaps makeup panels as categories and tabs change. A camera
 * start needs three gates to hold at once: resumed, window active and surface ready. onResume and
 * surfaceCreated set them, and onPause and surfaceDestroyed clear them. Start and stop are
 * synchronized so calls from the camera thread and the UI thread cannot interleave. The screen
 * switches between full-screen and picture-in-picture layouts by resizing the root view and its
 * draggable ancestor once the preview padding is known.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLiveView;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableView;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.GPUImage;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.debug.CropDebugLogger;
import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;
import com.pf.common.permission.PermissionUtils;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraAccess;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.camera.PreviewSize;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.FunStickerTemplate;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKMakeupStayTimeEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.render.RenderSettings;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.LiveDemoConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.BrandCampaignPreference;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.CloudBenchmarkUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.EventUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.shop.CloudLookUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.IntentExtras;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.GpuBenchmarkActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraEyeShadowPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.LookEffectPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationLookHowToUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.pip.CameraPanelUIControl;

import ui.FrameSize;
import ui.dialogs.AlertDialog;

public final class PipCameraCtrl extends CameraController {

    //region Fields
    public enum UIMode {
        /**
         * FULL_SCREEN pads the preview inside the camera area. PIP shrinks the root view to a
         * scaled copy of the preview and minimizes the draggable ancestor.
         */
        FULL_SCREEN, PIP
    }

    /**
     * Random id created once when the class loads, so every instance in one process sees the same
     * value.
     */
    public static final UUID sessionId = UUID.randomUUID();

    /**
     * Padding last computed in FULL_SCREEN mode. It is static so adjustFullScreenLayout can
     * restore it after adjustPipLayout has zeroed the camera area padding, even on another
     * instance.
     */
    private static Rect fullScreenPadding = null;

    /**
     * showPerformanceHint uses getAndSet on this flag so two concurrent calls cannot both build
     * the dialog. The frame-rate listener also checks it before posting a hint.
     */
    private static final AtomicBoolean hintShowing = new AtomicBoolean(false);
    /**
     * Static, so renderFrameRateListener posts the low-frame-rate hint at most once per process,
     * whatever happens to the dialog.
     */
    private static boolean hintPending = true;
    /**
     * Shared single-thread executor with a named thread; tasks submitted to it run one at a time,
     * in submit order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(ThreadFactories.named("CameraCtrl"));
    // a value cycling between 0, 3, 5, 10
    private static int preferredIndex = -1;
    /**
     * Infinite iterator over the four values. It must be declared before the static block below,
     * which reads it during class initialization.
     */
    private static final Iterator<Integer> valueCycle = Iterables.cycle(0, 3, 5, 10).iterator();

    static {
        // Advances the cycle until it has returned the stored high-fps setting, so the next call
        // to next() yields the following value. For example, a stored 3 leaves 5 next, and a
        // stored 10 wraps to 0.
        while (valueCycle.next().intValue() != PreferenceHelper.getHighFpsSetting()) {
        }
    }

    /**
     * Flash modes paired with their icon drawables, cycled in the order auto, on, off, torch. The
     * position is static and shared; findFlashMode and startCamera both advance it.
     */
    private static final Iterator<Pair<String, Integer>> flashModeCycle = Iterables.cycle(
            Pair.create(Camera.Parameters.FLASH_MODE_AUTO, R.drawable.image_selector_camera_flash_auto),
            Pair.create(Camera.Parameters.FLASH_MODE_ON, R.drawable.image_selector_camera_flash),
            Pair.create(Camera.Parameters.FLASH_MODE_OFF, R.drawable.image_selector_camera_flash_off),
            Pair.create(Camera.Parameters.FLASH_MODE_TORCH, R.drawable.image_selector_camera_torch)
    ).iterator();

    /**
     * Static initializers run in textual order, so flashModeCycle is already built when
     * findFlashMode runs here. Placing this field above it would give findFlashMode a null
     * iterator.
     */
    private static final Pair<String, Integer> defaultFlashMode = findFlashMode();
    /**
     * Flash mode applied on the next camera open. setFlashMode replaces it, and it carries across
     * instances because it is static.
     */
    private static Pair<String, Integer> currentFlashMode = defaultFlashMode;

    /**
     * Owns the looper on which camera open, stop, reopen and preview start run. The thread object
     * holds the controller only through a WeakReference. startPreview re-reads that reference when
     * its task runs and does nothing if the controller is gone.
     */
    private static class CameraHandlerThread extends HandlerThread {
        private final Handler handler;
        private final WeakReference<PipCameraCtrl> ctrlRef;

        CameraHandlerThread(PipCameraCtrl ctrl) {
            super("CameraHandlerThread");
            // start() must come before getLooper(), which waits for the started thread to create
            // its looper, so the handler posts to this thread.
            this.start();
            handler = new Handler(this.getLooper());
            ctrlRef = new WeakReference<>(ctrl);
        }

        /**
         * Starts the preview on the camera thread. If startPreview throws, the camera is released
         * and set to null so a later startCamera can open it again.
         */
        void startPreview() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    PipCameraCtrl ctrl = ctrlRef.get();
                    if (ctrl == null) {
                        return;
                    }
                    if (ctrl.camera != null) {
                        try {
                            ctrl.camera.startPreview();
                        } catch (Exception e) {
                            try {
                                ctrl.camera.release();
                            } catch (Exception ignore) {
                            }
                            ctrl.camera = null;
                        }
                    }
                }
            });
        }

        /**
         * Runs CameraUtils.onCameraStart on the calling thread, then startCamera on the camera
         * thread. After that it posts to the UI handler to clear LiveMakeupCtrl's busy flag,
         * whether or not the open succeeded.
         */
        void startCameraAsync() {
            final PipCameraCtrl ctrl = ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            CameraUtils.onCameraStart(ctrl.activity);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ctrl.startCamera();
                    dispatchUiReady();
                }

                private void dispatchUiReady() {
                    ctrl.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveMakeupCtrl.setBusy(false);
                        }
                    });
                }
            });
        }

        /**
         * Queues reopenCamera on the camera thread; the one-shot retry in startCamera uses it.
         */
        void reopenCameraAsync() {
            final PipCameraCtrl ctrl = ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ctrl.reopenCamera();
                }
            });
        }

        /**
         * Queues stopCamera and returns a Completable that completes once the stop has run. A
         * PublishSubject delivers its completion to observers that subscribe after it finished, so
         * onDestroy can subscribe late and still be notified. A null controller yields an already
         * completed Completable.
         */
        io.reactivex.Completable stopCameraAsync(final PipCameraCtrl ctrl) {
            if (ctrl == null) {
                return io.reactivex.Completable.complete();
            }
            final PublishSubject subject = PublishSubject.create();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ctrl.stopCamera();
                    subject.onComplete();
                }
            });
            return subject.ignoreElements();
        }
    }

    private final View rootView;
    private final GPUImageCameraView cameraView;
    private final FragmentActivity activity;
    private final ExitListener exitListener;
    private final PhotoEditorHost host;
    private final ClickThrottle hostServices;

    private View cameraArea;
    private View categoryContainer;
    private View cameraUiContainer;
    private View panelContainer;
    private LiveMakeupPanel currentPanel;
    /**
     * Fragment container into which setCurrentPanel places every panel with a replace transaction.
     */
    private final int panelContainerId = R.id.cameraPanelContainer;
    /**
     * Tab last selected. It stays null until showCategory or onTabSelected sets it, and
     * switchCategory compares against it to skip repeated selections.
     */
    private LiveCategoryCtrl.TabCategory currentTab;
    private LiveCategoryCtrl.LiveCategory currentCategory;

    private com.pf.makeupcam.camera.FocusController cameraController;
    private FocusAreaView focusAreaView;
    private CameraZoomView zoomView;
    private Display display;
    private Camera camera;
    /**
     * Preference snapshot taken when the controller is built. startCamera writes it back to
     * preferences and then re-derives it from the camera it actually opened.
     */
    private boolean facingBack = PreferenceHelper.isFacingBack();
    private boolean flashSupported;
    private boolean flashToggled;
    private boolean meteringAreasSupported;
    private int cameraId;
    /**
     * True for any stored high-fps value other than 0. applyPreviewSettings passes it to the focus
     * controller.
     */
    private boolean preferHighFps = PreferenceHelper.getHighFpsSetting() != 0;
    private boolean beautyEnabled = PreferenceHelper.isBeautyEnabled();
    /**
     * applyPreviewSettings re-reads this on start. When it is true, onResume enables location
     * updates.
     */
    private boolean quickLaunchEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
    /**
     * Set through setKeepSetting. onNewIntent uses a local variable of the same name taken from
     * the intent, not this field.
     */
    private boolean keepSetting;

    private FlingGestureListener flingListener;
    private MotionEventDispatcher focusTouchListener;

    private final LocationHelper locationHelper;
    private final Handler uiHandler;
    private final LiveCategoryCtrl categoryController;
    /**
     * Thread for camera open, stop and preview start. onDestroy quits it once any pending stop has
     * finished.
     */
    private final CameraHandlerThread cameraThread;
    /**
     * Completion of the stop queued in onPause. onDestroy waits on it before quitting the camera
     * thread, because quitting a looper drops tasks still queued.
     */
    private io.reactivex.Completable stopDisposable;
    private final MakeupCamKernel effectController;
    /**
     * These three gates are checked together by startCamera. onResume sets the first two,
     * surfaceCreated sets the third only while the first two hold, and onPause clears all three.
     */
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean windowActive = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    /**
     * Filter group last installed on cameraView. applyFilterOnPreview reuses it as long as the
     * view still holds it.
     */
    private com.cyberlink.clgpuimage.OutputSizeListener previewFilter;
    /**
     * Result of the last configurePreviewSize call. startCamera reads its preview size for the
     * frame dimensions right after that call.
     */
    private LiveMakeupBenchmark.LiveBenchmarkResult benchmarkResult;
    /**
     * Written from the output size callback; true only when both width and height are positive.
     */
    private volatile boolean outputSizeValid;
    /**
     * Allows one delayed reopen after a failed Camera.open. Nothing in this class clears it, so
     * later open failures go straight to the error dialog.
     */
    private volatile boolean cameraRetried;
    /**
     * True when the chosen preview is exactly 640x480 or the benchmark estimate is negative. Only
     * then can a low render rate trigger the performance hint.
     */
    private boolean lowResPreview;

    private BroadcastReceiver cameraButtonReceiver;

    private long startTime = -1;
    private long stopTime = -1;
    /**
     * When set, onResume closes the current CameraBasePanel once and then clears the flag.
     */
    private boolean pendingPanelResume;

    /**
     * Looked up lazily from the activity in layoutPreview; its size is the area the preview is
     * fitted into.
     */
    private View draggablePanelContainer;

    /**
     * Requested layout mode and PIP scale. applyUIModeChange compares them with appliedUIMode and
     * appliedScaleRatio to skip repeat work.
     */
    private UIMode uiMode = UIMode.FULL_SCREEN;
    private float scaleRatio = 1.0f;

    /**
     * Installed on the first preview frame and called with the measured render rate. Besides the
     * optional debug output, a rate under 10 on a low-resolution preview posts the performance
     * hint at most once per process.
     */
    private final com.cyberlink.clgpuimage.GPUImageRender.RenderFrameRateListener renderFrameRateListener = new com.cyberlink.clgpuimage.GPUImageRender.RenderFrameRateListener() {
        @Override
        public void onFrameRate(float frameRate) {
            if (TestConfigHelper.getInstance().isDebugLiveFps() || LiveDemoConfigHelper.getInstance().isShowFps()) {
                postFrameRate(frameRate);
            }

            // hintPending is cleared before posting, so further slow frames do not queue more hint
            // dialogs.
            if (frameRate < 10f && lowResPreview && !hintShowing.get() && hintPending) {
                hintPending = false;
                Globals.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPerformanceHint(true);
                    }
                });
            }
        }
    };

    /**
     * Action run once after a successful camera start, then reset to a no-op.
     */
    private Runnable pendingAction = Runnables.doNothing();

    /**
     * Keeps only the latest preview rect from emitPadding. A subscriber in enterPip gets that rect
     * at once, or waits for the next layoutPreview if none has been sent yet.
     */
    private final ReplaySubject<Rect> paddingSubject = ReplaySubject.createWithSize(1);

    /**
     * Passed to EventUnit.resolveEvent on start. It applies the campaign look only when
     * permissions pass, the current panel is a LookEffectPanel and the campaign preference is
     * active.
     */
    private final Runnable intentEventRunnable = new Runnable() {
        @Override
        public void run() {
            if (PermissionChecker.forActivity(activity).pass() && currentPanel instanceof LookEffectPanel
                    && BrandCampaignPreference.getInstance().isActive()) {
                ((LookEffectPanel) currentPanel).applyCampaignLook();
            }
        }
    };

    //endregion

    private static Pair<String, Integer> findFlashMode() {
        // Advances the shared cycle until it returns the stored preference. The returned pair
        // carries that mode's icon, and the cycle is left on the following mode; for example, a
        // stored FLASH_MODE_OFF leaves torch next.
        String preferredFlashMode = PreferenceHelper.getFlashMode();
        Pair<String, Integer> current;
        while (!preferredFlashMode.equals((current = flashModeCycle.next()).first))
            ;
        return Pair.create(preferredFlashMode, current.second);
    }

    /**
     * rootView is assigned before the UI handler is built because DebugInfoHandler looks up its
     * TextViews through rootView while it is constructed. The effect controller is subclassed so
     * every applyEffect future gets an EffectApplyCallback for its target class.
     */
    public PipCameraCtrl(FragmentActivity activity, PhotoEditorHost host, View rootView, GPUImageCameraView cameraView, ExitListener exitListener) {
        this.activity = activity;
        this.host = host;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.exitListener = exitListener;
        this.hostServices = host.getCallbackSet();

        uiHandler = new Handler(Looper.getMainLooper(), new DebugInfoHandler());
        locationHelper = new LocationHelper(activity, null);
        categoryController = new LiveCategoryCtrl(findView(R.id.liveCameraCategoryContainer), this, activity);
        // Creating the camera thread here means its looper exists before any lifecycle callback
        // posts to it.
        cameraThread = new CameraHandlerThread(this);
        effectController = new MakeupCamKernel(cameraView, RenderSettings.getDefault(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.EffectRequest> applyEffect(Class<?> targetClass, ApplyEffectCtrl.EffectRequest request) {
                return CallbackBinder.bind(super.applyEffect(targetClass, request), new EffectApplyCallback(targetClass));
            }
        };
        // Debug and test settings are applied to the live controller; a missing camera test config
        // passes null makeup params.
        effectController.getLiveMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugLiveFps());
        effectController.getLiveMakeupCtrl().setCameraOrientation(TestConfigHelper.getInstance().getCameraOrientation());
        TestConfigHelper.CameraConfig config = TestConfigHelper.getInstance().getCameraConfig();
        effectController.getLiveMakeupCtrl().setMakeupParams(config != null ? config.toMakeupParams() : null);
    }

    /**
     * Sends the stay-time event for the BACK button, then asks the listener to leave; with a null
     * listener only the event is sent.
     */
    private void handleBack() {
        new YMKMakeupStayTimeEvent(YMKMakeupStayTimeEvent.Button.BACK).send();
        if (null != exitListener) {
            exitListener.onCameraExit();
        }
    }

    /**
     * Unchecked cast to the caller's expected view type. A wrong type fails where the result is
     * used, and a missing id returns null.
     */
    @SuppressWarnings("unchecked")
    private final <V extends View> V findView(int viewId) {
        return (V) rootView.findViewById(viewId);
    }

    /**
     * Rereads the SkuType, SkuGuid and KEEP_CURRENT_SETTING extras from the activity's current
     * intent. Without the keep flag, live data is cleared and the requested category is shown with
     * a bundle marking the call. With the flag, a category is shown only in active consultation
     * mode.
     */
    @Override
    public void onNewIntent() {
        final Bundle localBundle = activity.getIntent().getExtras();
        BeautyMode initialMode = BeautyMode.UNDEFINED;
        String skuGuid = "";
        // Local value taken from the intent; it hides the keepSetting field for the rest of this
        // method.
        boolean keepSetting = false;
        if (localBundle != null) {
            String type = localBundle.getString("SkuType", "");
            skuGuid = localBundle.getString("SkuGuid", "");
            initialMode = BeautyMode.valueOfDeepLinkType(type);
            keepSetting = localBundle.getBoolean("KEEP_CURRENT_SETTING", false);
        }

        if (!keepSetting) {
            final Bundle bundle = new Bundle();
            bundle.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);
            final BeautyMode finalBeautyMode = initialMode;
            final String finalSkuGuid = skuGuid;
            LiveMakeupData.clearCurrent();
            // A base panel showing a different mode is closed first, and the category switch runs
            // from the runnable set on it. A base panel in the same mode is just refreshed.
            if (currentPanel instanceof CameraBasePanel) {
                if (currentPanel.getBeautyMode() != finalBeautyMode) {
                    ((CameraBasePanel) currentPanel).setOnEnterRunnable(new Runnable() {
                        @Override
                        public void run() {
                            showCategory(
                                    LiveCategoryCtrl.LiveCategory.fromIntent(finalBeautyMode, activity.getIntent(), IntentExtras.getIntentStringOrDefault(activity, "subType", ""), finalSkuGuid), bundle);
                            applyUIModeChange();
                        }
                    });

                    ((CameraBasePanel) currentPanel).performCloseAction();
                } else {
                    currentPanel.refresh();
                    applyUIModeChange();
                }
            } else {
                showCategory(LiveCategoryCtrl.LiveCategory.fromIntent(finalBeautyMode, activity.getIntent(), IntentExtras.getIntentStringOrDefault(activity, "subType", ""), finalSkuGuid), bundle);
                if (currentPanel instanceof LookEffectPanel) {
                    currentPanel.refresh();
                }
                applyUIModeChange();
            }
        } else if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && ConsultationModeUnit.getInstance().isActive()) {
            final BeautyMode finalBeautyMode = initialMode;
            final String finalSkuGuid = skuGuid;
            // The null bundle here means the panel gets no new-intent marker.
            showCategory(LiveCategoryCtrl.LiveCategory.fromIntent(finalBeautyMode, activity.getIntent(), IntentExtras.getIntentStringOrDefault(activity, "subType", ""), finalSkuGuid), null);
        }
    }

    /**
     * switchCategory runs before currentTab is updated, so its skip check compares against the
     * previous tab. Only categories on the MAKEUP tab change currentTab here.
     */
    private void showCategory(LiveCategoryCtrl.LiveCategory category, Bundle bundle) {
        switchCategory(category, bundle);
        if (category.getTabCategory() == LiveCategoryCtrl.TabCategory.MAKEUP) {
            currentTab = LiveCategoryCtrl.TabCategory.MAKEUP;
        }
        categoryController.onCategoryChanged(category);
    }

    /**
     * Order matters. The fling listener must exist before initViews builds the touch dispatcher
     * with it, and initViews creates the focus controller that setupListeners and the live
     * controller then use.
     */
    @Override
    public void onCreate() {
        Log.i("CameraCtrl", "Create");
        display = activity.getWindowManager().getDefaultDisplay();
        initFlingListener();
        initViews();
        setupListeners();
        registerCameraButtonReceiver();

        Log.i("CameraCtrl", "setIntentFromCamera to false");
        StatusManager.getCurrent().setIntentFromCamera(false);
        StatusManager.getCurrent().setFromLiveCamera(false);
        // Resets the status flags and the selected images so the camera session starts from an
        // empty state.
        StatusManager.getCurrent().setSelectedImages((Collection) Collections.emptyList());
        LiveMakeupData.clearCurrent();

        applyBeautyModes();
        getApplyEffectCtrl().getLiveMakeupCtrl().setFocusController(cameraController);
    }

    /**
     * applyPreviewSettings refreshes quickLaunchEnabled here, before onResume reads it.
     */
    @Override
    public void onStart() {
        Log.i("CameraCtrl", "Start");
        // The stay time reported when the camera is left counts from here.
        YMKMakeupStayTimeEvent.markEntered();
        applyPreviewSettings();
        EventUnit.resolveEvent(activity.getIntent(), intentEventRunnable);
        focusAreaView.start();
    }

    /**
     * Clears the busy flag and sets the resumed and window gates before any camera start, since
     * startCamera returns early unless all three gates hold.
     */
    @Override
    public void onResume() {
        Log.i("CameraCtrl", "Resume");
        benchmarkIfNeeded(activity);
        LiveMakeupCtrl.setBusy(false);
        resumed.set(true);
        windowActive.set(true);
        getApplyEffectCtrl().getLiveMakeupCtrl().onResume();
        // Wait for the surface ready before startCamera()
        if (surfaceReady.get()) {
            cameraThread.startCameraAsync();
        } else {
            // Otherwise the preview is hidden and the view's visibility is cycled. The camera then
            // starts from surfaceCreated, which needs the gates set above.
            setPreviewAlpha(false);
            cameraView.setVisibility(View.INVISIBLE);
            cameraView.setVisibility(View.VISIBLE);
        }
        if (quickLaunchEnabled) {
            locationHelper.setEnabled(true);
        }
        // The deferred close request is consumed once, and only when the current panel is a
        // CameraBasePanel.
        if (pendingPanelResume && currentPanel instanceof CameraBasePanel) {
            pendingPanelResume = false;
            ((CameraBasePanel) currentPanel).performCloseAction();
        }
        cameraView.setKeepScreenOn(true);
    }

    /**
     * Queues the stop on the camera thread and keeps its Completable for onDestroy. Clearing the
     * gates makes any later surfaceCreated or startCamera call return early until the next
     * onResume.
     */
    @Override
    public void onPause() {
        Log.i("CameraCtrl", "Pause");
        CameraUtils.onCameraStop(activity);
        locationHelper.setEnabled(false);
        stopDisposable = cameraThread.stopCameraAsync(this);
        resumed.set(false);
        windowActive.set(false);
        surfaceReady.set(false);
        zoomView.setCamera(null);

        setPreviewAlpha(false);
        // Pending frames are flushed before the live controller pauses.
        getApplyEffectCtrl().getLiveMakeupCtrl().flushFrames();
        getApplyEffectCtrl().getLiveMakeupCtrl().onPause();
        cameraView.setKeepScreenOn(false);
    }

    @Override
    public void onStop() {
        Log.i("CameraCtrl", "Stop");
        focusAreaView.stop();
    }

    /**
     * Quits the camera thread only after the stop queued in onPause has completed, or at once if
     * there is no such stop. The camera button receiver registered in onCreate is unregistered
     * here.
     */
    @Override
    public void onDestroy() {
        Log.i("CameraCtrl", "Destroy");

        if (stopDisposable != null) {
            stopDisposable.subscribe(new io.reactivex.functions.Action() {
                @Override
                public void run() {
                    cameraThread.quit();
                }
            });
        } else {
            cameraThread.quit();
        }
        activity.unregisterReceiver(cameraButtonReceiver);
        getApplyEffectCtrl().getLiveMakeupCtrl().release();
    }

    /**
     * Volume and camera keys are always consumed. Back is consumed only while LiveMakeupCtrl
     * reports busy, and every other key is passed on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            default:
                return keyCode == KeyEvent.KEYCODE_BACK && LiveMakeupCtrl.isBusy();
        }
    }

    /**
     * Consumes key-up events for the camera, Enter and volume keys and passes on all others.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
        }

        return false;
    }

    /**
     * When the panel cannot go back, the camera exits and true is returned. Otherwise a
     * CameraBasePanel decides, and any other panel type consumes the press. currentPanel must be
     * non-null when this is called.
     */
    @Override
    public boolean onBackPressed() {
        if (!currentPanel.canGoBack()) {
            handleBack();
        } else {
            return !(currentPanel instanceof CameraBasePanel) || ((CameraBasePanel) currentPanel).handleBack();
        }

        return true;
    }

    /**
     * Marks the surface ready only while resumed and window-active. A surface created before
     * onResume therefore leaves the gate false, and onResume takes its other branch.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("CameraCtrl", "surfaceCreated");
        if (resumed.get() && windowActive.get()) {
            surfaceReady.set(true);
            cameraThread.startCameraAsync();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("CameraCtrl", "surfaceChanged");

    }

    /**
     * Clears the surface gate and queues a stop. Unlike onPause, it does not keep the returned
     * Completable.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("CameraCtrl", "surfaceDestroyed");
        surfaceReady.set(false);
        cameraThread.stopCameraAsync(this);
        setPreviewAlpha(false);
    }

    private void setPreviewAlpha(boolean visible) {
        if (visible) {
            cameraView.setAlpha(1.0f);
        } else {
            cameraView.setAlpha(0.0f);
        }
    }

    /**
     * Forwards flings to whichever panel is current at that moment and ignores them while none is
     * set.
     */
    private void initFlingListener() {
        flingListener = new FlingGestureListener() {
            @Override
            public void onFling(FlingGestureListener.Direction direction) {
                if (currentPanel != null) {
                    currentPanel.onFling(direction);
                }
            }
        };
    }

    /**
     * The focus controller must be created before the touch dispatcher that wraps it. The initial
     * category comes from the intent: NONE when there is neither a SkuType mode nor a SkuGuid,
     * otherwise the category built from the intent extras.
     */
    private void initViews() {
        focusAreaView = (FocusAreaView) findView(R.id.focusAreaView);
        cameraArea = findView(R.id.CameraArea);
        categoryContainer = findView(R.id.liveCameraCategoryContainer);
        zoomView = (CameraZoomView) findView(R.id.cameraZoomView);
        cameraController = new com.pf.makeupcam.camera.FocusController(new CameraAccess(activity), focusAreaView);
        focusTouchListener = new MotionEventDispatcher(activity, cameraController, zoomView, flingListener);
        categoryController.setCategorySelectionListener(new LiveCategoryCtrl.CategoryListener() {
            @Override
            public void onTabCategorySelected(LiveCategoryCtrl.TabCategory tab) {
                onTabSelected(tab, true);
            }

            @Override
            public void onLiveCategorySelected(LiveCategoryCtrl.LiveCategory category) {
                switchCategory(category, null);
            }
        });

        panelContainer = findView(R.id.cameraPanelContainer);
        final Bundle localBundle = activity.getIntent().getExtras();
        BeautyMode initialMode = BeautyMode.UNDEFINED;
        String skuGuid = "";
        if (localBundle != null) {
            String type = localBundle.getString("SkuType", "");
            skuGuid = localBundle.getString("SkuGuid", "");
            initialMode = BeautyMode.valueOfDeepLinkType(type);
        }

        // The event id and guid are reset to empty before the first category is chosen.
        CloudLookUnit.setCurrentEventId("");
        ConsultationLookHowToUnit.setCurrentGuid("");
        // The same category is computed twice: once to show its panel and once to mark it selected
        // in the category bar.
        switchCategory(initialMode == BeautyMode.UNDEFINED && TextUtils.isEmpty(skuGuid) ? LiveCategoryCtrl.LiveCategory.NONE : LiveCategoryCtrl.LiveCategory.fromIntent(initialMode, activity.getIntent(), IntentExtras.getIntentStringOrDefault(activity, "subType", ""), skuGuid), null);
        categoryController.selectLiveCategory(initialMode == BeautyMode.UNDEFINED && TextUtils.isEmpty(skuGuid) ? LiveCategoryCtrl.LiveCategory.NONE : LiveCategoryCtrl.LiveCategory.fromIntent(initialMode, activity.getIntent(), IntentExtras.getIntentStringOrDefault(activity, "subType", ""), skuGuid));

        if (TestConfigHelper.getInstance().isDebugLiveFps()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * MAKEUP shows the default panel directly and leaves currentCategory as it is; LOOKS and
     * EFFECTS go through switchCategory. currentTab is updated last, so switchCategory still sees
     * the old tab.
     */
    private void onTabSelected(LiveCategoryCtrl.TabCategory tab, boolean fireEvent) {
        switch (tab) {
            case MAKEUP:
                setCurrentPanel(categoryController.getDefaultPanel());
                setLoading(false);
                break;
            case LOOKS:
                switchCategory(LiveCategoryCtrl.LiveCategory.LOOKS, null);
                break;
            case EFFECTS:
                // fireEvent is true from the category listener and false from resetCategory, so
                // only listener selections log the effect event.
                if (fireEvent) {
                    new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT, getMode(), getTabCategory()).send();
                }
                switchCategory(LiveCategoryCtrl.LiveCategory.EFFECTS, null);
                break;
            default:
                break;
        }
        currentTab = tab;
    }

    /**
     * Skips only when both the category's tab and the category match the current ones. Base panels
     * get a runnable that resets to NONE and the makeup tab. Panels other than LookEffectPanel
     * clear loading at once.
     */
    private void switchCategory(LiveCategoryCtrl.LiveCategory category, Bundle args) {
        if (category.getTabCategory() == currentTab && category == currentCategory) {
            return;
        }
        currentCategory = category;
        final LiveMakeupPanel panel = categoryController.getPanel(currentCategory, false);
        panel.applyArguments(args);
        if (panel instanceof CameraBasePanel) {
            ((CameraBasePanel) panel).setOnEnterRunnable(new Runnable() {
                @Override
                public void run() {
                    resetCategory();
                }
            });
        }
        setCurrentPanel(panel);

        if (!(panel instanceof LookEffectPanel)) {
            setLoading(false);
        }

        // The panel container is invalidated 550 ms after switching to eye shadow, if it still
        // exists.
        if (currentCategory == LiveCategoryCtrl.LiveCategory.EYE_SHADOW) {
            Globals.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (panelContainer != null) {
                        panelContainer.invalidate();
                    }
                }
            }, 550);
        }
    }

    /**
     * NONE is set first so a later switch to any real category is not skipped. The makeup tab is
     * then chosen without logging an event.
     */
    private void resetCategory() {
        currentCategory = LiveCategoryCtrl.LiveCategory.NONE;
        onTabSelected(LiveCategoryCtrl.TabCategory.MAKEUP, false);
    }

    /**
     * Registers this controller as the surface callback, which is how surfaceCreated and
     * surfaceDestroyed drive the surface gate. The focus listener callbacks are left empty.
     */
    private void setupListeners() {
        cameraView.getHolder().addCallback(this);
        focusAreaView.setOnTouchListener(focusTouchListener);
        cameraController.setFocusListener(new com.pf.makeupcam.camera.FocusController.FocusListener() {
            @Override
            public void onFocusStart() {
            }

            @Override
            public void onFocusAt(PointF point) {
            }

            @Override
            public void onFocusSuccess() {
            }

            @Override
            public void onFocusFail() {
            }
        });
    }

    /**
     * Shown after the retry in startCamera has also failed. Both buttons clear the busy flag and
     * call reopenCamera on the UI thread; synchronized start and stop keep that call from
     * interleaving with the camera thread.
     */
    private void showCameraErrorDialog() {
        uiHandler.post(PermissionChecker.guard(PermissionChecker.forActivity(activity), new Runnable() {
            @Override
            public void run() {
                new AlertDialog.AlertDialogBuilder(activity)
                        .setStyleDefault()
                        .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LiveMakeupCtrl.setBusy(false);
                                reopenCamera();
                            }
                        })
                        .setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LiveMakeupCtrl.setBusy(false);
                                reopenCamera();
                            }
                        })
                        .setMessage(R.string.camera_take_picture_time_out)
                        .show();
            }
        }));
    }

    /**
     * Paired with the unregisterReceiver call in onDestroy.
     */
    private void registerCameraButtonReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CAMERA_BUTTON);
        cameraButtonReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Intent.ACTION_CAMERA_BUTTON.equals(intent.getAction());
            }
        };
        activity.registerReceiver(cameraButtonReceiver, filter);
    }

    @Override
    public void onSkuSelected(SkuController sender, int position) {
    }

    private void setFlashToggled(boolean toggled) {
        flashToggled = toggled;
    }

    /**
     * Pushes the high-fps preference into the focus controller and refreshes the location flag
     * that onResume reads.
     */
    private void applyPreviewSettings() {
        cameraController.setPreferHighFps(preferHighFps);
        quickLaunchEnabled = QuickLaunchPreferenceHelper.isLocationEnabled();
    }

    /**
     * Returns true only when it stores a new benchmark built from the cloud result. If the
     * benchmark is already done or camera permission is missing, it refreshes DeviceCapability2
     * and returns false. A null cloud result also returns false and leaves the benchmark not done,
     * so a later call can try again.
     */
    public static boolean benchmarkIfNeeded(Context context) {
        if (QuickLaunchPreferenceAccess.isBenchmarkDone() || !PermissionUtils.hasPermission(context, Manifest.permission.CAMERA)) {
            DeviceCapability2.refresh();
            return false;
        }

        final CloudBenchmarkUnit.BenchmarkResult result = CloudBenchmarkUnit.getResult2();
        if (null == result) {
            return false;
        }

        QuickLaunchPreferenceAccess.setSource(result.source);
        final CloudBenchmarkUnit.DeviceBenchmark deviceBenchmark = result.model;
        final FrameSize previewSize = new FrameSize(deviceBenchmark.res_width, deviceBenchmark.res_height);
        // Pixel count of the benchmark resolution; for example, 1280x720 gives 921600. The int
        // product is computed before it is widened to float.
        float requiredPixels = previewSize.getWidth() * previewSize.getHeight();

        // CPU and GPU estimates are taken from the same fps and pixel count, then turned into
        // scores for the stored result.
        LiveMakeupBenchmark.LiveBenchmarkResult cpuBenchmarkResult = CameraUtils.estimateBenchmark(1, deviceBenchmark.fps, requiredPixels);
        LiveMakeupBenchmark.LiveBenchmarkResult gpuBenchmarkResult = CameraUtils.estimateBenchmark(0, deviceBenchmark.fps, requiredPixels);

        GpuBenchmarkActivity.BenchmarkResult benchmarkResult = new GpuBenchmarkActivity.BenchmarkResult.Builder()
                .setFrameSize(previewSize)
                .setCpuFps(deviceBenchmark.cpu_fps)
                .setGpuFps(deviceBenchmark.fps)
                .setCpuScore(CameraUtils.toBenchmarkScore(cpuBenchmarkResult))
                .setGpuScore(CameraUtils.toBenchmarkScore(gpuBenchmarkResult))
                .build();
        // The preview size and the done flag are stored last, so an exception before this point
        // leaves the benchmark to be redone.
        saveBenchmarkResult(benchmarkResult);

        QuickLaunchPreferenceAccess.setPreviewSize(previewSize);
        QuickLaunchPreferenceAccess.markBenchmarkDone();
        return true;
    }

    /**
     * Records the mode for later opens, both in the static field and in preferences, and flips
     * flashToggled on each call.
     */
    private void setFlashMode(Pair<String, Integer> flashMode) {
        currentFlashMode = flashMode;
        PreferenceHelper.setFlashMode(currentFlashMode.first);
        boolean hasFlash = flashSupported;
        setFlashToggled(!flashToggled);
    }

    /**
     * Hides the preview on the UI thread, then stops and restarts the camera on the calling
     * thread. Frames queued from the old camera are flushed in between.
     */
    private void reopenCamera() {
        Log.i("CameraCtrl", "reopenCamera");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewAlpha(false);
            }
        });

        stopCamera();
        if (getApplyEffectCtrl().getLiveMakeupCtrl() != null) {
            getApplyEffectCtrl().getLiveMakeupCtrl().flushFrames();
        }
        startCamera();
    }

    /**
     * Shows the warning only if the device is low-performance or showAnyway is set, and the user
     * has not ticked the box before. getAndSet lets only the first caller build the dialog.
     * Pressing OK with the box ticked stores the preference, which blocks the hint from then on.
     */
    private synchronized void showPerformanceHint(boolean showAnyway) {
        boolean hasShown = PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false);
        if ((DeviceCapability2.isLowPerformance() || showAnyway) && !hasShown) {
            if (hintShowing.getAndSet(true)) {
                return;
            }

            new AlertDialog.AlertDialogBuilder(activity)
                    .setStyleCheckBox()
                    .setMessage(R.string.camera_live_makeup_warning_message)
                    .setCheckBoxText(R.string.Message_Dialog_Do_not_ask_me_agian)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.CheckedClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean state) {
                            if (state) {
                                PreferenceHelper.setBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Returns a new list on each call, holding the camera and external storage write permissions;
     * hasPermissions requires both.
     */
    public static Collection<String> getRequiredPermissions() {
        Collection<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissions;
    }

    @Override
    public boolean hasPermissions() {
        return PermissionUtils.hasPermissions(activity, getRequiredPermissions());
    }

    /**
     * Ignores results that do not include fine location, and enables quick-launch location only
     * when that permission is now held. Any throwable from the check is swallowed.
     */
    public static void onLocationPermission(Context context, PermissionUtils result) {
        if (!result.permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        try {
            if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                QuickLaunchPreferenceHelper.setLocationEnabled(true);
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * Stores the benchmark frame size, frame rates and scores, then asks DeviceCapability2 to
     * update its low-end flag.
     */
    public static void saveBenchmarkResult(GpuBenchmarkActivity.BenchmarkResult data) {
        QuickLaunchPreferenceAccess.setBenchmark(data.frameSize, data.cpuFps, data.gpuFps);
        QuickLaunchPreferenceAccess.setCpuScore(data.cpuScore);
        QuickLaunchPreferenceAccess.setGpuScore(data.gpuScore);
        DeviceCapability2.updateLowEndFlag();
    }

    /**
     * Sends the rate as a string to the debug handler; stopCamera sends -1.
     */
    private void postFrameRate(float frameRate) {
        uiHandler.obtainMessage(DebugInfoHandler.MESSAGE_UPDATE_FPS, (Float.toString(frameRate))).sendToTarget();
    }

    //region Camera manipulations
    private synchronized void startCamera() {
        // Opens and configures the camera, then hands the UI wiring to setupCameraParameters,
        // which starts the preview. It returns at once if a camera is already open or any gate is
        // down. An open failure leads to a toast, one delayed retry, or the error dialog. Any
        // other failure releases the camera, shows a toast and exits.
        Log.i("CameraCtrl", "startCamera");

        boolean poolReady = surfaceReady.get() && resumed.get() && windowActive.get();
        if (camera != null || !poolReady) {
            return;
        }

        Log.i("CameraCtrl", "startCamera start");
        try {
            int cameraFace = facingBack ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            PreferenceHelper.setFacingBack(facingBack);
            // The facing preference is saved before the id lookup, so it is stored even if the
            // open then fails.
            cameraId = CameraUtils.getCameraId(cameraFace);
            try {
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                Log.e("CameraCtrl", "", e);
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception ignore) {
                    }
                }
                camera = null;
                // When one of the listed packages is installed or the device maker matches one of
                // the listed names, an open failure only shows the camera permission warning
                // toast, with no retry.
                if (PackageUtils.isInstalled(Globals.getContext(), "com.huawei.pmplus")
                        || PackageUtils.isInstalled(Globals.getContext(), "com.lbe.security.miui")
                        || Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
                        || Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(activity.getString(R.string.camera_permission_warning_message));
                        }
                    });
                } else {
                    // On the first failure the camera is reopened once through the camera thread
                    // after 1000 ms; later failures show the error dialog.
                    if (!cameraRetried) {
                        cameraRetried = true;
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cameraThread.reopenCameraAsync();
                            }
                        }, 1000);
                    } else {
                        showCameraErrorDialog();
                    }
                }
                return;
            }
            // Must run before benchmarkResult is read below, since it sets that field. It also
            // runs before getParameters, so params already hold the chosen size.
            configurePreviewSize();

            // Facing is re-derived from the opened id, so it reflects the camera actually found.
            facingBack = CameraUtils.getCameraFacing(cameraId) == Camera.CameraInfo.CAMERA_FACING_BACK;
            Log.i("FacingBack", String.valueOf(facingBack));
            Camera.Parameters params = camera.getParameters();
            flashSupported = CameraUtils.isFlashSupported(facingBack, params);
            // When flash is supported, the stored mode goes into params and the cycle is advanced
            // to it, so the next value taken from the cycle is the mode after it. The UI post also
            // persists the mode through setFlashMode.
            if (flashSupported) {
                uiHandler.post(PermissionChecker.guard(PermissionChecker.forActivity(activity), new Runnable() {
                    @Override
                    public void run() {
                        setFlashMode(currentFlashMode);
                    }
                }));

                params.setFlashMode(currentFlashMode.first);
                Pair<String, Integer> current;
                do {
                    current = flashModeCycle.next();
                } while (current.first == null || !current.first.equals(currentFlashMode.first));
            }


            // When the camera supports any metering areas, they are reset to null, which hands the
            // choice back to the camera.
            int maxNumMeteringAreas = params.getMaxNumMeteringAreas();
            if (maxNumMeteringAreas > 0) {
                params.setMeteringAreas(null);
                meteringAreasSupported = true;
            } else {
                meteringAreasSupported = false;
            }

            applyDisplayOrientation();

            // With the demo continuous-focus option, continuous picture focus overrides the auto
            // mode chosen in configurePreviewSize. On the back camera, the busy flag then follows
            // autofocus motion.
            if (LiveDemoConfigHelper.getInstance().isContinuousFocusEnabled()) {
                if (CameraUtils.supportsContinuousPicture(params)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    if (facingBack) {
                        camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                            @Override
                            public void onAutoFocusMoving(boolean start, Camera camera) {
                                Log.i("onAutoFocusMoving", String.valueOf(start));
                                if (start) {
                                    LiveMakeupCtrl.setBusy(true);
                                } else {
                                    LiveMakeupCtrl.setBusy(false);
                                }
                            }
                        });
                    }
                } else if (CameraUtils.supportsAutoFocus(params)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            camera.setParameters(params);

            // Captured once, so every frame of this camera session reports the chosen preview
            // size.
            final int previewWidth = benchmarkResult.previewSize.width;
            final int previewHeight = benchmarkResult.previewSize.height;
            // Runs for each preview frame and drops null buffers.
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                private boolean firstFrame = true;
                private final CropDebugLogger cropLogger = CropDebugLogger.create(TestConfigHelper.getInstance().isDebugLiveFps(), "cropNV21");

                @Override
                public void onPreviewFrame(final byte[] data, Camera camera) {
                    if (data == null) {
                        return;
                    }
                    try {
                        // The render frame-rate listener is installed only on the first frame.
                        if (firstFrame) {
                            cameraView.setRenderFrameRateListener(renderFrameRateListener);
                        }
                        LiveMakeupCtrl.PreviewFrame frame = new LiveMakeupCtrl.PreviewFrame();
                        frame.data = data;
                        frame.width = previewWidth;
                        frame.height = previewHeight;
                        frame.isFirstFrame = firstFrame;

                        // From the second frame on, each frame queues a draw-time task that posts
                        // a call to make the preview opaque, so it stays transparent until frames
                        // after the first reach the renderer.
                        if (!firstFrame) {
                            getApplyEffectCtrl().getCameraView().getGPUImage().runOnDraw(new Runnable() {
                                @Override
                                public void run() {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            setPreviewAlpha(true);
                                        }
                                    });
                                }
                            });
                        }
                        getApplyEffectCtrl().getLiveMakeupCtrl().pushFrame(frame);
                    } finally {
                        // firstFrame is cleared in finally, so even if the first frame throws,
                        // first-frame handling ends.
                        firstFrame = false;
                    }
                }
            });

            // The live controller gets the camera before setupCameraParameters posts the UI wiring
            // and the preview start.
            getApplyEffectCtrl().getLiveMakeupCtrl().setCamera(camera, cameraId);
            setupCameraParameters(previewWidth, previewHeight);

            pendingAction.run();
            pendingAction = Runnables.doNothing();
        } catch (Exception e) {
            // Any failure after the open releases the camera, then shows a no-camera toast on the
            // UI thread and leaves through handleBack.
            Log.e("CameraCtrl", "startCamera", e);
            if (camera != null) {
                camera.release();
                camera = null;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ToastUtils.ToastBuilder().setDefaultStyle()
                            .setMessage(AppContext.get().getResources().getText(R.string.launcherNoCameraAvailable))
                            .show();
                    handleBack();
                }
            });
        }
    }

    /**
     * Runs on the UI handler. It sizes the layout, binds the focus controller and the zoom view,
     * installs the filter, and only then asks the camera thread to start the preview. Any
     * exception is logged and the preview is not started.
     */
    private void setupCameraParameters(final int cameraWidth, final int cameraHeight) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    layoutPreview(cameraWidth, cameraHeight);
                    bindCameraToController();
                    zoomView.setCamera(camera);
                    if (LiveDemoConfigHelper.getInstance().isEnabled()) {
                        zoomView.setZoomLevel(LiveDemoConfigHelper.getInstance().getZoomLevel());
                    }
                    applyFilterOnPreview();
                    cameraThread.startPreview();
                } catch (Exception e) {
                    Log.e("CameraCtrl", "setupCameraParameters", e);
                }
            }
        });
    }

    /**
     * The orientation comes from the display rotation and the camera id, and is given both to the
     * camera and to the focus controller.
     */
    private void applyDisplayOrientation() {
        int cameraDisplayOrientation = CameraUtils.getDisplayOrientation(display.getRotation(), cameraId);
        camera.setDisplayOrientation(cameraDisplayOrientation);
        cameraController.setDisplayOrientation(cameraDisplayOrientation);
    }

    private void bindCameraToController() {
        cameraController.setCamera(camera);
        cameraController.setFacingBack(facingBack);
    }

    /**
     * Does nothing when no camera is open. It detaches frame-rate reporting and the focus
     * controller before stopping the preview, notifies the live controller, then releases the
     * camera. Exceptions from stopPreview and release are logged, so the field is still cleared.
     */
    @Override
    public synchronized void stopCamera() {
        if (camera == null) {
            return;
        }
        Log.i("CameraCtrl", "stopCamera");
        cameraView.setRenderFrameRateListener(null);
        postFrameRate(-1);
        cameraController.setCamera((Camera) null);
        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.e("CameraCtrl", "stopCamera", e);
        }
        getApplyEffectCtrl().getLiveMakeupCtrl().onCameraStopped();
        try {
            camera.release();
        } catch (Exception e) {
            Log.e("CameraCtrl", "stopCamera", e);
        }
        camera = null;
        zoomView.setCamera(null);
    }

    /**
     * Attached to every applyEffect future. On success for a look effect, it initializes the eye
     * shadow panel's colour picker stub; failures are only logged.
     */
    private final class EffectApplyCallback extends CallbackAdapter {
        private final Class<?> targetClass;

        EffectApplyCallback(Class<?> targetClass) {
            this.targetClass = targetClass;
        }

        @Override
        public void onSuccess(Object result) {
            onEffectApplied((ApplyEffectCtrl.EffectRequest) result);
        }

        @Override
        public void onFailure(Throwable t) {
            Log.i("CameraCtrl", "", t);
        }

        public void onEffectApplied(ApplyEffectCtrl.EffectRequest request) {
            refreshWidgetPanel();
        }

        private void refreshWidgetPanel() {
            if (targetClass == LookEffectPanel.class) {
                LiveMakeupPanel panel = categoryController.getEyeShadowPanel();
                if (panel instanceof CameraEyeShadowPanel) {
                    ((CameraEyeShadowPanel) panel).initEditingColorPickerStub();
                }
            }
        }
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return currentTab;
    }

    @Override
    public MakeupCamKernel getApplyEffectCtrl() {
        return effectController;
    }

    /**
     * Stores the panel at once but swaps the fragment only when permissions pass, checked both now
     * and when the posted transaction runs. commitAllowingStateLoss lets the replace go through
     * even after the activity state has been saved.
     */
    private void setCurrentPanel(final LiveMakeupPanel panel) {
        currentPanel = panel;
        if (!PermissionChecker.forActivity(activity).pass()) {
            return;
        }
        Globals.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prepareWidgetPanel();
                Globals.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!PermissionChecker.forActivity(activity).pass()) {
                            return;
                        }
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.replace(panelContainerId, panel);
                        transaction.setCustomAnimations(0, 0, 0, 0);
                        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        transaction.commitAllowingStateLoss();
                    }
                });
            }
        });
    }

    private void prepareWidgetPanel() {
        if (!(currentPanel instanceof LookEffectPanel)) {
            return;
        }

        LookEffectPanel lookEffectPanel = (LookEffectPanel) currentPanel;
    }

    /**
     * Queued with runOnPreview. It resets and reconfigures the live filter on every call, but
     * builds a new OutputSizeListener group only when the view no longer holds the previous one.
     */
    private void applyFilterOnPreview() {
        effectController.runOnPreview(new Runnable() {
            @Override
            public void run() {
                Log.i("CameraCtrl", "applyOnPreview");
                CLMakeupLiveFilter filter = getApplyEffectCtrl().getLiveMakeupCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().isEnabled()) {
                    filter.setDemoParams(LiveDemoConfigHelper.getInstance().getFilterParams());
                }

                getApplyEffectCtrl().getLiveMakeupCtrl().resetPreviewState();
                getApplyEffectCtrl().getLiveMakeupCtrl().setPreviewOption(PreferenceHelper.getPreviewOption());
                getApplyEffectCtrl().getLiveMakeupCtrl().setBeautyEnabled(beautyEnabled);
                if (previewFilter != null && previewFilter == cameraView.getFilter()) {
                    return;
                }
                previewFilter = new com.cyberlink.clgpuimage.OutputSizeListener() {
                    @Override
                    public void onOutputSizeChanged(int width, int height) {
                        Log.i("CameraCtrl", "onOutputSizeChanged width " + width + " height " + height);
                        super.onOutputSizeChanged(width, height);
                        outputSizeValid = width > 0 && height > 0;
                    }
                };
                previewFilter.addFilter(filter);
                cameraView.setFilter(previewFilter);
            }
        });
    }

    @Override
    public void selectLiveCategory(LiveCategoryCtrl.LiveCategory category) {
        switchCategory(category, null);
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getLiveCategories() {
        return categoryController.getLiveCategories();
    }

    /**
     * Picks a supported preview size from the stored GPU benchmark fps, the stored reference size
     * and a 15 fps target, and sets NV21 frames. The same size is used for pictures only if the
     * camera lists it exactly. Auto focus is preferred over continuous picture focus.
     */
    private PreviewSize configurePreviewSize() {
        final Camera.Parameters params = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
        float expectedFps = QuickLaunchPreferenceAccess.getGpuBenchmark();
        FrameSize referenceSize = QuickLaunchPreferenceAccess.getPreviewSize();
        float requiredPixels = referenceSize.getWidth() * referenceSize.getHeight();
        benchmarkResult = LiveMakeupBenchmark.choosePreviewSize(
                supportedPreviewSizes, expectedFps,
                requiredPixels,
                defaultTargetFps());
        // Set live cam preview size.
        PreviewSize previewSize = benchmarkResult.previewSize;
        params.setPreviewSize(previewSize.width, previewSize.height);
        params.setPreviewFormat(ImageFormat.NV21);
        postBenchmarkMessages(benchmarkResult);
        List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
        for (Camera.Size size : supportedPictureSizes) {
            if (size.width == previewSize.width && size.height == previewSize.height) {
                params.setPictureSize(previewSize.width, previewSize.height);
            }
        }
        // Selects focus mode.
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.setParameters(params);
        getApplyEffectCtrl().getLiveMakeupCtrl().setPreviewSize(previewSize);
        // For example, a chosen 640x480 or a negative estimate marks the preview as
        // low-resolution, while 1280x720 with a positive estimate does not.
        lowResPreview = (benchmarkResult.previewSize.width == 640 && benchmarkResult.previewSize.height == 480)
                || benchmarkResult.estimatedFps < 0;
        return previewSize;
    }

    /**
     * Runs an action once, after the target's first draw following attach. Removal of the listener
     * and the action are posted, because ViewTreeObserver rejects removing a draw listener from
     * inside onDraw; the drawn flag blocks repeat posts in the meantime.
     */
    private static final class DrawOnceListener implements ViewTreeObserver.OnDrawListener {
        private boolean drawn;
        private final View target;
        private final Runnable onDrawAction;

        DrawOnceListener(View target, Runnable onDrawAction) {
            this.target = target;
            this.onDrawAction = onDrawAction;
        }

        /**
         * If the observer is no longer alive, the listener is never added and the action never
         * runs.
         */
        void attach() {
            ViewTreeObserver observer = target.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnDrawListener(this);
            }
        }

        @Override
        public void onDraw() {
            if (drawn) {
                return;
            }
            drawn = true;
            Globals.post(new Runnable() {
                @Override
                public void run() {
                    ViewTreeObserver observer = target.getViewTreeObserver();
                    if (observer.isAlive()) {
                        observer.removeOnDrawListener(DrawOnceListener.this);
                    }
                    onDrawAction.run();
                }
            });
        }
    }

    /**
     * Sends five debug values to the UI handler, using ids that match DebugInfoHandler's cases.
     */
    private void postBenchmarkMessages(LiveMakeupBenchmark.LiveBenchmarkResult result) {
        Message.obtain(uiHandler, DebugInfoHandler.MESSAGE_PREVIEW_SIZE, result.previewSize.width + "x" + result.previewSize.height).sendToTarget();
        Message.obtain(uiHandler, DebugInfoHandler.MESSAGE_ESTIMATED_FPS, result.estimatedFps).sendToTarget();
        Message.obtain(uiHandler, DebugInfoHandler.MESSAGE_VIDEO_RATE, result.videoBitRate).sendToTarget();
        Message.obtain(uiHandler, DebugInfoHandler.MESSAGE_CPU_BENCHMARK, QuickLaunchPreferenceAccess.getCpuBenchmark())
                .sendToTarget();
        Message.obtain(uiHandler, DebugInfoHandler.MESSAGE_GPU_BENCHMARK, QuickLaunchPreferenceAccess.getGpuBenchmark())
                .sendToTarget();
    }

    /**
     * Orients the camera size to portrait by swapping, so width is the shorter side (640x480
     * becomes 480x640). It then computes the padding and emits the fitted rect for PIP.
     * Full-screen padding is saved statically and applied to the camera area.
     */
    private void layoutPreview(int width, int height) {
        if (draggablePanelContainer == null) {
            draggablePanelContainer = activity.findViewById(R.id.draggable_panel_container);
        }
        int containerWidth = draggablePanelContainer.getWidth();
        int containerHeight = draggablePanelContainer.getHeight();
        int previewWidth = width;
        int previewHeight = height;
        if (previewWidth > previewHeight) {
            previewWidth = height;
            previewHeight = width;
        }

        final Rect padding = computePadding(previewWidth, previewHeight, containerWidth, containerHeight);
        emitPadding(previewWidth, previewHeight, containerWidth, containerHeight);
        if (uiMode == UIMode.FULL_SCREEN) {
            fullScreenPadding = padding;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != cameraArea && uiMode == UIMode.FULL_SCREEN) {
                    cameraArea.setPadding(padding.left, padding.top, padding.right, padding.bottom);
                }
            }
        });
    }

    /**
     * cHeight is the top of the category bar in full screen and equals the scaled height in PIP.
     * Example: a 480x640 preview in a 1080x1920 container with the bar at 1600 gives a scaled
     * height of 1440, top 160, bottom 320 and no side padding.
     */
    private Rect computePadding(int previewWidth, int previewHeight, int containerWidth, int containerHeight) {
        int scaledHeight = containerWidth * previewHeight / previewWidth;
        int cHeight = uiMode == UIMode.PIP ? scaledHeight : categoryContainer.getTop();
        int right = 0;
        int top;
        int bottom;
        int left;
        int horizontalRemainder;
        if (cHeight >= scaledHeight) {
            top = cHeight - scaledHeight;
            bottom = containerHeight - cHeight;
            left = 0;
            horizontalRemainder = 0;
        } else if (containerHeight >= scaledHeight) {
            // Here the scaled preview fits within the whole container: bottom takes the gap below
            // the scaled height and top stays 0.
            bottom = containerHeight - scaledHeight;
            top = 0;
            left = 0;
            horizontalRemainder = 0;
        } else {
            // Here the preview is taller than the container, so its width shrinks to keep the
            // aspect and the gap is split, with the odd pixel going right. For example, 720x1280
            // in 1080x1700 gives a gap of 1080-956=124, so left is 62 and right is 62.
            int diff = containerWidth - previewWidth * containerHeight / previewHeight;
            left = diff / 2;
            horizontalRemainder = diff - left;
            top = 0;
            bottom = 0;
        }

        // 16:9 previews are scaled to fill the width instead of being letterboxed
        if (Math.abs(((float) previewHeight) / previewWidth - 16f / 9) <= 0.1 && left > 0) {
            // In that 720x1280 case the ratio is within 0.1 of 16/9, so left becomes 0, and top
            // and bottom each become (1700-1920)/2 = -110.
            top = (containerHeight - containerHeight * containerWidth / (containerWidth - left * 2)) / 2;
            bottom = top;
            left = 0;
        } else {
            right = horizontalRemainder;
        }
        return new Rect(left, top, right, bottom);
    }

    private void emitPadding(int previewWidth, int previewHeight, int containerWidth, int containerHeight) {
        // This sends the size the preview fills inside the container. When the heights are
        // exactly equal, the full container size is sent.
        int scaledHeight = containerWidth * previewHeight / previewWidth;
        // Examples: 480x640 in 1080x1920 sends 1080x1440, and 720x1280 in 1080x1700 sends
        // 956x1700.
        int width = containerWidth;
        int height = containerHeight;
        if (height > scaledHeight) {
            height = scaledHeight;
        } else if (height < scaledHeight) {
            width = previewWidth * height / previewHeight;
        }

        paddingSubject.onNext(new Rect(0, 0, width, height));
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public LiveCategoryCtrl.LiveCategory getCategory() {
        return currentCategory;
    }

    /**
     * Loads the two reshaping intensities from preferences into the manager, then queues an effect
     * for every beauty mode at the manager's stored intensity.
     */
    private void applyBeautyModes() {
        MakeupCameraManager.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, PreferenceHelper.getFaceReshaperIntensity());
        MakeupCameraManager.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, PreferenceHelper.getEyeEnlargerIntensity());
        applyAllEffects();
    }

    private void applyAllEffects() {
        for (BeautyMode mode : ApplyEffectCtrl.BEAUTY_MODES) {
            applyEffect(mode, MakeupCameraManager.getInstance().getIntensity(mode));
        }
    }

    private void applyEffect(BeautyMode mode, int value) {
        ApplyEffectCtrl.EffectRequest request = getApplyEffectCtrl().newRequestBuilder()
                .setBeautyMode(mode)
                .setIntensity(value)
                .build();
        effectController.queueEffect(request);
    }

    @Override
    public void setPageIndex(int pageIndex) {
    }

    @Override
    public void setKeepSetting(boolean keepSetting) {
        this.keepSetting = keepSetting;
    }

    @Override
    public boolean isDraggingEnabled() {
        return false;
    }

    /**
     * Callback of the main-thread uiHandler. It renders debug values into TextViews looked up when
     * the handler is built, so rootView must already be set. Unknown message ids return false, so
     * the Handler falls back to its own handleMessage.
     */
    private class DebugInfoHandler implements Handler.Callback {
        public static final int MESSAGE_UPDATE_FPS = 1;
        public static final int MESSAGE_PREVIEW_SIZE = 2;
        public static final int MESSAGE_ESTIMATED_FPS = 3;
        public static final int MESSAGE_VIDEO_RATE = 4;
        public static final int MESSAGE_CPU_BENCHMARK = 5;
        public static final int MESSAGE_GPU_BENCHMARK = 6;
        public static final int MESSAGE_FUN_STICKER_GUID = 8;

        private final TextView fpsText = findView(R.id.cameraFpsTextView);
        private final TextView previewSizeText = findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsText = findView(R.id.estimatedFpsTextView);
        private final TextView videoBitRateText = findView(R.id.videoBitRateTextView);
        private final TextView cpuBenchmarkText = findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuBenchmarkText = findView(R.id.gpuBenchmarkTextView);
        private final TextView funStickerGuidText = findView(R.id.funStickerGuidTextView);

        @SuppressLint("SetTextI18n")
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MESSAGE_UPDATE_FPS:
                    fpsText.setText("FPS : " + msg.obj);
                    break;
                case MESSAGE_PREVIEW_SIZE:
                    previewSizeText.setText("Preview Size : " + msg.obj);
                    break;
                case MESSAGE_ESTIMATED_FPS:
                    estimatedFpsText.setText("Estimated FPS : " + msg.obj);
                    break;
                case MESSAGE_VIDEO_RATE:
                    videoBitRateText.setText("Video Bit Rate : " + msg.obj);
                    break;
                case MESSAGE_CPU_BENCHMARK:
                    cpuBenchmarkText.setText("CPU Benchmark : " + msg.obj);
                    break;
                case MESSAGE_GPU_BENCHMARK:
                    gpuBenchmarkText.setText("GPU Benchmark : " + msg.obj);
                    break;
                case MESSAGE_FUN_STICKER_GUID:
                    funStickerGuidText.setText("Fun Sticker GUID : " + msg.obj);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    @Override
    public void onUriReceived(Uri from) {

    }

    @Override
    public void onOptionSelected(int optionViewId) {
    }

    /**
     * Does nothing when the mode and ratio equal the last applied ones, compared exactly with
     * Float.compare. Because both start at FULL_SCREEN and 1.0, the first full-screen call is
     * skipped. Otherwise it resets a DraggableLiveView ancestor and switches the background and
     * container visibility for the mode.
     */
    private void applyUIModeChange() {
        if (uiMode == appliedUIMode && Float.compare(scaleRatio, appliedScaleRatio) == 0) {
            return;
        }

        appliedUIMode = uiMode;
        appliedScaleRatio = scaleRatio;
        Log.i("CameraCtrl", "applyUIModeChange appliedUIMode=" + appliedUIMode
                + ", appliedScaleRatio=" + appliedScaleRatio
                + ", identity=" + System.identityHashCode(this));

        DraggableView draggableView = findDraggableParent(rootView);
        if (draggableView instanceof DraggableLiveView) {
            ((DraggableLiveView) draggableView).resetToDefault();
        }

        if (cameraUiContainer == null) {
            cameraUiContainer = findView(R.id.cameraUiContainer);
        }

        setLoading(false);
        switch (uiMode) {
            case FULL_SCREEN:
                Log.i("CameraCtrl", "applyUIModeChange:FULL_SCREEN");
                rootView.setBackgroundResource(R.color.camera_dark_grey);
                enterFullScreen();
                cameraUiContainer.setVisibility(View.VISIBLE);
                panelContainer.setVisibility(View.VISIBLE);
                categoryContainer.setVisibility(View.VISIBLE);
                break;
            case PIP:
                Log.i("CameraCtrl", "applyUIModeChange:PIP");
                rootView.setBackgroundResource(R.color.transparent);
                enterPip();
                cameraUiContainer.setVisibility(View.INVISIBLE);

                break;
        }
    }

    /**
     * Hides the root until its next draw, then restores alpha and applies the full-screen layout.
     */
    private void enterFullScreen() {
        rootView.setAlpha(0.0f);
        new DrawOnceListener(rootView, new Runnable() {
            @Override
            public void run() {
                rootView.setAlpha(1.0f); //restore
                adjustFullScreenLayout();
            }
        }).attach();
    }

    /**
     * Restores the saved full-screen padding, sizes the root to its draggable ancestor, hides and
     * re-lays out the parent, and maximizes the draggable on the next global layout. Without a
     * draggable ancestor, only the padding is restored; a null parent stops before the relayout.
     */
    private void adjustFullScreenLayout() {
        if (null != fullScreenPadding) {
            cameraArea.setPadding(fullScreenPadding.left, fullScreenPadding.top,
                    fullScreenPadding.right, fullScreenPadding.bottom);
        }

        final DraggableView draggableView = findDraggableParent(rootView);
        if (draggableView != null) {
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            layoutParams.width = draggableView.getWidth();
            layoutParams.height = draggableView.getHeight();
            rootView.setLayoutParams(layoutParams);
            Log.i("CameraCtrl", "adjustFullScreenLayoutSizeImpl rootView:(" + layoutParams.width + "," + layoutParams.height + ")");
            View parent = (View) rootView.getParent();
            if (parent == null) {
                Log.d("CameraCtrl", "adjustFullScreenLayoutSizeImpl::parent is null");
                return;
            }

            parent.setAlpha(0f);
            parent.requestLayout();

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself, so the draggable is maximized only once.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    maximizeDraggable(rootView);
                }
            });
        } else {
            Log.d("CameraCtrl", "adjustFullScreenLayoutSizeImpl::draggableView is null");
        }
    }

    /**
     * The top view height is set to the full display height before maximizing.
     */
    private void maximizeDraggable(View view) {
        DraggableView draggableView = findDraggableParent(view);
        if (draggableView != null) {
            Log.i("CameraCtrl", "draggableView.maximize()");
            draggableView.setTopViewResize(true);
            draggableView.setTopViewHeight(activity.getWindowManager().getDefaultDisplay().getHeight());
            draggableView.maximize();
        }
    }

    /**
     * Last applied mode and ratio. Instance initializers run before the constructor body, so these
     * hold their values even though they are declared late.
     */
    private float appliedScaleRatio = 1.0f;
    private UIMode appliedUIMode = UIMode.FULL_SCREEN;

    /**
     * After the next draw, it waits for one padding rect, either the replayed latest one or the
     * next emitted, before restoring alpha and applying the PIP layout.
     */
    private void enterPip() {
        rootView.setAlpha(0.0f);
        new DrawOnceListener(rootView, new Runnable() {
            @Override
            public void run() {
                // wait for padding
                paddingSubject.take(1L).subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object padding) throws Exception {
                        rootView.setAlpha(1.0f); //restore
                        adjustPipLayout((Rect) padding);
                    }
                });
            }
        }).attach();
    }

    /**
     * Root height is the preview height times scaleRatio, rounded to a multiple of 16, and width
     * follows the preview aspect. For example, a 1080x1440 preview at 0.25 gives 360, rounded to
     * 368, and width round(368*1080/1440)=276. The parent gets the full preview size, and the
     * draggable is minimized after the next layout.
     */
    private void adjustPipLayout(Rect padding) {
        cameraArea.setPadding(0, 0, 0, 0);

        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        layoutParams.height = roundToMultiple(16, (int) (padding.height() * scaleRatio));
        layoutParams.width = Math.round(((float) layoutParams.height) * padding.width() / padding.height());
        rootView.setLayoutParams(layoutParams);
        Log.i("CameraCtrl", "adjustPipLayoutSizeImpl rootView:(" + layoutParams.width + "," + layoutParams.height + ")");

        final int previewHeight = padding.height();
        View parent = (View) rootView.getParent();
        ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
        parentLayoutParams.width = padding.width();
        parentLayoutParams.height = previewHeight;
        parent.setLayoutParams(parentLayoutParams);
        Log.i("CameraCtrl", "adjustPipLayoutSizeImpl parent:(" + parentLayoutParams.width + "," + parentLayoutParams.height + ")");

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                minimizeDraggable(rootView, previewHeight);
            }
        });
    }

    // Rounds value to the nearest multiple; a tie goes to the upper one.
    private int roundToMultiple(int multiple, int value) {
        // Examples with a multiple of 16: 100 has remainder 4 and goes down to 96, 104 is a tie
        // and goes up to 112, and exact multiples are returned unchanged.
        if (value % multiple != 0) {
            int base = value / multiple;
            int upper = (base + 1) * multiple;
            if (upper - value <= value - base * multiple) {
                value = upper;
            } else {
                value = base * multiple;
            }
        }
        return value;
    }

    /**
     * Sets the top view height to the unscaled preview height and the bottom margin to the panel
     * height before minimizing. Without a draggable ancestor, nothing happens.
     */
    private static void minimizeDraggable(View view, int targetHeight) {
        DraggableView draggableView = findDraggableParent(view);
        if (draggableView != null) {
            Log.i("CameraCtrl", "draggableView.minimize()");
            draggableView.setTopViewResize(true);
            draggableView.setTopViewHeight(targetHeight);
            draggableView.setTopViewMarginBottom(CameraPanelUIControl.getPanelHeight());
            draggableView.minimize();
        }
    }

    /**
     * Returns the nearest DraggableView ancestor, or null when there is none.
     */
    private static DraggableView findDraggableParent(View view) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof DraggableView) {
                return (DraggableView) parent;
            }
        }
        return null;
    }

    /**
     * Stores the request. With applyNow false, it takes effect on the next applyUIModeChange call,
     * which onNewIntent makes.
     */
    public void setUIMode(UIMode mode, float scaleRatio, boolean applyNow) {
        uiMode = mode;
        this.scaleRatio = scaleRatio;
        if (applyNow) {
            applyUIModeChange();
        }
    }

    /**
     * Shows the sticker guid in the debug panel and returns the live controller's future for
     * applying the sticker.
     */
    @Override
    public ListenableFuture<FunStickerTemplate> applyFunSticker(FunStickerTemplate sticker) {
        Message.obtain(uiHandler, DebugInfoHandler.MESSAGE_FUN_STICKER_GUID, sticker.getGuid()).sendToTarget();

        return effectController.getLiveMakeupCtrl().applyFunSticker(sticker);
    }

    @Override
    public void onPanelShown() {

    }

    @Override
    public void onPanelHidden() {

    }

    @Override
    public boolean isShutterEnabled() {
        return false;
    }

    @Override
    public void showMessage(final CharSequence text) {

    }

    @Override
    public boolean isPhotoMode() {
        return false;
    }

    @Override
    public void setSkuGuid(String guid) {

    }

    @Override
    public final boolean isFaceDetectEnabled() {
        return false;
    }

    /**
     * Target frame rate passed to choosePreviewSize.
     */
    private float defaultTargetFps() {
        return 15;
    }

    @Override
    public final void onUriSelected(Uri pictureUri) {

    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return null;
    }


    public interface ExitListener {
        void onCameraExit();
    }

    @Override
    public void setLoading(boolean loading) {

    }
}
