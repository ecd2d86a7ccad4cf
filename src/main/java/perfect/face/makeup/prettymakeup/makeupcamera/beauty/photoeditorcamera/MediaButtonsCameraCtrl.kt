/*
 * Camera controller variant that stretches the YUV preview to fill the view and registers the
 * media buttons and the reset-effect icon with its view helper. It drops all inset padding and
 * accepts every preview range. It always passes false as the first argument of
 * updateControlsVisibility, and refresh also resets the media buttons.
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

class MediaButtonsCameraCtrl(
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
        // Both view ids go to the helper here, while ResetIconCameraCtrl registers only the reset
        // icon.
        ViewGroupHelper.create(rootView, primaryViews, secondaryViews, R.id.cameraMediaButtons, R.id.cameraResetEffectIcon).commit()
    }

    fun setMediaButtons(visible: Boolean, animated: Boolean) = mediaButtons.setVisible(visible, animated)

    override fun applyInsets(view: View?, rect: Rect?) {
        // A null view is ignored; otherwise all four paddings become zero and the rect is not
        // used.
        if (view == null) return
        view.setPadding(0, 0, 0, 0)
    }

    override fun refresh() {
        super.refresh()
        mediaButtons.reset()
    }

    /**
     * Returns true for any size and any range, including a null range.
     */
    override fun isRangeSupported(range: Range<Float>?, width: Int, height: Int): Boolean = true

    override fun setControlsVisible(visible: Boolean) {
        updateControlsVisibility(false, visible)
    }
}
