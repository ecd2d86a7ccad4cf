/*
 * Passes each auto focus movement callback from the camera on to live makeup's focus-moving flag,
 * after logging the new state.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import android.hardware.Camera
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl

/**
 * Forwards the camera's auto focus movement state to live makeup.
 */
class AutoFocusMoveListener : Camera.AutoFocusMoveCallback {

    override fun onAutoFocusMoving(moving: Boolean, camera: Camera?) {
        Log.debug("onAutoFocusMoving", moving.toString())
        // Both branches pass on the same value as moving.
        if (moving) {
            LiveMakeupCtrl.setFocusMoving(true)
        } else {
            LiveMakeupCtrl.setFocusMoving(false)
        }
    }
}
