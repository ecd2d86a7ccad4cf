/*
 * Stateless runnable that clears live makeup's focus-moving flag; PostDisableRunnable posts it to
 * the UI handler.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import com.pf.makeupcam.camera.LiveMakeupCtrl

internal object LiveMakeupDisableRunnable : Runnable {
    override fun run() {
        LiveMakeupCtrl.setFocusMoving(false)
    }
}
