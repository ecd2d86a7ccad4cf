// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import android.hardware.Camera;

/** Shows the focus area for taps; with no camera device here it never focuses. */
public class FocusHelper {

    private final CameraSoundPlayer helper;
    private final FocusAreaView focusAreaView;
    private Camera camera;
    private boolean facingBack;

    public FocusHelper(CameraSoundPlayer helper, FocusAreaView focusAreaView) {
        this.helper = helper;
        this.focusAreaView = focusAreaView;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setFacingBack(boolean facingBack) {
        this.facingBack = facingBack;
    }
}
