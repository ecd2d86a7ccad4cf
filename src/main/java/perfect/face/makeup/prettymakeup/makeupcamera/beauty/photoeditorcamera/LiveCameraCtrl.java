package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pf.makeupcam.camera.GPUImageCameraView;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost;

/**
 * The camera of the live show screens: a try-on camera started for a SKU or a sponsored look,
 * without purchases of its own. The presenter that owns it turns the camera on once permissions
 * are granted and hands it each new intent.
 */
public class LiveCameraCtrl extends CameraCtrl {

    /** The intent came from the live camera with a SKU to try on. */
    public boolean hasSkuIntent;
    /** The intent is a sponsored one whose look is applied as the default. */
    public boolean fromCameraIntent;

    public LiveCameraCtrl(FragmentActivity activity, PhotoEditorHost host, View rootView, GPUImageCameraView cameraView, GoBackListener goBackListener) {
        super(activity, host, null, rootView, cameraView, goBackListener);
    }

    /** Shows the looks, where the look named by the activity's intent ("Guid") is applied. */
    public void applyDefaultLook() {
        selectLiveCategory(LiveCategoryCtrl.LiveCategory.LOOKS);
    }

    /** Back to the makeup menu the screen opens with. */
    public void showDefaultPanel() {
        selectTab(LiveCategoryCtrl.TabCategory.MAKEUP);
    }

    /** Takes the intent as the activity's own and shows what it asks for. */
    public void applyIntent(Intent intent) {
        // Set first, because onNewIntent reads the request from the activity's intent.
        activity.setIntent(intent);
        onNewIntent();
    }

    /** The benchmark may run once the camera is allowed and switched on. */
    public boolean isBenchmarkReady() {
        // Both must hold. Permission alone is not enough while the camera is switched off.
        return hasPermissions() && isCameraEnabled();
    }

    /** Frees the camera and the GPU for the benchmark; startPreview opens it again. */
    public void runBenchmark() {
        stopCamera();
    }
}
