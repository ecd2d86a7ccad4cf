/*
 * Extends the look panel to handle premium looks. When the view is created it restores the active
 * look as the selection. The "more" button sends a store event and opens the web store, and a
 * try-makeup link carried in the host activity's intent is consumed when the panel shows. The link
 * handler parses a URI and either selects a collection the adapter already lists, or starts an
 * RxJava chain that fetches a collection or a single look, then sets the selection and refreshes
 * the adapter on the main thread. Chains are registered with addDisposable, and failures end in a
 * dialog that exits the activity.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.pf.common.network.NetworkTaskManager
import com.pf.common.network.downloader.DownloadResult
import com.pf.common.rx.RxUtils
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.LiveSettingCtrl
import com.pf.ymk.model.YMKPrimitiveData

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

import java.util.Arrays

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupCollectionResponse
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.MakeupDownloader.DownloadOptions
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.MakeupDownloader.GuidDownload
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.CollectionDownloader
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPWebStoreHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi

import ui.dialogs.AlertDialog
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging.LookPanelState as LookEffectPanel
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging.LookPanelState.Selection

class PremiumLookEffectPanel : LookEffectPanel() {
    private val tag = "PremiumLookEffectPanel"

    private var downloadTask: GuidDownload? = null
    /**
     * Only ever cleared in this class, through clearCache, which onDestroyView calls.
     */
    private var cache: HashMap<*, *>? = null

    override fun isTemplateEnabled(): Boolean = true

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The guid "default_original_looks" means no look is in use, so the inherited selection is
        // left as it was.
        if (LiveSettingCtrl.getInstance().usingLookGuid != "default_original_looks") {
            val guid = LiveSettingCtrl.getInstance().usingLook.guid
            val lookId = resolveLookId(guid)
            // When resolveLookId finds no id, the selection becomes null rather than keeping an
            // older value.
            currentSelection = if (lookId != null) Selection(guid, lookId, false) else null
        }
    }

    override fun createMoreClickListener(): View.OnClickListener {
        return View.OnClickListener {
            val timestamp = YMKLiveCamEvent.timestamp
            YMKLiveCamEvent(
                    YMKLiveCamEvent.Operation.MORE_PREMIUM,
                    mCameraUiInterface.mode,
                    mCameraUiInterface.category
            ).send()
            // The activity is null once the fragment is detached; the click then only sends the
            // event.
            activity?.let {
                ActivityHelper.openWebStore(it, IAPWebStoreHelper.getSupportedPaths(), "Live")
            }
        }
    }

    override fun checkIntentOnPanelShow() {
        // The link handler gets the first chance; the base behaviour runs only when it returns
        // false, which includes the case where it fails and shows the error dialog.
        if (!handleTryMakeupIntent(activity!!.intent)) {
            super.checkIntentOnPanelShow()
        }
    }

    override fun cancelDownloadTask(): Boolean {
        // Stops the single-look download started from a DlUrl link before the base cancellation
        // runs; when no download has been built this does nothing.
        downloadTask?.cancel()
        return super.cancelDownloadTask()
    }

    // Consumes a try-makeup link from the intent; returns true when the link was handled.
    private fun handleTryMakeupIntent(intent: Intent?): Boolean {
        Log.b(tag, "[handleDownloadLooksAndUseTemplate]")

        if (intent == null || intent.extras == null) {
            return false
        }

        val extras = intent.extras!!
        val collection = extras.getString("TRY_MAKEUP_COLLECTION", "")
        // The extra is removed before it is checked, so a link runs once and showing the panel
        // again with the same intent falls through to the base behaviour.
        intent.removeExtra("TRY_MAKEUP_COLLECTION")
        if (TextUtils.isEmpty(collection)) {
            return false
        }

        try {
            val uri = Uri.parse(collection)
            val collectionGuid = uri.getQueryParameter("guid")
            val lookId = uri.getQueryParameter("LkGuid")
            // A link such as "?guid=A&LkGuid=B" takes the collection path; without guid the DlUrl
            // path is used.
            if (!TextUtils.isEmpty(collectionGuid)) {
                val index = adapter.findPosition(collectionGuid)
                // A collection the adapter already lists is selected at once and pendingAction
                // applies it, with no download.
                if (index != -1) {
                    currentSelection = Selection(lookId, collectionGuid, index == -1)
                    pendingAction.run()
                } else {
                    // The session opened here is closed by doFinally on success, error or
                    // disposal.
                    val openDialog = openSession()
                    // Steps: check whether the collection is on disk, fetch and download it if
                    // not, keep going only if it is ready, then re-check the download. A failed
                    // readiness check completes the chain empty, so neither callback runs and only
                    // the session closes.
                    addDisposable(CollectionDownloader.isCollectionDownloaded(collectionGuid!!)
                            .flatMap(CollectionGuidResolver(collectionGuid))
                            .filter(TemplateDownloadedFilter(lookId))
                            .flatMapSingle(TemplateExistsMapper(lookId))
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(CloseSessionAction(openDialog))
                            .subscribe({ downloaded ->
                                if (downloaded!!) {
                                    // findPosition returns -1 when the adapter does not list the
                                    // look, which sets the third Selection argument to true.
                                    val position = adapter.findPosition(lookId)
                                    currentSelection = Selection(lookId, collectionGuid, position == -1)
                                }
                                // The adapter is refreshed whether or not the download check
                                // passed.
                                if (adapter != null) {
                                    addDisposable(adapter.refresh().subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxUtils.ERROR_CONSUMER))
                                }
                            }, { showNetworkErrorDialog() }))
                }
            } else {
                // DlUrl path: both DlUrl and LkGuid must be present; otherwise the throw below
                // lands in the catch, which logs, shows the dialog and returns false.
                val url = uri.getQueryParameter("DlUrl")
                val priority = NetworkTaskManager.TaskPriority.HIGH
                if (url != null && lookId != null) {
                    downloadTask = DownloadOptions.fromGuid(url, lookId)
                            .setPriority(priority)
                            .setSourceType(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
                            .build()

                    // Reuses a look that is ready and not a collection guid; otherwise clears the
                    // stored look and downloads it again. lastOrError keeps only the final emitted
                    // id and errors if none arrives. Then the template category loads, readiness
                    // is checked and the download state is read.
                    if (downloadTask != null) {
                        addDisposable(
                                PanelDataCenter.getLookAsync(lookId)
                                        .flatMapSingle { look ->
                                            if (PanelDataCenter.isLookReady(look) && !PanelDataCenter.isCollectionGuid(look.guid)) {
                                                Single.just(lookId)
                                            } else {
                                                PanelDataCenter.clearLooks(Arrays.asList(lookId))
                                                downloadTask!!.download(true)
                                            }
                                        }
                                        .lastOrError()
                                        .flatMap(TemplateCategoryLoader(lookId))
                                        .filter(TemplateReadyFilter(lookId))
                                        .flatMapSingle(TemplateLoadedMapper(lookId))
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({ downloaded ->
                                            if (downloaded!!) {
                                                val position = adapter.findPosition(lookId)
                                                currentSelection = Selection(lookId, collectionGuid, position == -1)
                                            }
                                            if (adapter != null) {
                                                addDisposable(adapter.refresh().subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, RxUtils.ERROR_CONSUMER))
                                            }
                                        }, { showNetworkErrorDialog() })
                        )
                    }
                } else {
                    throw IllegalArgumentException()
                }
            }
            // True means the link was taken, not that the asynchronous work finished; later errors
            // reach the subscribe error callbacks instead of this catch.
            return true
        } catch (e: Throwable) {
            // Catches URI parsing errors, the missing-argument throw and any synchronous failure
            // while building the chains.
            Log.e(tag, "handleDownloadMakeupCollectionAndUse error", e)
            showNetworkErrorDialog()
            return false
        }
    }

    private fun showNetworkErrorDialog() {
        val activity = activity
        if (PermissionChecker.isActivityAlive(activity)) {
            // Liveness is checked both before showing and again on the button press, because the
            // activity can finish while the dialog is open.
            AlertDialog.AlertDialogBuilder(activity!!).setDefaultStyle()
                    .setMessage(R.string.network_not_available)
                    .setPositiveButton(R.string.dialog_Ok, { _, _ -> if (PermissionChecker.isActivityAlive(this.activity)) (this.activity as BaseFragmentActivity).exit() })
                    .show()
        }
    }

    fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Ignores the upstream id and emits the downloaded state for the id given at construction; the
     * single-look chain passes the look id.
     */
    private class TemplateLoadedMapper(val collectionGuid: String?) : Function<String, Single<Boolean>> {

        @Throws(Exception::class)
        override fun apply(it: String): Single<Boolean> {
            return PanelDataCenter.isCollectionDownloaded(collectionGuid)
        }
    }

    /**
     * Passes the upstream value through only when the id given at construction reports ready; the
     * value itself is not examined.
     */
    private class TemplateReadyFilter(val collectionGuid: String?) : Predicate<String> {

        @Throws(Exception::class)
        override fun test(it: String): Boolean {
            return PanelDataCenter.isCollectionReady(collectionGuid)
        }
    }

    /**
     * Used with doFinally so the session opened for the collection download closes however the
     * chain ends.
     */
    private class CloseSessionAction(val session: Session) : Action {
        @Throws(Exception::class)
        override fun run() {
            session.close()
        }
    }

    /**
     * The collection chain's final step: it ignores its input and emits the downloaded state for
     * the constructor id, which is the look id.
     */
    private class TemplateExistsMapper(val collectionGuid: String?) : Function<String, Single<Boolean>> {

        @Throws(Exception::class)
        override fun apply(it: String): Single<Boolean> {
            return PanelDataCenter.isCollectionDownloaded(collectionGuid)
        }
    }

    /**
     * Gate in the collection chain. An item passes only when the constructor id is ready;
     * otherwise the chain ends without a value.
     */
    private class TemplateDownloadedFilter(val collectionGuid: String?) : Predicate<String> {

        @Throws(Exception::class)
        override fun test(it: String): Boolean {
            return PanelDataCenter.isCollectionReady(collectionGuid)
        }
    }

    /**
     * Waits for the template category of the constructor id to finish loading, then emits the
     * upstream id unchanged; an error while loading fails the chain.
     */
    private class TemplateCategoryLoader(val collectionGuid: String?) : Function<String, Single<String>> {

        @Throws(Exception::class)
        override fun apply(it: String): Single<String> {
            return PanelDataCenter.getTemplateCategory(collectionGuid, "").toSingleDefault(it)
        }
    }

    /**
     * Maps the downloaded flag to the collection guid. On true the guid is emitted at once. On
     * false the collection metadata is fetched, its payload downloaded, and the guid emitted only
     * after the download finishes.
     */
    private class CollectionGuidResolver(val collectionGuid: String) : Function<Boolean, SingleSource<String>> {

        @Throws(Exception::class)
        override fun apply(it: Boolean): SingleSource<String> {
            return if (it)
                Single.just(collectionGuid)
            else
                NetworkApi.FetchUserListTask(listOf(collectionGuid)).fetch()
                        .flatMap(DownloadUrlGetter)
                        .map { collectionGuid }
        }

        object DownloadUrlGetter : Function<MakeupCollectionResponse, Single<DownloadResult>> {
            @Throws(Exception::class)
            override fun apply(response: MakeupCollectionResponse): Single<DownloadResult> {
                // Only the first item's payload is used as the download URL; an empty item list
                // throws here, and the error reaches the error dialog.
                val downloadUrl = (response.items[0] as MakeupCollectionResponse.Item).payload
                return CollectionDownloader.createCollectionDownload(downloadUrl).toSingle().cast(DownloadResult::class.java)
            }
        }
    }
}
