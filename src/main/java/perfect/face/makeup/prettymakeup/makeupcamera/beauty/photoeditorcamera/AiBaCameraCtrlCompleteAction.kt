/*
 * Runs when the setup shot stream completes. It sets the controller's preview alpha flag to true,
 * then closes its session holder.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import io.reactivex.functions.Action

internal class AiBaCameraCtrlCompleteAction(private val setup: AiBaCameraCtrlSetupTask) : Action {
    override fun run() {
        AiBaCameraCtrl.setPreviewAlpha(setup.ctrl, true)
        setup.ctrl.sessionHolder.close()
    }
}
