/*
 * Logs each sku guid pair it receives and keeps the latest non-null pair in the shared ObjectRef,
 * where other code can read it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref

/**
 * Stores a non-null sku guid / sku item guid pair in the shared reference.
 */
internal class SkuPairConsumer(
    private val ref: Ref.ObjectRef<Pair<String, String>>
) : Consumer<Pair<String, String>?> {

    override fun accept(element: Pair<String, String>?) {
        storeSkuPair(element)
    }

    fun storeSkuPair(element: Pair<String, String>?) {
        Log.debug("ShadeFinderCameraCtrl", "[getAllSkusShadeResult] - guidAndItemGuid pair is: $element")
        // A null pair is only logged, so the ref keeps the pair it held before.
        element?.let {
            ref.element = it
            Log.debug("ShadeFinderCameraCtrl", "[getAllSkusShadeResult] - used sku guid: ${it.first} with sku item guid: ${it.second}")
        }
    }
}
