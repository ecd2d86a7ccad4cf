/*
 * Supplies the signed multipart photo upload for another AI endpoint and the converter that parses
 * its reply into LookMatchResponse. The nonce is created inside the RequestProvider lambda, so
 * each invocation builds a fresh nonce and signature. Each invocation also reads the brand's
 * current ttl and region.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests

import android.text.TextUtils
import com.cyberlink.uma.internal.Unchecked
import com.google.gson.reflect.TypeToken
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseConverter
import com.pf.common.utility.Log
import com.pf.common.utility.UrlBuilder
import java.io.File
import java.util.Objects
import org.apache.commons.io.FileUtils
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.LookMatchResponse
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit

class AiTransferRequest {
    companion object {
        private var TAG = "UploadForAI"

        @JvmStatic
        fun tag(): String {
            return TAG
        }

        /**
         * Multipart upload of the photo, signed with a fresh nonce.
         */
        @JvmStatic
        fun uploadRequest(file: File): RequestProvider {
            return RequestProvider {
                val ttl = ConsultationModeUnit.getBrandSetting().photoOnSrvDays
                val region = ConsultationModeUnit.getBrandSetting().detail
                val urlBuilder = UrlBuilder(YMKNetworkAPI.uploadForAiUrl())
                urlBuilder.setContentType("multipart/form-data")
                // The nonce is generated on each build, so invoking the provider again signs and
                // sends a new nonce rather than reusing the previous one.
                val nonce = S3UploadRequests.generateNonce()
                try {
                    urlBuilder.addFile("file", FileUtils.readFileToByteArray(file), "application/octet-stream", file.name)
                    urlBuilder.addParam("ttl", ttl)
                    // An empty region is not sent, but it is still passed to computeSignature.
                    if (!TextUtils.isEmpty(region)) {
                        urlBuilder.addParam("region",region)
                    }
                    // The signed nonce and the nonce parameter come from this one variable, which
                    // keeps the signature and the sent value in step.
                    urlBuilder.addParam("signature", S3UploadRequests.computeSignature(file.name, nonce, region, ttl.toString()))
                    urlBuilder.addParam("nonce",nonce)
                } catch (e: Throwable) {
                    // Failures reading the file or adding parameters propagate through
                    // Unchecked.of instead of yielding a partial builder.
                    throw Objects.requireNonNull(Unchecked.of(e))
                }

                Log.debug(tag(), "UploadForAI request url: " + urlBuilder.buildUrl())

                urlBuilder
            }
        }

        @JvmStatic
        fun aiTransferConverter(): ResponseConverter<LookMatchResponse> {
            // The anonymous TypeToken subclass keeps LookMatchResponse as the target type for
            // BaseResponse.GSON.
            return ResponseConverter.GsonConverter<LookMatchResponse>(BaseResponse.GSON, object : TypeToken<LookMatchResponse>() {})
        }
    }
}
