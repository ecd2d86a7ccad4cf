/*
 * Builds the request for the server timestamp and the converter that reads its JSON reply. The
 * factory wraps the timestamp URL from YMKNetworkAPI in a UrlBuilder. The converter parses the
 * reply into ServerTimestampResponse with the shared BaseResponse Gson instance. Callers fetch
 * both through the companion object and pair them for the one call.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests

import com.google.gson.reflect.TypeToken
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.Log
import com.pf.common.utility.UrlBuilder
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ServerTimestampResponse

class TimestampRequests {

    // Keeps the generic response type available to Gson at runtime.
    private class ServerTimestampTypeToken : TypeToken<ServerTimestampResponse>()

    companion object {

        /**
         * Every read returns the same stateless singleton factory.
         */
        @JvmStatic
        val requestFactory: com.pf.common.network.RequestFactory
            get() = ServerTimestampFactory

        /**
         * Each read builds a new JsonConverter with a fresh type token, so no converter instance
         * is shared between callers.
         */
        @JvmStatic
        val responseLoader: ResponseConverter<ServerTimestampResponse>
            get() = ResponseConverter.JsonConverter(BaseResponse.GSON, ServerTimestampTypeToken())
    }

    private object ServerTimestampFactory : com.pf.common.network.RequestFactory {

        override fun get(): UrlBuilder {

            val builder = UrlBuilder(YMKNetworkAPI.getServerTimestampUrl())
            // The URL is built here only to be logged; the builder itself goes back to the caller
            // unbuilt.
            Log.d("GetServerTimestamp", "GetServerTimestamp request url: " + builder.buildUrl())

            return builder
        }
    }
}
