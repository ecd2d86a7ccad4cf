/*
 * Builds the request that looks up a store by id, and the converter that parses its reply as
 * DeviceInfoResponse using the shared BaseResponse.GSON.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests

import com.google.gson.reflect.TypeToken
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.UrlBuilder
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.DeviceInfoResponse

class StoreInfoRequest {
    companion object {

        @JvmStatic
        fun storeInfoRequest(storeId: String) : RequestProvider{
            return RequestProvider {
                val urlBuilder = UrlBuilder(YMKNetworkAPI.storeInfoUrl())
                // storeId is captured when the provider is created and is added unchanged each
                // time the lambda runs. No logging or exception wrapping happens here.
                urlBuilder.addParam("storeId", storeId)
                urlBuilder
            }
        }

        @JvmStatic
        fun deviceInfoConverter(): ResponseConverter<DeviceInfoResponse> {
            // The reply body maps to DeviceInfoResponse; the TypeToken subclass keeps that generic
            // target type.
            return ResponseConverter.GsonConverter<DeviceInfoResponse>(BaseResponse.GSON, object : TypeToken<DeviceInfoResponse>() {})
        }

    }
}
