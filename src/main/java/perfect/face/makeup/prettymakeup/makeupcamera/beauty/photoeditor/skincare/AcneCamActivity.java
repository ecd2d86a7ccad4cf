/*
 * Hosts the acne camera screen. Once camera permissions are granted, it adds an AcneCamFragment to
 * the camera layout and passes back presses and new intents to it. When the app is not ready or
 * the splash has not finished, the activity enters a fallback mode: onCreate stops after the base
 * call, so no layout, camera or fragment is set up, and back presses and pauses use only the base
 * behaviour. The fragment field stays null until permission is granted, so each forwarding method
 * checks it first.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pf.common.permission.PermissionUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAcneCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PermissionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;

public class AcneCamActivity extends BaseFragmentActivity {
    private static final String TAG = "AcneCamActivity";
    /**
     * Set once in onCreate. When it is true, the overrides of back press and pause skip all
     * camera-specific work.
     */
    private boolean fallbackMode;
    private AcneCamFragment acneFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fallbackMode = !SplashActivity.isAppReady(this) || !SplashActivity.isSplashDone(this);

        if (fallbackMode) {
            // Passes null instead of the saved state, so the base class never restores earlier
            // state; the normal path below does the same.
            super.onCreate(null);
            return;
        }

        super.onCreate(null);
        Log.d(TAG, "Create");

        setContentView(R.layout.activity_acne_cam);
        // The fragment is created only inside the granted callback, so a denied request finishes
        // the activity without ever adding one.
        startCamera(new Runnable() {
            @Override
            public void run() {
                acneFragment = new AcneCamFragment();
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                // The grant may arrive after the activity has saved its state, where a plain
                // commit would throw; this commit accepts possible state loss instead.
                ft.add(R.id.cameraLayout, acneFragment).commitAllowingStateLoss();
            }
        });
    }

    /**
     * Builds the request and subscribes to its result. On grant, it hands the request to
     * CameraCtrl before running onFinish; on denial, it finishes the activity. Stream errors go to
     * the shared RxUtils handler.
     */
    private void startCamera(@Nullable final Runnable onFinish) {
        final PermissionUtils request = permissionRequest().build();
        request.requestPermissions().subscribe(new PermissionUtils.Callback(request) {
            @Override
            public void onGranted() {
                CameraCtrl.onPermissionGranted(AcneCamActivity.this, request);
                if (onFinish != null) {
                    onFinish.run();
                }
            }

            @Override
            public void onDenied() {
                finish();
            }
        }, RxUtils.ERROR_HANDLER);
    }

    /**
     * Requires CameraCtrl's mandatory permissions and also asks for its optional ones. The dialog
     * uses the camera-failure string, and LauncherActivity is named as the fallback activity.
     */
    private PermissionUtils.Builder permissionRequest() {
        return PermissionHelper.createPermissionDialog(this, R.string.permission_camera_fail)
                .permissions(CameraCtrl.getRequiredPermissions())
                .optionalPermissions(CameraCtrl.getOptionalPermissions())
                .fallbackActivity(LauncherActivity.class);
    }

    @Override
    public void performBackPressed() {
        if (fallbackMode) {
            super.performBackPressed();
            return;
        }

        // Outside fallback mode the base back behaviour is never called, so a press is swallowed
        // when the fragment is still null.
        if (acneFragment != null) {
            acneFragment.handleBackPressed();
        }
    }

    @Override
    protected void onPause() {

        if (fallbackMode) {
            super.onPause();
            return;
        }

        super.onPause();
        // Sends an analytics event each time the activity leaves the foreground, but only outside
        // fallback mode.
        YMKAcneCamEvent.of("enter_background").send();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent goes only to the fragment; setIntent is not called, so getIntent() still
        // returns the intent that started the activity.
        if (acneFragment != null) {
            acneFragment.handleNewIntent(intent);
        }
    }
}
