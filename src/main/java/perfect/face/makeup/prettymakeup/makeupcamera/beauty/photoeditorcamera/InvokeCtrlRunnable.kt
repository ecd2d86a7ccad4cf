/*
 * Runnable that calls invokeCtrl on the ctrl it was built with.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

internal class InvokeCtrlRunnable(private val ctrl: ShadeFinderCameraCtrl) : Runnable {
    override fun run() {
        ctrl.invokeCtrl()
    }
}
