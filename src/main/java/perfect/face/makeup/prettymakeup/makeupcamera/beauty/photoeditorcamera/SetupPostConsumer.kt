/*
 * Ignores the value it receives and posts RunSetupRunnable to the ctrl's UI handler.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import io.reactivex.functions.Consumer

class SetupPostConsumer(internal val setup: CameraSetupRunnable) : Consumer<Any> {
    override fun accept(t: Any) {
        setup.ctrl.getUiHandler().post(RunSetupRunnable(this))
    }
}
