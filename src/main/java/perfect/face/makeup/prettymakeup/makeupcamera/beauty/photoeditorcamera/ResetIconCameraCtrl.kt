/*
 * Camera controller variant that stretches the YUV preview to fill the view, registers only the
 * reset-effect icon with its view helper, drops inset padding and accepts every preview range.
 * Readiness is read straight from the camera state, and each call to createShotTimer makes a
 * ShotAndCountdownTimer.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import android.graphics.Rect
import android.support.v4.app.FragmentActivity
import android.view.View
import com.cyberlink.clgpuimage.GPUImage
import com.google.common.collect.Range
import com.pf.common.utility.ViewGroupHelper
import com.pf.makeupcam.camera.GPUImageCameraView
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R

class ResetIconCameraCtrl(
    activity: FragmentActivity,
    baseSupport: PhotoEditorHost,
    accountHoldSupport: BaseFragmentActivity.BillingActivityHelper,
    rootView: View,
    cameraGLSurfaceView: GPUImageCameraView,
    cameraCtrlListener: CameraCtrl.GoBackListener
) : CameraCtrl(activity, baseSupport, accountHoldSupport, rootView, cameraGLSurfaceView, cameraCtrlListener) {

    override fun initialize() {
        super.initialize()
        cameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER)
        ViewGroupHelper.create(rootView, primaryViews, secondaryViews, R.id.cameraResetEffectIcon).commit()
    }

    override fun applyInsets(view: View?, rect: Rect?) {
        // Null views are skipped; the rect is ignored and all four paddings become zero.
        if (view == null) return
        view.setPadding(0, 0, 0, 0)
    }

    override fun setControlsVisible(visible: Boolean) = updateControlsVisibility(false, visible)

    /**
     * Every range, even a null one, and any size pass.
     */
    override fun isRangeSupported(range: Range<Float>?, width: Int, height: Int): Boolean = true

    override fun isCameraReady(): Boolean = cameraState.isReady()

    override fun createShotTimer() {
        // Each call replaces shotTimer with a new instance, so this class no longer holds the
        // earlier timer.
        shotTimer = ShotAndCountdownTimer()
    }
}
