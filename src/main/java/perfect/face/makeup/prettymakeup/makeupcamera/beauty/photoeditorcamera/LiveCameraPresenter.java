/*
 * Runs the live makeup camera screen for a host activity. start() checks that the app is ready,
 * starts data loading, resets the shared status to the camera's image id, builds the
 * LiveCameraCtrl, binds it to the GL surface and asks for camera permission. The camera is enabled
 * only once that permission is granted. The activity's lifecycle calls are passed on to the
 * controller while it exists; onDestroy() drops it, and from then on they do nothing. The
 * controller calls navigateBack() through a callback, which decides which screen to open as this
 * one closes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.cyberlink.beautycircle.BeautyCircleModule;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.pf.common.permission.PermissionUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.DisplayNameResolver;
import com.pf.common.utility.ResourceUtils;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.TemplateConsts;

import java.util.Collections;
import java.util.UUID;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DeepLinkRouter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.appindex.AppIndexClient;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.EventHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuRequester;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.CameraRedirectPageUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.EventUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.DownloadUseUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.MakeupImageLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PermissionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.MakeupItemTreeManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.ExceptionHandlerActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.GpuBenchmarkActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;

public class LiveCameraPresenter {
    private LiveCameraCtrl liveCameraCtrl;
    private FragmentActivity activity;
    private BaseFragmentActivity.Support activitySupport;
    /**
     * Set by each start(): true when the app is not ready or the splash is not done, in which case
     * no controller is built and the lifecycle methods do nothing.
     */
    private boolean isDisabled;
    private GPUImageCameraView cameraView;
    /**
     * Holds the cleanup handler around releaseCameraPreview(); replacePendingTask() swaps it and
     * navigateBack() clears it.
     */
    private ExceptionHandlerActivity.CleanupHandler pendingTask;
    /**
     * Handed to the controller, so its go-back request runs navigateBack() on this presenter.
     */
    private final CameraCtrl.GoBackListener cameraCallback = this::navigateBack;
    private AppIndexClient makeupSession;
    private AppIndexClient.AppIndexAction appIndexAction;
    private View rootView;
    /**
     * Set only in the permission grant callback and never reset; showCameraIfReady() will not
     * restart the camera until it is true.
     */
    private boolean cameraPermissionGranted;

    /**
     * Only stores the activity and view; nothing is loaded and no controller exists until start().
     */
    public LiveCameraPresenter(
            FragmentActivity activity,
            View rootView) {
        this.activity = activity;
        this.activitySupport = new BaseFragmentActivity.Support(activity);
        this.rootView = rootView;
    }

    /**
     * Does nothing while there is no controller, that is before start() built it or after
     * onDestroy(). Sponsored
     * intents rewrite the activity's own intent and apply the default look, while any other intent
     * is handed to the controller as is.
     */
    public void onNewIntent(Intent intent) {
        if (liveCameraCtrl == null) {
            return;
        }
        // Both flags are overwritten on every new intent, so values from an earlier intent do not
        // carry over; hasSkuIntent comes from "LiveCameraMode" and fromCameraIntent from
        // "SponsoredMode".
        liveCameraCtrl.hasSkuIntent = intent.getBooleanExtra("LiveCameraMode", false);
        liveCameraCtrl.fromCameraIntent = intent.getBooleanExtra("SponsoredMode", false);

        // Store the SKU guid in the SKU controller
        SkuController.addSkuGuid(intent.getStringExtra("extra_sku_guid"));

        // Example: an intent with SponsoredMode true and extra_look_guid "L" puts "L" under both
        // "guid" and "Guid" in the activity's intent, plus the version parsed from "38.0".
        if (liveCameraCtrl.fromCameraIntent) {
            // Copy the sponsored SKU info into the activity's intent
            String skuType = intent.getStringExtra("extra_sku_type");
            String skuGuid = intent.getStringExtra("extra_sku_guid");
            String skuItemGuid = intent.getStringExtra("extra_sku_item_guid");
            String lookGuid = intent.getStringExtra("extra_look_guid");
            // Later reads of activity.getIntent(), such as in onPause() and navigateBack(), see
            // these extras; putExtra only adds or overwrites, so extras like the back target stay.
            activity.getIntent()
                    .putExtra("SponsoredMode", intent.getBooleanExtra("SponsoredMode", false))
                    .putExtra("version", String.valueOf(TemplateConsts.parseVersion("38.0")))
                    .putExtra("SkuGuid", skuGuid)
                    .putExtra("SkuItemGuid", skuItemGuid)
                    .putExtra("SkuType", skuType)
                    .putExtra("guid", lookGuid)
                    .putExtra("Guid", lookGuid);

            liveCameraCtrl.applyDefaultLook();
            liveCameraCtrl.showDefaultPanel();
        } else {
            liveCameraCtrl.applyIntent(intent);
        }

        // Does anything only if the camera was disabled, for example by hideCamera(), and
        // permission was granted.
        showCameraIfReady();
    }

    /**
     * Dropped when there is no controller; the widget is not kept for a controller built later.
     */
    public void setShoppingCart(ShoppingCartWidget shoppingCartWidget) {
        if (liveCameraCtrl != null) {
            liveCameraCtrl.setShoppingCartWidget(shoppingCartWidget);
        }
    }

    /**
     * Clears the previous handler first, so at most one handler made here is live at a time.
     */
    private void replacePendingTask(Runnable runnable) {
        cancelPendingTask();
        pendingTask = new ExceptionHandlerActivity.CleanupHandler(runnable);
    }

    private void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.clear();
        }
    }

    /**
     * Everything below is built only when the app is ready; otherwise isDisabled stays true and
     * the later lifecycle calls return at once.
     */
    public void start() {
        isDisabled = !SplashActivity.isAppReady(activity) || !SplashActivity.isSplashDone(activity);
        if (!isDisabled) {
            // init BeautyCircle
            BeautyCircleModule.init();
            // init template data
            activitySupport.addDisposable(MakeupImageLoader.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All).
                    subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer()));
            // sync store info
            SkuRequester.startProductPreviewSync();
            // Runs before the controller exists; it reads only the activity's intent and the SKU
            // manager.
            applySkuFromIntent();

            // The status is cleared and set to -1 first, then given the path "cameraView" and the
            // same -7 id as the active view.
            ViewEngine.getInstance().setActiveView(-7L);
            StatusManager.getCurrent().clearStatusCache();
            StatusManager.getCurrent().setImageId(-1L, (UUID) null);
            StatusManager.getCurrent().setImagePath("cameraView");
            StatusManager.getCurrent().setImageId(-7L, (UUID) null);
            // Registers releaseCameraPreview() as the pending cleanup task for this session.
            replacePendingTask(this::releaseCameraPreview);
            // Initialize live cam layout.
            cameraView = (GPUImageCameraView) rootView.findViewById(R.id.cameraGLSurfaceView);
            // The controller gets the window's decor view, not rootView, along with the GL view
            // and the go-back callback.
            liveCameraCtrl = new LiveCameraCtrl(activity, activitySupport, activity.getWindow().getDecorView(), cameraView, cameraCallback);
            // Stays disabled until the permission callback below enables it.
            liveCameraCtrl.setCameraEnabled(false);
            liveCameraCtrl.onCreate();
            // Makes the controller the SurfaceHolder callback, so it learns when the GL surface is
            // created, changed or destroyed; onDestroy() removes it.
            cameraView.getHolder().addCallback(liveCameraCtrl);

            makeupSession = AppIndexClient.getInstance();
            appIndexAction = makeupSession.createAction(
                    Uri.parse("android-app://" + activity.getApplicationContext().getPackageName() + "/ymk/" + ResourceUtils.getString(R.string.host_makeupcam) + "/?Type=Look_Live&SourceType=appindexing&SourceId=makeupcam"),
                    ResourceUtils.getString(R.string.appindex_title_makeupcam), "Face Makeup  - Makeover Studio");


            // Resets the static event state for this session before any apply events can be
            // recorded.
            EventHelper.setOriginalLook(false);
            YMKLiveCamEvent.setApplied(false);

            // Set source and page
            YMKApplyBaseEvent.reset();
            YMKApplyBaseEvent.setSource(YMKApplyBaseEvent.Source.LIVE_CAM);
            YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);

            // Sends a feature-room event only if quick launch left one pending.
            sendQuickLaunchEvent();

            // buildPermissionRequest() has already started the request; this only creates the
            // tracker and subscribes to its result.
            PermissionUtils permissions = buildPermissionRequest().create();
            permissions.observe().
                    subscribe(new PermissionUtils.Callback(permissions) {
                        @Override
                        public void onGranted() {
                            // Runs after grant; the controller may already be null if onDestroy()
                            // came first, hence the check.
                            CameraCtrl.onPermissionGranted(LiveCameraPresenter.this.activity, permissions);
                            cameraPermissionGranted = true;
                            if (liveCameraCtrl != null) {
                                liveCameraCtrl.setCameraEnabled(true);
                            }
                        }
                    }, RxUtils.ON_ERROR);
        }
    }

    /**
     * Also run through the pending cleanup task set in start().
     */
    public void releaseCameraPreview() {
        if (liveCameraCtrl != null) {
            liveCameraCtrl.stopCamera();
        }
    }

    /**
     * A deep-link launch uses plain start(); any other launch passes LauncherActivity as the
     * fallback.
     */
    private PermissionUtils.Request buildPermissionRequest() {
        PermissionUtils.Request request = PermissionHelper.createPermissionDialog(activity, R.string.permission_camera_fail)
                .onGranted(CameraCtrl.onPermissionGranted())
                .onDenied(CameraCtrl.onPermissionDenied());
        if (activity.getIntent().getBooleanExtra("FROM_DEEPLINK", false)){
            request.start();
        } else {
            request.startWithFallback(LauncherActivity.class);
        }
        return request;
    }

    /**
     * Sends only when quick launch is enabled and an event is pending, then clears the
     * quick-launch state.
     */
    private static void sendQuickLaunchEvent() {
        if (QuickLaunchPreferenceAccess.isEnabled() && QuickLaunchPreferenceAccess.hasPendingEvent()) {
            FeatureRoomEvent.builder().
                    setSource(QuickLaunchPreferenceAccess.getEventSource()).
                    setPage(QuickLaunchPreferenceAccess.getEventPage()).
                    send();
            QuickLaunchPreferenceAccess.clear();
        }
    }

    /**
     * Picks a target in order: finish only if the caller asked, else the caller's class, else
     * ActivityHelper's back target, else a pending deep link, else the launcher when no template
     * is in use. Every branch ends with this activity finishing or with ActivityHelper handling
     * the back target.
     */
    private void navigateBack() {
        // Clears the pending cleanup before leaving the screen.
        cancelPendingTask();
        Intent callerIntent = activity.getIntent();
        if (callerIntent != null) {
            if (callerIntent.getBooleanExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), false)) {
                activity.finish();
                return;
            }

            // Example: a caller intent carrying BACK_TARGET_CLASS opens that class and finishes,
            // and the deep link is never checked.
            Class targetClass = (Class) callerIntent.getSerializableExtra(ResourceUtils.getString(R.string.BACK_TARGET_CLASS));
            if (targetClass != null) {
                Intent intent = new Intent(activity.getApplicationContext(), targetClass);
                activity.startActivity(intent);
                activity.finish();
                return;
            } else if (ActivityHelper.handleBackTarget(activity)) {
                return;
            }
        }

        if (DeepLinkRouter.hasPendingDeepLink(activity)) {
            activity.startActivity(DeepLinkRouter.buildIntent(activity));
        } else if (DownloadUseUtils.getUseTemplate(activity) == null) {
            Intent intent = new Intent(activity.getApplicationContext(), LauncherActivity.class);
            activity.startActivity(intent);
        }
        activity.finish();
    }

    private void applySkuFromIntent() {
        Intent intent = activity.getIntent();
        // The SKU id set is updated every time; the priority boost below happens only when the
        // intent carries a SkuType.
        SkuManager2.getInstance().updateSkuIdSet(Collections.singleton(DisplayNameResolver.resolveDisplayName()));
        if (intent != null && intent.getStringExtra("SkuType") != null) {
            BeautyMode skuMode = BeautyMode.valueOfDeepLinkType(intent.getStringExtra("SkuType"));
            SkuManager2.getInstance().boostPriorityAsync(skuMode.getFeatureType().toString());
        }
    }

    /**
     * Returns before connecting app indexing when there is no controller; connect and start are
     * undone in onStop().
     */
    public void onResume() {
        if (!isDisabled) {
            if (liveCameraCtrl != null) {
                liveCameraCtrl.onResume();
            } else {
                return;
            }
            if (makeupSession != null) {
                makeupSession.connect();
                makeupSession.start(appIndexAction);
            }
        }
    }

    /**
     * Records the trigger source, and stops there if the benchmark is not ready. Otherwise it runs
     * the benchmark, then either opens the GPU benchmark screen or, under quick launch, restarts
     * the preview.
     */
    public void onPause() {
        if (!isDisabled && liveCameraCtrl != null) {
            recordTriggerSource();
            if (!liveCameraCtrl.isBenchmarkReady())
                return;
            liveCameraCtrl.runBenchmark();
            if (!startGpuBenchmark()) {
                liveCameraCtrl.startPreview();
            }
            // The status cache is kept while the share page shows or for an event intent, and an
            // early return above also skips clearing it.
            if (!CameraRedirectPageUnit.isSharePageShowing(activity) && !EventUnit.isEventIntent(activity.getIntent())) {
                StatusManager.getCurrent().clearStatusCache();
            }
        }
    }

    /**
     * Returns whether the benchmark activity was started; under quick launch it is not, and the
     * result is false.
     */
    private boolean startGpuBenchmark() {
        if (QuickLaunchPreferenceAccess.isEnabled())
            return false;
        // The source is sent as the ordinal of CAMERA, and the result comes back under request
        // code 999.
        Intent intent = new Intent(activity.getApplicationContext(), GpuBenchmarkActivity.class)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal());
        activity.startActivityForResult(intent, 999);
        return true;
    }

    private void recordTriggerSource() {
        YMKLiveCamEvent.Source.fromIntent(activity.getIntent());
    }

    /**
     * Like the other lifecycle methods, does nothing while disabled or before the controller
     * exists.
     */
    public void onStart() {
        if (!isDisabled) {
            if (liveCameraCtrl != null) {
                liveCameraCtrl.onStart();
            }
        }
    }

    /**
     * Stops the controller, then ends and disconnects the app indexing session opened in
     * onResume().
     */
    public void onStop() {
        if (!isDisabled) {
            if (liveCameraCtrl != null) {
                liveCameraCtrl.onStop();
            } else {
                return;
            }
            // AppIndex
            if (makeupSession != null) {
                makeupSession.end(appIndexAction);
                makeupSession.disconnect();
            }
        }
    }

    /**
     * Removes the surface callback before destroying the controller, so the holder stops calling
     * into it. Nulling the field makes later calls do nothing.
     */
    public void onDestroy() {
        if (!isDisabled && liveCameraCtrl != null) {
            cameraView.getHolder().removeCallback(liveCameraCtrl);
            liveCameraCtrl.onDestroy();
            liveCameraCtrl = null;
        }
    }

    /**
     * stopCamera and setCameraEnabled(false) are undone by showCameraIfReady(), which also shows
     * rootView again.
     */
    public void hideCamera() {
        if (liveCameraCtrl != null) {
            liveCameraCtrl.stopCamera();
            liveCameraCtrl.setCameraEnabled(false);
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the controller, the permission and a disabled camera; stopping before re-enabling and
     * restarting the preview gives a fresh start.
     */
    private void showCameraIfReady() {
        if (liveCameraCtrl != null && cameraPermissionGranted && !liveCameraCtrl.isCameraEnabled()) {
            liveCameraCtrl.stopCamera();
            liveCameraCtrl.setCameraEnabled(true);
            liveCameraCtrl.restartPreview();
            rootView.setVisibility(View.VISIBLE);
        }
    }
}
