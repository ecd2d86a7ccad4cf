/*
 * Runs the shared CameraActivity under the live preview setting key, setting it before creation
 * and clearing it after destruction. It also handles one activity result itself.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity

import android.content.Intent
import android.os.Bundle
import com.pf.makeupcam.camera.MakeupCameraManager
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo

class LivePreviewActivity : CameraActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        MakeupCameraManager.setLiveSettingKey(LIVE_PREVIEW_LIVE_SETTING_CONTROL_KEY)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        MakeupCameraManager.clearLiveSettingKey()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For request code 1205, camera options are reapplied with true and the current purchase
        // state from IAPInfo. resultCode and data are ignored, and super is not called for this
        // code.
        if (requestCode == 1205) {
            applyCameraOptions(true, IAPInfo.getInstance().isPurchased)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        private const val LIVE_PREVIEW_LIVE_SETTING_CONTROL_KEY = "LIVE_PREVIEW_LIVE_SETTING_CONTROL_KEY"
    }
}
