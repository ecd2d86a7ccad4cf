/*
 * Maps a file to the Single returned by NetworkApi's upload-with-metadata task, built with fixed
 * "Shade" and "Y4B_Android" arguments. That lets it serve as an Rx Function in a stream that needs
 * this upload.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import io.reactivex.functions.Function
import io.reactivex.Single
import java.io.File
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UploadFileResponse
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi

/**
 * As a stateless object, one instance serves every stream.
 */
internal object FileUploadFunction : Function<File, Single<UploadFileResponse>> {

    override fun apply(file: File): Single<UploadFileResponse> = uploadFile(file)

    fun uploadFile(file: File): Single<UploadFileResponse> {
        val task = NetworkApi.UploadFileWithMetaTask(
            file,
            true,
            "Shade",
            "Y4B_Android"
        )
        return task.fetch()
    }
}
