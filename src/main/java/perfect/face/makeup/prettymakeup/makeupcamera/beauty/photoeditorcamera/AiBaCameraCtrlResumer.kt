/*
 * Runnable that resumes the given controller's camera preview when it is run.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

internal class AiBaCameraCtrlResumer(private val ctrl: AiBaCameraCtrl) : Runnable {
    override fun run() {
        AiBaCameraCtrl.resumePreview(ctrl)
    }
}
