/*
 * Adapts a Kotlin no-argument lambda to an RxJava Action by invoking it from run.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel

import io.reactivex.functions.Action

internal class FunctionCallbackAction internal constructor(private val callback: () -> Unit) : Action {
    override fun run() {
        callback()
    }
}
