/*
 * Builds a parameterless request to the warm-up URL and logs that URL at debug level whenever the
 * provider runs.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests

import com.pf.common.network.RequestProvider
import com.pf.common.utility.Log
import com.pf.common.utility.UrlBuilder
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI

class WarmUpRequest {
    companion object {

        private var TAG = "WarmUp"

        @JvmStatic
        fun tag(): String {
            return TAG
        }

        @JvmStatic
        fun warmUpRequest() : RequestProvider{
            return RequestProvider {
                // No parameters are added, so the request carries only the URL returned by
                // YMKNetworkAPI.warmUpUrl().
                val urlBuilder = UrlBuilder(YMKNetworkAPI.warmUpUrl())

                Log.debug(tag(), "WarmUp request url: " + urlBuilder.buildUrl())

                urlBuilder
            }
        }

    }
}
