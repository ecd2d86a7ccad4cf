/*
 * Handles a click on the launcher's camera tile. It hides the camera badge, blocks repeated taps,
 * then asks for camera permissions. When they are granted, the callback calls goNextPage, which
 * opens the consultation deep link or logs the click and launches the camera. The fragment's
 * isButtonClicked flag and button clickability are shared state; this class sets them before the
 * asynchronous request and never resets them.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pf.common.base.Objects;
import com.pf.common.permission.PermissionUtils;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLauncherEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLauncherTileClicksEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PermissionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationLogger;

class LauncherFragment$27 implements View.OnClickListener {
    final LauncherFragment fragment;

    LauncherFragment$27(final LauncherFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View view) {
        // The badge is marked clicked and hidden only outside consultation mode and only when the
        // fragment has one.
        if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && this.fragment.cameraNewBadge != null) {
            PreferenceHelper.setCameraTileClicked(true);
            this.fragment.cameraNewBadge.setVisibility(View.INVISIBLE);
        }
        Log.b("YMK173022-0001", "MemoryDumper");
        Log.b("YMK173022-0001", "showNoCameraHint");
        // If the fragment has shown its no-camera hint, the click ends here, before the double-tap
        // guard runs.
        if (this.fragment.showNoCameraHint()) {
            Log.b("YMK173022-0001", "showNoCameraHint return");
            return;
        }
        Log.b("YMK173022-0001", "isButtonClicked=" + this.fragment.isButtonClicked);
        // The first tap sets this flag and disables the buttons before the asynchronous permission
        // request, so taps made while it is pending return here.
        if (this.fragment.isButtonClicked) {
            Log.b("YMK173022-0001", "isButtonClicked return");
            return;
        }
        this.fragment.isButtonClicked = true;
        Log.b("YMK173022-0001", "setButtonClickable");
        this.fragment.setButtonClickable(false);
        // With no valid activity, no request is made; the flag and the disabled buttons set above
        // stay as they are.
        if (PromisedTaskUtils.isValid(this.fragment.getActivity())) {
            Log.b("YMK173022-0001", "createCameraPermissions");
            final PermissionUtils permissions = this.createCameraPermissionRequest(this.fragment.getActivity());
            Log.b("YMK173022-0001", "RuntimePermissions#requestPermissions");
            // One request object serves both as the base callback's request and as the one handed
            // to the camera controller on grant. Errors go to the shared error handler.
            permissions.requestPermissions().subscribe(new LauncherFragment$27$1(this, permissions, 1, permissions), RxUtils.ERROR_HANDLER);
        }
        Log.b("YMK173022-0001", "end of method");
    }

    /**
     * Builds a request for the camera controller's required and optional permissions, with a
     * dialog that shows the camera failure message. The activity must not be null.
     */
    private PermissionUtils createCameraPermissionRequest(final Activity activity) {
        Objects.checkNotNull(activity);
        return PermissionHelper.createPermissionDialog(activity, R.string.permission_camera_fail).setRequiredPermissions(CameraCtrl.getRequiredPermissions()).setOptionalPermissions(CameraCtrl.getOptionalPermissions()).build();
    }

    final void goNextPage() {
        // Goes on only when both the activity and the fragment pass the permission checker's
        // filters; otherwise a granted request leads nowhere.
        if (!PermissionChecker.all(PermissionChecker.filter(this.fragment.getActivity()), PermissionChecker.filter(this.fragment)).pass()) {
            return;
        }
        Log.b("YMK173022-0001", "getMakeupCamDeepLink");
        final String deepLink = ConsultationModeUnit.getInstance().getMakeupCamDeepLink();
        Log.b("YMK173022-0001", "check consultation mode and deep link");
        // In consultation mode, a non-empty deep link replaces the normal camera launch. An empty
        // link falls through to logging and launching the camera. The returned link must not be
        // null.
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && !deepLink.isEmpty()) {
            Log.b("YMK173022-0001", "startDeepLink");
            this.startDeepLink(deepLink);
            return;
        }
        Log.b("YMK173022-0001", "logEvent");
        this.logEvent();
        Log.b("YMK173022-0001", "startCameraActivity");
        this.startCameraActivity();
        this.fragment.meraAD.ADD_Chalao();
    }

    /**
     * Any failure to start the deep link is logged twice and shown as an unsupported deep link
     * dialog, whose button only dismisses it.
     */
    private void startDeepLink(final String deepLinkUrl) {
        try {
            Log.b("YMK173022-0001", "startActivityByActionUrl start");
            ActionUrlHelper.startActivityByActionUrl(deepLinkUrl, this.fragment.getActivity(), new Intent());
            Log.b("YMK173022-0001", "startActivityByActionUrl end");
        } catch (Throwable t) {
            Log.b("YMK173022-0001", "startActivityByActionUrl failed", t);
            ConsultationLogger.log("YMK173022-0001", " startActivityByActionUrl failed", t);
            ActionUrlHelper.showMessageDialog(this.fragment.getActivity(), R.string.Message_Dialog_unsupported_deeplink, new LauncherFragment$27$2(this));
            Log.b("YMK173022-0001", "showAlertDialog end", t);
        }
    }

    /**
     * Records the tile click and sets the launcher as the live camera's source before the camera
     * opens.
     */
    private void logEvent() {
        new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.LiveMakeup).send();
        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.CAM, YMKLauncherEvent.Operation.CLICK).send();
        YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.LAUNCHER);
    }

    /**
     * Checks the fragment filter again, then launches the camera with no extra data and finishes
     * the launcher activity.
     */
    private void startCameraActivity() {
        Log.b("YMK173022-0001", "HangUp.filter(LauncherFragment)");
        if (PermissionChecker.filter(this.fragment).pass()) {
            Log.b("YMK173022-0001", "startCameraActivity");
            ActivityHelper.launchCamera((Context) this.fragment.getActivity(), null);
            Log.b("YMK173022-0001", "finish Activity");
            this.fragment.finishActivity();
        }
    }
}
