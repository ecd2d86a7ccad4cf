/*
 * Callable that turns a live-makeup capture result into a bitmap for AI recommendation. It first
 * records the event camera type and starts the consultation timer. It then rejects a missing, null
 * or recycled bitmap with PreProcessedImageException.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import android.graphics.Bitmap
import com.pf.makeupcam.camera.LiveMakeupCtrl
import java.util.concurrent.Callable
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.EventHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit

internal class AiRecommendCameraCtrlPhotoCapture(private val result: LiveMakeupCtrl.CaptureResult?) : Callable<Bitmap> {
    override fun call(): Bitmap? {
        return capture()
    }

    fun capture(): Bitmap? {
        EventHelper.setCamType(EventHelper.CamType.AI_TRANSFER_TAKE_PHOTO)
        ConsultationModeUnit.ClflurryTimer.start()
        if (result == null || result.bitmap == null || result.bitmap.isRecycled) {
            throw AiRecommendCameraCtrl.PreProcessedImageException("Pre-ProcessImage failed!")
        }
        // Falls back to scaling the whole result bitmap when face cropping returns null.
        return AiRecommendCameraCtrl.ShotHelper.cropFaceFromResult(result)
                ?: AiRecommendCameraCtrl.ShotHelper.scaleResultBitmap(result)
    }
}
