/*
 * Builds a bitmap from a preview frame's pixels and size, then saves it as a JPEG at a new export
 * path. call and exportBitmap do the same work, and both return the File for that path.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import android.graphics.Bitmap
import com.pf.common.utility.BitmapUtils
import com.pf.makeupcam.camera.LiveMakeupCtrl
import java.io.File
import java.util.concurrent.Callable
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter

/**
 * Writes the given preview frame to a JPEG file and returns that file.
 */
internal class BitmapExportCallable(
    private val frame: LiveMakeupCtrl.PreviewFrame
) : Callable<File> {

    override fun call(): File = exportBitmap()

    fun exportBitmap(): File {
        val bitmap = BitmapUtils.createBitmap(frame.pixels, frame.width, frame.height)
        val path = Exporter.newFilePath()
        // The returned File is built from the same path that saveBitmap wrote to.
        BitmapUtils.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, path)
        return File(path)
    }
}
