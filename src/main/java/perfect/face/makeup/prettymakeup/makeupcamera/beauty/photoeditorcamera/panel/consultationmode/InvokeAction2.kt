package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode

import io.reactivex.functions.Action

/**
 * Wraps a Kotlin lambda as the Rx action interface so it can be passed where an Action is expected.
 */
internal class InvokeAction2(private val action: () -> Unit) : Action {
    override fun run() {
        action()
    }
}
