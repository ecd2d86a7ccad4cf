/*
 * Runs the skin-care camera screen: it inflates a layout, builds a SkinCareCtrl around the GL
 * camera view, and passes each lifecycle call, key query and back press on to that controller. The
 * first time the camera would resume, the screen may start a GPU benchmark activity for a result.
 * The controller is resumed only after that activity returns RESULT_OK, or right away when quick
 * launch is on. A non-OK result leaves the screen through the same statusListener.onBack path the
 * controller uses. A crash cleanup handler that stops the camera is registered in
 * onActivityCreated. It is unregistered when back leaves the screen or when the activity is
 * finishing during onPause.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.BeautyCircle;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.GPUImageCameraView;

import java.util.UUID;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DeepLinkRouter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.FeatureRoomEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.CameraRedirectPageUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.ExceptionHandlerActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.GpuBenchmarkActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;

public class SkinCareFragment extends Fragment {

    /**
     * Kept from onCreateView so onActivityCreated can look up the camera view inside it.
     */
    private View rootView;

    private GPUImageCameraView cameraView;

    /**
     * Assigned in onActivityCreated and set to null in onDestroy. The key and back helpers check
     * for null, but the lifecycle methods do not, so those must run between the two calls.
     */
    private SkinCareCtrl skinCareCtrl;

    /**
     * Null until registerCleanup first runs.
     */
    @Nullable
    private ExceptionHandlerActivity.CleanupHandler cleanupHandler;

    /**
     * Set only when the benchmark request returns RESULT_OK. It is a plain instance field, so a
     * new fragment instance starts at false and will run the benchmark again unless quick launch
     * is enabled.
     */
    private boolean gpuBenchmarkDone;

    /**
     * Exit path, called by the controller and by a failed benchmark. A true BACK_TARGET_FINISH
     * extra only finishes the activity. A BACK_TARGET_CLASS extra starts that class and then
     * finishes. Otherwise ActivityHelper.handleBackTarget may take over. If none of these applies,
     * or the intent is null, it opens a pending deep link or else the launcher, then finishes. It
     * does nothing while the fragment has no activity.
     */
    private final SkinCareCtrl.StatusListener statusListener = new SkinCareCtrl.StatusListener() {
        @Override
        public void onBack() {
            // Unregisters first, so the camera-stopping runnable is not left registered after a
            // normal exit.
            SkinCareFragment.this.clearCleanup();
            if (SkinCareFragment.this.getActivity() != null) {
                Intent intent = SkinCareFragment.this.getActivity().getIntent();
                if (intent != null) {
                    if( intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false )){
                        getActivity().finish();
                        return;
                    }
                    // The extra is read as Serializable and cast to the Class of the activity to
                    // start.
                    Class backTarget = (Class)intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                    if( backTarget != null ){
                        Intent newIntent = new Intent(Globals.getInstance().getApplicationContext(), backTarget);
                        startActivity(newIntent);
                        getActivity().finish();
                        return;
                    }
                    else {
                        // A false result falls through to the deep-link or launcher choice below.
                        if( ActivityHelper.handleBackTarget(getActivity()) ){
                            return;
                        }
                    }
                }

                if( DeepLinkRouter.hasPendingDeepLink(getActivity()) ){
                    startActivity(DeepLinkRouter.buildIntent(getActivity()));
                }
                else {
                    Intent newIntent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
                    startActivity(newIntent);
                }
                getActivity().finish();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.debug("SkinCareFragment", getClass().getName() + " Lifecycle: onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_skin_care_generic, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BeautyCircle.init();
        // Clears the shared status before the controller is created and can read it.
        resetStatus();

        BeautifierManager.getInstance();

        // Registered before the controller exists, so the runnable checks for null in case it
        // fires before that assignment or after onDestroy clears it.
        registerCleanup(new Runnable() {
            @Override
            public void run() {
                if (skinCareCtrl != null)
                    skinCareCtrl.stopCamera();
            }
        });
        cameraView = rootView.findViewById(R.id.cameraGLSurfaceView);
        skinCareCtrl = new SkinCareCtrl(getActivity(),
                (PhotoEditorHost) getActivity(),
                rootView,
                cameraView,
                statusListener
                );
        skinCareCtrl.onCreate();
        // The controller is the SurfaceHolder callback, so it receives the camera surface's
        // create, change and destroy events; onDestroy removes it.
        cameraView.getHolder().addCallback(skinCareCtrl);
        applyQuickLaunch();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.debug("SkinCareFragment", "Start");
        skinCareCtrl.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.debug("SkinCareFragment", "Resume");
        // Clears the paused-page marker that onPause sets to "skinCareView".
        Globals.getInstance().setPausedPage((String) null);

        // check camera permission
        if (!skinCareCtrl.hasCameraPermission())
            return;

        // Android delivers onActivityResult before onResume, so when the benchmark returns OK, the
        // next onResume sees gpuBenchmarkDone true and resumes the controller.
        if (!startGpuBenchmarkIfNeeded()) {
            skinCareCtrl.onResume();
        }

        StatusManager.getCurrent().setImagePath("skinCareView");
        // Keeps the status cache while the share page is showing and clears it otherwise.
        if (!CameraRedirectPageUnit.isSharePageShowing(getActivity())) {
            StatusManager.getCurrent().clearStatusCache();
        }
    }

    @Override
    public void onPause() {
        Log.debug("SkinCareFragment", "Pause");
        skinCareCtrl.onPause();
        Globals.getInstance().setPausedPage("skinCareView");
        // A finishing activity will not come back, so the crash cleanup is dropped here.
        if (getActivity() != null && getActivity().isFinishing())
            clearCleanup();
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.debug("SkinCareFragment", "Stop");
        skinCareCtrl.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.debug("SkinCareFragment", "Destroy");
        // Removes the surface callback before the controller is destroyed, so no surface event
        // reaches a destroyed controller.
        cameraView.getHolder().removeCallback(skinCareCtrl);
        skinCareCtrl.onDestroy();
        skinCareCtrl = null;
        super.onDestroy();
    }

    /**
     * Returns false before onActivityCreated and after onDestroy, when the controller is null.
     */
    public boolean isCaptureKey(int keyCode) {
        return skinCareCtrl != null && skinCareCtrl.isCaptureKey(keyCode);
    }

    public boolean isVolumeKey(int keyCode) {
        return skinCareCtrl != null && skinCareCtrl.isVolumeKey(keyCode);
    }

    public boolean handleBackPress() {
        // Returns false when there is no controller, and otherwise returns whatever the
        // controller's onBackPressed reports.
        return skinCareCtrl != null && skinCareCtrl.onBackPressed();
    }

    /** Whether the screen takes the key press (the capture and volume keys). */
    public boolean handleKeyDown(int keyCode) {
        return isCaptureKey(keyCode) || isVolumeKey(keyCode);
    }

    /** Whether the screen takes the key release (the capture and volume keys). */
    public boolean handleKeyUp(int keyCode) {
        return isCaptureKey(keyCode) || isVolumeKey(keyCode);
    }

    /** Back goes to the controller, which leaves the screen. */
    public boolean handleBackPressed() {
        return handleBackPress();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.info("SkinCareFragment", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        // 999 is the request code passed in startGpuBenchmarkIfNeeded. Any result other than
        // RESULT_OK, including a cancel, leaves the screen.
        if (requestCode == 999) {
            if (resultCode != Activity.RESULT_OK) {
                statusListener.onBack();
            } else {
                gpuBenchmarkDone = true;
            }
        }
    }


    /**
     * Returns true when the benchmark activity was started, meaning the camera must not be resumed
     * yet. The benchmark is skipped while quick launch is active or once it has finished successfully.
     */
    private boolean startGpuBenchmarkIfNeeded() {
        if (QuickLaunchPreferenceAccess.isEnabled() || gpuBenchmarkDone) {
            return false;
        } else {
            // The extra carries the ordinal of Source.CAMERA, not the enum itself.
            startActivityForResult(
                    new Intent(Globals.getInstance().getApplicationContext(), GpuBenchmarkActivity.class)
                            .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal()),
                    999);
            return true;
        }
    }

    private void resetStatus() {
        // The cache is cleared for id -7L, and the image id is reset to -1L and then to -7L, each
        // time with a null UUID.
        ViewEngine.getInstance().clearCache(-7L);
        StatusManager.getCurrent().clearStatusCache();
        StatusManager.getCurrent().setImageId(-1L, (UUID) null);
        StatusManager.getCurrent().setImageId(-7L, (UUID) null);
    }

    // QuickLaunch feature
    private static void applyQuickLaunch() {
        // The event is sent only when quick launch is enabled and an event is pending. It is
        // cleared afterwards so the same event is not sent twice.
        if (QuickLaunchPreferenceAccess.isEnabled() && QuickLaunchPreferenceAccess.hasPendingEvent()) {
            FeatureRoomEvent.builder()
                    .setFeature(QuickLaunchPreferenceAccess.getEventFeature())
                    .setSource(QuickLaunchPreferenceAccess.getEventSource())
                    .send();
            QuickLaunchPreferenceAccess.clear();
        }
    }

    protected final void registerCleanup(Runnable cleanupRunnable) {
        // Unregisters any earlier handler before creating a new one, so at most one registration
        // stays active.
        clearCleanup();
        cleanupHandler = new ExceptionHandlerActivity.CleanupHandler(cleanupRunnable);
    }

    protected final void clearCleanup() {
        // Does nothing before the first registerCleanup.
        if (cleanupHandler != null) {
            cleanupHandler.unregister();
        }
    }

}
