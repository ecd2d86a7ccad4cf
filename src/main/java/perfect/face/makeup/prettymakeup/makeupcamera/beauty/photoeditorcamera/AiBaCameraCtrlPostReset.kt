/*
 * Releases the controller's camera resources on the calling thread. It then posts live-makeup
 * disabling to the controller's main handler, so that step runs later on it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

internal class AiBaCameraCtrlPostReset(private val ctrl: AiBaCameraCtrl) : Runnable {
    override fun run() {
        releaseCameraResources()
        postDisabler()
    }

    private fun releaseCameraResources() {
        AiBaCameraCtrl.releaseCameraResources(ctrl)
    }

    private fun postDisabler() {
        AiBaCameraCtrl.getMainHandler(ctrl).post(AiBaCameraCtrlLiveMakeupDisabler)
    }
}
