/*
 * Supplies the multipart photo upload request and the response converter for one AI upload
 * endpoint. uploadRequest returns a RequestProvider whose lambda builds the request only when
 * invoked, reading brand settings at that moment. The caller supplies the nonce, which is both
 * signed and sent as the timestamp parameter. aiBaConverter parses the reply into
 * RecommendationResult using the shared BaseResponse.GSON.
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.RecommendationResult
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit

class AiBaTransferRequest {
    companion object {
        private var TAG = "UploadForAIBA"

        @JvmStatic
        fun tag(): String {
            return TAG
        }

        /**
         * Multipart upload of the photo, signed with the given timestamp.
         */
        @JvmStatic
        fun uploadRequest(file: File, nonce: Long): RequestProvider {
            return RequestProvider {
                // ttl and region are read from the brand setting at build time, so a changed
                // setting applies to the next build without a new provider.
                val ttl = ConsultationModeUnit.getBrandSetting().photoOnSrvDays
                val region = ConsultationModeUnit.getBrandSetting().detail
                val urlBuilder = UrlBuilder(YMKNetworkAPI.uploadForAiBaUrl())
                urlBuilder.setContentType("multipart/form-data")
                try {
                    urlBuilder.addFile("file", FileUtils.readFileToByteArray(file), "application/octet-stream", file.name)
                    urlBuilder.addParam("ttl", ttl)
                    // region is sent only when it is non-empty, but it enters the signature below
                    // in both cases.
                    if (!TextUtils.isEmpty(region)) {
                        urlBuilder.addParam("region",region)
                    }
                    // The signature covers the file name, the nonce as a decimal string, region,
                    // and ttl as a string. For example, a nonce of 42 is signed as "42" and sent
                    // as timestamp.
                    urlBuilder.addParam("signature", S3UploadRequests.computeSignature(file.name, nonce.toString(), region, ttl.toString()))
                    urlBuilder.addParam("timestamp",nonce)
                } catch (e: Throwable) {
                    // Any failure reading the file or adding parts is rethrown through
                    // Unchecked.of, so the provider fails instead of returning a partial builder.
                    throw Objects.requireNonNull(Unchecked.of(e))
                }

                Log.debug(tag(), "UploadForAIBA request url: " + urlBuilder.buildUrl())

                urlBuilder
            }
        }

        @JvmStatic
        fun aiBaConverter(): ResponseConverter<RecommendationResult> {
            return ResponseConverter.GsonConverter<RecommendationResult>(BaseResponse.GSON, object : TypeToken<RecommendationResult>() {})
        }
    }
}
