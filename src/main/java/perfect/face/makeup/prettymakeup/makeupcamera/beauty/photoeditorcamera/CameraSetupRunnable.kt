/*
 * Sets up the shade finder camera in one pass: it prepares the camera, marks it ready, and arms a
 * one-shot stream. It then resets a UI flag and opens the stream opener. Any exception logs and
 * skips the remaining steps. When the stream emits, SetupPostConsumer posts RunSetupRunnable to
 * the UI handler, and that calls runSetup to switch the live makeup settings. When the stream
 * completes, CloseAfterSetupAction sets the UI flag and closes the session.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode
import com.pf.common.utility.Log
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.functions.Functions
import java.util.concurrent.TimeUnit

class CameraSetupRunnable(internal val ctrl: ShadeFinderCameraCtrl) : Runnable {
    override fun run() {
        try {
            prepareCamera()
            setCameraReady(true)
            startSetupStream()
            resetCameraFlags()
            ctrl.getStreamOpener().open()
        } catch (e: Exception) {
            Log.e("ShadeFinderCameraCtrl", "setupCameraParameters error: ", e)
        }
    }

    private fun prepareCamera() {
        ctrl.prepareCamera()
    }

    private fun setCameraReady(ready: Boolean) {
        ctrl.setCameraReady(ready)
    }

    private fun startSetupStream() {
        var cameraChecked = Observable.combineLatest(
            ctrl.getCameraStateObservable(),
            createReadySignal(),
            FirstValueCombiner()
        )

        // take(1) lets through at most one combined value and then completes, so the consumer and
        // the close action each run at most once; ctrl keeps the disposable.
        val disposable = cameraChecked
            .take(1L)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete(CloseAfterSetupAction(this))
            .subscribe(SetupPostConsumer(this), Functions.emptyConsumer())

        ctrl.setDisposable(disposable)
    }

    // Combines a five second timer with the camera view layout signal.
    private fun createReadySignal(): ObservableSource<Any> {
        // The ready signal follows whichever source emits first: the layout signal or the five
        // second timer.
        return Observable.ambArray(
            Observable.timer(5L, TimeUnit.SECONDS),
            ctrl.getCameraViewLaidOut()
        )
    }

    private fun resetCameraFlags() {
        // The flag ends up false here, and CloseAfterSetupAction sets it back to true when the
        // stream completes.
        ctrl.setUiFlag(true)
        ctrl.setUiFlag(false)
    }

    companion object {
        /**
         * Switches live makeup to shade finder mode without calibration.
         */
        @JvmStatic
        fun runSetup(setup: CameraSetupRunnable) {
            val ctrl = setup.ctrl

            ctrl.getLiveMakeup().getSettings().setFeatureFlags(false, false, false, true)
            ctrl.getLiveMakeup().getSettings().setShadeFinderMode(ShadeFinderMode.SHADE_FINDER_WITHOUT_CALIBRATION_V4)
            ctrl.getLiveMakeup().getSettings().setShadeFinderEnabled(true)
        }
    }
}
