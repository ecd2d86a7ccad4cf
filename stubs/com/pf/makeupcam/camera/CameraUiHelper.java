// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import android.app.Activity;

/** The camera screen's feedback (sounds). */
public class CameraUiHelper {

    private final CameraSoundPlayer soundPlayer;

    public CameraUiHelper(Activity activity) {
        this.soundPlayer = new CameraSoundPlayer(activity);
    }

    public void playFeedback(int soundName) {
        soundPlayer.play(soundName);
    }

    public void release() {
        soundPlayer.release();
    }
}
