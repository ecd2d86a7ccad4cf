// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import android.graphics.PointF;
import android.hardware.Camera;

/** Focuses the camera where the user taps; with no camera device here it never focuses. */
public class FocusController {

    public interface FocusListener {
        void onFocusStart();

        void onFocusAt(PointF point);

        void onFocusSuccess();

        void onFocusFail();
    }

    private final CameraAccess cameraAccess;
    private final FocusAreaView focusAreaView;
    private FocusListener focusListener;
    private Camera camera;
    private int displayOrientation;
    private boolean facingBack;
    private boolean preferHighFps;

    public FocusController(CameraAccess cameraAccess, FocusAreaView focusAreaView) {
        this.cameraAccess = cameraAccess;
        this.focusAreaView = focusAreaView;
    }

    public void setFocusListener(FocusListener listener) {
        this.focusListener = listener;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setDisplayOrientation(int degrees) {
        this.displayOrientation = degrees;
    }

    public void setFacingBack(boolean facingBack) {
        this.facingBack = facingBack;
    }

    public void setPreferHighFps(boolean preferHighFps) {
        this.preferHighFps = preferHighFps;
    }

    public void release() {
        camera = null;
        focusListener = null;
    }
}
