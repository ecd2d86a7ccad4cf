package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import android.os.Handler
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.view.SurfaceHolder
import android.view.View
import com.cyberlink.clgpuimage.GPUImage
import com.pf.common.permission.PermissionUtils
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.GPUImageCameraView
import com.pf.makeupcam.camera.LiveMakeupCtrl
import com.pf.makeupcam.camera.MakeupCamKernel
import com.pf.makeupcam.camera.ShadeAnalysisData
import com.pf.makeupcam.camera.ShadeFinderQualityCheck
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.android.schedulers.AndroidSchedulers
import android.widget.TextView
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.ShadeFinderLivecamEvent
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKShadeFinderMatchedEvent
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ShadeFinderUtils
import java.util.concurrent.atomic.AtomicBoolean
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.render.RenderSettings
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session

/**
 * Camera of the shade finder screen. It runs the front camera through live makeup, and once the
 * camera is open and the preview is laid out it switches live makeup to the shade finder mode, so
 * the engine reports the skin shade of analysed frames to the analysis callback. The first frame of
 * good quality ends the search: its skin colour is matched against the foundation shades, and the
 * matched shades are listed with what they are to the skin (best match, lighter, ...).
 */
class ShadeFinderCameraCtrl(private val activity: FragmentActivity,
                            private val host: PhotoEditorHost,
                            private val rootView: View,
                            private val cameraView: GPUImageCameraView,
                            private val callback: Callback) : SurfaceHolder.Callback {

    /** Told when the shade finder screen should close. */
    interface Callback {
        fun onClose()
    }

    /** Receives the shade analysed in a preview frame, with its quality check. */
    interface ShadeAnalysisCallback {
        fun onAnalyze(data: ShadeAnalysisData, quality: ShadeFinderQualityCheck, frame: LiveMakeupCtrl.PreviewFrame)
    }

    /** Starts the stream of preview frames to the engine once the camera is set up. */
    interface StreamOpener {
        fun open()
    }

    private val uiHandler = Handler(Looper.getMainLooper())

    private val kernel = MakeupCamKernel(cameraView, RenderSettings.getDefault(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER)

    private val resumed = AtomicBoolean()
    private val surfaceReady = AtomicBoolean()
    private val cameraOpen = AtomicBoolean()

    /** Emits once the camera is open and prepared for the shade finder. */
    private val cameraReady = BehaviorSubject.create<Any>()

    /** Emits each time the camera view has been laid out. */
    private val cameraViewLaidOut = BehaviorSubject.create<Any>()

    /** The busy session shown while the camera is being set up; closed when setup ends. */
    val session = Session.SessionHolder()

    private var setupDisposable: Disposable? = null

    @Volatile
    private var uiReady = false

    @Volatile
    private var disabled = false

    private val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        cameraViewLaidOut.onNext(Unit)
    }

    /** When the search started, and whether a face fit for it was found (the search then ends). */
    private var searchStart = 0L
    private val faceFound = AtomicBoolean()

    private val shadeAnalysis = object : ShadeAnalysisCallback {
        override fun onAnalyze(data: ShadeAnalysisData, quality: ShadeFinderQualityCheck, frame: LiveMakeupCtrl.PreviewFrame) {
            // getAndSet lets only the first good frame start the matching, even when more reports
            // arrive before the listener is removed.
            if (quality.isGood() && !faceFound.getAndSet(true)) {
                // Removing the listener stops further reports; the flag above covers any report
                // already on its way.
                setShadeAnalysisCallback(null)
                matchShades(data.report.skin_color)
            }
        }
    }

    /** Matches the skin colour against the foundation shades and lists the matches. */
    private fun matchShades(skinColor: Int) {
        // The success consumer fills this holder before the subscriber reads it. Both run on the
        // main thread after observeOn. The subscriber gets null if nothing was set, which
        // showMatches handles.
        val pair = kotlin.jvm.internal.Ref.ObjectRef<Pair<String, String>>()
        ShadeFinderUtils.loadShadeMatches(skinColor)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(SkuPairConsumer(pair))
                .subscribe({ showMatches(skinColor, pair.element) }, SkuShadeErrorConsumer)
    }

    /** Lists the matched shades of the best matching foundation, each with what it is to the skin. */
    private fun showMatches(skinColor: Int, match: Pair<String, String>?) {
        ShadeFinderUtils.clearItemCategories()
        // With no match the guid is empty, so no palettes are looked up and the list stays empty.
        // That is reported as no matched shade.
        val skuGuid = match?.first ?: ""
        val lines = ArrayList<String>()
        val itemGuids: List<String> = if (skuGuid.isEmpty()) emptyList()
                else PanelDataCenter.getPaletteIds(skuGuid, emptyList<com.pf.ymk.model.ItemSubType>())
        for (itemGuid in itemGuids) {
            for (category in ShadeFinderUtils.getSkuItemCategories(skuGuid, itemGuid)) {
                if (category != ShadeFinderUtils.ShadeFinderCategory.NONE) {
                    ShadeFinderUtils.addItemCategory(itemGuid, category)
                }
            }
            // An item is listed only when its first category is not NONE.
            if (ShadeFinderUtils.getItemCategories(itemGuid)[0] != ShadeFinderUtils.ShadeFinderCategory.NONE) {
                lines.add(ShadeFinderUtils.getShadeName(itemGuid) + ": " + itemGuid)
            }
        }
        // Whole seconds since prepareCamera started the search, truncated: 2500 ms gives 2.
        ShadeFinderLivecamEvent.Builder().setDetectedTime(((System.currentTimeMillis() - searchStart) / 1000).toInt())
                .setMatchedShade(lines.isNotEmpty()).send()
        YMKShadeFinderMatchedEvent.Builder(if (lines.isEmpty()) YMKShadeFinderMatchedEvent.Operation.NO_MATCHED_SHOW
                else YMKShadeFinderMatchedEvent.Operation.MATCHED_SHOW)
                .setShadeMatchedNum(lines.size)
                .setSkintoneColorCode(String.format("%06X", skinColor and 0xFFFFFF))
                .setRecommendedItemGuid(match?.second ?: "")
                .send()
        // The result text is set only when the root view holds that text view.
        rootView.findViewById<TextView>(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R.id.shadeFinderResultText)
                ?.text = lines.joinToString("\n")
    }

    private val streamOpener = object : StreamOpener {
        override fun open() {
            getLiveMakeup().resume()
        }
    }

    /** Wires the back button and watches the preview layout. */
    fun initialize() {
        rootView.findViewById<View>(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R.id.cameraBackButton)
                ?.setOnClickListener { if (shouldFinishOnBack()) callback.onClose() }
        cameraView.addOnLayoutChangeListener(layoutListener)
        // A view already laid out before the listener was added gets no layout callback, so its
        // current size counts as laid out.
        if (cameraView.width > 0 && cameraView.height > 0) {
            cameraViewLaidOut.onNext(Unit)
        }
    }

    fun onStart() {
        Log.debug(TAG, "Start")
    }

    /** The camera can be used only with the camera permissions granted. */
    fun canResume(): Boolean = PermissionUtils.hasPermissions(activity, CameraCtrl.getRequiredPermissions())

    fun onResume() {
        resumed.set(true)
    }

    /**
     * Opens the camera and sets it up for the shade finder on the camera thread; a busy session
     * covers the screen until the setup ends. The camera opens only when resumed, with a surface
     * and with permissions.
     */
    fun openCamera() {
        // Opening waits for resume, surface and permissions together. The cameraOpen check keeps a
        // repeated call from opening it again.
        if (!resumed.get() || !surfaceReady.get() || !canResume() || cameraOpen.get()) {
            return
        }
        // A new open clears an earlier beginDisable, so runDelayedCtrl runs the setup again.
        disabled = false
        val liveMakeupCtrl = getLiveMakeup()
        // The shade finder looks at the user's face, so it uses the front camera, mirrored.
        liveMakeupCtrl.setMirrorEnabled(true)
        liveMakeupCtrl.setCamera(null, 1)
        cameraOpen.set(true)
        // Drops any busy session left from before, so only one is held at a time.
        session.close()
        session.setSession(host.openSession(0L, 0))
        // The setup runs on the camera executor, not on the calling thread.
        MakeupCamKernel.CAMERA_EXECUTOR.execute(InvokeCtrlRunnable(this))
    }

    /** Runs the camera setup; called on the camera thread. */
    internal fun invokeCtrl() {
        CameraSetupRunnable(this).run()
    }

    fun onPause() {
        resumed.set(false)
        // Shade finding stops before the camera closes, so no report arrives for a closed camera.
        MakeupCamKernel.CAMERA_EXECUTOR.execute(PostDisableRunnable(this))
        disposeSetup()
        session.close()
        stopCamera()
    }

    fun onStop() {
        Log.debug(TAG, "Stop")
    }

    fun onDestroy() {
        cameraView.removeOnLayoutChangeListener(layoutListener)
        // Drops queued control updates so none touch the views after destroy.
        uiHandler.removeCallbacksAndMessages(null)
        disposeSetup()
        session.close()
        // The report listener is cleared before release, so no report reaches this controller once
        // live makeup is released.
        getLiveMakeup().setShadeReportListener(null)
        getLiveMakeup().release()
    }

    /** Stops the camera and drops the pending setup; used when the screen is cleaned up early. */
    fun cleanup() {
        disposeSetup()
        session.close()
        getLiveMakeup().setShadeReportListener(null)
        stopCamera()
    }

    /** Nothing inside the screen takes the back press, so back always closes it. */
    fun shouldFinishOnBack(): Boolean = true

    fun isCameraReady(): Boolean = cameraOpen.get()

    @Synchronized
    fun stopCamera() {
        // onPause and surfaceDestroyed can both get here. The lock and getAndSet let only the
        // first call pause and detach the camera.
        if (!cameraOpen.getAndSet(false)) {
            return
        }
        val liveMakeupCtrl = getLiveMakeup()
        liveMakeupCtrl.pause()
        liveMakeupCtrl.onCameraStopped()
        liveMakeupCtrl.detachCamera()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady.set(true)
        openCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        cameraViewLaidOut.onNext(Unit)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady.set(false)
        stopCamera()
    }

    fun setShadeAnalysisCallback(analysisCallback: ShadeAnalysisCallback?) {
        // Null clears the engine's listener; any other callback is wrapped for it.
        getLiveMakeup().setShadeReportListener(if (analysisCallback == null) null else ShadeAnalysisListener(analysisCallback))
    }

    // The steps below are run by CameraSetupRunnable and the runnables around it.

    fun getStreamOpener(): StreamOpener = streamOpener

    /** The camera must be open; the frames are analysed from now on. */
    fun prepareCamera() {
        // Thrown when the camera closed before this step ran, for instance after onPause.
        if (!isCameraReady()) {
            throw IllegalStateException("The camera is not open.")
        }
        // Resets the timer and the found flag before the callback is set, so the first report sees
        // a fresh search.
        searchStart = System.currentTimeMillis()
        faceFound.set(false)
        setShadeAnalysisCallback(shadeAnalysis)
        getLiveMakeup().setAnalysisEnabled(true)
    }

    fun setCameraReady(ready: Boolean) {
        if (ready) {
            // Only a ready state emits; false is only logged. A BehaviorSubject replays its last
            // value, so a later subscriber still sees readiness.
            cameraReady.onNext(Unit)
        }
        Log.debug(TAG, "camera ready: $ready")
    }

    fun getCameraStateObservable(): Observable<Any> = cameraReady.hide()

    /**
     * Also a BehaviorSubject, so a layout that happened before subscribing is still delivered.
     */
    fun getCameraViewLaidOut(): ObservableSource<Any> = cameraViewLaidOut.hide()

    /** Keeps the setup subscription, disposing of the one before. */
    fun setDisposable(disposable: Disposable) {
        disposeSetup()
        setupDisposable = disposable
    }

    /** True once the setup has finished: the controls are shown and usable. */
    fun setUiFlag(ready: Boolean) {
        uiReady = ready
        // The view changes run on the main thread. The volatile flag is seen by other threads at
        // once.
        uiHandler.post { updateControls(ready) }
    }

    fun isUiReady(): Boolean = uiReady

    fun getLiveMakeup(): LiveMakeupCtrl = kernel.getLiveMakeupCtrl()

    fun getMakeupCamKernel(): MakeupCamKernel = kernel

    fun getUiHandler(): Handler = uiHandler

    /** Turns the shade finder off; the focus state is reset on the UI thread afterwards. */
    fun beginDisable() {
        // Set first, so a setup that runs after this returns is skipped by runDelayedCtrl.
        disabled = true
        getLiveMakeup().getSettings().setShadeFinderEnabled(false)
    }

    fun isDisabled(): Boolean = disabled

    /** The screen's buttons work only once the setup is done. */
    private fun updateControls(ready: Boolean) {
        rootView.findViewById<View>(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R.id.capture_button)?.isEnabled = ready
    }

    private fun disposeSetup() {
        setupDisposable?.dispose()
        setupDisposable = null
    }

    companion object {
        private const val TAG = "ShadeFinderCameraCtrl"

        /** Runs the camera setup of the controller again, unless it was turned off meanwhile. */
        @JvmStatic
        fun runDelayedCtrl(ctrl: ShadeFinderCameraCtrl) {
            // A disable between scheduling and running skips the setup.
            if (!ctrl.isDisabled()) {
                ctrl.invokeCtrl()
            }
        }
    }
}
