package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import io.reactivex.functions.BiFunction

/**
 * Combiner used to wait on two sources but forward only the frame value.
 */
internal class AiBaCameraCtrlFirstValueCombiner : BiFunction<Any, Any, Any> {
    // Passes the first value through and ignores the second.
    override fun apply(o1: Any, o2: Any): Any {
        return o1
    }
}
