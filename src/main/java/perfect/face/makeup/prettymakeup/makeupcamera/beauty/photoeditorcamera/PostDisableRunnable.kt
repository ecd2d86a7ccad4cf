/*
 * Calls beginDisable on the ctrl, then posts LiveMakeupDisableRunnable to the ctrl's UI handler,
 * which clears the focus-moving flag afterwards.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

class PostDisableRunnable(private val ctrl: ShadeFinderCameraCtrl) : Runnable {
    override fun run() {
        ctrl.beginDisable()
        postToHandler()
    }

    private fun postToHandler() {
        ctrl.getUiHandler().post(LiveMakeupDisableRunnable)
    }
}
