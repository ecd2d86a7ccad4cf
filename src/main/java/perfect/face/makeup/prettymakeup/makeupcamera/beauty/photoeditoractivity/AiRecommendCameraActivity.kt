/*
 * Hosts a live camera preview driven by an AiRecommendCameraCtrl that is created in onCreate and
 * registered as the preview surface's callback. If the app is not ready or the splash has not
 * finished, skipCamera is set and every callback just defers to the base class. Otherwise each
 * lifecycle step is forwarded to the controller. A permission request runs on creation and on
 * every new intent. onResume starts the preview only with camera permission and a finished GPU
 * benchmark, launching the benchmark activity when it is missing. A controller finish, or a
 * benchmark result other than OK, stops the camera and closes the activity.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.cyberlink.beautycircle.BeautyCircleSetup
import com.pf.common.permission.PermissionUtils
import com.pf.common.rx.RxUtils
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.GPUImageCameraView
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PermissionHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.AiRecommendCameraCtrl
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl

class AiRecommendCameraActivity : ExceptionHandlerActivity() {
    private lateinit var cameraView: GPUImageCameraView
    private var cameraCtrl: AiRecommendCameraCtrl? = null

    /**
     * Called by the controller, and by onActivityResult when the benchmark does not return OK. It
     * stops the camera first, then finishes only if the PermissionChecker passes.
     */
    private val ctrlListener = object : AiRecommendCameraCtrl.CameraCtrlListener {
        override fun onFinish() {
            resetCameraUi()
            if (PermissionChecker.of(this@AiRecommendCameraActivity).pass()) {
                finish()
            }
        }
    }
    /**
     * Decided once in onCreate. While true, cameraCtrl is never created and each override below
     * just calls super.
     */
    private var skipCamera = false

    override fun onCreate(savedInstanceState: Bundle?) {
        skipCamera = !SplashActivity.isAppReady(this) || !SplashActivity.isSplashDone(this)
        if (skipCamera) {
            // Passing null means no saved instance state is restored, on this path and on the
            // camera path below.
            super.onCreate(null)
            return
        }

        BeautyCircleSetup.init()
        super.onCreate(null)

        Log.d(TAG, "Create")
        setContentView(R.layout.activity_ai_recommend_camera)
        // Cached state in ViewEngine and StatusManager is released or cleared before the camera is
        // set up.
        ViewEngine.getInstance().release(-7L)
        StatusManager.getCurrent().clearStatusCache()
        StatusManager.getCurrent().setImagePath("cameraView")
        // The safe call lets the cleanup run harmlessly after onDestroy has set cameraCtrl to
        // null.
        setCleanupRunnable(Runnable {
            cameraCtrl?.stopCamera()
        })

        cameraView = findViewById(R.id.cameraGLSurfaceView)
        cameraCtrl = AiRecommendCameraCtrl(this, this, this.window.decorView, cameraView, ctrlListener)
        // initialize runs before the controller is added as the surface holder callback, so it is
        // set up before any surface events reach it.
        cameraCtrl?.initialize()

        cameraView.holder.addCallback(cameraCtrl)

        // Permissions are requested at creation with no follow-up action; onNewIntent reuses the
        // same flow with an action.
        runAfterPermission(null)
    }

    override fun onNewIntent(intent: Intent) {
        if (skipCamera) {
            super.onNewIntent(intent)
            return
        }

        Log.d(TAG, "NewIntent")
        super.onNewIntent(intent)
        // The new intent is applied only after the permission request reports its result.
        runAfterPermission(Runnable {
            applyIntent(intent)
        })
    }

    private fun applyIntent(newIntent: Intent) {
        // An intent carrying IGNORE_ON_NEW_INTENT=true is dropped. So is any intent that arrives
        // after onDestroy has nulled the controller. Otherwise it replaces the value returned by
        // getIntent().
        if (newIntent.getBooleanExtra(EXTRA_IGNORE_ON_NEW_INTENT, false) || cameraCtrl == null) {
            return
        }
        setIntent(newIntent)
    }

    override fun onStart() {
        if (skipCamera) {
            super.onStart()
            return
        }

        if (cameraCtrl == null) {
            super.onStart()
            return
        }
        super.onStart()

        Log.d(TAG, "Start")

        cameraCtrl?.onFrameSkipped()
    }
    override fun onResume() {
        if (skipCamera) {
            super.onResume()
            return
        }
        if (cameraCtrl == null) {
            super.onResume()
            return
        }
        super.onResume()
        Log.d(TAG, "Resume")
        // Clears any pending action stored in Globals whenever the camera screen resumes.
        Globals.getInstance().setPendingAction(null)
        val hasCameraPermission = cameraCtrl?.hasCameraPermissions()
            ?: throw NullPointerException()
        // Without camera permission the preview is not resumed, and the status cache is not
        // cleared on this pass.
        if (!hasCameraPermission) {
            return
        }
        cameraCtrl?.loadBenchmarkSettings()
        // If the benchmark is not yet done, needsBenchmark launches it and the camera stays
        // paused. Returning from that activity triggers onResume again, which resumes the camera
        // once isBenchmarkDone reports true.
        if (!needsBenchmark()) {
            cameraCtrl?.resume()
        }
        StatusManager.getCurrent().clearStatusCache()
    }

    override fun onPause() {
        if (skipCamera) {
            super.onPause()
            return
        }

        if (cameraCtrl == null) {
            super.onPause()
            return
        }

        Log.d(TAG, "Pause")
        // The controller pauses before super.onPause, and stops before super.onStop below, so
        // camera work halts before the base class handles the step.
        cameraCtrl?.pause()
        super.onPause()
    }

    override fun onStop() {
        if (skipCamera) {
            super.onStop()
            return
        }

        if (cameraCtrl == null) {
            super.onStop()
            return
        }

        Log.d(TAG, "Stop")
        cameraCtrl?.stop()
        super.onStop()
    }

    override fun onDestroy() {
        if (skipCamera) {
            super.onDestroy()
            return
        }

        if (cameraCtrl == null) {
            super.onDestroy()
            return
        }

        Log.d(TAG, "Destroy")

        // The callback is removed before destroy so the surface cannot call into a destroyed
        // controller. Nulling the field then sends any later callback straight to super.
        cameraView.holder.removeCallback(cameraCtrl)
        cameraCtrl?.destroy()
        cameraCtrl = null

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (skipCamera) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        Log.v(TAG, "onActivityResult requestCode:$requestCode resultCode:$resultCode data:$data") //display onActivityResult
        super.onActivityResult(requestCode, resultCode, data)
        // Only a non-OK benchmark result, such as a cancel, closes the screen. RESULT_OK falls
        // through, and the following onResume resumes the camera.
        if (requestCode == REQUEST_CODE_GPU_BENCHMARK && resultCode != RESULT_OK) {
            ctrlListener.onFinish()
        }
    }

    override fun finish() {
        super.finish()
        // Zero animation resources turn off the exit transition whenever this activity finishes.
        overridePendingTransition(0, 0)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (skipCamera) {
            return super.onKeyUp(keyCode, event)
        }

        if (cameraCtrl == null) {
            return super.onKeyDown(keyCode, event)
        }
        return super.onKeyUp(keyCode, event)
    }
    /**
     * Ignored once the activity is stopped. On the camera path the controller decides first: super
     * runs only when handleBackPressed returns true, and any other answer consumes the press.
     */
    override fun performBackPressed() {
        if (isStopped) {
            return
        }

        if (skipCamera) {
            super.performBackPressed()
            return
        }

        if (cameraCtrl == null) {
            super.performBackPressed()
            return
        }

        if (cameraCtrl?.handleBackPressed() == true) {
            super.performBackPressed()
        }
    }

    //Benchmark
    private fun needsBenchmark(): Boolean {
        // Each call made while the benchmark is not done starts another GpuBenchmarkActivity for
        // REQUEST_CODE_GPU_BENCHMARK, tagged with the CAMERA source ordinal, and returns true.
        if (QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.isBenchmarkDone()) {
            return false
        }
        startActivityForResult(
            Intent(applicationContext, GpuBenchmarkActivity::class.java)
                .putExtra(EXTRA_TRIGGER_SOURCE, GpuBenchmarkActivity.Source.CAMERA.ordinal),
            REQUEST_CODE_GPU_BENCHMARK
        )
        return true
    }

    private fun runAfterPermission(afterPermission: Runnable?) {
        val request = buildPermissionRequest().build()
        // When the request reports a result, CameraCtrl.onPermissionGranted runs with this
        // activity and request, then the optional follow-up action runs. Errors go to
        // RxUtils.errorConsumer.
        request.requestPermissions().subscribe(object : PermissionUtils.Task(request) {
            override fun onResult() {
                CameraCtrl.onPermissionGranted(this@AiRecommendCameraActivity, request)
                afterPermission?.run()
            }
        }, RxUtils.errorConsumer)
    }

    private fun buildPermissionRequest(): PermissionUtils.Request {
        // The required and optional permission lists both come from CameraCtrl. The dialog uses
        // the camera-failure string, and the request is bound to PromotionWebViewerActivity
        // through activityClass.
        return PermissionHelper.createPermissionDialog(this, R.string.permission_camera_fail)
            .requiredPermissions(CameraCtrl.getRequiredPermissions())
            .optionalPermissions(CameraCtrl.getOptionalPermissions())
            .activityClass(PromotionWebViewerActivity::class.java)
    }

    /** The camera preview stops before the activity finishes, so no frame is drawn into a closing window. */
    private fun resetCameraUi() {
        cameraCtrl?.stopCamera()
    }

    companion object {
        private const val TAG = "AiRecommendCameraActivity"
        /**
         * Request code for the benchmark launch; it is matched in onActivityResult.
         */
        private const val REQUEST_CODE_GPU_BENCHMARK = 999
        private const val EXTRA_IGNORE_ON_NEW_INTENT = "IGNORE_ON_NEW_INTENT"
        private const val EXTRA_TRIGGER_SOURCE = "TRIGGER_SOURCE"
    }

}
