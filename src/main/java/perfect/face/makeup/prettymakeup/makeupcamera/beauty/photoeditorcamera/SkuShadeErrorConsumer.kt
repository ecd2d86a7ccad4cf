/*
 * Error callback that logs a failure of the sku shade lookup together with its throwable and does
 * nothing else.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal object SkuShadeErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Log.e("ShadeFinderCameraCtrl", "[getAllSkusShadeResult] - failed with error: ", error)
    }
}
