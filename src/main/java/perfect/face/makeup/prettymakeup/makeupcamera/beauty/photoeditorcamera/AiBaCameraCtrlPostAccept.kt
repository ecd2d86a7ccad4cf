/*
 * Main-thread task that runs the setup task's control configuration, reached through the
 * consumer's setup reference.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

internal class AiBaCameraCtrlPostAccept(private val consumer: AiBaCameraCtrlAcceptConsumer) : Runnable {
    override fun run() {
        consumer.setup.configureControls()
    }
}
