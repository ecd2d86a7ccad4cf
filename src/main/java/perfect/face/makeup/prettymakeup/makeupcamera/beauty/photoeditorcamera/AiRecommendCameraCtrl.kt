/*
 * Runs a one-shot photo capture screen: it previews the camera through a GPU makeup kernel, takes
 * one high-quality shot, checks it for a face, uploads a scaled copy and returns the fetched
 * product list to the calling activity as a JSON extra. The lifecycle methods and the
 * SurfaceHolder callbacks set three flags, screenOn, foreground and surfaceAvailable, and
 * openCamera opens the camera only when all three are true. Opening and closing run on the camera
 * executor through CameraTaskRunner. Each preview frame is cropped to the view's aspect ratio in
 * PreviewFrameCallback and handed to the live makeup controller, and its render time feeds the
 * reveal of the preview. The shot button chains getShotFuture, a confirm dialog and processShot,
 * whose Rx pipeline does the file, upload and fetch work off the main thread and ends in a result
 * or in an error dialog that reopens the camera.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.Display
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.cyberlink.clgpuimage.GPUImage
import com.cyberlink.clgpuimage.GPUImageRender
import com.cyberlink.clgpuimage.OutputSizeListener
import com.cyberlink.clgpuimage.Rotation
import com.google.common.collect.Range
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.Runnables
import com.google.common.util.concurrent.SettableFuture
import com.google.gson.GsonBuilder
import com.pf.common.ThreadUtils
import com.pf.common.android.PackageUtils
import com.pf.common.annotation.GsonModel
import com.pf.common.concurrent.ThreadAssert
import com.pf.common.guava.CallbackAdapter
import com.pf.common.guava.CallbackBinder
import com.pf.common.permission.PermissionUtils
import com.pf.common.rx.RxUtils
import com.pf.common.utility.ClickThrottle
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.common.utility.ResourceUtils
import com.pf.common.utility.ToastUtils
import com.pf.common.utility.ViewGroupHelper
import com.pf.makeupcam.camera.CaptureOptions
import com.pf.makeupcam.camera.GPUImageCameraView
import com.pf.makeupcam.camera.LiveMakeupCtrl
import com.pf.makeupcam.camera.MakeupCamKernel
import com.pf.makeupcam.utility.AspectRatio
import com.pf.makeupcam.utility.CameraUtils
import com.pf.makeupcam.utility.LiveMakeupBenchmark
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil
import kotlin.math.roundToInt
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.CustomEvent
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.render.RenderSettings
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProductResponse
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.CloudBenchmarkUnit
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.OverlayController
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.GpuBenchmarkActivity
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.AiRecommendPreviewDialog
import ui.FrameSize
import ui.dialogs.AlertDialog
import ui.dialogs.BackPressListener

/**
 * Owns the camera, the makeup kernel and the capture UI, and registers itself as the surface
 * callback of the camera view. initialize must run before resume or any click, because the
 * lateinit views and the display are assigned there.
 */
class AiRecommendCameraCtrl(private val activity: FragmentActivity, private val baseSupport: PhotoEditorHost, private val rootView: View, private val cameraGLSurfaceView: GPUImageCameraView, private val cameraCtrlListener: CameraCtrlListener) : SurfaceHolder.Callback {
    // <editor-fold desc="Camera fields and properties">
    private lateinit var display: Display

    /**
     * Its parent's size drives adjustPreviewLayout.
     */
    private lateinit var cameraArea: View

    /**
     * updateWatermark shows at most one of the two watermark views.
     */
    private lateinit var defaultWatermark: View

    private lateinit var brandWatermark: ImageView

    private lateinit var shotButton: View

    /**
     * Holds the wait-for-first-frame subscription. It starts disposed, so pause can call dispose
     * before any preview has been set up.
     */
    private var shotDisposable: Disposable = Disposables.disposed()

    private val idleTimer: IdleTimer = IdleTimer()

    private lateinit var backButton: View

    private lateinit var shadowView: View

    private lateinit var bottomBackground: View

    private lateinit var snapHintText: View

    private lateinit var transferingText: View

    /**
     * Set to the parent's height on each adjustPreviewLayout.
     */
    @Volatile
    private var previewHeight: Int = 0

    /**
     * Set by the output-size listener from bindFilterSize. createCaptureFuture refuses to capture
     * while it is false.
     */
    @Volatile
    private var cameraReady: Boolean = false

    /**
     * Null whenever the camera is closed. getShotFuture fails with IllegalStateException while it
     * is null.
     */
    private var camera: Camera? = null

    /**
     * openCamera proceeds only while this flag and the two below are all true.
     */
    private val screenOn = AtomicBoolean(false)

    private val foreground = AtomicBoolean(false)

    private val surfaceAvailable = AtomicBoolean(false)

    /**
     * Set in chooseBestPreviewSize: true for a 640x480 preview or a negative benchmark fps.
     */
    private var fallbackPreview: Boolean = false

    /**
     * Assigned in chooseBestPreviewSize, which openCamera runs before it reads previewSize from
     * this field.
     */
    private lateinit var benchmarkResult: LiveMakeupBenchmark.LiveBenchmarkResult

    /**
     * Emits milliseconds from frame arrival to render. waitForFirstFrame zips it with the layout
     * signal.
     */
    private val frameTimeSubject = PublishSubject.create<Long>()

    /**
     * Emits once per adjustPreviewLayout, after the next layout pass of the camera view.
     */
    private val layoutSubject = PublishSubject.create<Any>()

    private val sessionHolder = Session.SessionHolder()

    /**
     * openCamera returns at once while this is false.
     */
    @Volatile
    private var cameraEnabled: Boolean = true

    /**
     * Set by setCameraIdFromFacing and read by the frame callback for orientation math.
     */
    private var cameraId: Int = 0

    private var lastRotation: Int = -1

    /**
     * Controls UI fading while the photo is analyzed.
     */
    private var busySession: OverlayController? = null

    private val mainHandler = Handler(Looper.getMainLooper(), BenchmarkResultHandler())

    /**
     * Uses the host's callback set when it has one, otherwise a new ClickThrottle. Both click
     * listeners are wrapped by it.
     */
    private val throttle: ClickThrottle = baseSupport.getCallbackSet() ?: ClickThrottle()

    /**
     * Camera work is queued through this runner and not run on the calling thread.
     */
    private val cameraTaskRunner = CameraTaskRunner(this)

    /**
     * Built with a CENTER_INSIDE scale type. initialize later switches the GPUImage to
     * CENTER_CROP.
     */
    private val makeupCamKernel = MakeupCamKernel(cameraGLSurfaceView, RenderSettings.getDefault(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER)

    /**
     * Registered in initialize and unregistered in destroy.
     */
    private var screenReceiver: BroadcastReceiver? = null

    /**
     * Allows one capture per opened camera. getShotFuture sets it and openCamera clears it.
     */
    private var shotInProgress: Boolean = false

    // </editor-fold>

    fun initialize() {
        // The display is read later for window size and rotation by the frame callback and the
        // orientation setup.
        display = activity.getWindowManager().getDefaultDisplay()
        // The views must be bound before setupListeners and the watermark code touch the lateinit
        // fields.
        bindViews()
        setupListeners()
        registerScreenReceiver()
        // This writes the benchmark preferences that chooseBestPreviewSize reads when the camera
        // opens.
        loadBenchmarkSettings()
        CameraUtils.setupCameraWindow(activity)
        Log.d("AiRecommendCameraCtrl", "setIntentFromCamera to false")
        // Resets the shared status flags so a previous session's faces or mirroring don't carry
        // over.
        StatusManager.getCurrent().setAborted(false)
        StatusManager.getCurrent().setMirrored(false)
        StatusManager.getCurrent().setDetectedFaces(emptyList())
        // The listener from bindFilterSize has to be in place before frames render, or cameraReady
        // would stay false.
        bindFilterSize()
        getMakeupCamKernel().getLiveMakeupCtrl().setCameraEventListener(null)
        // Clears the camera event listener and all four live-makeup flags for this plain capture
        // mode.
        getMakeupCamKernel().getLiveMakeupCtrl().setFlags(false, false, false, false)
        cameraGLSurfaceView.getGPUImage().setScaleType(GPUImage.ScaleType.CENTER_CROP_CAMERA_YUV_BUFFER)
    }

    private fun bindViews() {
        cameraArea = findView(R.id.CameraArea)
        shotButton = findView(R.id.aiRecommendShotButton)
        backButton = findView(R.id.cameraBackButton)
        shadowView = findView(R.id.aiRecommendShadowView)
        transferingText = findView(R.id.aiRecommendTransferingText)
        snapHintText = findView(R.id.aiRecommendSnapHintText)
        defaultWatermark = findView(R.id.consultation_watermark)
        brandWatermark = findView(R.id.consultation_watermark_with_brand)
        bottomBackground = findView(R.id.cameraPanel)
        // Sets the watermark and puts the UI in its idle, ready-to-shoot state.
        updateWatermark()
        showShotProgress()
    }

    private fun setupListeners() {
        // Keeps the screen awake while the camera view is attached.
        cameraGLSurfaceView.setKeepScreenOn(true)
        // From here on, surfaceCreated and surfaceDestroyed open and close the camera.
        cameraGLSurfaceView.getHolder().addCallback(this)
        // A click dims the UI through bindPreviewSession before the capture starts. On success a
        // preview dialog is shown on the main thread, and confirming it starts the upload.
        shotButton.setOnClickListener(throttle.wrap(View.OnClickListener {
            bindPreviewSession()
            CallbackBinder.bind(getShotFuture(), object : CallbackAdapter<LiveMakeupCtrl.CaptureResult?>() {
                override fun onSuccess(result: LiveMakeupCtrl.CaptureResult?) {
                    Log.d("AiRecommendCameraCtrl", "shotButton onSuccess result: " + result)
                    ThreadUtils.runOnMainThread(Runnable {
                        val dialog = AiRecommendPreviewDialog(getActivity())
                        dialog.setCallback(object : AiRecommendPreviewDialog.PreviewCallback {
                            override fun onConfirm() {
                                Log.d("AiRecommendCameraCtrl", "AiRecommendPreviewDialog onOkClicked")
                                hideShotControls()
                                // The shot controls stay hidden until an error dialog is dismissed
                                // and showShotProgress restores them.
                                processShot(result)
                            }

                            override fun onCancel() {
                                Log.d("AiRecommendCameraCtrl", "AiRecommendPreviewDialog onCancelClicked")
                                // On cancel it closes the busy overlay, turns live makeup off and
                                // reopens the camera, which onShutter had stopped, then restores
                                // the idle UI.
                                busySession?.close()
                                LiveMakeupCtrl.setActive(false)
                                cameraTaskRunner.restartPreview()
                                showShotProgress()
                            }
                        })
                        // The preview views exist once the dialog is shown.
                        dialog.show()
                        // The original, uncropped capture is shown for confirmation.
                        dialog.showPreview(result?.originalResultImage)
                    })
                }

                // This one path handles a busy or closed camera, a cancelled capture from
                // createCaptureFuture and any capture error, and every one of them ends in the
                // timeout dialog.
                override fun onFailure(t: Throwable) {
                    Log.e("AiRecommendCameraCtrl", "shotButton click", t)
                    busySession?.close()
                    showTimeoutDialog()
                }
            })
        }))
        backButton.setOnClickListener(throttle.wrap(View.OnClickListener {
            // Back is ignored unless the live makeup controller allows a capture with these flags.
            if (LiveMakeupCtrl.canCapture(false, true)) {
                finishCapture(true)
            }
        }))
        activity.getWindowManager().getDefaultDisplay().getRotation()
    }

    private fun bindFilterSize() {
        val f = makeupCamKernel.getLiveMakeupCtrl().getFilter()
        // Wraps the live filter so size changes are observed. An output of 1280x720 sets
        // cameraReady to true, and 0x720 sets it to false.
        val l: OutputSizeListener = object : OutputSizeListener() {
            override fun onOutputSizeChanged(width: Int, height: Int) {
                Log.d("AiRecommendCameraCtrl", "onOutputSizeChanged width " + width + " height " + height)
                super.onOutputSizeChanged(width, height)
                cameraReady = (width > 0) && (height > 0)
            }
        }
        l.setFilter(f)
        this.cameraGLSurfaceView.setFilter(l)
    }

    private fun showResult(aiRecommendResult: AiRecommendResult) {
        // Stores the Gson JSON under the AI_RECOMMEND_CAM_RESULT extra. It then finishes with
        // takePhoto false, so the stopwatch keeps running.
        if (PermissionChecker.get(activity).pass()) {
            activity.setResult(Activity.RESULT_OK, Intent().putExtra("AI_RECOMMEND_CAM_RESULT", aiRecommendResult.toJson()))
            finishCapture(false)
        }
    }

    private fun processShot(result: LiveMakeupCtrl.CaptureResult?) {
        if (PermissionChecker.get(activity).pass()) {

            // The chain is subscribed on the io scheduler and observed on the main thread, and its
            // disposable goes to the host. Each stage runs in order: face check, scaling, temp
            // file, upload, then product fetch.
            baseSupport.addDisposable(Single.fromCallable<LiveMakeupCtrl.CaptureResult> {
                        // Only the null check matters here, and the chain goes on with the
                        // original capture. A null result or one with no face throws
                        // PreProcessedImageException, which the error handler reports as a no-face
                        // event.
                        cropFaceFromResult(result) ?: throw PreProcessedImageException("No face detected.")
                        result!!
                    }
                        .map { captureResult: LiveMakeupCtrl.CaptureResult -> scaleResultBitmap(captureResult) }
                        .map(Globals.getInstance().getTempFileHelper().bitmapToFile)
                        .flatMap { photoFile: File ->
                            val deleteTempImageAction = Action { photoFile.delete() }
                            // Stops the config prefetch while the upload runs. doFinally below
                            // unpauses the timer and schedules it at once.
                            idleTimer.disable()
                            // Restarts the stopwatch so it measures from the upload. The failure
                            // branches and finishCapture(true) stop it.
                            ConsultationModeUnit.stopWatch.reset()
                            ConsultationModeUnit.stopWatch.start()
                            // doFinally deletes the temp file whether the upload succeeds, fails
                            // or is disposed.
                            ConsultationModeUnit.uploadImage(photoFile.absolutePath)
                                    .doFinally(deleteTempImageAction)
                        }
                        .flatMap { uploadUrl: String ->
                            Log.d("AiRecommendCameraCtrl", "uploadUrl: $uploadUrl")
                            // An empty URL is handled the same as a failed upload and goes to the
                            // error handler.
                            if (TextUtils.isEmpty(uploadUrl)) {
                                throw IOException("GetAIRecommendProducts failed!")
                            }

                            // The intent flag defaults to false when the extra is absent.
                            val mainColorEyeShadow = this.getActivity().getIntent().getBooleanExtra("MAIN_COLOR_EYE_SHADOW", false)

                            val aiRecommendProducts = NetworkApi.FetchSingleTask(uploadUrl, mainColorEyeShadow)
                            val fetchedResponse = aiRecommendProducts.fetch()
                            // Pairs the upload URL with the response so the subscriber gets both
                            // as one destructured Pair.
                            fetchedResponse.map { response: ProductResponse -> Pair(uploadUrl, response) }
                        }

                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally {
                            // Because it follows observeOn, this runs on the main thread after
                            // success, error or disposal.
                            idleTimer.setPaused(false)
                            idleTimer.schedule(0L)
                            busySession?.close()
                        }
                        .subscribeOn(Schedulers.io())
                        .subscribe({ (photoUrl, response) ->
                            Log.d("AiRecommendCameraCtrl", "photoUrl: $photoUrl")
                            Log.d("AiRecommendCameraCtrl", "response: $response")
                            Log.d("AiRecommendCameraCtrl", "response errorCode: ${response.errorCode}")
                            Log.d("AiRecommendCameraCtrl", "response errorType: ${response.errorType}")
                            Log.d("AiRecommendCameraCtrl", "response sessionId: ${response.sessionId}")
                            // A non-empty product list becomes the activity result. Otherwise the
                            // message is chosen by whether the status is INVALIDFACE.
                            if (hasProducts(response)) {
                                val productsInfo = ProductsInfo(listOf(photoUrl), response.products, response.misc)
                                Log.d("AiRecommendCameraCtrl", "has products countlyEvent: ${response.countlyEvent}")
                                showResult(AiRecommendResult(productsInfo, response.sessionId))
                            } else {
                                Log.d("AiRecommendCameraCtrl", "no products countlyEvent: ${response.countlyEvent}")
                                ConsultationModeUnit.stopWatch.stop()
                                showErrorDialog(if (isInvalidFaceError(response)) R.string.ai_recommend_face_incorrect_message else R.string.ai_recommend_no_products_message)
                            }
                            // The response's first event is sent in both branches.
                            sendEvent(response.countlyEvent)
                        }) { throwable: Throwable ->
                            Log.d("AiRecommendCameraCtrl", "error: ", throwable)
                            // Any failure, including an empty URL, a missing face or a network
                            // error, stops the stopwatch and shows a dialog. The face message is
                            // used while the network is available and the network message when it
                            // is not.
                            ConsultationModeUnit.stopWatch.stop()
                            if (throwable is PreProcessedImageException) {
                                sendNoFaceEvent()
                            }
                            showErrorDialog(if (YMKNetworkAPI.isNetworkAvailable()) R.string.ai_recommend_face_incorrect_message else R.string.network_not_available)
                        })
        }
    }

    private fun isInvalidFaceError(response: ProductResponse?): Boolean {
        Log.d("AiRecommendCameraCtrl", "isInvalidFaceError response status: ${response?.status}")
        // A null response counts as not an invalid-face error.
        return response != null && response.status == YMKNetworkAPI.ResponseStatus.INVALIDFACE
    }

    private fun hasProducts(response: ProductResponse?): Boolean {
        // False for a null response or an empty product list.
        return response != null && !CollectionUtils.isEmpty(response.products)
    }

    /**
     * Only the first map of the events list is sent, and an empty or missing list sends nothing.
     */
    private fun sendEvent(events: ProductResponse.ResponseEvents) {
        val eventsList: List<Map<String, String>> = events.events
        if (!CollectionUtils.isEmpty(eventsList)) {
            val event = eventsList[0]
            Log.d("AiRecommendCameraCtrl", "sendEvent")
            CustomEvent.Builder(event.toMutableMap()).send()
        }
    }

    private fun sendNoFaceEvent() {
        // A fixed event for the no-face case. analyzing_time is left empty because no analysis
        // ran.
        val event = mapOf("event_name" to "YMK_AI_Transfer_Result",
                "operation" to "analyze_failed",
                "analyzing_time" to "",
                "fail_reason" to "no_face",
                "upload_option" to "take_photo",
                "ver" to "1")
        CustomEvent.Builder(event.toMutableMap()).send()
    }

    /**
     * Any dismissal, not only the OK button, reopens the camera and restores the shot controls.
     */
    private fun showErrorDialog(errorMessageRes: Int) {
        if (PermissionChecker.get(this.activity).pass()) {
            val dialog = AlertDialog.Builder(this.activity).withDefaults().setPositiveButton(R.string.dialog_Ok, null as DialogInterface.OnClickListener?).setMessage(errorMessageRes).build()
            dialog.setOnDismissListener {
                LiveMakeupCtrl.setActive(false)
                cameraTaskRunner.restartPreview()
                showShotProgress()
            }
            dialog.show()
        }
    }

    private fun bindPreviewSession() {
        if (PermissionChecker.get(this.activity).pass()) {
            // The cast assumes openSession returns a OverlayController. Any other type throws
            // ClassCastException.
            busySession = baseSupport.openSession(0L, 0) as OverlayController
            // While the overlay is open, a back press finishes the capture screen.
            busySession?.setVisible(true)
            busySession?.setViews(ViewGroupHelper.get(this.activity, R.id.cameraBackButton))
            busySession?.setDialog(object : BackPressListener {
                override fun onBackPressed(): Boolean {
                    finishCapture(true)
                    return false
                }
            })

            // The button stays unclickable at half alpha until showShotProgress resets it.
            shadowView.visibility = View.VISIBLE
            showTransferring()
            shotButton.isClickable = false
            shotButton.alpha = 0.5f
        }
    }

    private fun showShotProgress() {
        // Puts the UI back in its idle state: shadow hidden, hint shown, and back and shot buttons
        // enabled.
        shadowView.visibility = View.GONE
        showSnapHint()
        backButton.visibility = View.VISIBLE
        shotButton.isClickable = true
        shotButton.alpha = 1f
        shotButton.visibility = View.VISIBLE
        bottomBackground.visibility = View.VISIBLE
    }

    private fun hideShotControls() {
        // INVISIBLE keeps the layout space, so the other views don't move while the result is
        // analyzed.
        shotButton.visibility = View.INVISIBLE
        bottomBackground.visibility = View.INVISIBLE
    }

    private fun showTransferring() {
        // Fades in the analyzing text and hides the snap hint, which showSnapHint reverses.
        val animation = AnimationUtils.loadAnimation(activity, R.anim.bc_fade_in)
        transferingText.startAnimation(animation)
        transferingText.visibility = View.VISIBLE
        snapHintText.visibility = View.GONE
    }

    private fun showSnapHint() {
        transferingText.visibility = View.GONE
        val animation = AnimationUtils.loadAnimation(activity, R.anim.bc_fade_in)
        snapHintText.startAnimation(animation)
        snapHintText.visibility = View.VISIBLE
    }

    private fun setPreviewAlpha(visible: Boolean) {
        // Alpha hides the preview without changing visibility, so the surface is kept.
        if (visible) {
            cameraGLSurfaceView.alpha = 1f
        } else {
            cameraGLSurfaceView.alpha = 0f
        }
    }

    fun setShotButtonRotation(rotation: Int) {
        // Only ROTATION_90 and ROTATION_270 turn the button. ROTATION_180 and any other value give
        // 0 degrees.
        val degrees = when (rotation) {
            Surface.ROTATION_90 -> 90f
            Surface.ROTATION_270 -> 270f
            else -> 0f
        }
        val params = shotButton.layoutParams as ViewGroup.MarginLayoutParams
        // Clears every margin before the rotation is applied.
        params.setMargins(0, 0, 0, 0)
        shotButton.layoutParams = params
        shotButton.rotation = degrees
    }

    private fun showTimeoutDialog() {
        // Posted to the main handler and wrapped in the permission check, so it can be called from
        // the capture callback. OK reopens the camera and restores the controls.
        mainHandler.post(PermissionChecker.wrap(PermissionChecker.get(activity), Runnable {
            AlertDialog.Builder(getActivity()).withDefaults().setPositiveButton(R.string.dialog_Ok) { dialog: DialogInterface?, which: Int ->
                LiveMakeupCtrl.setActive(false)
                cameraTaskRunner.restartPreview()
                showShotProgress()
            }.setMessage(R.string.camera_take_picture_time_out).show()
        }))
    }

    /**
     * Subclasses IOException so it travels the upload chain's error path, while the subscriber can
     * still pick it out by type.
     */
    internal class PreProcessedImageException(errorMsg: String) : IOException(errorMsg)

    interface CameraCtrlListener {
        fun onFinish()
    }

    /**
     * Gson serializes these private fields by reflection, so the field names are the JSON keys and
     * renaming one changes the output. The defaults give a no-argument constructor.
     */
    @GsonModel
    class ProductsInfo(private val photoURL: List<String> = emptyList(),
                       private val products: List<ProductResponse.ProductItem> = emptyList(),
                       private val misc: ProductResponse.ResponseMisc = ProductResponse.ResponseMisc()) {
        fun toJson(): String = GSON.toJson(this)
    }

    /**
     * Serialized into the activity result by showResult. sessionId defaults to an empty string.
     */
    @GsonModel
    class AiRecommendResult(private val productsInfo: ProductsInfo = ProductsInfo(), private val sessionId: String = "") {
        fun getProductsInfo(): ProductsInfo {
            return productsInfo
        }

        fun toJson(): String = GSON.toJson(this)
    }

    /**
     * A new callback is created each time openCamera runs, with the benchmark preview size. It
     * crops and forwards each NV21 frame and reports each frame's render time.
     */
    private inner class PreviewFrameCallback internal constructor(val previewWidth: Int, val previewHeight: Int) : Camera.PreviewCallback {

        /**
         * True only until the first non-null frame is handled, and it is copied into that frame's
         * firstFrame.
         */
        private var frameBusy: Boolean = true

        /**
         * Whether a layout retry may still be posted for a mismatching frame.
         */
        private var pendingLayout = true

        private val screenRatio: Float

        /**
         * Width over height of the camera frame. 1280x720 gives 1.778.
         */
        private val previewRatio: Float

        private val targetRatio: Float

        /**
         * An open band of ±0.1 around the target. For 1.778 that is (1.678, 1.878).
         */
        private val ratioRange: Range<Float>

        /**
         * The last frame size pushed to the controller and filter. It starts at the preview size,
         * so an uncropped first frame causes no update.
         */
        private var lastWidth: Int = 0

        private var lastHeight: Int = 0

        init {
            this.screenRatio = this.computeScreenRatio()
            this.previewRatio = previewWidth.toFloat() / previewHeight
            this.targetRatio = this.previewRatio
            this.ratioRange = Range.open(targetRatio - .1f, targetRatio + .1f)
            lastWidth = previewWidth
            lastHeight = previewHeight
        }

        private fun computeScreenRatio(): Float {
            val windowSize = Point()
            display.getSize(windowSize)
            // Window height over width. A 1080x2340 window gives 2.167.
            return windowSize.y.toFloat() / windowSize.x
        }

        /**
         * The start time is taken before any work, so the time reported includes cropping and
         * rendering. The output size is read from the GPU renderer on each frame.
         */
        override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
            val processingStartTime = System.currentTimeMillis()
            if (data != null) {
                try {
                    val outputWidth = getCameraView().getGPUImage().getRender().getOutputWidth()
                    val outputHeight = getCameraView().getGPUImage().getRender().getOutputHeight()
                    // The output height and width are passed in that order. A failed check only
                    // schedules a layout retry and drops the frame.
                    if (!isPreviewSizeValid(ratioRange, outputHeight, outputWidth)) {
                        scheduleLayoutRetry()
                        return
                    } else {
                        pendingLayout = true
                    }
                    val frame = processFrame(data, camera, outputWidth, outputHeight)
                    frame.frameListener = object : GPUImageRender.FrameListener<GPUImageRender.FrameData> {
                        override fun onFrameRendered(frameData: GPUImageRender.FrameData) {
                            // Reported only for rendered frames. Discarded frames emit nothing, so
                            // they never reveal the preview.
                            val frameTime = System.currentTimeMillis() - processingStartTime
                            frameTimeSubject.onNext(frameTime)
                        }

                        override fun onFrameDiscarded(frameData: GPUImageRender.FrameData) {
                        }
                    }
                    getMakeupCamKernel().getLiveMakeupCtrl().processFrame(frame)
                } finally {
                    // Runs even if processing throws, so only the first frame is marked as first.
                    frameBusy = false
                }
            }
        }

        /**
         * Posts at most one adjustPreviewLayout to the main thread until a valid frame re-arms it.
         */
        private fun scheduleLayoutRetry() {
            if (this.pendingLayout) {
                this.pendingLayout = false
                mainHandler.post { adjustPreviewLayout(this.previewWidth, this.previewHeight) }
            }
        }

        /**
         * A change in cropped size is pushed to both the controller's preview size and the
         * filter's frame size, once per change.
         */
        private fun processFrame(data: ByteArray, camera: Camera?, outputWidth: Int, outputHeight: Int): LiveMakeupCtrl.PreviewFrame {
            val frame = buildFrameData(data, previewWidth, previewHeight, outputWidth, outputHeight)
            if (frame.width != this.lastWidth || frame.height != this.lastHeight) {
                this.lastWidth = frame.width
                this.lastHeight = frame.height
                if (camera != null) {
                    // The controller gets the new size only when a camera is passed in, but the
                    // filter below is updated either way.
                    makeupCamKernel.getLiveMakeupCtrl().setPreviewSize(camera.Size(this.lastWidth, this.lastHeight))
                }
                makeupCamKernel.getLiveMakeupCtrl().getFilter().setFrameSize(this.lastWidth, this.lastHeight)
            }
            return frame
        }

        private fun buildFrameData(data: ByteArray, frameWidth: Int, frameHeight: Int, viewWidth: Int, viewHeight: Int): LiveMakeupCtrl.PreviewFrame {
            val pf = LiveMakeupCtrl.PreviewFrame()
            pf.data = data
            pf.width = frameWidth
            pf.height = frameHeight
            // Marks whether this is the first frame being handled.
            pf.firstFrame = frameBusy

            val info: Camera.CameraInfo
            try {
                // If the camera info can't be read, the frame goes out uncropped at the full
                // preview size.
                info = CameraUtils.getCameraInfo(getCameraId())
            } catch (e: Exception) {
                Log.e("AiRecommendCameraCtrl", "onApplyOnPreview", e)
                return pf
            }

            val swap: Rotation
            val rotation = rotationDegrees(display.rotation)
            // Works out the rotation between the sensor and the display. Orientation 270 at
            // display rotation 0 gives (360 - 270) % 360 = 90, so ROTATION_90. Orientation 270 at
            // display rotation 90 gives (360 - 0) % 360 = 0, so NORMAL.
            swap = toRotation((360 - (info.orientation + rotation) % 360) % 360)

            var targetWidth = viewWidth
            var targetHeight = viewHeight
            // For NORMAL or 180 the view sides are swapped. For 90 or 270 they stay as passed.
            if (swap != Rotation.ROTATION_270 && swap != Rotation.ROTATION_90) {
                targetWidth = viewHeight
                targetHeight = viewWidth
            }

            // Both ratios compare short side over long side. A 1280x720 frame gives 0.5625, as
            // does a 1080x1920 target, so no crop. A 1080x2160 target gives 0.5 and the frame is
            // cropped.
            val inputViewport = frameHeight.toFloat() / frameWidth
            val outputViewport = targetWidth.toFloat() / targetHeight
            if (inputViewport != outputViewport) {
                val crop = BaseCameraCtrl.getCroppingRect(frameWidth, frameHeight, inputViewport, outputViewport)
                // The same array is reused as the frame data, and the frame size becomes the crop
                // rectangle's size.
                CameraUtils.cropYuv(data, frameWidth, frameHeight, crop)
                pf.data = data
                pf.width = crop.width()
                pf.height = crop.height()
            }
            return pf
        }

        /**
         * Values other than 90, 180 or 270 map to NORMAL.
         */
        private fun toRotation(rotationDegree: Int): Rotation {
            val swap: Rotation
            when (rotationDegree) {
                90 -> swap = Rotation.ROTATION_90
                180 -> swap = Rotation.ROTATION_180
                270 -> swap = Rotation.ROTATION_270
                else -> swap = Rotation.NORMAL
            }
            return swap
        }

        private fun rotationDegrees(rotation: Int): Int {
            val rotationDegrees: Int
            // Turns the Surface rotation constant into degrees, and an unknown value counts as 0.
            when (rotation) {
                Surface.ROTATION_0 -> rotationDegrees = 0
                Surface.ROTATION_90 -> rotationDegrees = 90
                Surface.ROTATION_180 -> rotationDegrees = 180
                Surface.ROTATION_270 -> rotationDegrees = 270
                else -> rotationDegrees = 0
            }
            return rotationDegrees
        }
    }

    private inner class BenchmarkResultHandler : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            return false
        }
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        // Pressed state is cleared before the buttons are disabled, so a held button isn't left
        // drawn pressed.
        val realTime = ViewGroupHelper.of(shotButton, backButton)
        if (!enabled) {
            realTime.setPressed(false)
        }
        realTime.setEnabled(enabled)
    }

    private fun registerScreenReceiver() {
        // Screen on/off broadcasts are delivered only to receivers registered at runtime, which is
        // why this is done in code.
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_SCREEN_ON)
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        intentFilter.addAction(Intent.ACTION_CAMERA_BUTTON)
        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (Intent.ACTION_SCREEN_OFF == intent.action) {
                    screenOn.set(false)
                } else if (Intent.ACTION_SCREEN_ON == intent.action) {
                    // Screen-on also marks the surface available, since the surface may not be
                    // recreated when the screen comes back.
                    screenOn.set(true)
                    surfaceAvailable.set(true)
                } else if (Intent.ACTION_CAMERA_BUTTON == intent.action) {
                    // A camera-button broadcast starts a capture the same way the shot button
                    // does, but without the dialog chain.
                    getShotFuture()
                }
                Log.e("isScreenOn", screenOn.get().toString())
            }
        }
        activity.registerReceiver(screenReceiver, intentFilter)
    }

    private fun updateWatermark() {
        // Shows the brand image when it is enabled and has a URI, the default watermark when it is
        // enabled without one, and neither when it is disabled.
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isBrandWatermarkEnabled()) {
            val brandUri = QuickLaunchPreferenceHelper.QuickLaunchDefaults.getBrandWatermarkUri()
            if (!TextUtils.isEmpty(brandUri)) {
                brandWatermark.setImageURI(Uri.parse(brandUri))
                brandWatermark.visibility = View.VISIBLE
                defaultWatermark.visibility = View.GONE
            } else {
                brandWatermark.visibility = View.GONE
                defaultWatermark.visibility = View.VISIBLE
            }
        } else {
            brandWatermark.visibility = View.GONE
            defaultWatermark.visibility = View.GONE
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        Log.d("AiRecommendCameraCtrl", "surfaceCreated")
        // When the screen is off or the activity is in the background, the surface is not marked
        // here, and resume starts the preview later.
        if (screenOn.get() && foreground.get()) {
            surfaceAvailable.set(true)
            cameraTaskRunner.startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        Log.d("AiRecommendCameraCtrl", "surfaceChanged")
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        Log.d("AiRecommendCameraCtrl", "surfaceDestroyed")
        // The flag is cleared first so a queued openCamera won't reopen on a dead surface, and the
        // preview is hidden until the next first frame.
        surfaceAvailable.set(false)
        cameraTaskRunner.stopPreview()
        setPreviewAlpha(false)
    }

    private fun reopenCamera() {
        // Must run on the camera executor. The buttons are disabled on the UI thread, and
        // setupCameraParameters enables them again once openCamera succeeds.
        ThreadAssert.ensureNotMainThread()
        Log.e("AiRecommendCameraCtrl", "reopenCamera")
        activity.runOnUiThread { setButtonsEnabled(false) }
        stopCamera()
        val liveMakeupCtrl = getMakeupCamKernel().getLiveMakeupCtrl()
        // Live rendering is paused between the close and the reopen.
        liveMakeupCtrl?.pause()
        openCamera()
    }

    private class CameraBusyException : RuntimeException("Camera is busy.")

    /**
     * Synchronized with stopCamera, so an open and a close on this instance can't overlap. It does
     * nothing unless the camera is enabled, closed and all three readiness flags are true.
     */
    @Synchronized
    private fun openCamera() {
        ThreadAssert.ensureNotMainThread()
        if (!cameraEnabled) {
            return
        }
        val ready = surfaceAvailable.get() && screenOn.get() && foreground.get()
        if (camera == null && ready) {
            try {
                setCameraIdFromFacing(1)
                try {
                    // If opening fails, a permission warning is shown and the screen finishes.
                    camera = Camera.open(cameraId)
                } catch (e: Exception) {
                    if (camera != null) {
                        try {
                            camera?.release()
                        } catch (e2: Exception) {
                            // ignore
                        }
                    }

                    camera = null
                    if (!PackageUtils.isInstalled(Globals.getInstance(), "com.huawei.pmplus") && !PackageUtils.isInstalled(Globals.getInstance(), "com.lbe.security.miui") && !"Xiaomi".equals(Build.MANUFACTURER, ignoreCase = true) && !"HUAWEI".equals(Build.MANUFACTURER, ignoreCase = true)) {
                        ToastUtils.show(R.string.camera_permission_warning_message)
                    } else {
                        ToastUtils.show(R.string.camera_permission_warning_message)
                    }
                    finishCapture(true)
                    return
                }
                // A newly opened camera allows the next capture.
                shotInProgress = false
                // Must run before benchmarkResult is read below, because it assigns that field and
                // applies the preview size, format and focus.
                chooseBestPreviewSize()
                val params = camera?.getParameters()
                // The parameters are read back, the display orientation is set and the parameters
                // are written again.
                setCameraDisplayOrientation()
                camera?.setParameters(params)
                val requestedWidth = benchmarkResult.previewSize.width
                val requestedHeight = benchmarkResult.previewSize.height
                // Frames arrive at the benchmark size chosen above.
                camera?.setPreviewCallback(PreviewFrameCallback(requestedWidth, requestedHeight))
                getMakeupCamKernel().getLiveMakeupCtrl().setCamera(camera, cameraId)
                // Rendering starts on the kernel's queue. Camera preview itself starts later, from
                // the main-thread task posted next.
                startPreviewAsync()
                setupCameraParameters(requestedWidth, requestedHeight)
            } catch (e3: Exception) {
                // Any failure while setting up releases the camera, shows a toast and finishes the
                // screen on the UI thread.
                if (camera != null) {
                    camera?.release()
                    camera = null
                }
                activity.runOnUiThread {
                    ToastUtils.Builder()
                            .longDuration()
                            .setText(ResourceUtils.getString(R.string.launcherNoCameraAvailable))
                            .show()
                    finishCapture(true)
                }
            }
            return
        }
        /**
         * When the camera is already open this only re-enables the buttons. When it is closed and
         * not ready, nothing happens.
         */
        if (camera != null) {
            activity.runOnUiThread { setButtonsEnabled(true) }
        }
    }

    @Synchronized
    fun stopCamera() {
        // Does nothing while the camera is closed.
        if (this.camera == null) {
            return
        }
        Log.e("AiRecommendCameraCtrl", "stopCamera")
        // Teardown order: drop the frame rate listener, stop rendering, stop the preview, notify
        // the controller, then release. Errors from stopPreview and release are logged, and the
        // field is still set to null.
        this.cameraGLSurfaceView.setRenderFrameRateListener(null)
        this.makeupCamKernel.getLiveMakeupCtrl().stopRendering()
        try {
            this.camera?.stopPreview()
        } catch (e2: Exception) {
            Log.e("AiRecommendCameraCtrl", "stopCamera", e2)
        }

        this.getMakeupCamKernel().getLiveMakeupCtrl().onCameraReleased()
        try {
            this.camera?.release()
        } catch (e2: Exception) {
            Log.e("AiRecommendCameraCtrl", "stopCamera", e2)
        }

        this.camera = null
    }

    /**
     * Picks the preview size from the stored benchmark and applies it to the open camera. It must
     * be called only while camera is non-null, because of the !! below.
     */
    private fun chooseBestPreviewSize(): Camera.Size {
        val parameters = camera?.getParameters()
        val supportedPreviewSizes = parameters?.getSupportedPreviewSizes()
        val ratio: AspectRatio
        var ratioDetected = false
        val deviceModel = QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getPreviewSize()
        if (deviceModel.width > 0 && deviceModel.height > 0) {
            // A stored size that matches 16:9 picks 16:9, and any other positive size picks 4:3.
            // With no stored size the ratio-free overload is used below.
            ratio = if (AspectRatio.RATIO_16_TO_9.matches(deviceModel.width, deviceModel.height)) AspectRatio.RATIO_16_TO_9 else AspectRatio.RATIO_4_TO_3
            ratioDetected = true
        } else {
            ratio = AspectRatio.RATIO_16_TO_9
        }
        val minRatio = QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getGpuBenchmark()
        val packet = QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.getPreviewSize()
        // The stored preview area is the benchmark area. 1280x720 gives 921600.
        val benchmarkArea = (packet.width * packet.height).toFloat()
        val result: LiveMakeupBenchmark.LiveBenchmarkResult
        result = if (ratioDetected) {
            LiveMakeupBenchmark.GetOptimalPreviewSize(ratio, supportedPreviewSizes, minRatio, benchmarkArea, getBenchmarkThreshold())
        } else {
            LiveMakeupBenchmark.GetOptimalPreviewSize(supportedPreviewSizes, minRatio, benchmarkArea, getBenchmarkThreshold())
        }
        benchmarkResult = result
        val w = benchmarkResult.previewSize.width
        val h = benchmarkResult.previewSize.height
        val newSize = camera!!.Size(w, h)
        if (parameters != null) {
            //Inform LiveMakeupCtrl the (possibly) new preview frame size here
            makeupCamKernel.getLiveMakeupCtrl().getFilter().setFrameSize(newSize.width, newSize.height)

            parameters.setPreviewSize(newSize.width, newSize.height)
            parameters.setPreviewFormat(ImageFormat.NV21)
            // The picture size is set only when a supported size exactly matches the preview size.
            // Otherwise the camera default is kept.
            val pvs = parameters.getSupportedPictureSizes()
            for (size in pvs) {
                if (size.width == newSize.width && size.height == newSize.height) {
                    parameters.setPictureSize(newSize.width, newSize.height)
                }
            }
            val filters = parameters.getSupportedFocusModes()
            // AUTO focus is preferred, then CONTINUOUS_PICTURE. If neither is supported the focus
            // mode is left as it is.
            if (filters.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)
            } else if (filters.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
            }

            camera?.setParameters(parameters)
        }
        // The controller gets the new size even when the parameters could not be read.
        getMakeupCamKernel().getLiveMakeupCtrl().setPreviewSize(newSize)

        // check preview size or fps
        if (benchmarkResult.previewSize.width == 640 && benchmarkResult.previewSize.height == 480) {
            fallbackPreview = true
        } else {
            fallbackPreview = benchmarkResult.fps < 0
        }

        return newSize
    }

    private fun setCameraDisplayOrientation() {
        val rotation = display.getRotation()
        // The angle for the current display rotation and camera comes from CameraUtils.
        val result = CameraUtils.getDisplayOrientation(rotation, cameraId)

        camera?.setDisplayOrientation(result)
    }

    private fun startPreviewAsync() {
        // Queued through the kernel's queueEvent rather than called on the camera executor.
        makeupCamKernel.queueEvent(Runnable { getMakeupCamKernel().getLiveMakeupCtrl().startRendering() })
    }

    private fun setupCameraParameters(width: Int, height: Int) {
        // Runs on the main thread after the camera opens: it lays out, enables the buttons, arms
        // the first-frame reveal, then starts the camera preview on the executor. Any exception is
        // logged and the rest of the sequence is skipped.
        mainHandler.post(object : Runnable {
            override fun run() {
                try {
                    adjustPreviewLayout(width, height)
                    setButtonsEnabled(true)
                    waitForFirstFrame()
                    togglePreviewAlpha()
                    cameraTaskRunner.startCameraPreview()
                } catch (e: Exception) {
                    Log.e("AiRecommendCameraCtrl", "setupCameraParameters error: ", e)
                }
            }

            private fun waitForFirstFrame() {
                // Waits for both the first rendered frame and a layout signal or timeout, then
                // takes one pair. doFinally reveals the preview and closes the session holder, and
                // errors are dropped.
                shotDisposable = Observable.zip(frameTimeSubject, firstLayoutOrTimeout(), BiFunction<Long, Any, Any> { frameTime, _ -> frameTime })
                        .take(1)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally {
                            setPreviewAlpha(true)
                            getSessionHolder().close()
                        }
                        .subscribe(Functions.emptyConsumer<Any>(), Functions.emptyConsumer<Throwable>())
            }

            private fun firstLayoutOrTimeout(): ObservableSource<Any> {
                // Whichever emits first wins: the first layout signal or a 5-second timer.
                return Observable.ambArray<Any>(Observable.timer(5L, TimeUnit.SECONDS), layoutSubject)
            }

            private fun togglePreviewAlpha() {
                setPreviewAlpha(true)
                setPreviewAlpha(false)
            }
        })
    }

    //Resize camera view to keep aspect ratio
    private fun adjustPreviewLayout(width: Int, height: Int) {
        // Example: a 1280x720 preview becomes targetWidth 720 and targetHeight 1280. In a
        // 1080-wide parent that gives scaledHeight 1280*1080/720 = 1920, with integer division.
        val parent = cameraArea.getParent() as ViewGroup
        val w = parent.width
        val h = parent.height.also { previewHeight = it }
        val targetHeight: Int
        val targetWidth: Int
        if (width > height) {
            targetHeight = width
            targetWidth = height
        } else {
            targetHeight = height
            targetWidth = width
        }
        val scaledHeight = targetHeight * w / targetWidth
        val rect = BaseCameraCtrl.getPaddingRect(targetWidth, targetHeight, w, h, scaledHeight, scaledHeight)
        applyPadding(cameraArea, rect)
        // The one-shot listener removes itself on the first layout change and then signals
        // layoutSubject, which waitForFirstFrame is waiting on.
        cameraGLSurfaceView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                v.removeOnLayoutChangeListener(this)
                layoutSubject.onNext(this)
            }
        })
        cameraGLSurfaceView.requestLayout()
    }

    private fun applyPadding(view: View, padding: Rect) {
        view.setPadding(0, 0, 0, 0)
    }

    fun onFrameSkipped() {}

    fun setCameraIdFromFacing(facing: Int) {
        // Maps a facing value to a camera id through CameraUtils, and openCamera passes 1.
        cameraId = CameraUtils.getCameraId(facing)
    }

    fun hasCameraPermissions(): Boolean {
        // True only when every permission in getRequiredPermissions is granted.
        return PermissionUtils.hasPermissions(activity, getRequiredPermissions())
    }

    fun loadBenchmarkSettings() {
        // Nothing is loaded without camera permission. A low-end device only refreshes its
        // capability flags.
        if (!hasCameraPermissions()) {
            return
        } else if (DeviceCapability2.getLowEndFlag()) {
            DeviceCapability2.refresh()
            return
        }
        // Without a cloud result, the stored benchmark is left untouched.
        val cloudResult = CloudBenchmarkUnit.getResult2() ?: return
        QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setCloudBenchmarkInfo(cloudResult.source)
        val cloudBenchmarkResult = cloudResult.model
        val previewSize = FrameSize(cloudBenchmarkResult.res_width, cloudBenchmarkResult.res_height)
        val area = (previewSize.width * previewSize.height).toFloat()
        // Type 1 feeds the front level and type 0 the back level, both from the cloud fps and the
        // preview area.
        val cpuResult = CameraUtils.createBenchmarkResult(1, cloudBenchmarkResult.fps, area)
        val gpuResult = CameraUtils.createBenchmarkResult(0, cloudBenchmarkResult.fps, area)
        saveBenchmarkResult(GpuBenchmarkActivity.BenchmarkResult.Builder()
                .setFrameSize(previewSize)
                .setCpuFps(cloudBenchmarkResult.cpu_fps)
                .setGpuFps(cloudBenchmarkResult.fps)
                .setFrontLevel(CameraUtils.toBenchmarkLevel(cpuResult))
                .setBackLevel(CameraUtils.toBenchmarkLevel(gpuResult))
                .build())
        // The stored preview size is what chooseBestPreviewSize reads when the camera next opens.
        QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setPreviewSize(previewSize)
        QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.markBenchmarkDone()
    }

    fun finishCapture(takePhoto: Boolean) {
        // Leaving through back, cancel or failure stops the stopwatch. showResult passes false so
        // a successful run doesn't stop it.
        if (takePhoto) {
            ConsultationModeUnit.stopWatch.stop()
        }
        cameraCtrlListener.onFinish()
    }

    private fun getShotFuture(): ListenableFuture<LiveMakeupCtrl.CaptureResult> {
        // Outcomes: a closed camera fails with IllegalStateException, a busy controller or a
        // capture in progress fails with CameraBusyException, and otherwise the capture is created
        // on the kernel executor.
        return if (camera != null) {
            if (LiveMakeupCtrl.canCapture(false, true) && !shotInProgress) {
                shotInProgress = true
                val result = SettableFuture.create<LiveMakeupCtrl.CaptureResult>()
                // The buttons stay disabled until the camera is reopened or createCaptureFuture
                // finds it not ready.
                setButtonsEnabled(false)
                // setFuture forwards the inner future's result, failure or cancellation to the
                // returned future.
                MakeupCamKernel.executor.execute { result.setFuture(createCaptureFuture()) }
                result
            } else {
                Futures.immediateFailedFuture<LiveMakeupCtrl.CaptureResult>(CameraBusyException())
            }
        } else {
            Futures.immediateFailedFuture<LiveMakeupCtrl.CaptureResult>(IllegalStateException("Camera is closed."))
        }
    }

    private fun createCaptureFuture(): ListenableFuture<LiveMakeupCtrl.CaptureResult> {
        // Before the first valid output size, the capture is cancelled and the buttons are
        // re-enabled on the main thread.
        if (!cameraReady) {
            mainHandler.post { setButtonsEnabled(true) }
            return Futures.immediateCancelledFuture<LiveMakeupCtrl.CaptureResult>()
        }
        val result = SettableFuture.create<LiveMakeupCtrl.CaptureResult>()
        val options = CaptureOptions.Builder().setHighQuality(true).build()
        getMakeupCamKernel().getLiveMakeupCtrl().capture(object : LiveMakeupCtrl.CaptureListener {
            override fun onCaptured(captureResult: LiveMakeupCtrl.CaptureResult) {
                result.set(captureResult)
            }

            override fun onShutter() {
                // The camera is closed at the shutter, so every later path must reopen it through
                // restartPreview.
                cameraTaskRunner.stopPreview()
            }
        }, options)
        return result
    }

    /**
     * Runs every camera task on one shared camera executor. It holds the controller weakly, so
     * queued tasks don't keep it alive, and a task skips its work once the controller is gone.
     */
    private class CameraTaskRunner(cameraCtrl: AiRecommendCameraCtrl) {

        private val executor: Executor

        private val cameraCtrlRef: Reference<AiRecommendCameraCtrl>

        init {
            executor = MakeupCamKernel.cameraExecutor
            cameraCtrlRef = WeakReference<AiRecommendCameraCtrl>(cameraCtrl)
        }

        fun startCameraPreview() {
            // If startPreview throws, the camera is released and cleared. setPreviewState(1) is
            // still called afterwards.
            executor.execute {
                val cameraCtrl = cameraCtrlRef.get()
                if (cameraCtrl != null && cameraCtrl.camera != null) {
                    try {
                        cameraCtrl.camera?.startPreview()
                    } catch (e: Exception) {
                        try {
                            cameraCtrl.camera?.release()
                        } catch (e2: Exception) {
                            // ignore
                        }
                        cameraCtrl.camera = null
                    }
                    cameraCtrl.makeupCamKernel.getLiveMakeupCtrl().setPreviewState(1)
                }
            }
        }

        fun startPreview() {
            val cameraCtrl = cameraCtrlRef.get()
            if (cameraCtrl != null) {
                // The buttons are disabled on the calling thread before the open is queued.
                cameraCtrl.setButtonsEnabled(false)
                executor.execute { cameraCtrl.openCamera() }
            }
        }

        fun restartPreview() {
            val cameraCtrl = cameraCtrlRef.get()
            if (cameraCtrl != null) {
                executor.execute { cameraCtrl.reopenCamera() }
            }
        }

        fun stopPreview() {
            val cameraCtrl = cameraCtrlRef.get()
            if (cameraCtrl != null) {
                executor.execute { cameraCtrl.stopCamera() }
            }
        }
    }

    fun getActivity(): FragmentActivity {
        return activity
    }

    fun <V : View> findView(id: Int): V {
        // The cast is unchecked, so a view of the wrong type throws ClassCastException where the
        // caller uses it.
        return rootView.findViewById<View>(id) as V
    }

    fun getCameraView(): GPUImageCameraView {
        return cameraGLSurfaceView
    }

    fun getSessionHolder(): Session.SessionHolder {
        return sessionHolder
    }

    fun getCameraId(): Int {
        return cameraId
    }

    private fun prefetchConfig() {
        // Errors are only logged, and the host owns the subscription.
        baseSupport.addDisposable(NetworkApi.FetchConfigTask().fetch()
                .subscribeOn(Schedulers.io()).subscribe(Functions.emptyConsumer<Any>(), RxUtils.ERROR_LOGGER))
    }

    fun handleBackPressed(): Boolean {
        // Always finishes the screen and returns false.
        finishCapture(true)
        return false
    }

    fun resume() {
        Log.e("AiRecommendCameraCtrl", "Resume")
        // Live makeup is turned off and the buttons are disabled until openCamera enables them.
        LiveMakeupCtrl.setActive(false)
        setButtonsEnabled(false)
        screenOn.set(true)
        foreground.set(true)
        getMakeupCamKernel().getLiveMakeupCtrl().resume()
        // A surface that survived pause won't call surfaceCreated again, so it is marked available
        // here.
        if (cameraGLSurfaceView.getHolder().getSurface()?.isValid == true) {
            surfaceAvailable.set(true)
        }
        if (surfaceAvailable.get()) {
            cameraTaskRunner.startPreview()
        } else {
            // With no surface yet, the preview is hidden and visibility is cycled. surfaceCreated
            // then starts the preview once the surface exists.
            setPreviewAlpha(false)
            cameraGLSurfaceView.visibility = View.INVISIBLE
            cameraGLSurfaceView.visibility = View.VISIBLE
        }

        setShotButtonRotation(0)
        // Starts the idle timer at once, so config is prefetched now and then every minute.
        idleTimer.schedule(0L)
    }

    fun pause() {
        Log.d("AiRecommendCameraCtrl", "Pause")
        // The stop is queued before the flags are cleared. After that, surfaceCreated won't reopen
        // the camera until resume.
        cameraTaskRunner.stopPreview()
        screenOn.set(false)
        foreground.set(false)
        surfaceAvailable.set(false)
        setPreviewAlpha(false)
        getMakeupCamKernel().getLiveMakeupCtrl().pause()
        getMakeupCamKernel().getLiveMakeupCtrl().stop()
        // Ends any pending wait for the first frame.
        shotDisposable.dispose()
    }

    fun stop() {
        Log.d("AiRecommendCameraCtrl", "Stop")
    }

    fun destroy() {
        Log.d("AiRecommendCameraCtrl", "Destroy")
        // The idle timer is cancelled and the receiver removed before the kernel and session are
        // released.
        idleTimer.cancel()
        activity.unregisterReceiver(screenReceiver)
        getMakeupCamKernel().getLiveMakeupCtrl().release()
        sessionHolder.close()
    }

    /**
     * Reschedules prefetchConfig every periodMs while enabled. While paused, schedule does
     * nothing, but an already posted task is not removed.
     */
    private inner class IdleTimer(enabled: Boolean = true) {

        private var task: Runnable = Runnables.doNothing()

        private var enabled: Boolean = false

        private var paused: Boolean = false

        /**
         * 60000 ms between prefetches.
         */
        private val periodMs = TimeUnit.MINUTES.toMillis(1)

        init {
            this.enabled = enabled
        }

        fun schedule(delayMs: Long) {
            if (!paused) {
                // Only one task is pending at a time, because the previous one is removed first.
                cancel()
                task = Runnable {
                    if (this.enabled) {
                        prefetchConfig()
                        this.schedule(this.periodMs)
                    }
                }
                Globals.postDelayed(task, delayMs)
            }
        }

        fun cancel() {
            // Removes only the most recently scheduled task.
            Globals.removeCallbacks(task)
        }

        fun setPaused(paused: Boolean) {
            // Unpausing does not reschedule, so the caller must call schedule, as processShot's
            // doFinally does.
            this.paused = paused
        }

        fun disable() {
            // Cancels and pauses. processShot calls this while the upload runs.
            cancel()
            this.paused = true
        }
    }

    fun getMakeupCamKernel(): MakeupCamKernel {
        return makeupCamKernel
    }

    private fun getBenchmarkThreshold(): Float {
        // Passed to both GetOptimalPreviewSize overloads.
        return 15f
    }

    private fun isPreviewSizeValid(range: Range<Float>, width: Int, height: Int): Boolean {
        return true
    }

    /**
     * Static helpers for the controller and its shot pipeline, plus the shared Gson instance.
     */
    companion object ShotHelper {

        /** Opens the controller's camera; runs on the camera thread. */
        @JvmStatic
        internal fun openCamera(ctrl: AiRecommendCameraCtrl) {
            ctrl.openCamera()
        }

        /** Closes and opens the controller's camera again; runs on the camera thread. */
        @JvmStatic
        internal fun restartCamera(ctrl: AiRecommendCameraCtrl) {
            ctrl.reopenCamera()
        }

        @JvmStatic
        internal fun getMainHandler(ctrl: AiRecommendCameraCtrl): Handler {
            // Exposes the main-thread handler that the controller posts its UI work to.
            return ctrl.mainHandler
        }

        /**
         * Shared by both toJson methods.
         */
        private val GSON = GsonBuilder().create()

        internal fun cropFaceFromResult(result: LiveMakeupCtrl.CaptureResult?): Bitmap? {
            //Check if there is at least one face
            if (result != null && result.isFaceDetected) {
                // Only the first detected face is used. The empty Rect given to or() is a
                // fallback, and an empty rect makes cropToRect return null.
                val f = result.faceDataList[0]
                val highQualityBitmap = result.originalResultImage
                return cropToRect(highQualityBitmap, f.getFaceRect().or(Rect()))
            }
            return null
        }

        private fun cropToRect(bitmap: Bitmap, targetBound: Rect?): Bitmap? {
            // A null or empty bound gives null, which processShot treats as no face.
            if (targetBound == null || targetBound.isEmpty) return null

            // The face box is widened by 15%, drawn into a canvas whose longer side is 512 with
            // bitmap filtering, then recompressed.
            val newBound = expandRect(bitmap.width, bitmap.height, targetBound)
            val newSize = computeScaledSize(newBound)
            val output = Bitmap.createBitmap(newSize.width(), newSize.height(), bitmap.config)
            val c = Canvas(output)
            val p = Paint(Paint.FILTER_BITMAP_FLAG)
            c.drawBitmap(bitmap, newBound, newSize, p)
            return recompressJpeg(output)
        }

        private fun computeScaledSize(bound: Rect): Rect {
            val w: Int
            val h: Int
            val bw = bound.width()
            val bh = bound.height()
            // The longer side becomes 512 and the other is scaled and rounded up. 400x300 gives
            // 512x384, and a square goes to the else branch as 512x512.
            if (bw > bh) {
                w = 512
                h = ceil(512.toDouble() / bw * bh).toInt()
            } else {
                h = 512
                w = ceil(512.toDouble() / bh * bw).toInt()
            }
            return Rect(0, 0, w, h)
        }


        private fun expandRect(maxWidth: Int, maxHeight: Int, targetBound: Rect): Rect {
            //Expand target bound
            val tw = targetBound.width()
            // Example: rect (100,100,300,400) in a 1000x1000 bitmap gives 230x345, so 15 and 22.5
            // are added per side, giving (85,77,315,422). Each edge is clamped to the bitmap.
            val th = targetBound.height()
            val ntw = maxWidth.coerceAtMost(tw + (targetBound.width() * 0.15f).toInt())
            val nth = maxHeight.coerceAtMost(th + (targetBound.height() * 0.15f).toInt())
            val dtw = (ntw - tw) * 0.5f
            val dth = (nth - th) * 0.5f
            var expandLeft = (targetBound.left - dtw).toInt()
            if (expandLeft < 0) expandLeft = 0
            var expandRight = (targetBound.right + dtw).toInt()
            if (expandRight > maxWidth) expandRight = maxWidth
            var expandTop = (targetBound.top - dth).toInt()
            if (expandTop < 0) expandTop = 0
            var expandBottom = (targetBound.bottom + dth).toInt()
            if (expandBottom > maxHeight) expandBottom = maxHeight

            return Rect(expandLeft, expandTop, expandRight, expandBottom)
        }

        private fun recompressJpeg(bitmap: Bitmap): Bitmap {
            val byteArrayOutputStream = ByteArrayOutputStream()

            // JPEG quality 85. The input bitmap is recycled, and the decoded copy carries the
            // compression.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream)
            bitmap.recycle()

            val data = byteArrayOutputStream.toByteArray()
            return BitmapFactory.decodeByteArray(data, 0, data.size)
        }

        fun saveBenchmarkResult(benchmarkResult: GpuBenchmarkActivity.BenchmarkResult) {
            // Stores the frame size and both fps values and the two camera levels, then refreshes
            // the device capability flags.
            QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setBenchmark(benchmarkResult.frameSize, benchmarkResult.cpuFps, benchmarkResult.gpuFps)
            QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setFrontCameraBenchmark(benchmarkResult.frontLevel)
            QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.setBackCameraBenchmark(benchmarkResult.backLevel)
            DeviceCapability2.refresh()
        }

        fun getRequiredPermissions(): Collection<String> {
            // Camera and external storage write, both checked by hasCameraPermissions.
            val permissions = ArrayList<String>()
            permissions.add(Manifest.permission.CAMERA)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return permissions
        }

        internal fun scaleResultBitmap(captureResult: LiveMakeupCtrl.CaptureResult): Bitmap {
            val bitmap = captureResult.originalResultImage

            val width: Int
            val height: Int
            // If both sides are at most 1024 the image is copied unscaled. Otherwise the longer
            // side becomes 1024: 3000x4000 gives 768x1024, and 4032x3024 gives 1024x768.
            if (bitmap.width <= 1024 && bitmap.height <= 1024) {
                return Bitmap.createBitmap(bitmap)
            }
            if (bitmap.width >= bitmap.height) {
                width = 1024
                height = (1024 * (bitmap.height.toFloat() / bitmap.width)).roundToInt()
            } else {
                width = (1024 * (bitmap.width.toFloat() / bitmap.height)).roundToInt()
                height = 1024
            }
            return Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
    }
}
