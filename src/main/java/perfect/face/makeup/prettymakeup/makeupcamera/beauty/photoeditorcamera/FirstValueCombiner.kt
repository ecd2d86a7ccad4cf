package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import io.reactivex.functions.BiFunction

/**
 * Passes on the first value and ignores the second.
 */
class FirstValueCombiner : BiFunction<Any, Any, Any> {
    /**
     * Zipping with this keeps the left stream's item and only uses the right one for pacing.
     */
    override fun apply(t1: Any, t2: Any): Any = t1
}
