/*
 * Hosts the skin care camera. Once camera permission is granted, it adds a SkinCareFragment to the
 * camera layout and passes key presses, back presses and activity results to it. When the app is
 * not ready or the splash has not finished, the activity enters fallback mode: onCreate stops
 * after the base call, and every override defers to the base class. A new intent re-runs the
 * permission request without adding another fragment, unless the intent carries the
 * IGNORE_NEW_INTENT flag.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.pf.common.permission.PermissionUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSkincareLivecam;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PermissionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;

/**
 * Activity hosting the skin care camera fragment.
 */
public final class SkinCareActivity extends BaseFragmentActivity {
    private SkinCareFragment skinCareFragment;
    /**
     * Set once in onCreate. When it is true, each override below only calls the base
     * implementation.
     */
    private boolean fallbackMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        fallbackMode = !SplashActivity.isAppReady(this) || !SplashActivity.isSplashDone(this);

        if (fallbackMode) {
            // Passes null instead of the saved state, so no earlier state is restored on either
            // path.
            super.onCreate(null);
            return;
        }

        super.onCreate(null);
        Log.d("SkinCareActivity", "Create");

        setContentView(R.layout.activity_skin_care);
        // The fragment is created only in the granted callback; if permission is denied, the
        // activity finishes with the field still null.
        startCamera(new Runnable() {
            @Override
            public void run() {
                skinCareFragment = new SkinCareFragment();
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                // Permission results can arrive after the state is saved, where a plain commit
                // would throw, so this commit accepts possible state loss.
                ft.add(R.id.cameraLayout, skinCareFragment).commitAllowingStateLoss();
            }
        });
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
        new YMKSkincareLivecam.Builder("enter_background").send();
    }

    private PermissionUtils.Builder permissionRequest() {
        return PermissionHelper.createPermissionDialog(this, R.string.permission_camera_fail)
                .permissions(CameraCtrl.getRequiredPermissions())
                .optionalPermissions(CameraCtrl.getOptionalPermissions())
                .fallbackActivity(LauncherActivity.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (fallbackMode) {
            return super.onKeyDown(keyCode, event);
        }

        // The fragment sees the key first, and the base handler runs only when the fragment is
        // absent or returns false; for example, a key the fragment ignores still reaches the
        // system.
        boolean handle = false;
        if (skinCareFragment != null) {
            handle = skinCareFragment.handleKeyDown(keyCode);
        }
        return handle || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (fallbackMode) {
            return super.onKeyUp(keyCode, event);
        }

        // Uses the same order as key down: the fragment first, then the base handler if the key is
        // unhandled.
        boolean handle = false;
        if (skinCareFragment != null) {
            handle = skinCareFragment.handleKeyUp(keyCode);
        }
        return handle || super.onKeyUp(keyCode, event);
    }

    @Override
    public void performBackPressed() {

        if (fallbackMode) {
            super.performBackPressed();
            return;
        }

        // Outside fallback mode the base back behaviour never runs, so a press before the fragment
        // exists does nothing.
        if (skinCareFragment != null) {
            skinCareFragment.handleBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (fallbackMode) {
            super.onNewIntent(intent);
            return;
        }
        Log.d("SkinCareActivity", "NewIntent");
        super.onNewIntent(intent);
        // With this extra set, the intent changes nothing: the permission flow is not restarted
        // and getIntent() keeps the earlier intent.
        if (intent.getBooleanExtra("IGNORE_NEW_INTENT", false)) {
            return;
        }
        // Passing null only re-checks permissions; the existing fragment stays in place and no new
        // one is added.
        startCamera(null);
        // Done after the request is started; afterwards, getIntent() returns this new intent.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (fallbackMode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Log.v("SkinCareActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);
        if (skinCareFragment != null) {
            // Results are forwarded to the fragment after the base call, and only once the
            // fragment exists.
            skinCareFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * On grant, hands the request to CameraCtrl and then runs onFinish if it is given; on denial,
     * finishes the activity. Stream errors go to the shared RxUtils handler.
     */
    private void startCamera(@Nullable final Runnable onFinish) {
        final PermissionUtils request = permissionRequest().build();
        request.requestPermissions().subscribe(new PermissionUtils.Callback(request) {
            @Override
            public void onGranted() {
                CameraCtrl.onPermissionGranted(SkinCareActivity.this, request);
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
}
