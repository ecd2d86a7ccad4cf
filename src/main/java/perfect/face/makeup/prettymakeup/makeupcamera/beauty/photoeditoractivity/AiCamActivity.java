/*
 * Hosts the camera fragment behind a runtime permission request. Required and optional camera
 * permissions come from CameraCtrl, and LauncherActivity is the fallback. On grant, CameraCtrl is
 * notified before the fragment is added; on denial the activity finishes. Back presses and
 * activity results are forwarded to the fragment once it exists.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.os.Bundle;

import com.pf.common.utility.Log;
import com.pf.common.permission.PermissionUtils;
import com.pf.common.rx.RxUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PermissionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.AiCamFragment;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;

public final class AiCamActivity extends BaseFragmentActivity {
    private AiCamFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state keeps the framework from restoring old
        // fragments, so the camera fragment is only ever added fresh after permission is granted.
        super.onCreate(null);
        Log.debug("AiCamActivity", "Create");
        setContentView(R.layout.activity_skin_care);
        requestCameraPermission(() -> addCameraFragment());
    }

    private void addCameraFragment() {
        cameraFragment = new AiCamFragment();
        // Committing while allowing state loss lets the add go through even if the permission
        // result arrives after state was saved.
        getSupportFragmentManager().beginTransaction().add(R.id.cameraLayout, cameraFragment).commitAllowingStateLoss();
    }

    private PermissionUtils.Builder buildPermissionRequest() {
        return PermissionHelper.createPermissionDialog(this, R.string.permission_camera_fail)
                .setRequiredPermissions(CameraCtrl.getRequiredPermissions())
                .setOptionalPermissions(CameraCtrl.getOptionalPermissions())
                .setFallbackActivity(LauncherActivity.class);
    }

    @Override
    public void performBackPressed() {
        if (cameraFragment != null) {
            cameraFragment.goBack();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.debug("AiCamActivity", "NewIntent");
        super.onNewIntent(intent);
        // Checks permission again for the new intent without adding a second fragment, since no
        // callback is passed.
        requestCameraPermission(null);
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        Log.verbose("AiCamActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + dataIntent);
        super.onActivityResult(requestCode, resultCode, dataIntent);
        if (cameraFragment != null) {
            // Results are forwarded to the fragment directly, as it was added by this activity and
            // does not start these requests itself.
            cameraFragment.onActivityResult(requestCode, resultCode, dataIntent);
        }
    }

    private void requestCameraPermission(Runnable onGranted) {
        final PermissionUtils permissionRequest  = buildPermissionRequest().build();
        // The callback runs on RxUtils.DEFAULT_SCHEDULER. On grant, CameraCtrl is notified before
        // the optional callback runs; on denial the activity closes.
        permissionRequest.request().subscribe(new PermissionUtils.Callback(permissionRequest) {
            @Override
            public void onGranted() {
                CameraCtrl.onPermissionGranted(AiCamActivity.this, permissionRequest);
                if (onGranted != null) {
                    onGranted.run();
                }
            }

            @Override
            public void onDenied() {
                AiCamActivity.this.finish();
            }
        }, RxUtils.DEFAULT_SCHEDULER);
    }
}
