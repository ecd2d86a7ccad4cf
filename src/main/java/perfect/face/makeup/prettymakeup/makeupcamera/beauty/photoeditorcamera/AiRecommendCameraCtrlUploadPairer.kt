/*
 * Flat-mapping function that wraps each product response, together with the upload URL fixed at
 * construction, into a Single. apply delegates to pair, and the Single emits that pair as soon as
 * it is subscribed.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import io.reactivex.Single
import io.reactivex.functions.Function
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProductResponse

internal class AiRecommendCameraCtrlUploadPairer(private val uploadUrl: String) : Function<ProductResponse, Single<kotlin.Pair<String, ProductResponse>>> {
    override fun apply(response: ProductResponse): Single<kotlin.Pair<String, ProductResponse>> {
        return pair(response)
    }

    fun pair(response: ProductResponse): Single<kotlin.Pair<String, ProductResponse>> {
        return Single.just(kotlin.Pair(uploadUrl, response))
    }
}
