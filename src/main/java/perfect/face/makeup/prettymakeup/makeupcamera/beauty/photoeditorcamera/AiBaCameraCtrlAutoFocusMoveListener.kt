/*
 * Mirrors camera autofocus motion onto live makeup. Live makeup is enabled while focus is moving
 * and disabled once focus settles, and each event is logged first.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import android.hardware.Camera
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl

internal class AiBaCameraCtrlAutoFocusMoveListener : Camera.AutoFocusMoveCallback {
    override fun onAutoFocusMoving(moving: Boolean, camera: Camera?) {
        Log.debug("onAutoFocusMoving", moving.toString())
        if (moving) {
            LiveMakeupCtrl.setEnabled(true)
        } else {
            LiveMakeupCtrl.setEnabled(false)
        }
    }
}
