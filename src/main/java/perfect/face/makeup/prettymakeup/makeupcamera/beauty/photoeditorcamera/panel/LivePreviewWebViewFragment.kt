/*
 * Hosts a store web page for live makeup preview on the camera screen, and links the page's
 * JavaScript bridge to in-app purchase handling and to the camera's effect kernel. In onCreate it
 * reads the fragment arguments either as a collection deep link or as saved preview data. A deep
 * link is fetched or downloaded once the first onResume completes pageLoadSubject. Either path
 * fills subItems, selectedIndex, previewType and itemGuid, which applyEffectAt then uses. Web
 * events, intercepted URL loads and fling gestures all route through sendToJs, handleDeepLink and
 * applyEffectAt, and onDestroy releases the bridge, the subscriptions and any pending downloads.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.cyberlink.beautycircle.utility.js.JsBridgeUtils
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.ListenableFuture
import com.perfectcorp.model.Model
import com.pf.common.concurrent.FluentFuture2
import com.pf.common.network.NetworkTask
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.RxUtils
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.common.utility.PromisedTaskUtils
import com.pf.common.utility.UrlBuilder
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.MakeupMode
import com.pf.ymk.model.YMKPrimitiveData

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.subjects.CompletableSubject

import java.util.ArrayList
import java.util.Collections
import java.util.Objects
import java.util.concurrent.Callable

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupCollectionResponse
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.MakeupDownloader
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PrivacyRedirector
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.CollectionDownloader
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPStruct
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPUtils
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPWebStoreHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.MediaButtonsCameraCtrl
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.WebViewFragment

import ui.dialogs.AlertDialog

/**
 * Added as an IAPWebStoreHelper listener in onResume and removed in onDestroy, so purchase events
 * reach onWebEvent while the fragment is paused too.
 */
class LivePreviewWebViewFragment : WebViewFragment(), IAPWebStoreHelper.EventListener {

    /** The iap utils  */
    private lateinit var iapUtils: IAPUtils

    /** The purchase helper  */
    private lateinit var freeTrialPurchaseHelper: PrivacyRedirector

    /** The live preview camera ctrl  */
    private lateinit var livePreviewCameraCtrl: MediaButtonsCameraCtrl

    /** The base support  */
    private lateinit var baseSupport: BaseFragmentActivity.Support

    /** The collection title  */
    private var collectionTitle: String = ""

    /** The collection text  */
    private var collectionText: TextView? = null

    /** The item meta data  */
    private var itemMetaData: IAPWebStoreHelper.ItemMetaData? = null

    /** The look item count  */
    private var lookItemCount: Int = 0

    /** The selected index  */
    private var selectedIndex: Int = 0

    /** The has preview data  */
    private var hasPreviewData: Boolean = false

    /** The network task  */
    private var networkTask: NetworkTask? = null

    /** The apply task  */
    private var applyTask: MakeupDownloader.GuidDownload? = null

    /** The sub items  */
    private var subItems: List<IAPWebStoreHelper.SubItemInfo> = ArrayList()

    /** The preview type  */
    private var previewType: String? = ""

    /** The item guid  */
    private var itemGuid: String? = ""

    /** The disposables  */
    private var disposables = CompositeDisposable()

    /** The page load subject  */
    private val pageLoadSubject: CompletableSubject = CompletableSubject.create()

    /** The utm source  */
    private var utmSource = ""

    /** Whether the history is still to be cleared once the first real page has loaded */
    private var shouldClearHistory = true

    /** The web view client  */
    private val webViewClient = object : WebViewClient() {
        // Load errors are only logged; no dialog is shown and the page is left as it is.
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Log.d(TAG, "WebView onReceivedError: " + errorCode + ", description: " + description)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Finishes of about:blank are ignored, so the blank page neither clears history nor
            // signals page-ready.
            if ("about:blank" != url) {
                // History is cleared once, after the first real page, so canGoBackInWebView cannot
                // step back to anything loaded before it. Pages loaded later keep their history.
                if (shouldClearHistory && webView != null) {
                    shouldClearHistory = false
                    webView?.clearHistory()
                }

                // A missing bridge or an empty URL only skips the ready signal; the history
                // clearing above has already happened.
                if (jsBridge == null || TextUtils.isEmpty(url)) {
                    return
                }
                jsBridge!!.onPageReady()
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // A true result from handleDeepLink means the URL is consumed here; otherwise
            // WebViewClient's default behaviour decides.
            if (handleDeepLink(view, url)) {
                return true
            }

            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    /**
     * On action complete.
     *
     * @param requestCode the requestCode
     * @param deePLinkType the deePLinkType
     * @param jsonResponse the jsonResponse
     */
    override fun onWebEvent(requestCode: String?, deePLinkType: String?, jsonResponse: Model?) {
        Log.d(TAG, "onActionComplete deepLinkType: $deePLinkType, jsonResponse: $jsonResponse")
        if (deePLinkType != null) {
            // Four event types are handled here and return. Any other type, or a null type, falls
            // through and the response is forwarded to the page unchanged. For preview_info, the
            // payload's selectedIndex is overwritten with the current index before it is echoed
            // back. For example, after two left flings from index 0 in a list of five, the page
            // receives 2. A preview_info event whose payload has a different type sends nothing.
            when (deePLinkType) {
                "action_back" -> {
                    handleBackPress()
                    return
                }
                "web_ready" -> {
                    jsBridge?.onPageReady()
                    return
                }
                "layout" -> return
                "preview_info" -> {
                    if (jsonResponse != null && jsonResponse is IAPStruct.PayloadPreviewInfoRequest) {
                        val previewInfo = jsonResponse as IAPStruct.PayloadPreviewInfoRequest
                        previewInfo.payload.selectedIndex = selectedIndex
                        sendToJs(previewInfo)
                    }
                    return
                }
            }
        }
        sendToJs(jsonResponse)
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    /**
     * On activity created.
     *
     * @param savedInstanceState the savedInstanceState
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // When the host is not a BaseFragmentActivity, a Support is wrapped around the plain
        // activity. baseSupport must be set here, because showBusyIndicator uses it and the
        // deep-link chains open their busy session only after onResume.
        if (activity is BaseFragmentActivity) {
            baseSupport = (activity as BaseFragmentActivity).support
        } else {
            baseSupport = BaseFragmentActivity.Support(activity!!)
        }

        val content = view
        collectionText = content?.findViewById<TextView>(R.id.collectionText)
        // hasPreviewData is true at this point only if onCreate restored data straight from the
        // arguments. For a collection loaded by guid, the text is filled later in that chain's
        // success handler. The format takes the title and the look count, e.g. a title and 3.
        if (hasPreviewData && collectionText != null) {
            val line = String.format(getText(R.string.live_preview_collection_text) as String, collectionTitle, lookItemCount)

            collectionText?.text = line
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.live_preview_webview_fragment_layout, container, false)
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iapUtils = IAPUtils()
        freeTrialPurchaseHelper = PrivacyRedirector()
        // Arguments are parsed before utmSource is read. This is safe for the deep-link paths,
        // because their work waits on pageLoadSubject, and it completes only in onResume, after
        // utmSource is stored.
        loadTryMakeupCollection()

        val bundle = arguments
        if (bundle != null) {
            if (bundle.containsKey("UTM_SOURCE")) {
                val utmSource = bundle.getString("UTM_SOURCE")
                // If the key is present but holds null, the empty default is kept and an error is
                // logged.
                if (utmSource != null) {
                    this.utmSource = utmSource
                } else {
                    Log.e(TAG, "utm source is null!!, please check why put null in source parameter")
                }
            }
        }

    }

    override fun onResume() {
        IAPWebStoreHelper.addListener(this)
        super.onResume()
        // Only data that is already restored triggers a reload here. Deep-link collections call
        // reloadWebPage themselves once their download succeeds.
        if (hasPreviewData) {
            reloadWebPage()
        }
        // Completing the subject releases any deep-link chain that is waiting. A
        // CompletableSubject terminates only once, so later resumes have no further effect on it.
        pageLoadSubject.onComplete()
    }

    /**
     * Reload web page.
     */
    private fun reloadWebPage() {
        // Starts from the current url field and writes the built result back into it, adding the
        // signin flag and, when one was passed, the utm_source parameter.
        val urlBuilder = UrlBuilder(url)
        urlBuilder.appendQueryParameter("signin", "1")
        if (!TextUtils.isEmpty(utmSource)) {
            urlBuilder.appendQueryParameter("utm_source", utmSource)
        }
        url = urlBuilder.build()
        if (webView != null) {
            webView?.loadUrl(url)
            // The purchase helper is refreshed only when a load was actually issued.
            freeTrialPurchaseHelper.refresh()
        }
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    override fun onDestroy() {
        // The bridge is released before the subscriptions are disposed, so callbacks that run
        // during teardown do not reach the page.
        jsBridge?.release()
        disposables.dispose()

        IAPWebStoreHelper.removeListener(this)
        iapUtils.dispose()
        // In-flight collection and look downloads are cancelled if their references are still set.
        networkTask?.cancel()
        applyTask?.cancel()

        super.onDestroy()
    }

    override fun attachWebViewClient(view: WebView) {
        // Installs the client defined above, so page-finish handling and URL interception apply to
        // the fragment's web view.
        webView?.webViewClient = webViewClient
    }

    /**
     * Handle back press.
     */
    private fun handleBackPress() {
        // Web history is used first. The activity's back action runs only once history is empty,
        // and only if PermissionChecker passes; otherwise nothing happens.
        if (canGoBackInWebView()) {
            webView?.goBack()
        } else if (PermissionChecker.check(activity).pass()) {
            Objects.requireNonNull<FragmentActivity>(getActivity()).onBackPressed()
        }
    }

    /**
     * Can go back in web view.
     *
     * @return true, if successful
     */
    private fun canGoBackInWebView(): Boolean {
        return webView != null && webView!!.canGoBack()
    }

    /**
     * @param message the message
     */
    private fun sendToJs(message: Model?) {
        if (jsBridge != null) {
            JsBridgeUtils.send(jsBridge!!, message)
        }
    }

    /**
     * Show busy indicator.
     *
     * @return the loading indicator
     */
    private fun showBusyIndicator(): Session {
        return baseSupport.openEmptySession()
    }

    /**
     * Method to handle a deep link,
     *
     * @param view the view
     * @param url the url
     * @return whether we should override the normal intent behaviour
     */
    private fun handleDeepLink(view: WebView?, url: String?): Boolean {
        val parsed: Uri
        try {
            // Uri.parse throws on a null string, so a null URL counts as handled and is not
            // loaded.
            parsed = Uri.parse(url)
        } catch (unused: NullPointerException) {
            return true
        }

        val scheme = parsed.scheme
        val host = parsed.host
        val pathSegments = parsed.pathSegments
        // The activity intent is tagged whenever the first path segment equals host_iap_page,
        // whatever the scheme. This step runs before the scheme checks below.
        if (!CollectionUtils.isEmpty(pathSegments)
                && getString(R.string.host_iap_page) == pathSegments[0]) {
            // request code of the live preview IAP page
            getActivity()?.getIntent()?.putExtra("LIVE_PREVIEW_REQUEST_CODE_KEY", 1205)
        }
        // A ymk URL with a host goes to IAPWebStoreHelper. A ymk URL without a host is handed to
        // the system as ACTION_VIEW. If the system cannot start it, false is returned and the
        // WebView tries to load it.
        if (!TextUtils.isEmpty(scheme) && "ymk" == scheme) {
            if (host != null) {
                IAPWebStoreHelper.handleWebEvent(getActivity(), host, parsed, iapUtils, freeTrialPurchaseHelper)
            } else {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, parsed))
                } catch (e: Exception) {
                    Log.e(TAG, "Not support deeplink : $parsed")
                    return false
                }

            }
        }
        return !(!TextUtils.isEmpty(scheme)
                && ("http".equals(scheme, ignoreCase = true) || "https".equals(scheme, ignoreCase = true)))
    }

    /**
     * Load try makeup collection.
     */
    private fun loadTryMakeupCollection() {
        val bundle = arguments
        if (bundle != null) {
            // A deep link takes precedence. When one is present, restoreFromBundle is later fed a
            // bundle built by applyCollectionByGuid instead of these arguments.
            val microDeepLink = bundle.getString("TRY_MAKEUP_COLLECTION")
            if (!TextUtils.isEmpty(microDeepLink)) {
                try {
                    val uri = Uri.parse(microDeepLink)
                    val guid = uri.getQueryParameter("guid")
                    val downloadUrl = uri.getQueryParameter("DlUrl")
                    val lookGuid = uri.getQueryParameter("LkGuid")
                    // The guid is preferred. The download-URL path needs both DlUrl and LkGuid,
                    // and applyCollectionByUrl throws if LkGuid is absent.
                    if (!TextUtils.isEmpty(guid)) {
                        applyCollectionByGuid(guid, lookGuid)
                    } else if (!TextUtils.isEmpty(downloadUrl)) {
                        applyCollectionByUrl(lookGuid, downloadUrl)
                    } else {
                        throw IllegalArgumentException("Deeplink didn't contain collection guid or download url! deeplink=$microDeepLink")
                    }
                } catch (th: Throwable) {
                    // Any parse or validation failure, including the exceptions thrown above,
                    // opens the error dialog, which finishes the activity when OK is pressed.
                    Log.e(TAG, "apply from deeplink failed", th)
                    showLoadErrorDialog()
                }

                return
            }
        }
        // Without a deep link, the preview data comes straight from the fragment arguments.
        restoreFromBundle(arguments)
    }

    /**
     * Apply collection by collection guid.
     *
     * @param guid the guid
     * @param lookGuid the look guid
     */
    private fun applyCollectionByGuid(guid: String?, lookGuid: String?) {
        // Written inside doOnComplete and read in doFinally, so the busy session opened after the
        // page is ready is closed however the chain ends.
        var session: Session? = null
        val metaData = IAPWebStoreHelper.ItemMetaData()
        // Order of the chain: wait for the first onResume, open a busy session on the main thread,
        // fetch the collection for this one guid, and start its download. Then, back on the main
        // thread, clean up and rebuild the preview state.
        disposables.add(
                pageLoadSubject // Wait until the web page is ready.
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnComplete(Action { session = showBusyIndicator() })
                        .andThen(NetworkApi.FetchUserListTask(Collections.singletonList(guid)).fetch().flatMap(Function { response: MakeupCollectionResponse ->
                            val items = response.items

                            // Collect model data.
                            val item = items.get(0)
                            // Only the first returned item is used; its payload becomes the
                            // metadata handed to restoreFromBundle.
                            metaData.payload = item.payload
                            networkTask = CollectionDownloader.createCollectionDownload(item.payload)
                            networkTask?.start()
                        }))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(Action {
                            // doFinally runs on success, on error and on disposal, so the task
                            // reference is cleared and the session closed in every case.
                            networkTask = null
                            session?.close()
                        })
                        .subscribe(Consumer {
                            // Builds a bundle with the same keys as the fragment arguments, so
                            // restoreFromBundle serves both entry paths. The metadata is stored as
                            // a string and parsed back with Model.fromJson.
                            val bundle = Bundle()
                            bundle.putString("LIVE_PREVIEW_ITEM_GUID", lookGuid)
                            bundle.putString("LIVE_PREVIEW_ITEM_METADATA", metaData.toString())
                            // When arguments exist, the preview type comes from them;
                            // MakeupCollection is used only when there are no arguments.
                            if (getArguments() != null){
                                bundle.putString("LIVE_PREVIEW_TYPE", getArguments()?.getString("LIVE_PREVIEW_TYPE"))

                            }
                            else{
                                bundle.putString("LIVE_PREVIEW_TYPE", "MakeupCollection")
                            }
                            restoreFromBundle(bundle)
                            if (collectionText != null) {
                                val line = String.format(getText(R.string.live_preview_collection_text) as String, collectionTitle, lookItemCount)
                                collectionText?.text = line
                            }
                            // The page is reloaded first, then the sub item at the index found by
                            // restoreFromBundle is applied.
                            reloadWebPage()
                            applyEffectAt(selectedIndex)
                        }, Consumer<Throwable> { showLoadErrorDialog() }))
    }

    /**
     * Apply look by look downloadUrl.
     */
    private fun applyCollectionByUrl(guid: String?, lookPath: String?) {
        // Both values are required. The exception is caught by loadTryMakeupCollection and ends in
        // the error dialog. At the call site the look guid arrives as guid and the download URL
        // arrives as lookPath.
        if (guid == null || lookPath == null) {
            throw IllegalArgumentException()
        }
        var loadingIndicator: Session? = null
        applyTask = MakeupDownloader.DownloadOptions
                .fromGuid(lookPath, guid)
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .setSourceType(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
                .build()
        // Uses the same wait, busy-indicator and cleanup pattern as applyCollectionByGuid, with
        // the look download in place of the collection fetch.
        disposables.add(
                pageLoadSubject.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnComplete(Action { loadingIndicator = showBusyIndicator() })
                        .andThen(applyTask!!.download(true))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doFinally(Action {
                            applyTask = null
                            loadingIndicator?.close()
                        })
                        .subscribe(Consumer {
                            // Switches to single-look mode: index 0, count 1, previewType Look.
                            // The collection caption is hidden because there is no collection.
                            selectLook(guid)
                            collectionText?.setVisibility(View.INVISIBLE)
                            reloadWebPage()
                            applyEffectAt(selectedIndex)
                        }, Consumer<Throwable> { showLoadErrorDialog() }))
    }

    /**
     * Restore from bundle.
     *
     * @param bundle the bundle
     */
    private fun restoreFromBundle(bundle: Bundle?) {
        if (bundle != null) {
            itemGuid = bundle.getString("LIVE_PREVIEW_ITEM_GUID")
            val jsonString = bundle.getString("LIVE_PREVIEW_ITEM_METADATA")
            previewType = bundle.getString("LIVE_PREVIEW_TYPE")
            // If the metadata is missing or has no sub items, the earlier title and subItems stay
            // as they were. Before any restore, subItems is an empty list.
            itemMetaData = Model.fromJson(IAPWebStoreHelper.ItemMetaData::class.java, jsonString)
            if (itemMetaData != null && !CollectionUtils.isEmpty(itemMetaData!!.payload.subItems)) {
                collectionTitle = itemMetaData!!.payload.title
                subItems = itemMetaData!!.payload.subItems
            }
            // SKU entries are matched by skuGUID and all others by guid; the result is null when
            // nothing matches itemGuid.
            val currentSubItem = subItems.firstOrNull { (if (IAPWebStoreHelper.ApiType.SKU.value.equals(it.apiType)) it.skuGUID else it.guid).equals(itemGuid) }

            // Counts only makeup-item entries whose type maps to LOOKS. For example, two such look
            // entries plus one SKU entry gives 2.
            val lookItemCount = subItems.count{IAPWebStoreHelper.ApiType.MAKEUP_ITEM.value.equals(it.apiType, ignoreCase = true)
                    && MakeupMode.LOOKS == MakeupMode.fromType(it.type)}

            this.lookItemCount = lookItemCount
            // An unmatched item gives -1 here. applyEffectAt then applies nothing, unless
            // previewType is Look.
            selectedIndex = subItems.indexOf(currentSubItem)
            // Set even when the metadata was absent, so onResume will still reload the page.
            hasPreviewData = true
        }
    }

    /**
     * Resets the state to a single look without any sub items; applyEffectAt takes the Look branch
     * from then on.
     */
    private fun selectLook(guid: String?) {
        itemGuid = guid
        previewType = "Look"
        lookItemCount = 1
        selectedIndex = 0
        hasPreviewData = true
    }

    /**
     * Update live preview info.
     *
     * @param position the position
     */
    private fun updatePreviewInfo(position: Int) {
        Log.d(TAG, "updatePreviewInfo selectedIndex: $position")
        // Tells the page the new index through the nf.preview.info.update event.
        val response = IAPStruct.BCEventAppRequest()
        response.eid = "nf.preview.info.update"
        response.payload = IAPStruct.PayloadPreviewInfo(position)
        JsBridgeUtils.send(jsBridge, response)
    }

    /**
     * Apply effect at.
     *
     * @param position the position
     */
    private fun applyEffectAt(position: Int) {
        Log.d(TAG, "applyEffect index: $position")
        // In Look mode the position is ignored and itemGuid is always applied.
        if ("Look".equals(previewType, ignoreCase = true)) {
            applyLook(itemGuid)
        } else if (!CollectionUtils.isEmpty(subItems) && position >= 0 && position < subItems.size) {
            val info = subItems[position]
            // A Look sub item is applied by its guid; any other sub item goes to the SKU path with
            // its SKU guids.
            if ("Look".equals(info.type, ignoreCase = true)) {
                applyLook(info.guid)
            } else {
                applySku(info.skuGUID, info.skuItemGUID)
            }
        }
    }

    /**
     * Apply look.
     *
     * @param guid the guid
     */
    private fun applyLook(guid: String?) {
        // The busy session opens on the calling thread, and doFinally closes it on success, on
        // error or on disposal.
        val loadingDialog = showBusyIndicator()
        // singleOrError requires the look lookup to emit exactly one item. Errors are swallowed by
        // IGNORE_ERROR, and onLookDownloaded runs on an io thread.
        val applyEffectRequest = PanelDataCenter.getLookAsync(guid).singleOrError()
                .observeOn(io.reactivex.schedulers.Schedulers.io())

        disposables.add(
                applyEffectRequest.doFinally(Action(loadingDialog::close))
                        .subscribe(Consumer<YMKPrimitiveData.Look> { onLookDownloaded(it) }, RxUtils.IGNORE_ERROR))
    }


    /**
     * On look downloaded.
     *
     * @param applyEffectRequest the apply effect request
     */
    private fun onLookDownloaded(applyEffectRequest: YMKPrimitiveData.Look) {

        // Three chained stages: download the look's effect resources, decode the look with the
        // kernel's ApplyEffectCtrl, then apply the configuration. A failure at any stage skips the
        // rest and is only logged in onFailure.
        FluentFuture2
                .from(MakeupDownloader.downloadEffects(applyEffectRequest))
                .transformAsync(AsyncFunction<Any?, ApplyEffectCtrl.EffectRequest> { decodeLook(applyEffectRequest) })
                .transformAsync(AsyncFunction<ApplyEffectCtrl.EffectRequest?, ApplyEffectCtrl.EffectRequest> {
                    applyConfig(it)
                })
                .addCallback(object : FutureCallback<ApplyEffectCtrl.EffectRequest?>{
                    override fun onSuccess(result: ApplyEffectCtrl.EffectRequest?) {
                        showAppliedLook(result)
                    }

                    /**
                     * Show applied look.
                     *
                     * @param appliedLook the applied look
                     */
                    private fun showAppliedLook(appliedLook: ApplyEffectCtrl.EffectRequest?) {
                        // apply success
                        if (appliedLook != null) {
                            // On success the camera controller shows the name of the look that was
                            // applied.
                            livePreviewCameraCtrl.showLookName(PanelDataCenter.getLookName(appliedLook.getLookGuid()))
                        }
                    }

                    override fun onFailure(t: Throwable) {
                        Log.e(TAG, "apply look failed", t)
                    }
                })

    }

    /**
     * Decode look.
     *
     * @param look the look
     * @return the listenable future
     */
    private fun decodeLook(look: YMKPrimitiveData.Look): ListenableFuture<ApplyEffectCtrl.EffectRequest> {
        // Needs livePreviewCameraCtrl to be set; reading an unset lateinit property throws
        // UninitializedPropertyAccessException.
        return LookEffectPanel.decodeLook(livePreviewCameraCtrl.getKernel().getApplyEffectCtrl(), look)
    }

    /**
     * Apply the look config.
     *
     * @param effectRequest the EffectRequest
     * @return the applied Look
     */
    private fun applyConfig(effectRequest: ApplyEffectCtrl.EffectRequest?): ListenableFuture<ApplyEffectCtrl.EffectRequest> {
        val kernel = livePreviewCameraCtrl.getKernel()
        // A null request from decoding throws here. Because this runs inside transformAsync, the
        // throw fails the future and ends in onFailure.
        val appliedFuture = kernel.applyConfiguration(effectRequest!!)
        return FluentFuture2.from(appliedFuture)
    }

    /**
     * Apply sku.
     *
     * @param skuGuid the sku guid
     * @param itemGuid the item guid
     */
    private fun applySku(skuGuid: String?, itemGuid: String?) {
        io.reactivex.Single.fromCallable(Callable<Boolean> { false })
    }

    /**
     * Show purchase success dialog.
     */
    private fun showPurchaseSuccessDialog() {
        // Shown only while both the fragment and the activity pass the PromisedTaskUtils checks.
        // Pressing OK sets RESULT_OK and finishes the activity.
        if (PromisedTaskUtils.combine(PromisedTaskUtils.forFragment(this), PromisedTaskUtils.forActivity(activity)).pass()) {
            AlertDialog.AlertDialogBuilder(activity!!)
                    .withoutTitle()
                    .setMessage(R.string.purchased_successfully)
                    .setPositiveButton(R.string.dialog_Ok, { di, i ->
                        getActivity()?.setResult(Activity.RESULT_OK)
                        getActivity()?.finish()
                    })
                    .show()
        }
    }

    /**
     * Show load error dialog.
     */
    private fun showLoadErrorDialog() {
        // Shown under the same fragment and activity checks; pressing OK closes the whole screen
        // rather than returning to the page.
        if (PromisedTaskUtils.combine(PromisedTaskUtils.forFragment(this), PromisedTaskUtils.forActivity(activity)).pass()) {
            AlertDialog.AlertDialogBuilder(activity!!)
                    .withoutTitle()
                    .setMessage(R.string.more_error)
                    .setPositiveButton(R.string.dialog_Ok, { di, i ->
                        getActivity()?.setResult(Activity.RESULT_OK)
                        getActivity()?.finish()
                    })
                    .show()
        }
    }

    /**
     * Sets the live preview camera ctrl.
     *
     * @param cameraCtrl the new live preview camera ctrl
     */
    fun setLivePreviewCameraCtrl(cameraCtrl: MediaButtonsCameraCtrl) {
        // Must be called before any look is applied, because decodeLook, applyConfig and the
        // success callback all read this controller.
        this.livePreviewCameraCtrl = cameraCtrl
    }

    /**
     * When you sliding the widget on screen.
     *
     * @param direction the direction
     */
    fun onFling(direction: FlingGestureListener.Direction) {
        var tempSelectedIndex = selectedIndex

        // LEFT moves to the next item and RIGHT to the previous one; any other direction keeps the
        // current index.
        if (direction == FlingGestureListener.Direction.LEFT) {
            tempSelectedIndex++
        } else if (direction == FlingGestureListener.Direction.RIGHT) {
            tempSelectedIndex--
        }

        // The index wraps around. With four items, LEFT from 3 gives 0 and RIGHT from 0 gives 3.
        // With no items, LEFT gives 0 and RIGHT gives -1, and applyEffectAt ignores both unless
        // previewType is Look.
        selectedIndex = if (tempSelectedIndex < 0) {
            subItems.size - 1
        } else if (tempSelectedIndex >= subItems.size) {
            0
        } else {
            tempSelectedIndex
        }

        // The page is told the new index before the effect is applied on the camera.
        updatePreviewInfo(selectedIndex)
        applyEffectAt(selectedIndex)
    }

    /**
     * Reapply the current effect.
     */
    fun reapplyEffect() {
        // Runs the same selection logic as a fling without moving the index.
        applyEffectAt(selectedIndex)
    }

    /**
     * On purchase result.
     *
     * @param success the success
     * @param restore the restore
     */
    fun onPurchaseResult(success: Boolean, restore: Boolean) {
        // Only a restore shows the success dialog; the success flag is not read here.
        if (restore) {
            showPurchaseSuccessDialog()
        }
    }

    companion object {
        private const val TAG = "LivePreviewWebViewFragment"
    }
}
