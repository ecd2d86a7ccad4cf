/*
 * Runnable posted by SetupPostConsumer; it calls CameraSetupRunnable.runSetup with that consumer's
 * setup.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

internal class RunSetupRunnable(private val consumer: SetupPostConsumer) : Runnable {
    override fun run() {
        CameraSetupRunnable.runSetup(consumer.setup)
    }
}
