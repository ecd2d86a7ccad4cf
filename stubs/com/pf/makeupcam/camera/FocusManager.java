// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import android.graphics.PointF;
import android.hardware.Camera;

/** Focuses the camera where the user taps; with no camera device here it never focuses. */
public class FocusManager {

    public interface FocusListener {
        void onFocusStart(PointF point);

        void onFocusSuccess();

        void onFocusFail();

        void onFocusReset();
    }

    private final FocusController controller;
    private final FocusAreaView focusArea;
    private FocusListener focusListener;
    private Camera camera;
    private int displayOrientation;
    private boolean backCamera;

    public FocusManager(FocusController controller, FocusAreaView focusArea) {
        this.controller = controller;
        this.focusArea = focusArea;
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

    public void setBackCamera(boolean backCamera) {
        this.backCamera = backCamera;
    }
}
