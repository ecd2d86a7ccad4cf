/*
 * Opens the controller's camera on the calling thread. It then posts live-makeup disabling to the
 * controller's main handler, so that step runs later on it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

internal class AiRecommendCameraCtrlPostReset(private val ctrl: AiRecommendCameraCtrl) : Runnable {
    override fun run() {
        openCamera()
        postDisabler()
    }

    private fun openCamera() {
        AiRecommendCameraCtrl.openCamera(ctrl)
    }

    private fun postDisabler() {
        AiRecommendCameraCtrl.getMainHandler(ctrl).post(AiRecommendCameraCtrlLiveMakeupDisabler)
    }
}
