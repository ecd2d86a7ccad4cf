/*
 * Wraps a Kotlin lambda as an RxJava Action, calling it on run and discarding its result.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode

import io.reactivex.functions.Action

private class InvokeAction(private val function: () -> Any) : Action {
    override fun run() {
        function()
    }
}
