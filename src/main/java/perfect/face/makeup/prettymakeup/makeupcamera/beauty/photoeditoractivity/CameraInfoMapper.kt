/*
 * Opens the camera at the given index just long enough to read its facing direction and its
 * flattened parameter string. It returns the index, a string resource id for the facing direction,
 * and the parameter text.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity

import android.hardware.Camera
import com.pf.makeupcam.utility.CameraUtils
import io.reactivex.functions.Function
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R

internal object CameraInfoMapper : Function<Int, Triple<Int, Int, String>> {
    override fun apply( index: Int): Triple<Int, Int, String> {
        var camera: Camera? = null
        try {
            val info = CameraUtils.getCameraInfo(index)
            camera = Camera.open(index)!!
            val cameraInfoFlatten = camera.parameters.flatten()
            // Any facing value other than front or back falls back to the unknown label.
            val cameraName = when (info.facing) {
                Camera.CameraInfo.CAMERA_FACING_FRONT -> R.string.test_setting_front_camera
                Camera.CameraInfo.CAMERA_FACING_BACK -> R.string.test_setting_back_camera
                else -> R.string.unknown
            }
            return Triple(index, cameraName, cameraInfoFlatten)

        } finally {
            // Runs on both success and failure; the camera is null when open failed, so only a
            // camera that was opened gets released.
            camera?.release()
        }
    }
}
