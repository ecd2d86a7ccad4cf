// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import android.app.Activity;

/** Access to the camera of an activity (there is no camera device here). */
public class CameraAccess {

    private final Activity activity;

    public CameraAccess(Activity activity) {
        this.activity = activity;
    }
}
