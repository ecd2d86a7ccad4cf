/*
 * Runnable that restarts the given recommendation controller's camera when it is run.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

internal class AiRecommendCameraCtrlHandlerTask(private val ctrl: AiRecommendCameraCtrl) : Runnable {
    override fun run() {
        AiRecommendCameraCtrl.restartCamera(ctrl)
    }
}
