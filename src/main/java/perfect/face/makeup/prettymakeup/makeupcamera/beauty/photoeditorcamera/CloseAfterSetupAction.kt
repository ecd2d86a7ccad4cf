/*
 * Runs when the setup stream completes: it sets the ctrl's UI flag to true, then closes its
 * session.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import io.reactivex.functions.Action

class CloseAfterSetupAction(private val setup: CameraSetupRunnable) : Action {
    override fun run() {
        setup.ctrl.setUiFlag(true)
        setup.ctrl.session.close()
    }
}
