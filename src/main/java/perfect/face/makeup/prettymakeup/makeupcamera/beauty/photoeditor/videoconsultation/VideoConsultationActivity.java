/*
 * Runs the camera screen of a video consultation. onCreate checks app readiness, the enable flag
 * and the MeetingInfo extra, resets the keyed StatusManager state, wraps the GL surface view in a
 * CameraCtrl and asks for camera permissions. When the bypassed flag is false, the later
 * lifecycle, key and back callbacks forward to that CameraCtrl, and start and stop also drive the
 * app-index client. Leaving goes through the cameraCtrlListener host's onExit, which stops the
 * camera and then picks the next screen from intent extras, a pending deep link or the launcher.
 * On resume a GPU benchmark may be launched first, and its result (request 999) decides whether
 * the screen stays.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cyberlink.beautycircle.BeautyCircleInitializer;
import com.cyberlink.clrtc.util.DeviceCapability;
import com.pf.common.AppContext;
import com.pf.common.permission.PermissionUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.DisplayNameResolver;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.GPUImageCameraView;

import java.util.Collections;
import java.util.UUID;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DeepLinkRouter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.appindex.AppIndexClient;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.EventHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.CameraRedirectPageUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.EventUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.DownloadUseUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PermissionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.model.MeetingInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.ExceptionHandlerActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.GpuBenchmarkActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;

public class VideoConsultationActivity extends ExceptionHandlerActivity {

    /**
     * Given to StatusManager.setKey in onCreate before any getCurrent() call there, so the resets
     * and image settings that follow all go to the state under this key.
     */
    private final String statusManagerKey = "ONE_ON_ONE_STATUS_MANAGER_KEY";

    // Set when the splash checks fail; lifecycle callbacks then only forward to super.
    private boolean bypassed;
    /**
     * Stays null when onCreate returns early through finishAndReset; onDestroy checks it for null
     * and sets it back to null after destroying it.
     */
    private CameraCtrl cameraCtrl = null;
    private GPUImageCameraView cameraView;
    private AppIndexClient appIndexClient;
    private AppIndexClient.AppIndexAction appIndexAction;


    /** Before the screen is left: the camera stops, so the next screen can open it. */
    private void prepareToLeave() {
        if (cameraCtrl != null) {
            cameraCtrl.stopCamera();
        }
    }

    /**
     * Used by onCreate when the feature is disabled or no MeetingInfo was passed. super.onCreate
     * is always called before this, because Android throws if an activity's onCreate returns
     * without calling it.
     */
    private void finishAndReset() {
        perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper.openLauncher((Context) this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both checks must pass; if either the app is not ready or the splash has not finished,
        // bypassed is true.
        bypassed = !(SplashActivity.isAppReady(this) && SplashActivity.isSplashDone(this));
        if (bypassed) {
            // Every path passes null to super.onCreate, so no saved instance state is restored,
            // even on recreation.
            super.onCreate(null);
            return;
        }

        // Read before the enable check, but a null value is only reported once the feature is
        // known to be enabled.
        final MeetingInfo meetingInfo = getIntent().getParcelableExtra("MEETING_INFO");
        if (!VideoConsultationUtility.isEnabled()) {
            VideoConsultationUtility.VideoConsultationLogger.error("VideoConsultationActivity", "enter VideoConsultationActivity using NOP instance ");
            super.onCreate(null);
            finishAndReset();
            return;
        }
        if (meetingInfo == null) {
            VideoConsultationUtility.VideoConsultationLogger.error("VideoConsultationActivity", "enter VideoConsultationActivity, but MeetingInfo is null");
            super.onCreate(null);
            finishAndReset();
            return;
        }

        // Reached only after both the enable check and the MeetingInfo check pass.
        BeautyCircleInitializer.init();

        super.onCreate(null);
        VideoConsultationUtility.VideoConsultationLogger.info("VideoConsultationActivity", "onCreate");
        ui.utility.WindowUtils.setup(getWindow());
        support.setEnabled(true);

        setContentView(R.layout.activity_video_consultation);
        SkuManager2.getInstance().setDisplayNames(Collections.singleton(DisplayNameResolver.resolveDisplayName()));

        // The same -12 id is cleared from the view engine cache here and set as the image id
        // below.
        ViewEngine.getInstance().clearCache(-12L);
        perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager.setKey(statusManagerKey);

        // State is reset first, then the image id goes to -1, the path to "cameraView" and finally
        // the id to -12, so the last setImageId call is the one that remains.
        perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager.getCurrent().resetState();
        perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager.getCurrent().setImageId(-1L, (UUID) null);
        perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager.getCurrent().setImagePath("cameraView");
        perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager.getCurrent().setImageId(-12L, (UUID) null);

        // Stops the camera the same way prepareToLeave does.
        setCleanupRunnable(new Runnable() {
            @Override
            public void run() {
                if (cameraCtrl != null) {
                    cameraCtrl.stopCamera();
                }
            }
        });
        cameraView = findViewById(R.id.cameraGLSurfaceView);

        // The final argument is true only when the meeting type equals 2.
        cameraCtrl = new CameraCtrl(this, this, getWindow().getDecorView(), cameraView, cameraCtrlListener, meetingInfo.meetingType == 2);
        cameraCtrl.onCreate();

        // Registers CameraCtrl as the surface holder callback so it hears when the surface is
        // created, changed or destroyed; onDestroy removes it before calling cameraCtrl.onDestroy.
        cameraView.getHolder().addCallback(cameraCtrl);

        appIndexClient = AppIndexClient.getInstance();
        appIndexAction = appIndexClient.createAction(
                Uri.parse("android-app://" + getApplicationContext().getPackageName() + "/ymk/" +
                        getResources().getString(R.string.host_makeupcam))
                , getResources().getString(R.string.appindex_title_makeupcam), "Face Makeup  - Makeover Studio");
        // Resets the analytics flags and marks live cam as the source and page for the events that
        // come next.
        EventHelper.setOriginalLook(false);
        YMKLiveCamEvent.setApplied(false);
        YMKApplyBaseEvent.reset();
        YMKApplyBaseEvent.setSource(YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);
        applyQuickLaunch();

        // The request runs asynchronously and onCreate carries on; onGranted runs only after a
        // grant, and errors go to RxUtils.ERROR_CONSUMER.
        final PermissionUtils permission = createPermissionRequest().build();
        permission.request().subscribe(new PermissionUtils.GrantedCallback(permission) {
            @Override
            public void onGranted() {
                CameraCtrl.onPermissionGranted(VideoConsultationActivity.this, permission);
            }
        }, RxUtils.ERROR_CONSUMER);
        getIntent().putExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR", true);
    }

    private void syncLiveCamSource() {
        YMKLiveCamEvent.Source.fromIntent(getIntent());
    }

    /**
     * A pending feature-room event is sent only after the benchmark is done; clear() then drops it
     * so it is not sent again on a later create.
     */
    private static void applyQuickLaunch() {
        if (QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.isBenchmarkDone() && QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.hasPendingEvent()) {
            FeatureRoomEvent.builder()
                    .setSource(QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getEventSource())
                    .setFeature(QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getEventFeature())
                    .send();
            QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.clear();
        }
    }

    private PermissionUtils.Builder createPermissionRequest() {
        PermissionUtils.Builder builder = PermissionHelper.createPermissionDialog(this, R.string.permission_camera_fail)
                .setRequiredPermissions(CameraCtrl.getRequiredPermissions())
                .setOptionalPermissions(CameraCtrl.getOptionalPermissions());
        // From a deep link no denied target is set, so a refusal does not jump anywhere; otherwise
        // a refusal goes to LauncherActivity.
        if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            builder.clearDeniedTarget();
        } else {
            builder.setDeniedTarget(LauncherActivity.class);
        }
        return builder;
    }

    @Override
    protected void onStart() {
        if (bypassed) {
            super.onStart();
            return;
        }
        super.onStart();

        VideoConsultationUtility.VideoConsultationLogger.info("VideoConsultationActivity", "onStart");
        // CameraCtrl is started after super.onStart and before the app-index action begins.
        cameraCtrl.onStart();

        if (appIndexClient != null) {
            appIndexClient.connect();
            appIndexClient.start(appIndexAction);
        }
    }

    @Override
    protected void onResume() {
        if (bypassed) {
            super.onResume();
            return;
        }
        super.onResume();
        syncLiveCamSource();

        VideoConsultationUtility.VideoConsultationLogger.info("VideoConsultationActivity", "onResume");
        // Clears the paused-page marker that onPause sets.
        Globals.getInstance().setPausedPage((String) null);

        // When CameraCtrl refuses to resume, preview start, the image path and the state reset
        // below are all skipped.
        if (!cameraCtrl.canResume()) {
            return;
        }

        cameraCtrl.onResume();

        // If the benchmark has not run yet, it is launched instead of the preview; the outcome
        // comes back in onActivityResult under request code 999.
        if (!startGpuBenchmark()) {
            cameraCtrl.startPreview();
        }

        perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager.getCurrent().setImagePath("cameraView");

        // State is reset only when no camera redirect is pending and the intent carries no event,
        // so that pending work keeps its state.
        if (!CameraRedirectPageUnit.isRedirectPending(this) && !EventUnit.hasEvent(getIntent())) {
            perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager.getCurrent().resetState();
        }

    }

    @Override
    protected void onPause() {
        if (bypassed) {
            super.onPause();
            return;
        }
        VideoConsultationUtility.VideoConsultationLogger.info("VideoConsultationActivity", "onPause");

        // CameraCtrl pauses and the page marker is set before super.onPause.
        cameraCtrl.onPause();
        Globals.getInstance().setPausedPage("VIDEO_CONSULTATION_ACTIVITY");
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (bypassed) {
            super.onStop();
            return;
        }
        VideoConsultationUtility.VideoConsultationLogger.info("VideoConsultationActivity", "onStop");
        // CameraCtrl stops before the app-index action ends and the client disconnects, the
        // reverse of the order in onStart.
        cameraCtrl.onStop();

        if (appIndexClient != null) {
            appIndexClient.end(appIndexAction);
            appIndexClient.disconnect();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        VideoConsultationUtility.VideoConsultationLogger.info("VideoConsultationActivity", "onDestroy");
        // Runs before the bypass check, so the status state and the live makeup data are released
        // on every path, bypassed or not.
        perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager.releaseInstance();
        LiveMakeupData.clearCurrent();
        if (bypassed) {
            super.onDestroy();
            return;
        }
        if (VideoConsultationUtility.isEnabled()) {
            // The finally block removes the surface callback and destroys CameraCtrl even if
            // release() throws, and the exception still propagates after it.
            try {
                VideoConsultationUtility.getInstance().release();
            } finally {
                if (cameraView != null) {
                    cameraView.getHolder().removeCallback(cameraCtrl);
                }

                if (cameraCtrl != null) {
                    cameraCtrl.onDestroy();
                    cameraCtrl = null;
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (bypassed) {
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (bypassed) {
            return super.onKeyUp(keyCode, event);
        }
        // CameraCtrl sees key-up first; when it returns true the event is consumed and super is
        // not asked.
        return cameraCtrl.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void performBackPressed() {
        if (bypassed) {
            super.performBackPressed();
            return;
        }
        // The default back handling runs only when CameraCtrl returns true; otherwise it has
        // handled the press itself.
        if (cameraCtrl.onBackPressed()) {
            super.performBackPressed();
        }
    }

    /**
     * Exit route in order: stop the camera, then honour BACK_TARGET_FINISH, then a
     * BACK_TARGET_CLASS, then ActivityHelper's back target, then a pending deep link, and finally
     * the launcher. Each of the first two finishes at once.
     */
    private final CameraCtrl.CameraHost cameraCtrlListener = new CameraCtrl.CameraHost() {
        @Override
        public void onExit() {
            prepareToLeave();

            Intent intent = getIntent();
            if (intent != null) {
                boolean backTargetFinish = intent.getBooleanExtra(
                        getResources().getString(R.string.BACK_TARGET_FINISH), false
                );
                if (backTargetFinish) {
                    finish();
                    return;
                }

                // The extra is a Class object sent as a Serializable; when present a new activity
                // of that class starts and this one finishes.
                Class<?> className = (Class<?>) intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                if (className != null) {
                    Intent newIntent = new Intent(getApplicationContext(), className);
                    startActivity(newIntent);
                    finish();
                    return;
                }
                // A true result means the helper has taken care of navigation, so this method
                // returns without calling finish() itself.
                if (ActivityHelper.handleBackTarget(VideoConsultationActivity.this)) {
                    return;
                }
            }

            // A pending deep link takes priority. The launcher opens only when no use-template is
            // set, and in every case that reaches here the screen finishes.
            if (DeepLinkRouter.hasPendingDeepLink(VideoConsultationActivity.this)) {
                startActivity(DeepLinkRouter.buildIntent(VideoConsultationActivity.this));
            } else if (DownloadUseUtils.getUseTemplate(VideoConsultationActivity.this) == null) {
                Intent newIntent = new Intent(getApplicationContext(), LauncherActivity.class);
                startActivity(newIntent);
            }
            finish();
        }
    };

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        Log.info("VideoConsultationActivity", "NewIntent");
        super.onNewIntent(intent);
        if (bypassed) {
            return;
        }
        // Permissions are requested again for each new intent, and the intent is applied only
        // inside onGranted, so a refusal leaves the old intent in place.
        final PermissionUtils permission = createPermissionRequest().build();
        permission.request().subscribe(new PermissionUtils.GrantedCallback(permission) {
            @Override
            public void onGranted() {
                CameraCtrl.onPermissionGranted(VideoConsultationActivity.this, permission);
                applyNewIntent(intent);
            }
        }, RxUtils.ERROR_CONSUMER);
    }

    private void applyNewIntent(Intent intent) {
        // With IGNORE_ON_NEW_INTENT set, the old intent is kept and CameraCtrl is not told.
        boolean ignoreEvent = intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false);
        if (ignoreEvent) {
            return;
        }
        // setIntent comes first, because CameraCtrl.onNewIntent and later getIntent() calls read
        // the replaced intent.
        setIntent(intent);
        cameraCtrl.onNewIntent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (bypassed) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Log.debug("VideoConsultationActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // GPU benchmark started by startGpuBenchmark()
            case 999:
                // Any result other than RESULT_OK, including a cancel, leaves the screen through
                // the same onExit route as a normal exit.
                if (resultCode != Activity.RESULT_OK) {
                    cameraCtrlListener.onExit();
                }
                break;
            case 48166:
                // On RESULT_OK the check waits 2000 ms, and the screen finishes only if
                // PermissionChecker passes at that point.
                if (resultCode == Activity.RESULT_OK) {
                    Globals.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (PermissionChecker.check(VideoConsultationActivity.this).pass()) {
                                finish();
                            }
                        }
                    }, 2000L);

                }
                break;
        }
    }

    static {
        // Runs once when the class loads, before any instance exists, and loads the device list
        // from a raw resource using the application context.
        DeviceCapability.loadDeviceList(AppContext.get(), R.raw.devices_list);
    }

    /**
     * Returns true when it has started the benchmark activity, which tells onResume to skip
     * starting the preview.
     */
    private boolean startGpuBenchmark() {
        if (QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.isBenchmarkDone()) {
            return false;
        }
        startActivityForResult(
                new Intent(getApplicationContext(), GpuBenchmarkActivity.class)
                        .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal()),
                999);
        return true;
    }
}
