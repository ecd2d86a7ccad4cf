/*
 * Action that deletes the given file and reports the path to the exporter only if deletion
 * succeeds. The path is read before deleting, and any thrown error is swallowed.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import io.reactivex.functions.Action
import java.io.File
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter

internal class AiRecommendCameraCtrlFileDeleter(private val file: File) : Action {
    override fun run() {
        try {
            val filePath = file.absolutePath
            if (file.delete()) {
                Exporter.notifyFileDeleted(filePath)
            }
        } catch (ignored: Throwable) {
            // Deletion failures are ignored.
        }
    }
}
