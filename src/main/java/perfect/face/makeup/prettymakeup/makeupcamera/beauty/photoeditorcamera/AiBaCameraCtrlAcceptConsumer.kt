/*
 * Reacts to the setup stream's value by posting a task to the controller's main handler that
 * configures makeup controls.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import io.reactivex.functions.Consumer

internal class AiBaCameraCtrlAcceptConsumer(val setup: AiBaCameraCtrlSetupTask) : Consumer<Any> {
    override fun accept(o: Any?) {
        AiBaCameraCtrl.getMainHandler(setup.ctrl).post(AiBaCameraCtrlPostAccept(this))
    }
}
