// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import android.graphics.PointF;
import android.hardware.Camera;

/** Focuses the camera where the user taps; with no camera device here it never focuses. */
public class FocusManager implements CameraTapListener {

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

    /** Focus for the preview of the helper (which keeps no focus controller of its own). */
    public FocusManager(CameraPreviewHelper helper, FocusAreaView focusArea) {
        this((FocusController) null, focusArea);
    }

    /**
     * A tap asks for focus at the tapped point: the listener hears the start and then a failure,
     * since there is no camera device to focus.
     */
    @Override
    public boolean onSingleTapConfirmed(android.view.View view, android.view.MotionEvent event) {
        final FocusListener listener = focusListener;
        if (listener == null) {
            return false;
        }
        listener.onFocusStart(new PointF(event.getX(), event.getY()));
        listener.onFocusFail();
        return true;
    }

    @Override
    public void onLongPress(android.view.View view, android.view.MotionEvent event) {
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
