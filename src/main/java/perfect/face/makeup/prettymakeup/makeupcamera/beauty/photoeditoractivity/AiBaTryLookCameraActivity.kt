/*
 * Runs the shared CameraActivity under its own live setting key. The key is set before
 * super.onCreate, so it is in place during the base class's creation, and it is cleared only after
 * super.onDestroy has finished.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity

import android.os.Bundle
import com.pf.makeupcam.camera.MakeupCameraManager

class AiBaTryLookCameraActivity : CameraActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        MakeupCameraManager.setLiveSettingKey(AI_BA_TRY_LOOK_LIVE_SETTING_CONTROL_KEY)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        MakeupCameraManager.clearLiveSettingKey()
    }

    companion object {
        private const val AI_BA_TRY_LOOK_LIVE_SETTING_CONTROL_KEY = "AI_BA_TRY_LOOK_LIVE_SETTING_CONTROL_KEY"
    }

}
