/*
 * Callback for a granted camera permission request. It hands the activity and the granted request
 * to the camera controller, then has the owning click handler move on to the next page.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import com.pf.common.permission.PermissionUtils;
import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;

class LauncherFragment$27$1 extends PermissionUtils.GrantedCallback {
    final LauncherFragment$27 outer;
    /**
     * The same request object the handler also passes as currentRequest, kept for the camera
     * controller once permission is granted.
     */
    final PermissionUtils request;

    LauncherFragment$27$1(final LauncherFragment$27 owner, PermissionUtils currentRequest, int requestCode, PermissionUtils permissions) {
        super(currentRequest, requestCode);
        this.outer = owner;
        this.request = permissions;
    }

    @Override
    public void onGranted() {
        Log.b("YMK173022-0001", "turnOnGpsWhenPermissionGranted");
        CameraCtrl.onPermissionGranted(this.outer.fragment.getActivity(), this.request);
        Log.b("YMK173022-0001", "goNextPage");
        this.outer.goNextPage();
    }
}
