package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.FragmentActivity
import android.view.SurfaceHolder
import android.view.View
import com.cyberlink.clgpuimage.GPUImage
import com.pf.common.permission.PermissionUtils
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.GPUImageCameraView
import com.pf.makeupcam.camera.LiveMakeupCtrl
import com.pf.makeupcam.camera.MakeupCamKernel
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.atomic.AtomicBoolean
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.PhotoEditorHost
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.render.RenderSettings
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session

/**
 * Camera of the AI beauty advisor: it shows the front camera with live makeup and takes the photo
 * that the advisor analyses. The preview stays hidden until the first frame and the view layout
 * are ready, so the user never sees a half set up camera.
 */
class AiBaCameraCtrl(private val activity: FragmentActivity,
                     private val host: PhotoEditorHost,
                     private val rootView: View,
                     private val cameraView: GPUImageCameraView,
                     private val shotButton: View?,
                     private val listener: Listener) : SurfaceHolder.Callback {

    /** Hears about the photo taken for the advisor. */
    interface Listener {
        fun onPhotoTaken(photo: Bitmap)

        fun onShotFailed()
    }

    /** Measures how long the camera takes from setup to the first frame. */
    class FrameTimer {
        /**
         * Written and read on different threads, so each thread sees the latest start.
         */
        @Volatile
        private var startMs = 0L

        fun start() {
            startMs = SystemClock.elapsedRealtime()
        }

        /** Milliseconds since start(), or 0 when it has not started. */
        fun elapsedMs(): Long = if (startMs == 0L) 0L else SystemClock.elapsedRealtime() - startMs
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val kernel = MakeupCamKernel(cameraView, RenderSettings.getDefault(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER)
    /**
     * These flags are shared between the main thread and the camera thread.
     */
    private val resumed = AtomicBoolean()
    private val surfaceReady = AtomicBoolean()
    private val cameraOpen = AtomicBoolean()
    private val frameTimer = FrameTimer()

    /** Emits once the camera delivers frames. */
    private val frameSource = BehaviorSubject.create<Any>()

    /** Emits each time the camera view has been laid out. */
    private val cameraViewLaidOut = BehaviorSubject.create<Any>()

    /** Busy session covering the screen while the camera is set up or a photo is processed. */
    val sessionHolder = Session.SessionHolder()

    private var shotDisposable: Disposable? = null
    private var previewWidth = 0
    private var previewHeight = 0

    private val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        cameraViewLaidOut.onNext(Unit)
    }

    fun initialize() {
        cameraView.addOnLayoutChangeListener(layoutListener)
        shotButton?.setOnClickListener { takePhoto() }
        // The shot button and the preview stay off until the setup turns them on.
        setButtonsEnabled(false)
        setPreviewAlpha(false)
    }

    fun canResume(): Boolean = PermissionUtils.hasPermissions(activity, CameraCtrl.getRequiredPermissions())

    fun onResume() {
        resumed.set(true)
        // Queued on the camera thread before any starter that openCamera adds.
        MakeupCamKernel.CAMERA_EXECUTOR.execute(AiBaCameraCtrlUpdateTask(this))
        openCamera()
    }

    fun onPause() {
        resumed.set(false)
        // Cancels the shot subscription kept by setShotDisposable, so no result reaches a paused
        // screen.
        shotDisposable?.dispose()
        shotDisposable = null
        sessionHolder.close()
        setButtonsEnabled(false)
        MakeupCamKernel.CAMERA_EXECUTOR.execute(AiBaCameraCtrlPostReset(this))
    }

    fun onDestroy() {
        cameraView.removeOnLayoutChangeListener(layoutListener)
        // Drops posted button and alpha changes, so none runs after destroy.
        mainHandler.removeCallbacksAndMessages(null)
        kernel.getLiveMakeupCtrl().release()
    }

    /** Opens the camera on the camera thread when resumed, with a surface and with permissions. */
    fun openCamera() {
        // Needs all four: resumed, a surface, the camera permissions and no open camera. onResume
        // and surfaceCreated both call this, so whichever comes last opens it.
        if (!resumed.get() || !surfaceReady.get() || !canResume() || cameraOpen.get()) {
            return
        }
        // A leftover session is closed first, so only one busy session covers the screen.
        sessionHolder.close()
        sessionHolder.setSession(host.openSession(0L, 0))
        MakeupCamKernel.CAMERA_EXECUTOR.execute(AiBaCameraCtrlStarter(this))
    }

    /** Reapplies the live filter, for example after the settings changed while paused. */
    fun refreshFilters() {
        kernel.getLiveMakeupCtrl().refresh()
    }

    fun getFrameTimeMs(): Long = frameTimer.elapsedMs()

    private fun takePhoto() {
        // Ignored before the camera opens and after it is released.
        if (!cameraOpen.get()) {
            return
        }
        // Off until the capture result comes back, so a second shot cannot start meanwhile.
        setButtonsEnabled(false)
        kernel.getLiveMakeupCtrl().takePicture(object : LiveMakeupCtrl.CaptureCallback {
            override fun onCaptured(result: LiveMakeupCtrl.CaptureResult) {
                // The capture callback is not assumed to be on the main thread; the button and the
                // listener are updated there.
                mainHandler.post {
                    setButtonsEnabled(true)
                    val photo = result.bitmap
                    if (result.success && photo != null) {
                        listener.onPhotoTaken(photo)
                    } else {
                        listener.onShotFailed()
                    }
                }
            }
        }, false, false)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady.set(true)
        openCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // A surface size change counts as a new layout for the setup.
        cameraViewLaidOut.onNext(Unit)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady.set(false)
        // Without a surface the camera cannot draw, so it is released on the camera thread.
        MakeupCamKernel.CAMERA_EXECUTOR.execute(AiBaCameraCtrlPostReset(this))
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        mainHandler.post { shotButton?.isEnabled = enabled }
    }

    private fun setPreviewAlpha(visible: Boolean) {
        mainHandler.post { cameraView.alpha = if (visible) 1f else 0f }
    }

    companion object {
        private const val TAG = "AiBaCameraCtrl"

        /** Opens the front camera through live makeup, then sets it up; runs on the camera thread. */
        @JvmStatic
        internal fun startPreview(ctrl: AiBaCameraCtrl) {
            // getAndSet lets only one of several queued starters open the camera;
            // releaseCameraResources clears the flag.
            if (ctrl.cameraOpen.getAndSet(true)) {
                return
            }
            val liveMakeupCtrl = ctrl.kernel.getLiveMakeupCtrl()
            liveMakeupCtrl.setMirrorEnabled(true)
            liveMakeupCtrl.setCamera(null, 1)
            // The setup runs right here with the view's current size, before the first frame is
            // signalled.
            AiBaCameraCtrlSetupTask(ctrl, ctrl.cameraView.width, ctrl.cameraView.height).run()
            // Frames flow once the setup has run; the first one lets the setup show the preview.
            ctrl.frameSource.onNext(Unit)
        }

        /** Starts the frames again after a pause of the live makeup. */
        @JvmStatic
        internal fun resumePreview(ctrl: AiBaCameraCtrl) {
            ctrl.kernel.getLiveMakeupCtrl().resume()
        }

        /** Keeps the preview size and starts the frames; the first frame releases the setup. */
        @JvmStatic
        internal fun setupCameraParameters(ctrl: AiBaCameraCtrl, width: Int, height: Int) {
            ctrl.previewWidth = width
            ctrl.previewHeight = height
            Log.debug(TAG, "setupCameraParameters: ${width}x$height")
            resumePreview(ctrl)
        }

        /** Stops the camera and its frames; runs on the camera thread. */
        @JvmStatic
        internal fun releaseCameraResources(ctrl: AiBaCameraCtrl) {
            // onPause and surfaceDestroyed both queue a reset; only the first one while the camera
            // is open releases it.
            if (!ctrl.cameraOpen.getAndSet(false)) {
                return
            }
            val liveMakeupCtrl = ctrl.kernel.getLiveMakeupCtrl()
            liveMakeupCtrl.pause()
            liveMakeupCtrl.onCameraStopped()
            liveMakeupCtrl.detachCamera()
        }

        @JvmStatic
        internal fun setPreviewAlpha(ctrl: AiBaCameraCtrl, visible: Boolean) {
            ctrl.setPreviewAlpha(visible)
        }

        @JvmStatic
        internal fun setButtonsEnabled(ctrl: AiBaCameraCtrl, enabled: Boolean) {
            ctrl.setButtonsEnabled(enabled)
        }

        @JvmStatic
        internal fun getFrameTimeSubject(ctrl: AiBaCameraCtrl): FrameTimer = ctrl.frameTimer

        @JvmStatic
        internal fun setShotDisposable(ctrl: AiBaCameraCtrl, disposable: Disposable) {
            // Only the latest shot subscription is kept; the one before is disposed.
            ctrl.shotDisposable?.dispose()
            ctrl.shotDisposable = disposable
        }

        @JvmStatic
        internal fun getFrameSource(ctrl: AiBaCameraCtrl): Observable<Any> = ctrl.frameSource.hide()

        /** The live makeup of the camera, whose settings the setup adjusts. */
        @JvmStatic
        internal fun getMakeupCamKernel(ctrl: AiBaCameraCtrl): LiveMakeupCtrl = ctrl.kernel.getLiveMakeupCtrl()

        @JvmStatic
        internal fun getOnCameraViewLaidOut(ctrl: AiBaCameraCtrl): ObservableSource<Any> = ctrl.cameraViewLaidOut.hide()

        @JvmStatic
        internal fun getMainHandler(ctrl: AiBaCameraCtrl): Handler = ctrl.mainHandler
    }
}
