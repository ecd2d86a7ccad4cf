/*
 * A camera screen takes a face photo, stores it with AiBaUtils.setSourceBitmap, then starts
 * AiBaPhotoScanActivity and closes itself. AiBaCameraCtrl drives the preview and the shutter and
 * reports back through shotListener. Opening the camera depends on two things: the permission
 * request started in onCreate and the resumed flag. The camera opens from onResume if the
 * permissions are already there, or from the permission result if the screen is still in the
 * foreground when it arrives. onDestroy detaches the controller from the surface and nulls it,
 * which turns later callbacks into no-ops.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import com.pf.common.permission.PermissionUtils
import com.pf.common.rx.RxUtils
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.GPUImageCameraView
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AiBaUtils
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.PermissionHelper
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.AiBaCameraCtrl
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl

/**
 * Camera screen of the AI beauty advisor: the user takes a face photo, which is handed to the scan
 * screen for analysis. Going back from the scan screen opens this camera again.
 */
class AiBaCameraActivity : ExceptionHandlerActivity() {
    /**
     * Null before onCreate and after onDestroy. Every user, including the permission callback,
     * checks it first.
     */
    private var cameraCtrl: AiBaCameraCtrl? = null
    private lateinit var cameraGLSurfaceView: GPUImageCameraView
    /**
     * True between onResume and onPause. The permission result reads it so that it does not open
     * the camera while the screen is in the background.
     */
    private var resumed = false

    private val shotListener = object : AiBaCameraCtrl.Listener {
        override fun onPhotoTaken(photo: Bitmap) {
            // If the permission check fails, the photo is dropped and the screen stays open.
            if (!PermissionChecker.of(this@AiBaCameraActivity).pass()) {
                return
            }
            // The scan screen reads the photo from the shared cache first.
            AiBaUtils.setSourceBitmap(photo)
            // The boolean extra tells the scan screen that going back should reopen this camera.
            startActivity(Intent(this@AiBaCameraActivity, AiBaPhotoScanActivity::class.java)
                    .putExtra("AI_BA_BACK_TO_CAMERA", true))
            // The camera screen closes, so it is not left under the scan screen. Going back
            // reaches it again only through the extra above.
            finish()
        }

        override fun onShotFailed() {
            Log.e(TAG, "taking the photo failed")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_recommend_camera)
        cameraGLSurfaceView = findViewById(R.id.cameraGLSurfaceView)
        findViewById<View>(R.id.cameraBackButton)?.setOnClickListener { performBackPressed() }
        // The controller gets the root view, the preview surface, the shot button and the
        // listener.
        val ctrl = AiBaCameraCtrl(this, this, window.decorView, cameraGLSurfaceView,
                findViewById(R.id.aiRecommendShotButton), shotListener)
        ctrl.initialize()
        // Registered as the surface's callback, so the controller receives the preview surface's
        // lifecycle events. onDestroy removes it again.
        cameraGLSurfaceView.holder.addCallback(ctrl)
        cameraCtrl = ctrl
        // Runs after cameraCtrl is set, so a permission result that arrives immediately can
        // already resume the camera.
        requestCameraPermission()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        val ctrl = cameraCtrl ?: return
        // Without the permissions the camera stays closed until the request is answered.
        if (ctrl.canResume()) {
            ctrl.onResume()
        }
    }

    override fun onPause() {
        // Cleared before pausing the controller, so a permission result that arrives afterwards
        // does not reopen the camera.
        resumed = false
        cameraCtrl?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        cameraCtrl?.let {
            // Detaches the controller from the surface before destroying it, so no surface event
            // reaches a destroyed controller.
            cameraGLSurfaceView.holder.removeCallback(it)
            it.onDestroy()
        }
        cameraCtrl = null
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // 0, 0 removes the exit animation; this happens on every finish, including the one after a
        // photo is taken.
        overridePendingTransition(0, 0)
    }

    private fun requestCameraPermission() {
        val manager = PermissionHelper.createPermissionDialog(this, R.string.permission_camera_fail)
                .setPermissions(CameraCtrl.getRequiredPermissions())
                .setOptionalPermissions(CameraCtrl.getOptionalPermissions())
                .build()
        // Errors from the request go to RxUtils.ERROR_CONSUMER, not to onResult.
        manager.request().subscribe(
                object : PermissionUtils.ResultCallback(manager) {
                    override fun onResult() {
                        CameraCtrl.onPermissionGranted(this@AiBaCameraActivity, manager)
                        val ctrl = cameraCtrl
                        // Opens the camera only if the activity is not destroyed (the controller
                        // is not null), the controller reports that it can resume, and the screen
                        // is in the foreground. Otherwise the next onResume opens it.
                        if (ctrl != null && ctrl.canResume() && resumed) {
                            ctrl.onResume()
                        }
                    }
                }, RxUtils.ERROR_CONSUMER)
    }

    companion object {
        private const val TAG = "AiBaCameraActivity"
    }
}
