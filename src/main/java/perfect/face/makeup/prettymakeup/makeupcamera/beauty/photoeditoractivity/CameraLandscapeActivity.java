package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * The live camera held in landscape, as the live demo starts it from the launcher.
 */
public class CameraLandscapeActivity extends CameraActivity implements LandscapeMode {

    /**
     * Landscape is requested on every create, also when the activity is made again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the views are made, so the camera starts in landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }
}
