/*
 * Stateless singleton Runnable that disables live makeup whenever it is run.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import com.pf.makeupcam.camera.LiveMakeupCtrl

internal object AiRecommendCameraCtrlLiveMakeupDisabler : Runnable {
    override fun run() {
        LiveMakeupCtrl.setEnabled(false)
    }
}
