/*
 * Runnable that passes its ctrl to ShadeFinderCameraCtrl.runDelayedCtrl.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

internal class DelayedCtrlRunnable(private val ctrl: ShadeFinderCameraCtrl) : Runnable {
    override fun run() {
        ShadeFinderCameraCtrl.runDelayedCtrl(ctrl)
    }
}
