/*
 * Sets up the camera controller's preview at the given size and arranges one-time work for when
 * the first frame arrives. run configures parameters, enables buttons, subscribes the completion
 * stream, resets preview alpha and starts the frame-time subject. An exception at any step is
 * logged and skips the rest. The stream takes one combined value on the main thread and posts
 * configureControls. On completion it restores preview alpha and closes the session.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import com.pf.common.utility.Log
import io.reactivex.Observable
import io.reactivex.ObservableSource
import java.util.concurrent.TimeUnit
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.abtest.ABTestController
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.AppPreferences

internal class AiBaCameraCtrlSetupTask(val ctrl: AiBaCameraCtrl, private val width: Int, private val height: Int) : Runnable {
    override fun run() {
        try {
            AiBaCameraCtrl.setupCameraParameters(ctrl, width, height)
            AiBaCameraCtrl.setButtonsEnabled(ctrl, true)
            subscribeCompletion()
            resetPreviewFlags()
            AiBaCameraCtrl.getFrameTimeSubject(ctrl).start()
        } catch (e: Exception) {
            Log.e("AiBaCameraCtrl", "setupCameraParameters error: ", e)
        }
    }

    private fun subscribeCompletion() {
        AiBaCameraCtrl.setShotDisposable(ctrl, Observable.combineLatest(AiBaCameraCtrl.getFrameSource(ctrl) as ObservableSource<Any?>, viewLaidOutSource(), AiBaCameraCtrlFirstValueCombiner()).take(1).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnComplete(AiBaCameraCtrlCompleteAction(this)).subscribe(AiBaCameraCtrlAcceptConsumer(this), io.reactivex.internal.functions.Functions.emptyConsumer()))
    }

    fun configureControls() {
        AiBaCameraCtrl.getMakeupCamKernel(ctrl).getSettings().setFlags(true, true, true, true)
        AiBaCameraCtrl.getMakeupCamKernel(ctrl).getSettings().setLevel(50)
        // Settings are enabled unless this is the first skin-care entry and the tutorial test is
        // on. An unset preference counts as a first entry.
        if (!AppPreferences.getInstance().getBoolean("FIRST_ENTER_SKIN_CARE", true) || !ABTestController.isSkinCareTutorialEnabled()) {
            AiBaCameraCtrl.getMakeupCamKernel(ctrl).getSettings().setEnabled(true)
        }
    }

    private fun viewLaidOutSource(): ObservableSource<Any?> {
        // Whichever source emits first wins, so setup proceeds after 5 seconds even if layout
        // never reports.
        return Observable.ambArray(*arrayOf<ObservableSource<out Any?>>(Observable.timer(5, TimeUnit.SECONDS), AiBaCameraCtrl.getOnCameraViewLaidOut(ctrl)))
    }

    private fun resetPreviewFlags() {
        AiBaCameraCtrl.setPreviewAlpha(ctrl, true)
        AiBaCameraCtrl.setPreviewAlpha(ctrl, false)
    }
}
