package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraController;

/**
 * Shared steps of the consultation panels that apply their effect through the camera's kernel.
 */
public final class PanelHelper {
    private static final String TAG = "PanelHelper";

    private PanelHelper() {
    }

    /**
     * The selected item gave no effect to apply: logged, and nothing is applied or saved for the
     * beauty mode.
     */
    public static void logMissingEffect(CameraController cameraController, BeautyMode beautyMode) {
        // The camera controller is only logged; a null one adds a note to the message and is not
        // treated as an error.
        Log.w(TAG, "no effect to apply for " + beautyMode + (cameraController == null ? " (no camera)" : ""));
    }

    /**
     * The effect could not be built (no pattern or no color selected): logged like a missing
     * effect, and nothing is applied or saved for the beauty mode.
     */
    public static void onApplyFailed(CameraController cameraController, BeautyMode beautyMode) {
        // Delegates so both cases write the same warning; the log cannot tell a failed build from
        // a missing effect.
        logMissingEffect(cameraController, beautyMode);
    }
}
