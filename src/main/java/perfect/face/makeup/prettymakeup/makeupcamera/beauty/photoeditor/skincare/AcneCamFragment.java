/*
 * Runs the acne camera page. After the view is inflated and the activity is created, it builds an
 * AcneCameraCtrl around the GL camera view and registers it as the surface holder callback. It
 * then relays resume, pause, destroy, back and new-intent events to that controller. A cleanup
 * handler from ExceptionHandlerActivity wraps a runnable that stops the camera, and it is cleared
 * when the controller reports closing. On close, the listener chooses the next screen from the
 * host intent's back-target extras, a pending deep link, or the launcher, and then finishes the
 * activity.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.BeautyCircleSetup;
import com.pf.makeupcam.camera.GPUImageCameraView;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DeepLinkRouter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.ExceptionHandlerActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;

public class AcneCamFragment extends Fragment {

    /**
     * Kept from onCreateView so that onActivityCreated can find the camera view and pass the root
     * to the controller.
     */
    private View rootView; 
    private GPUImageCameraView cameraView;
    /**
     * Stays null until onActivityCreated, which is why every lifecycle relay checks it before use.
     */
    private AcneCameraCtrl cameraCtrl;
    private ExceptionHandlerActivity.CleanupHandler cleanupHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_acne_cam, container, false);
        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();
        if (cameraCtrl != null) {
            cameraCtrl.onResume();
        }

        // The same page key is written here and handed to setPausedPage on pause.
        StatusManager.getCurrent().setImagePath("acneCamPage");
    }

    @Override
    public void onPause() {

        super.onPause();

        if (cameraCtrl != null) {
            cameraCtrl.onPause();
        }
        Globals.getInstance().setPausedPage("acneCamPage");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // getInstance() is called only for its side effect; the returned manager is discarded.
        BeautyCircleSetup.init();
        BeautifierManager.getInstance();

        setCleanupRunnable(new Runnable() {
            @Override
            public void run() {
                if (cameraCtrl != null) {
                    cameraCtrl.stopCamera();
                }
            }
        });

        // init cameraController
        cameraView = (GPUImageCameraView) rootView.findViewById(R.id.cameraGLSurfaceView);

        // Casts the hosting activity to PhotoEditorHost, so the host must implement that interface
        // or this line throws ClassCastException.
        cameraCtrl = new AcneCameraCtrl(
                this.getActivity(),
                (PhotoEditorHost) this.getActivity(),
                rootView,
                cameraView,
                imageReadyListener
        );

        // The controller's onCreate runs before it is added as the holder callback, so it is
        // already set up when surface events start to arrive.
        cameraCtrl.onCreate();
        cameraView.getHolder().addCallback(cameraCtrl);
    }

    /**
     * Clears any earlier handler before creating the new one, so at most one cleanup runnable is
     * held by this fragment.
     */
    protected final void setCleanupRunnable(Runnable cleanupRunnable) {
        clearCleanup();

        this.cleanupHandler = new ExceptionHandlerActivity.CleanupHandler(cleanupRunnable);
    }

    /**
     * Does nothing when no handler was set. The field is not reset, so a second call clears the
     * same handler again.
     */
    protected final void clearCleanup() {
        if (cleanupHandler != null) {
            cleanupHandler.clear();
        }
    }

    private final AcneCameraCtrl.ImageReadyListener imageReadyListener = new AcneCameraCtrl.ImageReadyListener() {

        @Override
        public void onClose() {

            clearCleanup();//Operation finished, cleanup should not perform any operation

            // Does nothing when the fragment is no longer attached to an activity.
            if (getActivity() != null) {
                //Check the back target given by the intent
                Intent intent = getActivity().getIntent();
                if (intent != null) {
                    //Finish the activity when requested
                    if (intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false)) {
                        getActivity().finish();
                        return;
                    }
                    // Read as a Serializable and cast to Class. A non-null target wins over the
                    // helper, deep-link and launcher paths: it starts that class and finishes.
                    Class<?> target = (Class<?>)intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                    if (target != null) {
                        Intent goHome = new Intent(Globals.getInstance().getApplicationContext(), target);
                        startActivity(goHome);
                        getActivity().finish();
                        return;
                    }

                    // When the helper reports it handled the back target, this returns without
                    // finishing the activity itself.
                    if (ActivityHelper.handleBackTarget(getActivity())) {
                        return;
                    }
                }

                // Reached when there is no intent or no back target applied. A pending deep link
                // takes priority over the launcher.
                if (DeepLinkRouter.hasPendingDeepLink(getActivity())) {
                    startActivity(DeepLinkRouter.buildIntent(getActivity()));
                } else {
                    //Go to the launcher page
                    Intent goHome = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
                    startActivity(goHome);
                }

                // Both the deep-link branch and the launcher branch finish the activity after
                // starting the next screen.
                getActivity().finish();

            }
        }
    };

    @Override
    public void onDestroy() {

        super.onDestroy();

        if(cameraCtrl != null) {
            cameraCtrl.onDestroy();
        }
    }

    public boolean handleBackPressed() {

        // Returns false while the controller does not exist; otherwise it returns whatever the
        // controller reports.
        return cameraCtrl != null && cameraCtrl.onBackPressed();
    }

    public void handleNewIntent(Intent intent) {
        if(cameraCtrl != null) {
            cameraCtrl.onNewIntent(intent);
        }
    }
}
