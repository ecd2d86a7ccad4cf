/*
 * Logs the error that ends the camera-info stream, tagged as the camera-info screen.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal object InitErrorLogger : Consumer<Throwable> {
    override fun accept( throwable: Throwable) {
        Log.e("ShowAllCameraInfoActivity", "Init show all camera info error!", throwable)
    }
}
