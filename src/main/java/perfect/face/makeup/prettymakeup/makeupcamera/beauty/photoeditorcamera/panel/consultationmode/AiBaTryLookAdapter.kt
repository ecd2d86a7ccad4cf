/*
 * Shows try-on looks as rows with an image and a percentage, and drives downloading and applying a
 * chosen look to the camera. downloadLookIfNeeded reads the stored look through PanelDataCenter
 * and downloads it through MakeupDownloader only when it is outdated or incomplete. Progress
 * reaches a DownloadProgressListener on the UI thread, and onComplete fires once the result ends.
 * applyLook loads the stored look under its mapped id, downloads its effects, decodes them into an
 * effect request and applies it only while that item is still selected. LookParsedListener records
 * the pairing of item id and parsed template guid through AiBaUtils.putLookId.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode

import android.annotation.SuppressLint
import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.pf.common.network.NetworkTaskManager
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.YMKPrimitiveData

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.look.LookInfo
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.MakeupDownloader
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AiBaUtils
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.ResetIconCameraCtrl
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.LookEffectPanel
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter
import com.pf.common.concurrent.FluentFuture
import com.pf.common.network.NetworkDownloader.NetworkDownloadProgress
import com.pf.common.rx.RxUtils
import com.pf.common.utility.CollectionUtils

open class AiBaTryLookAdapter(activity: Activity, items: List<LookItem>) : ListAdapter<AiBaTryLookAdapter.LookItem, AiBaTryLookAdapter.LookViewHolder>(activity, ViewType.values().asList()) {

    /**
     * Fills the list from the constructor argument before the adapter is first used.
     */
    init {
        replaceItems(items)
    }

    /**
     * Every row uses the LOOK type, the only entry in ViewType.
     */
    override fun getItemViewType(position: Int): Int {
        return ViewType.LOOK.ordinal
    }

    /**
     * Both activated and selected follow the selection, and both are set on every bind because
     * recycled holders keep the state of their previous row.
     */
    override fun onBindViewHolder(holder: LookViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.itemView.isActivated = isItemSelected(position)
        holder.itemView.isSelected = isItemSelected(position)
        val item = getItem(position)
        holder.bind(item)
    }

    /**
     * Fails at once when the activity is not a BaseFragmentActivity. Otherwise it emits the look
     * id on the main thread, either straight away when the stored look is current or after
     * downloadLook ends.
     */
    fun downloadLookIfNeeded(activity: Activity, lookId: String, zipUrl: String, downloadProgressListener: DownloadProgressListener): Single<String> {
        if (activity !is BaseFragmentActivity) {
            return Single.error(Throwable("activity isn't BaseFragmentActivity"))
        } else {
            // Download only when the stored look is missing or outdated
            val downloadedIdU = PanelDataCenter.getLookAsync(AiBaUtils.getLookId(lookId))
                    .flatMapSingle(Function<YMKPrimitiveData.Look, SingleSource<String>> { look ->
                        if (PanelDataCenter.needsUpdate(look) || PanelDataCenter.isLookIncomplete(look.getGuid())) {
                            downloadLook(activity, lookId, zipUrl, downloadProgressListener)
                        } else {
                            Single.just(lookId)
                        }
                    })
            // lastOrError takes the final id the look observable yields and errors if it completes
            // empty. doFinally calls onComplete after success, error or disposal, so the progress
            // UI is always hidden.
            val lookIdSingle = downloadedIdU.lastOrError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(CompletionAction(downloadProgressListener))
            return lookIdSingle
        }
    }

    fun applyLook(activity: Activity, aiBaTryLookCameraCtrl: ResetIconCameraCtrl, lookId: String) {

        // The stored look is looked up under this mapped id, not the raw item id.
        val downloadedLookId = AiBaUtils.getLookId(lookId)
        Log.d(TAG, "apply look with downloadedLookId: $downloadedLookId")

        fun getEffectFuture(look: YMKPrimitiveData.Look): ListenableFuture<ApplyEffectCtrl.EffectRequest> {
            return LookEffectPanel.decodeLook(aiBaTryLookCameraCtrl.getCameraKernel().getApplyEffectCtrl(), look)
        }

        // Compares the raw item id with the current selection, so a look that finishes loading
        // after the user has picked another one is cancelled instead of applied.
        fun getConfigFuture(effectRequest: ApplyEffectCtrl.EffectRequest?): ListenableFuture<ApplyEffectCtrl.EffectRequest> {
            // Skip applying when the user has already selected another look
            if (getSelectedItem().lookId == lookId) {
                val session = aiBaTryLookCameraCtrl.getCameraKernel()
                // The decoded request is assumed non-null here, and a null one throws.
                val request = session.applyConfiguration(effectRequest!!)
                return FluentFuture.from(request)
            } else {
                return Futures.immediateCancelledFuture<ApplyEffectCtrl.EffectRequest>()
            }
        }

        // Only a non-null result marks this look as current and shows the name taken from the
        // applied request's guid.
        fun handleResult(result: ApplyEffectCtrl.EffectRequest?) {
            if (result != null) {
                AiBaUtils.setCurrentLookId(lookId)
                aiBaTryLookCameraCtrl.showLookName(PanelDataCenter.getLookName(result.getLookGuid()))
            }
        }

        // The stages run in order: effect assets are downloaded, then decoded into a request, then
        // applied. Each stage starts only when the previous future succeeds, and any failure is
        // logged by onFailure.
        fun lookHandler(look: YMKPrimitiveData.Look) {
            val lookFuture = MakeupDownloader.downloadEffects(look)
            FluentFuture.from(lookFuture)
                    .transformAsync(AsyncFunction<YMKPrimitiveData.Look, ApplyEffectCtrl.EffectRequest> { getEffectFuture(look) })
                    .transformAsync(AsyncFunction<ApplyEffectCtrl.EffectRequest, ApplyEffectCtrl.EffectRequest> { getConfigFuture(it) })
                    .addCallback(object : FutureCallback<ApplyEffectCtrl.EffectRequest> {
                        override fun onSuccess(result: ApplyEffectCtrl.EffectRequest?) {
                            handleResult(result)
                        }

                        override fun onFailure(t: Throwable) {
                            Log.e(TAG, "apply look failed", t)
                        }
                    })
        }

        // For other activity types applyLook does nothing.
        if (activity is BaseFragmentActivity) {
            // The session opened here stays open until the look lookup ends or is disposed, and
            // doFinally then closes it.
            val emptySession = activity.openEmptySession()
            // fromObservable errors if the lookup yields no look or more than one. The
            // subscription is registered with the activity, and lookHandler runs on an io thread.
            activity.addDisposable(Single.fromObservable(PanelDataCenter.getLookAsync(downloadedLookId))
                    .observeOn(Schedulers.io())
                    .doFinally(emptySession::close)
                    .subscribe(Consumer<YMKPrimitiveData.Look> { look -> lookHandler(look) }, RxUtils.ERROR_CONSUMER))
        }
    }

    /**
     * Progress goes to the listener through DownloadProgressConsumer, parse results record the id
     * mapping, and the task runs at high priority.
     */
    fun downloadLook(activity: Activity, lookId: String, zipUrl: String, downloadProgressListener: DownloadProgressListener): Single<String> {
        val options = MakeupDownloader.DownloadOptions.fromGuid(zipUrl, lookId)
                .setListener(DownloadProgressConsumer(activity, downloadProgressListener))
                .setParseListener(LookParsedListener(lookId))
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
        val request = options.build()
        return request.download(true)
    }

    /**
     * Linear scan returning the first match. With items a, b, c, looking up b gives 1, while an
     * unknown id or an empty list gives -1.
     */
    fun indexOfLook(lookId: String): Int {
        val lastIndex = itemCount - 1
        if (lastIndex >= 0) {
            var i = 0
            while (true) {
                if (getItem(i).lookId == lookId) {
                    return i
                }
                if (i == lastIndex) {
                    break
                }
                i++
            }
        }
        return -1
    }

    /**
     * Keeps the RecyclerView only weakly, so a running download does not hold it. When the view is
     * gone or the row is not laid out, findHolder yields null and the update is dropped.
     */
    inner class WeakProgressListener(private val recyclerViewRef: WeakReference<RecyclerView>,
                                     private val lookId: String) : DownloadProgressListener {
        override fun onProgress(progress: Double) {
            // Progress is treated as a fraction: 0.456 becomes 45 after truncation, and
            // setProgress ignores results outside 0–100.
            findHolder()?.setProgress((progress * 100).toInt())
        }

        override fun onComplete() {
            findHolder()?.setProgressVisible(false)
        }

        private fun findHolder(): LookViewHolder? {
            return recyclerViewRef.get()?.findViewHolderForAdapterPosition(indexOfLook(lookId)) as LookViewHolder?
        }
    }

    /**
     * Defaults let an item be built with any field omitted, and percent is shown as text with a
     * percent sign.
     */
    class LookItem(val lookId: String = "",
                   val imageUrl: String = "",
                   val percent: Int = 0,
                   val zipUrl: String = "") : ListAdapter.ListItem

    enum class ViewType : BaseRecyclerAdapter.ViewTypeFactory<LookViewHolder> {
        LOOK {
            override fun createViewHolder(inflater: LayoutInflater?, parent: ViewGroup?): LookViewHolder {
                // Inflates from the parent's context without attaching, leaving the parent to
                // RecyclerView. The inflater argument is not used.
                val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_ai_ba_try_look, parent, false)
                return LookViewHolder(view)
            }
        };
    }

    class LookViewHolder(itemView : View) : BaseRecyclerAdapter.BaseViewHolder(itemView) {

        private val imageView: ImageView = itemView.findViewById(R.id.similarLookImage)
        private val percentText: TextView = itemView.findViewById(R.id.similarPercentText)
        private val progressContainer: View = itemView.findViewById(R.id.progressBarContainer)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

        fun setupListeners(position: Int) {
            itemView.setOnClickListener click@ {
                // A negative adapter position means the holder is no longer bound to a row, so the
                // click is ignored.
                if (getAdapterPosition() < 0) {
                    return@click
                }
                // A holder whose view has left the window belongs to a closed list.
                if (!itemView.isAttachedToWindow) {
                    return@click
                }
            }
        }

        @SuppressLint("SetTextI18n")
        fun bind(item: LookItem) {
            // Clears any bar left from the row this holder showed before.
            resetProgress()
            // Shows the placeholder drawable until the image at imageUrl loads.
            val request = Glide.with(imageView).load(item.imageUrl).apply(RequestOptions()
                    .placeholder(R.drawable.store_natural_default))
            request.into(imageView)
            // A percent of 87 is shown as "87%".
            percentText.text = item.percent.toString() + "%"
        }

        fun setProgressVisible(visible: Boolean) {
            progressContainer.visibility = if (visible) View.VISIBLE else View.GONE
        }

        /**
         * Values outside 0–100 are ignored, and the first valid value makes a hidden bar visible.
         */
        fun setProgress(percent: Int) {
            if (percent < 0 || percent > 100) {
                return
            }
            val visible = progressContainer.visibility == View.VISIBLE
            if (!visible) {
                setProgressVisible(true)
            }
            progressBar.progress = percent
        }

        private fun resetProgress() {
            setProgressVisible(false)
            progressBar.progress = 0
        }
    }

    /**
     * Passed to doFinally so the listener hears about completion whether the download succeeded,
     * failed or was disposed.
     */
    class CompletionAction(private val listener: DownloadProgressListener) : Action {

        override fun run() {
            listener.onComplete()
        }
    }

    /**
     * onProgress receives a fraction of the download, and onComplete signals that the download has
     * ended.
     */
    interface DownloadProgressListener {
        fun onProgress(progress: Double)
        fun onComplete()
    }

    /**
     * Download updates are posted to the UI thread through runOnUiThread, and null updates are
     * skipped.
     */
    class DownloadProgressConsumer(private val activity: Activity,
                                   private val listener: DownloadProgressListener) : Consumer<NetworkDownloadProgress> {

        override fun accept(download: NetworkDownloadProgress?) {
            onDownloadResult(download)
        }

        fun onDownloadResult(download: NetworkDownloadProgress?) {
            if (download == null) {
                return
            }
            val progress = download.getProgress()
            activity.runOnUiThread(ProgressRunnable(progress, this))
        }

        /**
         * Captures the value at posting time, so each queued runnable delivers its own progress
         * even if later updates arrive first.
         */
        class ProgressRunnable(private val progress: Double, private val owner: DownloadProgressConsumer) : Runnable {

            override fun run() {
                owner.listener.onProgress(progress)
            }
        }

    }

    /**
     * Takes the guid of the first parsed LookInfo and stores it against the item id. A null or
     * empty result leaves the mapping unchanged.
     */
    class LookParsedListener(private val lookId: String) : MakeupDownloader.ParseListener {
        override fun onFinishedParsing(processResult: TemplateUtils.TemplateParseResult?) {
            if (processResult == null || CollectionUtils.isEmpty(processResult.getLookInfos())) {
                return
            }
            val downloadedLookInfo = processResult.getLookInfos()[0] as LookInfo
            val templateLookId = downloadedLookInfo.getGuid()
            AiBaUtils.putLookId(lookId, templateLookId)
        }

    }

    companion object {
        /**
         * Log tag for the messages from applyLook.
         */
        private const val TAG = "AiBaTryLookAdapter"
    }
}
