/*
 * Runs the live makeup camera screen. onCreate reads launch flags from the intent, chooses the
 * matching layout and one CameraController subclass, registers the controller as the surface
 * view's holder callback, and resets the shared status and analytics state. After that, the
 * lifecycle, key, back, new-intent and activity-result callbacks are forwarded to the controller,
 * and app indexing and the consultation panel are switched on and off around them. When the app is
 * not ready or the splash has not finished, bypassCamera is set and each override only calls
 * super. The same happens when onCreate returns early and the controller stays null.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cyberlink.beautycircle.BeautyCircleSdk;
import com.pf.common.permission.PermissionUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.DisplayNameResolver;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.ymk.model.BeautyMode;

import java.util.Collections;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DeepLinkRouter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.appindex.AppIndexClient;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.EventHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKHairCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKOneToOneConsultationEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuRequester;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.CameraRedirectPageUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ExclusiveModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.OneOnOneAd;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.EventUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.DownloadUseUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.FeatureFlags;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.MakeupImageLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PermissionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.MakeupItemTreeManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.VideoConsultationRedirectActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCategoryCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.MediaButtonsCameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LookCameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.ResetIconCameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

import ui.dialogs.AlertDialog;

public class CameraActivity extends ExceptionHandlerActivity {
    private GPUImageCameraView cameraView;
    private CameraController cameraCtrl;
    private AppIndexClient appIndexing;
    private AppIndexClient.AppIndexAction indexAction;
    private OneOnOneAd cameraPanel;
    /**
     * Read once in onCreate from SKIP_CLEAR_SESSION_AND_BUFFER. When true, both onCreate and
     * onResume leave the StatusManager cache from the previous screen in place.
     */
    private boolean skipSessionClear;
    /**
     * Set at the very start of onCreate. When true, no layout, view or controller is built, so
     * every override checks it first and only delegates to super.
     */
    private boolean bypassCamera;
    /**
     * Passed to every controller. It leaves the screen using the first route that applies: the
     * finish-only flag, an explicit back target class, ActivityHelper's handling, a pending deep
     * link, and finally the launcher.
     */
    private final CameraCtrl.GoBackListener backListener = new CameraCtrl.GoBackListener() {
        @Override
        public void goBackAndFinish() {
            cancelCleanup();
            Intent data = getIntent();
            if (data != null) {
                // Despite its name, this is true only when BACK_TARGET_FINISH is set and this
                // activity is not the root of its task. A plain finish then reveals the activity
                // beneath; when this is the root, the other routes are tried instead.
                boolean isTaskRoot = data.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false) && !isTaskRoot();
                if (isTaskRoot) {
                    finish();
                    return;
                }
                // BACK_TARGET_CLASS carries a Class object as a serializable extra. That class is
                // started fresh and this activity finishes.
                final Class<?> backTarget = (Class<?>) data.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                if (backTarget != null) {
                    final Intent backIntent = new Intent(getApplicationContext(), backTarget);
                    startActivity(backIntent);
                    finish();
                    return;
                }

                // When ActivityHelper reports that it handled the back target, this method returns
                // without calling finish itself.
                if (ActivityHelper.handleBackTarget(CameraActivity.this)) {
                    return;
                }
            }

            // Back to home page by default.
            if (DeepLinkRouter.hasPendingDeepLink(CameraActivity.this)) {
                startActivity(DeepLinkRouter.buildIntent(CameraActivity.this));
            } else {
                // The launcher is opened only when no template is in use; otherwise the activity
                // just finishes at the end. DISPLAY_RATE_US passes the stored preference along.
                if (DownloadUseUtils.getUseTemplate(CameraActivity.this) == null) {
                    Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
                    intent.putExtra("DISPLAY_RATE_US", PreferenceHelper.getDisplayRateUs());
                    startActivity(intent);
                }
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate is still called on the bypass path because the platform requires it.
        // Passing null discards any saved instance state on both paths.
        bypassCamera = !(SplashActivity.isAppReady(this) && SplashActivity.isSplashDone(this));
        if (bypassCamera) {
            super.onCreate(null);
            return;
        }
        BeautyCircleSdk.init();
        // Both the success and error consumers are empty, so the fetched items and any failure are
        // ignored here. Only the prefetch side effect matters, and the subscription is handed to
        // addDisposable.
        addDisposable(MakeupImageLoader.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All)
                .subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), io.reactivex.internal.functions.Functions.emptyConsumer()));
        SkuRequester.startProductPreviewSync();
        // Do not restore saved instance state
        super.onCreate(null);
        Log.d("CameraActivity", "Create");

        skipSessionClear = getIntent() != null && getIntent().getBooleanExtra("SKIP_CLEAR_SESSION_AND_BUFFER", false);
        boolean isLivePreview = CameraCtrl.isLivePreviewIntent(getIntent());
        boolean isTryLook = CameraCtrl.isTryLookIntent(getIntent());
        boolean isLiveCam = CameraCtrl.isLiveCamIntent(getIntent());
        boolean isShop = CameraCtrl.isShopIntent(getIntent());
        boolean isHairCam = CameraCtrl.isHairCamIntent(getIntent());
        boolean isLegacyMode = CameraCtrl.isLegacyMode(getIntent());

        // The first matching flag wins, and the controller chosen below follows the same order.
        // For example, an intent that is both live cam and shop gets the live camera layout and a
        // LiveCameraCtrl.
        if (isLiveCam) {
            setContentView(R.layout.activity_live_camera);
        } else if (isLivePreview) {
            setContentView(R.layout.activity_live_preview_camera);
        } else if (isTryLook) {
            setContentView(R.layout.activity_ai_ba_try_look_camera);
        } else if (isShop) {
            // On KitKat or lower, a legacy shop launch shows the dialog and returns before any
            // controller exists. cameraCtrl stays null, so every later override takes its null
            // branch and only calls super.
            if (CameraCtrl.isLegacyMode(getIntent()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                showUnsupportedDialog();
                return;
            }
            setContentView(R.layout.activity_shop_camera);
        }else if (isHairCam && !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            // The hair-cam preference is written before the SDK check, so it is set even on
            // devices that then get the unsupported dialog.
            PreferenceHelper.setHairCamMode(true);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                showUnsupportedDialog();
                return;
            }
            setContentView(R.layout.activity_hair_camera);
        } else {
            // The default branch also receives hair-cam launches while consultation mode is on,
            // which is why isHairCam is checked again here. The color-picker layout is used when
            // the color-picker downloader's isIgnoreStatus is true.
            if ((isHairCam || isLegacyMode) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                showUnsupportedDialog();
                return;
            } else {
                setContentView(SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus() ? R.layout.activity_camera_color_picker : R.layout.activity_camera);
            }
        }

        // Runs after the layout is set and before the session is cleared, so the boosted SKU
        // download starts as early as possible in creation.
        applySkuFromIntent();

        // Clear the previous session unless asked to keep it
        if (!skipSessionClear) {
            // Clears the previous session's view engine, the status cache and the image path. The
            // "cameraView" path set here is the same key onResume sets and onPause stores as the
            // paused page.
            ViewEngine.getInstance().release(-7L);
            StatusManager.getCurrent().clearStatusCache();
            StatusManager.getCurrent().setImagePath("cameraView");
        }


        // The runnable reads the cameraCtrl field when it runs, not now. It therefore sees the
        // controller assigned just below, and finds null after onDestroy.
        setCleanupRunnable(new Runnable() {
            @Override
            public void run() {
                if (cameraCtrl != null) {
                    cameraCtrl.stopCamera();
                }
            }
        });

        // Every layout chosen above has to contain cameraGLSurfaceView, since the view is used
        // without a null check when the holder callback is added.
        cameraView = (GPUImageCameraView) findViewById(R.id.cameraGLSurfaceView);

        // This mirrors the layout branches, except that hair-cam launches fall into the plain
        // CameraCtrl branch. LiveCameraCtrl is the only controller built without billingHelper.
        if (isLiveCam) {
            cameraCtrl = new LiveCameraCtrl(this, this, getWindow().getDecorView(), cameraView, backListener);
        } else if (isLivePreview) {
            cameraCtrl = new MediaButtonsCameraCtrl(this, this, billingHelper, getWindow().getDecorView(), cameraView, backListener);
        } else if (isTryLook) {
            cameraCtrl = new ResetIconCameraCtrl(this, this, billingHelper, getWindow().getDecorView(), cameraView, backListener);
        } else if (isShop) {
            cameraCtrl = new LookCameraCtrl(this, this, billingHelper, getWindow().getDecorView(), cameraView, backListener);
        } else {
            cameraCtrl = new CameraCtrl(this, this, billingHelper, getWindow().getDecorView(), cameraView, backListener);
        }

        // The controller is set up before it is added as the surface holder callback, so its
        // onCreate has run before any surface callback can reach it.
        cameraCtrl.onCreate();

        // The same preview options are applied again when the GPU benchmark returns RESULT_OK in
        // onActivityResult.
        if (FeatureFlags.isEffectPreviewEnabled()) {
            cameraCtrl.getApplyEffectCtrl().getEffectOptions().setPreviewOptions(true, true);
        }

        // The controller acts as the SurfaceHolder callback. onDestroy removes it again before
        // destroying the controller.
        cameraView.getHolder().addCallback(cameraCtrl);

        appIndexing = AppIndexClient.getInstance();
        // The index URI is built from the package name and the host string. The action is started
        // in onStart and ended in onStop.
        indexAction = appIndexing.createAction(
                Uri.parse("android-app://" + getApplicationContext().getPackageName() + "/ymk/" + getResources().getString(R.string.host_makeupcam) + "/?Type=Look_Live&SourceType=appindexing&SourceId=makeupcam"),
                getResources().getString(R.string.appindex_title_makeupcam),
                "Face Makeup  - Makeover Studio");

        ConsultationModeUnit.bindPreviewText(findViewById(R.id.consultation_mode_preview_text));
        // Locks the screen to portrait whenever the consultation config requests face reshaping.
        if (ConsultationModeUnit.getConfig().beautifySettingFaceReShape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Resets the per-session analytics flags so that events from an earlier camera session do
        // not carry over.
        EventHelper.setOriginalLook(false);
        YMKLiveCamEvent.setApplied(false);
        YMKApplyBaseEvent.reset();
        // The source is chosen in order: an active consultation gives SHADE_FINDER_CAM, otherwise
        // AI recommend gives AI_TRANSFER, otherwise a barcode launch gives BARCODE_SCAN, and
        // anything else gives LIVE_CAM.
        YMKApplyBaseEvent.setSource(ConsultationModeUnit.isConsultationActive() ?
                YMKApplyBaseEvent.Source.SHADE_FINDER_CAM :
                ConsultationModeUnit.AiRecommendHelper.isAiRecommendEnabled() ? YMKApplyBaseEvent.Source.AI_TRANSFER :
                        ExclusiveModeUnit.isFromBarcode() ? YMKApplyBaseEvent.Source.BARCODE_SCAN : YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);

        // The cam type is only overwritten for internal launches with no promo or consultation
        // active. In the other cases, whatever cam type was set earlier stays in effect.
        if (!CameraCtrl.isFromExternalSource(getIntent()) &&
                !ConsultationModeUnit.isPromoActive() &&
                !ConsultationModeUnit.isConsultationActive()) {
            EventHelper.setCamType(isHairCam ?
                    EventHelper.CamType.HAIRCAM :
                    EventHelper.CamType.MAKEUP);
        }

        sendQuickLaunchEvent();

        // Once permission is granted, the controller's static hook runs; request errors go to the
        // shared error consumer. onNewIntent repeats the same request.
        final PermissionUtils.PermissionRequest permissionBuilder = createPermissionRequest();
        final PermissionUtils permissionUtils = permissionBuilder.build();
        permissionUtils.request()
                .subscribe(new PermissionUtils.PermissionCallback(permissionUtils) {
                    @Override
                    public void onPermissionGranted() {
                        CameraCtrl.onPermissionGranted(CameraActivity.this, permissionUtils);
                    }
                }, RxUtils.ERROR_CONSUMER);

        // The panel is built last, after the controller exists, because both actions read the
        // controller's mode and tab. onResume and onPause show and hide it through
        // setPanelVisible.
        cameraPanel = new OneOnOneAd.OneOnOneAdBuilder(this, R.dimen.t278dp, R.id.cameraPanelContainer)
                .setExpandAction(() -> {
                    logOneToOneIconClick();
                })
                .setCollapseAction(() -> {
                    startOneToOneConsultation();
                })
                .build();
    }

    /**
     * Reads the mode and tab category from the controller at the moment of the click.
     */
    private void logOneToOneIconClick() {
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ONE_TO_ONE_ICON, cameraCtrl.getMode(), cameraCtrl.getTabCategory())
                .send();
    }

    /**
     * Sends the link event first, then opens the redirect activity on its TILE page with a URI
     * tagged with the LIVE_CAM source.
     */
    private void startOneToOneConsultation() {
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ONE_TO_ONE_LINK, cameraCtrl.getMode(), cameraCtrl.getTabCategory())
                .send();
        Uri uri = VideoConsultationUtility.buildUri(YMKOneToOneConsultationEvent.Source.LIVE_CAM);
        VideoConsultationRedirectActivity.start(this, new VideoConsultationRedirectActivity.RedirectParams.UriRequest(
                uri,
                VideoConsultationRedirectActivity.RedirectPage.TILE
        ).build());
    }

    /**
     * Returns false until the panel is built, for example when onCreate returned early.
     */
    public boolean isPanelShowing() {
        return cameraPanel != null && cameraPanel.isShown();
    }

    /**
     * A SkuType extra takes precedence over HairCamMode. If an intent carries SkuType "X" and
     * HairCamMode=true, only X's feature type is boosted. Without SkuType, HairCamMode boosts the
     * hair-dye feature.
     */
    private void applySkuFromIntent() {
        Intent intent = getIntent();

        // Checks for a language change against a one-element set holding the current display name,
        // before any priority boost is requested.
        SkuManager2.getInstance().checkLanguageChanged(Collections.singleton(DisplayNameResolver.resolveDisplayName()));
        if (intent != null && intent.getStringExtra("SkuType") != null) {
            String sku = intent.getStringExtra("SkuType");
            BeautyMode bm = BeautyMode.valueOfDeepLinkType(sku);
            String featureType = bm.getFeatureType().toString();
            SkuManager2.getInstance().boostPriorityAsync(featureType);
        } else if (intent != null && intent.getBooleanExtra("HairCamMode", false)) {
            String featureType = BeautyMode.HAIR_DYE.getFeatureType().toString();
            SkuManager2.getInstance().boostPriorityAsync(featureType);
        }
    }

    /**
     * Picks the hair-cam or the live-cam source parser from the current intent. Because it runs on
     * every resume, it picks up an intent replaced by handleNewIntent.
     */
    private void logCamSourceFromIntent() {
        final Intent intent = getIntent();

        if (CameraCtrl.isHairCamIntent(intent)) {
            YMKHairCamEvent.Source.fromIntent(intent);
        } else {
            YMKLiveCamEvent.Source.fromIntent(intent);
        }
    }

    /**
     * Sends only when the event is both pending and ready, then clears it, so each quick-launch
     * event goes out once.
     */
    private static void sendQuickLaunchEvent() {
        if (QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.hasPendingEvent() &&
                QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.isEventReady()) {
            FeatureRoomEvent.builder()
                    .setFeature(QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getEventFeature())
                    .setPage(QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getEventPage())
                    .send();
            QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.clear();
        }
    }

    /**
     * Camera permissions are required; the optional ones are passed as the rationale set.
     * Deep-link launches run without a redirect, while all other launches use LauncherActivity as
     * the redirect target.
     */
    private PermissionUtils.PermissionRequest createPermissionRequest() {
        final PermissionUtils.PermissionRequest permissionBuilder = PermissionHelper.createPermissionDialog(this, R.string.permission_camera_fail)
                .withPermissions(CameraCtrl.getRequiredPermissions())
                .withRationale(CameraCtrl.getOptionalPermissions());

        if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            permissionBuilder.runWithoutRedirect();
        } else {
            permissionBuilder.redirectTo(LauncherActivity.class);
        }

        return permissionBuilder;
    }

    /**
     * Both early returns only call super, covering the bypass path and an onCreate that stopped
     * before building a controller. Otherwise super runs first, then the controller, then app
     * indexing.
     */
    @Override
    protected void onStart() {
        if (bypassCamera) {
            super.onStart();
            return;
        }

        if (cameraCtrl == null) {
            super.onStart();
            return;
        }

        super.onStart();
        Log.d("CameraActivity", "Start");

        cameraCtrl.onStart();

        AppIndexClient appIndexing = this.appIndexing;
        if (appIndexing != null) {
            appIndexing.connect();
            appIndexing.start(indexAction);
        }
    }

    /**
     * Calls super first, then clears the paused page that onPause stored. If canResume is false,
     * the method stops before the controller resume, preview, status reset, consultation hook and
     * panel.
     */
    @Override
    protected void onResume() {
        if (bypassCamera) {
            super.onResume();
            return;
        }

        if (cameraCtrl == null) {
            super.onResume();
            return;
        }

        super.onResume();
        logCamSourceFromIntent();

        Log.d("CameraActivity", "Resume");

        Globals.getInstance().setPausedPage((String) null);

        if (!cameraCtrl.canResume()) {
            return;
        }

        cameraCtrl.onResume();

        // Check if need GPU benchmark
        final boolean isStartingGpuBenchmark = maybeStartGpuBenchmark();
        if (!isStartingGpuBenchmark) {
            cameraCtrl.startPreview();
        }

        StatusManager.getCurrent().setImagePath("cameraView");
        // The status cache is cleared on resume unless the share page is showing, the intent
        // carries an event, or the skip flag is set.
        if (!CameraRedirectPageUnit.isSharePageShowing(this) &&
                !EventUnit.hasEventIntent(getIntent()) &&
                !skipSessionClear) {

            StatusManager.getCurrent().clearStatusCache();
        }
        ConsultationModeUnit.onCameraResume(this);
        setPanelVisible(true);
    }

    /**
     * The controller is paused and the panel hidden before super.onPause. The paused page is set
     * to "cameraView", which the next onResume clears again.
     */
    @Override
    protected void onPause() {
        if (bypassCamera) {
            super.onPause();
            return;
        }

        if (cameraCtrl == null) {
            super.onPause();
            return;
        }

        Log.d("CameraActivity", "Pause");
        cameraCtrl.onPause();
        Globals.getInstance().setPausedPage("cameraView");
        setPanelVisible(false);
        super.onPause();
    }

    /**
     * Tears down in the reverse of onStart: the controller stops, then the index action ends
     * before the client disconnects, and super runs last.
     */
    @Override
    protected void onStop() {
        if (bypassCamera) {
            super.onStop();
            return;
        }

        if (cameraCtrl == null) {
            super.onStop();
            return;
        }

        Log.d("CameraActivity", "Stop");

        cameraCtrl.onStop();

        AppIndexClient appIndexing = this.appIndexing;
        if (appIndexing != null) {
            appIndexing.end(indexAction);
            appIndexing.disconnect();
        }

        super.onStop();
    }

    /**
     * The holder callback is removed before the controller is destroyed, so no surface callback
     * reaches a destroyed controller. Nulling the field makes the cleanup runnable and the key and
     * back handlers skip it afterwards.
     */
    @Override
    protected void onDestroy() {
        if (bypassCamera) {
            super.onDestroy();
            return;
        }

        if (cameraCtrl == null) {
            super.onDestroy();
            return;
        }

        Log.d("CameraActivity", "Destroy");

        cameraView.getHolder().removeCallback(cameraCtrl);
        cameraCtrl.onDestroy();
        cameraCtrl = null;

        super.onDestroy();
    }

    /**
     * The field is copied to a local before checking it. super only handles the key when the
     * controller does not consume it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (bypassCamera) {
            return super.onKeyDown(keyCode, event);
        }

        CameraController ctrl = cameraCtrl;
        if (ctrl == null) {
            return super.onKeyDown(keyCode, event);
        }
        return ctrl.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (bypassCamera) {
            return super.onKeyUp(keyCode, event);
        }

        CameraController ctrl = cameraCtrl;
        if (ctrl == null) {
            return super.onKeyUp(keyCode, event);
        }
        return ctrl.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    /**
     * Ignored once the activity is stopped. Unlike the key handlers, a true result from the
     * controller here lets the default back handling proceed, while false means the controller
     * kept the press.
     */
    @Override
    public void performBackPressed() {
        if (isStopped()) {
            return;
        }

        if (bypassCamera) {
            super.performBackPressed();
            return;
        }

        CameraController ctrl = cameraCtrl;
        if (ctrl == null) {
            super.performBackPressed();
            return;
        }
        if (ctrl.onBackPressed()) {
            super.performBackPressed();
        }
    }

    /**
     * The new intent is applied only after permissions are granted again; if they are not granted,
     * it is never handled.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        if (bypassCamera) {
            super.onNewIntent(intent);
            return;
        }

        Log.d("CameraActivity", "NewIntent");

        super.onNewIntent(intent);

        PermissionUtils.PermissionRequest permissionRequest = createPermissionRequest();
        final PermissionUtils permissionUtils = permissionRequest.build();
        permissionUtils.request()
                .subscribe(new PermissionUtils.PermissionCallback(permissionUtils) {
                    @Override
                    public void onPermissionGranted() {
                        CameraCtrl.onPermissionGranted(CameraActivity.this, permissionUtils);
                        handleNewIntent(intent);
                    }
                }, RxUtils.ERROR_CONSUMER);
    }

    /**
     * Returns for IGNORE_ON_NEW_INTENT or when no controller exists. setIntent comes first so that
     * getIntent, including the one in the next resume's logCamSourceFromIntent, returns the new
     * intent.
     */
    private void handleNewIntent(Intent intent) {
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            return;
        }
        if (cameraCtrl == null) {
            return;
        }
        setIntent(intent);
        cameraCtrl.onNewIntent();
    }

    /**
     * Passing 0 and 0 removes the exit transition for every way this activity finishes.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (bypassCamera) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Log.v("CameraActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 999: // GPU benchmark
                // A failed or cancelled benchmark leaves the screen through the same back listener
                // the controllers use.
                if (resultCode != RESULT_OK) {
                    backListener.goBackAndFinish();
                    break;
                }

                if (FeatureFlags.isEffectPreviewEnabled()) {
                    cameraCtrl.getApplyEffectCtrl().getEffectOptions().setPreviewOptions(true, true);
                }
                break;

            // When this request returns RESULT_OK, the activity waits 2000 ms and then finishes
            // only if the permission checker passes; otherwise it stays open.
            case 48166:
                if (resultCode == RESULT_OK) {
                    Globals.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (PermissionChecker.forActivity(CameraActivity.this).pass()) {
                                finish();
                            }
                        }
                    }, 2000L);
                }
                break;
        }
    }

    /**
     * TRIGGER_SOURCE is sent as the ordinal of CAMERA, so the receiver gets an int rather than the
     * enum. The fixed request code 999 is the one onActivityResult matches.
     */
    private boolean maybeStartGpuBenchmark() {
        if (QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.isEnabled()) {
            return false;
        }

        startActivityForResult(new Intent(getApplicationContext(), GpuBenchmarkActivity.class)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal()), 999);
        return true;
    }

    /**
     * Returns false whenever bypassCamera is set; otherwise it compares the controller's category
     * with LOOKS.
     */
    public boolean isLooksMode() {
        return !bypassCamera && cameraCtrl.getCategory() == LiveCategoryCtrl.LiveCategory.LOOKS;
    }

    private void showUnsupportedDialog() {
        // Deep link launches and in-app launches show different unsupported messages. Both buttons
        // leave through performBackPressed.
        if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            // The dialog is only shown from onCreate before any controller exists, so
            // performBackPressed takes its null-controller branch and goes straight to super.
            new AlertDialog.AlertDialogBuilder(this)
                    .withDefaults()
                    .setMessage(R.string.Message_Dialog_Feature_Unsupport_Device)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performBackPressed();
                        }
                    })
                    .show();
        } else {
            new AlertDialog.AlertDialogBuilder(this)
                    .withDefaults()
                    .setMessage(R.string.Live_Hair_Unsupport_Device)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performBackPressed();
                        }
                    })
                    .show();
        }
    }

    /**
     * Acts only when the intent is a live-preview one and the controller is a
     * MediaButtonsCameraCtrl. The instanceof check also rules out a null controller.
     */
    protected void applyCameraOptions(boolean isEnableButtons, boolean recordMode) {
        if (CameraCtrl.isLivePreviewIntent(getIntent())) {
            if (cameraCtrl instanceof MediaButtonsCameraCtrl) {
                ((MediaButtonsCameraCtrl) cameraCtrl).setMediaButtons(isEnableButtons, recordMode);
            }
        }
    }

    /**
     * Passing true still hides the panel while quick launch is in consultation mode or exclusive
     * mode is active; only a true value with neither of those shows it.
     */
    public void setPanelVisible(boolean visible) {
        if (cameraPanel == null) {
            return;
        }

        if (visible && !QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && !ExclusiveModeUnit.isActive()) {
            VideoConsultationUtility.showPanel(cameraPanel);
        } else {
            cameraPanel.hide();
        }
    }
}
