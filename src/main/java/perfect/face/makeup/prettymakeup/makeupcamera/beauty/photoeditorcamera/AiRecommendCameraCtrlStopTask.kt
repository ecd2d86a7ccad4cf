/*
 * Runnable that stops the given controller's camera when it is run.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

internal class AiRecommendCameraCtrlStopTask(private val ctrl: AiRecommendCameraCtrl) : Runnable {
    override fun run() {
        ctrl.stopCamera()
    }
}
