/*
 * RxJava mapping function that pairs each bitmap with the default export options. apply delegates
 * to pair, and the companion holds one shared instance because the class keeps no state.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import android.graphics.Bitmap
import android.util.Pair
import io.reactivex.functions.Function
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter.ExportOptions

internal class AiRecommendCameraCtrlBitmapPairer : Function<Bitmap, Pair<Bitmap, ExportOptions>> {
    override fun apply(bitmap: Bitmap): Pair<Bitmap, ExportOptions> {
        return pair(bitmap)
    }

    fun pair(bitmap: Bitmap): Pair<Bitmap, ExportOptions> {
        return Pair.create(bitmap, ExportOptions.DEFAULT)
    }

    companion object {
        val INSTANCE = AiRecommendCameraCtrlBitmapPairer()
    }
}
