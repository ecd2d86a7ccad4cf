/*
 * Hosts the shade-finder camera screen and hands almost all camera work to a ShadeFinderCameraCtrl
 * built in onCreate. If the app is not ready or the splash has not finished, onCreate sets
 * isRedirecting, and every lifecycle hook then only calls super. Otherwise each hook forwards to
 * the controller while it is non-null. onDestroy clears the controller, so later callbacks fall
 * back to the base behaviour. Camera permission is requested on create and again on each new
 * intent. A first-run GPU benchmark can run before the camera opens, and a non-OK result closes
 * the screen.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.cyberlink.beautycircle.BeautyCircleInitializer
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ShadeFinderUtils
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.ShadeFinderCameraCtrl

class ShadeFinderCameraActivity : ExceptionHandlerActivity() {
    /**
     * Null before setup, in redirect mode, and after onDestroy; the lifecycle hooks check for that
     * case.
     */
    private var cameraCtrl: ShadeFinderCameraCtrl? = null
    private lateinit var cameraGLSurfaceView: GPUImageCameraView
    private var isRedirecting = false
    /**
     * Closing cancels the cleanup registered in onCreate. It clears shade-finder data and finishes
     * only when the permission check passes; otherwise the activity stays open.
     */
    private val passCallback = object : ShadeFinderCameraCtrl.Callback {
        override fun onClose() {
            cancelCleanup()
            if (PermissionChecker.of(this@ShadeFinderCameraActivity).pass()) {
                ShadeFinderUtils.clearAll()
                this@ShadeFinderCameraActivity.finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Decided once per instance; every later hook reads this flag instead of asking
        // SplashActivity again.
        isRedirecting = !SplashActivity.isAppReady(this) || !SplashActivity.isSplashDone(this)
        if (isRedirecting) {
            // The redirect path skips all camera setup. Like the normal path, it passes null
            // instead of savedInstanceState to the base class.
            super.onCreate(null)
            return
        }

        BeautyCircleInitializer.initialize()
        super.onCreate(null)
        Log.debug(TAG, "Create")

        setContentView(R.layout.activity_shade_finder_camera)
        ViewEngine.getInstance().release(-7L)
        StatusManager.getCurrent().clearStatusCache()
        StatusManager.getCurrent().setImagePath("cameraView")
        // Registers cleanup of the controller with the base class; passCallback.onClose cancels it
        // before finishing.
        setCleanupRunnable(Runnable { cameraCtrl?.cleanup() })
        cameraGLSurfaceView = findViewById(R.id.cameraGLSurfaceView)
        cameraCtrl = ShadeFinderCameraCtrl(this, this, window.decorView, cameraGLSurfaceView, passCallback)
        // The controller is initialized before it is added as the surface holder callback, so it
        // is ready when surface events arrive.
        cameraCtrl?.initialize()
        cameraGLSurfaceView.getHolder().addCallback(cameraCtrl)
        // The first request has no follow-up; onNewIntent supplies one to apply the new intent.
        requestCameraPermission(null)
    }

    override fun onNewIntent(intent: Intent) {
        if (isRedirecting) {
            super.onNewIntent(intent)
            return
        }
        Log.debug(TAG, "NewIntent")
        super.onNewIntent(intent)
        // The new intent is applied only after the permission request reports its result, not
        // right away.
        requestCameraPermission(Runnable { applyIntent(intent) })
    }

    private fun applyIntent(intent: Intent) {
        // An intent with IGNORE_ON_NEW_INTENT set to true, or one arriving after onDestroy has
        // cleared the controller, leaves the current intent unchanged.
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            return
        } else if (cameraCtrl == null) {
            return
        }
        setIntent(intent)
    }

    override fun onStart() {
        if (isRedirecting) {
            super.onStart()
            return
        } else if (cameraCtrl == null) {
            super.onStart()
            return
        }
        super.onStart()
        Log.debug(TAG, "Start")
        cameraCtrl?.onStart()
    }

    override fun onResume() {
        if (isRedirecting) {
            super.onResume()
            return
        } else if (cameraCtrl == null) {
            super.onResume()
            return
        }

        super.onResume()
        Log.debug(TAG, "Resume")
        Globals.getInstance().setPendingAction(null)
        // When the controller refuses to resume, the method returns early and skips opening the
        // camera and clearing the status cache.
        if (!cameraCtrl?.canResume()!!) {
            return
        }

        cameraCtrl?.onResume()
        // While the benchmark is not done, the benchmark screen is started and the camera stays
        // closed. When that screen returns, onResume runs again and checks the flag again.
        if (!launchBenchmarkIfNeeded()) {
            cameraCtrl?.openCamera()
        }

        StatusManager.getCurrent().clearStatusCache()
    }

    private fun launchBenchmarkIfNeeded(): Boolean {
        if (QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess.isBenchmarkDone()) {
            return false
        }
        startActivityForResult(
            Intent(applicationContext, GpuBenchmarkActivity::class.java)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal),
            RC_GPU_BENCHMARK
        )

        return true
    }

    override fun onPause() {
        if (isRedirecting) {
            super.onPause()
            return
        } else if (cameraCtrl == null) {
            super.onPause()
            return
        }
        Log.debug(TAG, "Pause")
        // The controller pauses before the base class, and onStop follows the same order.
        cameraCtrl?.onPause()
        super.onPause()
    }

    override fun onStop() {
        if (isRedirecting) {
            super.onStop()
            return
        } else if (cameraCtrl == null) {
            super.onStop()
            return
        }
        Log.debug(TAG, "Stop")
        cameraCtrl?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        if (isRedirecting) {
            super.onDestroy()
            return
        } else if (cameraCtrl == null) {
            super.onDestroy()
            return
        }
        Log.debug(TAG, "Destroy")
        // The surface callback is removed before the controller is destroyed. Setting the
        // controller to null then sends every later hook down its fallback path.
        cameraGLSurfaceView.getHolder().removeCallback(cameraCtrl)
        cameraCtrl?.onDestroy()
        cameraCtrl = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (isRedirecting) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        Log.verbose(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data)
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            RC_GPU_BENCHMARK -> {
                // Only a non-OK benchmark result closes the screen; an OK result lets the next
                // onResume open the camera.
                if (resultCode != Activity.RESULT_OK) {
                    passCallback.onClose()
                }
            }
            else -> {
            }
        }
    }

    override fun finish() {
        super.finish()
        // Passing 0 and 0 turns off the transition animation when the screen closes.
        overridePendingTransition(0, 0)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (isRedirecting) {
            return super.onKeyUp(keyCode, event)
        } else if (cameraCtrl == null) {
            return super.onKeyDown(keyCode, event)
        }
        return super.onKeyUp(keyCode, event)
    }

    private fun requestCameraPermission(asyncTail: Runnable?) {
        val manager = buildPermissionRequest().build()
        // Once the request reports its result, permission handling is passed to CameraCtrl before
        // the optional follow-up runs. Errors go to the shared RxUtils error consumer.
        manager.request().subscribe(
                object : PermissionUtils.ResultCallback(manager) {
                    override fun onResult() {
                        CameraCtrl.onPermissionGranted(this@ShadeFinderCameraActivity, manager)
                        asyncTail?.run()
                    }
                }
            , RxUtils.ERROR_CONSUMER
        )
    }

    private fun buildPermissionRequest(): PermissionUtils.Builder {
        // Combines CameraCtrl's required and optional permissions in one request, with the
        // camera-failure message and PromotionWebViewerActivity as the redirect target.
        return PermissionHelper.createPermissionDialog(this, R.string.permission_camera_fail)
            .setPermissions(CameraCtrl.getRequiredPermissions())
            .setOptionalPermissions(CameraCtrl.getOptionalPermissions())
            .setRedirectActivity(PromotionWebViewerActivity::class.java)
    }

    override fun performBackPressed() {
        // Back presses are ignored once the activity is stopped.
        if (isStopped()) {
            return
        } else if (isRedirecting) {
            super.performBackPressed()
            return
        } else if (cameraCtrl == null) {
            super.performBackPressed()
            return
        }

        // With a live controller, the screen closes only when the controller agrees; otherwise the
        // press is consumed.
        if (cameraCtrl?.shouldFinishOnBack()!!) {
            super.performBackPressed()
        }
    }

    companion object {
        private const val TAG = "ShadeFinderCameraActivity"
        /**
         * The request code that onActivityResult uses to recognise the GPU benchmark result.
         */
        private const val RC_GPU_BENCHMARK = 999
    }
}
