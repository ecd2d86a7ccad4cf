package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode

import io.reactivex.b.a_2

/**
 * Wraps a Kotlin lambda as the Rx action interface so it can be passed where an a_2 is expected.
 */
internal class InvokeAction2(private val action: () -> Unit) : a_2 {
    override fun run() {
        action()
    }
}
