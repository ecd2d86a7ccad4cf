/*
 * Applies a look picked in the try-look list to the edit screen. The id is resolved through
 * AiBaUtils, and the look is loaded as an Rx single. The look then passes through a Guava-style
 * future chain: its effects are downloaded, its original setting is prepared, and the Stylist
 * renders it. The resulting task info is handed to the EditViewActivity. One empty session spans
 * the whole attempt. The selected item is checked again just before rendering, so a look that
 * arrives after the user moved on is dropped.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode

import android.app.Activity
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.pf.common.concurrent.FluentFuture2
import com.pf.common.rx.RxUtils
import com.pf.common.utility.Log
import com.pf.ymk.model.YMKPrimitiveData
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.MakeupDownloader
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.LookApplyHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AiBaUtils
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity

/**
 * Adds look applying to the base try-look adapter, which keeps the items and the selection.
 */
class AiBaTryLookEditAdapter(activity: Activity, items: List<AiBaTryLookAdapter.LookItem>) :
    AiBaTryLookAdapter(activity, items) {

    /**
     * Casts the adapter's activity on each access, so it throws if that activity is not an
     * EditViewActivity.
     */
    val editViewActivity: EditViewActivity
        get() = activity as EditViewActivity

    /**
     * Returns at once and works asynchronously. The only visible outcomes are the current look id
     * being recorded and the task info being applied to the edit activity.
     */
    fun applyLook(activity: Activity, lookId: String) {
        // A null lookup result becomes an empty string, so the id passed on is never null.
        val downloadedLookId: String = (AiBaUtils.getLookId(lookId) ?: "")
        Log.d("AiBaTryLookEditAdapter", "apply look with downloadedLookId: $downloadedLookId")
        // Any other activity type gets no session and no load, so the call does nothing.
        if (activity is BaseFragmentActivity) {
            // The session is closed when the Rx chain ends without handing a look over, including
            // through the activity's disposables, or else once the look's apply future completes.
            val session = activity.openEmptySession()
            // Consumers run before doFinally on a delivered look, so this flag is already true
            // when doFinally checks it.
            var sessionHandedOff = false
            activity.addDisposable(
                PanelDataCenter.getLookAsync(downloadedLookId).singleOrError()
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .doFinally(InvokeAction2 { if (!sessionHandedOff) session.close() })
                    .subscribe(
                        io.reactivex.functions.Consumer<YMKPrimitiveData.Look> { look ->
                            sessionHandedOff = true
                            // Each stage starts only when the previous future completes. Effects
                            // download first, then LookSettingFunction yields the look's original
                            // DataEditCenter, then the guarded apply runs.
                            FluentFuture2.from(MakeupDownloader.downloadEffects(look))
                                .transformAsync(LookSettingFunction())
                                .transformAsync(AsyncFunction<DataEditCenter, BeautifierTaskInfo> { input ->
                                    // only apply when the look is still the selected one
                                    if (selectedItem.lookId == lookId) {
                                        // Builds the new setting from the prepared original
                                        // setting of the look.
                                        val preparedData =
                                            LookApplyHelper.generateNewSetting(input)

                                        // Tags the render with this look's id and asks for final
                                        // quality.
                                        val taskInfo: BeautifierTaskInfo =
                                            BeautifierTaskInfo.builder()
                                                .defaults()
                                                .lookGuid(lookId)
                                                .withFinalQuality()
                                                .build()

                                        val style: Stylist.StylistTask =
                                            Stylist.StylistTask.StylistTaskBuilder(
                                                preparedData,
                                                taskInfo
                                            ).build()

                                        // Its future completes with the task info that onSuccess
                                        // applies.
                                        return@AsyncFunction Stylist.getInstance().apply(style)
                                    } else {
                                        // A stale selection yields a cancelled future instead of a
                                        // render, so nothing is applied for this look.
                                        return@AsyncFunction Futures.immediateCancelledFuture()
                                    }
                                })
                                .addCallback(object : FutureCallback<BeautifierTaskInfo> {
                                    // Recording the id comes first; the fragment later reads it to
                                    // restore the selection. The finally closes the session even
                                    // if applying throws or the result is null.
                                    override fun onSuccess(result: BeautifierTaskInfo?) {
                                        try {
                                            if (result != null) {
                                                AiBaUtils.setCurrentLookId(lookId)
                                                editViewActivity.applyTaskInfo(result)
                                            }
                                        } finally {
                                            session.close()
                                        }
                                    }

                                    // Closing here as well ensures the session ends on download,
                                    // preparation or render errors.
                                    override fun onFailure(t: Throwable) {
                                        session.close()
                                        Log.e("AiBaTryLookEditAdapter", "apply look failed", t)
                                    }
                                })

                        },
                        RxUtils.ERROR_CONSUMER

                    )
            )
        }
    }

    companion object {
    }
}
