// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import android.app.Activity;

/** Helps an activity with the camera preview (there is no camera device here). */
public class CameraPreviewHelper {

    private final Activity activity;

    public CameraPreviewHelper(Activity activity) {
        this.activity = activity;
    }

    /** Lets go of the preview when the screen closes; there is no camera device to release here. */
    public void release() {
    }
}
