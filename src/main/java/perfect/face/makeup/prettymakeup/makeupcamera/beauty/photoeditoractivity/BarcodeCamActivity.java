/*
 * Hosts a camera screen whose CameraFragment is placed into cameraLayout only after the camera
 * permission request succeeds. Denial closes the activity. A new intent reruns the permission
 * request with no follow-up action, keeping the existing fragment, and then replaces the stored
 * intent. Back presses are forwarded to the fragment once it exists.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.os.Bundle;

import com.pf.common.h.a_2;
import com.pf.common.rx.b_2;
import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PermissionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraFragment;

public class BarcodeCamActivity extends BaseFragmentActivity {
    private static final String TAG = "BarcodeCamActivity";

    private CameraFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.b(TAG, "onCreate");
        setContentView(R.layout.activity_barcode);

        // The camera fragment is only created once the camera permission is granted
        requestCameraPermission(this::createCameraFragment);
    }

    private void createCameraFragment() {
        cameraFragment = new CameraFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.cameraLayout, cameraFragment)
                .commitAllowingStateLoss();

    }

    @Override
    public void performBackPressed() {
        // The fragment stays null until the permission is granted, so back presses before then do
        // nothing.
        if (cameraFragment != null) {
            cameraFragment.handleBackPress();
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        Log.b(TAG, "onNewIntent");

        super.onNewIntent(newIntent);

        // This asks for permission again and notifies CameraCtrl on grant, but no second fragment
        // is created. setIntent comes last, so getIntent returns the new intent afterwards.
        requestCameraPermission(null);

        setIntent(newIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.a(TAG, "onActivityResult requestCode:" + requestCode +
                " resultCode:" + resultCode +
                " data:" + data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The builder is turned into an a_2 by c(), and its a() stream is subscribed. On grant,
     * CameraCtrl is told first, then the optional action runs; on denial, the activity finishes.
     */
    private void requestCameraPermission(Runnable onGrantedAction) {
        a_2 permissionUtils = buildPermissionRequest().c();

        permissionUtils.a().subscribe(new a_2.c(permissionUtils) {
            @Override
            public void a() {
                CameraCtrl.onPermissionGranted(BarcodeCamActivity.this, permissionUtils);
                if (onGrantedAction != null) {
                    onGrantedAction.run();
                }
            }

            @Override
            public void b() {
                BarcodeCamActivity.this.finish();
            }
        }, b_2.a);
    }

    private a_2.b_2 buildPermissionRequest() {
        // The builder combines the camera-failure message, CameraCtrl's required and optional
        // permission lists, and the PromotionWebViewerActivity class.
        return PermissionHelper.createBuilder(this, R.string.permission_camera_fail)
                .a(CameraCtrl.getRequiredPermissions())
                .b(CameraCtrl.getOptionalPermissions())
                .a(PromotionWebViewerActivity.class);
    }
}
