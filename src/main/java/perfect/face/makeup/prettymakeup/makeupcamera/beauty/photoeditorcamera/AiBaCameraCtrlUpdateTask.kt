/*
 * Runnable that refreshes the controller's filters when it is run.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

internal class AiBaCameraCtrlUpdateTask(private val ctrl: AiBaCameraCtrl) : Runnable {
    override fun run() {
        ctrl.refreshFilters()
    }
}
