package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import io.reactivex.functions.BiFunction

/**
 * Combiner that keeps the first source's value and discards the second.
 */
internal class AiRecommendCameraCtrlFirstValueCombiner : BiFunction<Any, Any, Any> {
    // Passes the first value through and ignores the second.
    override fun apply(o1: Any, o2: Any): Any {
        return o1
    }
}
