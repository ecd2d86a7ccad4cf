/*
 * Builds the query-parameter request that asks for AI product recommendations for an uploaded
 * image, plus the converter that parses the reply into ProductResponse. The RequestProvider lambda
 * reads the brand guid each time it runs. Each request sends the fixed upload option and redis
 * flag alongside the caller's image URL and eye-area flag.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests

import com.cyberlink.uma.internal.Unchecked
import com.google.gson.reflect.TypeToken
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.Log
import com.pf.common.utility.UrlBuilder
import java.util.Objects
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProductResponse
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit

class AiRecommendProductsRequest {
    companion object {

        private var TAG = "GetAIRecommendProducts"
        /**
         * This fixed value is sent as upload_option on every request and is exposed only through
         * uploadOption().
         */
        private var UPLOAD_OPTION = "take_photo"

        @JvmStatic
        fun tag(): String {
            return TAG
        }

        @JvmStatic
        fun uploadOption(): String {
            return UPLOAD_OPTION
        }

        @JvmStatic
        fun request(imageUrl: String, hasEyeArea: Boolean): RequestProvider {
            return RequestProvider {
                val urlBuilder = UrlBuilder(YMKNetworkAPI.aiRecommendProductsUrl())
                try {
                    urlBuilder.addParam("imageUrl", imageUrl)
                    urlBuilder.addParam("brandId", ConsultationModeUnit.getBrandSetting().getGuid())
                    urlBuilder.addParam("upload_option", uploadOption())
                    // Both flags are sent as the strings "true" or "false". redis is always
                    // "true", while hasEyeArea=false sends maincoloreyeshadow=false.
                    urlBuilder.addParam("redis", true.toString())
                    urlBuilder.addParam("maincoloreyeshadow", hasEyeArea.toString())
                } catch (e: Throwable) {
                    throw Objects.requireNonNull(Unchecked.of(e))
                }

                // buildUrl is called here only to produce the debug log line; the builder itself
                // is what the lambda returns.
                Log.debug(tag(), "GetAIRecommendProducts request url: " + urlBuilder.buildUrl())

                urlBuilder
            }
        }

        @JvmStatic
        fun productConverter(): ResponseConverter<ProductResponse> {
            return ResponseConverter.GsonConverter<ProductResponse>(BaseResponse.GSON, object : TypeToken<ProductResponse>() {})
        }
    }
}
