/*
 * Error callback for the upload stream that logs the throwable under the ShadeFinderCameraCtrl tag
 * and takes no other action.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal object UploadErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Log.e("ShadeFinderCameraCtrl", "upload to S3 failed: ", error)
    }
}
