/*
 * Runnable that starts the given controller's camera preview when it is run.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

internal class AiBaCameraCtrlStarter(private val ctrl: AiBaCameraCtrl) : Runnable {
    override fun run() {
        AiBaCameraCtrl.startPreview(ctrl)
    }
}
