// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import android.app.Activity;
import android.media.MediaActionSound;

/** Plays the camera's sounds. */
public class CameraSoundPlayer {

    private final MediaActionSound sound = new MediaActionSound();

    public CameraSoundPlayer(Activity activity) {
    }

    /** Plays a MediaActionSound sound (e.g. 0 shutter, 1 focus complete). */
    public void play(int soundName) {
        sound.play(soundName);
    }

    public void release() {
        sound.release();
    }
}
