/*
 * A camera screen that, after the parent's pause handling, records "hairDyeCameraView" as the
 * paused page in Globals.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;

public class HairCameraActivity extends CameraActivity {

    @Override
    protected void onPause() {
        super.onPause();
        Globals.getInstance().setPausedPage("hairDyeCameraView");
    }
}
