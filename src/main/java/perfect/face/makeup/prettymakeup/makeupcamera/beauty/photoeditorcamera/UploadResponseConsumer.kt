/*
 * Success callback for the upload stream that logs the response's string form under the
 * ShadeFinderCameraCtrl tag and does nothing else with it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UploadFileResponse

internal object UploadResponseConsumer : Consumer<UploadFileResponse> {
    override fun accept(response: UploadFileResponse) {
        Log.debug("ShadeFinderCameraCtrl", "upload to S3 response: $response")
    }
}
