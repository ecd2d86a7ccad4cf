// Stand-in for the makeup camera library (not available here): only what this project calls.
package com.pf.makeupcam.camera;

import android.graphics.PointF;
import android.hardware.Camera;

/** Focuses the camera where the user taps; with no camera device here it never focuses. */
public class FocusController implements CameraTapListener {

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

    /**
     * A tap asks for focus at the tapped point: the listener hears the start and the point, and
     * then a failure, since there is no camera device to focus.
     */
    @Override
    public boolean onSingleTapConfirmed(android.view.View view, android.view.MotionEvent event) {
        final FocusListener listener = focusListener;
        if (listener == null) {
            return false;
        }
        listener.onFocusStart();
        listener.onFocusAt(new PointF(event.getX(), event.getY()));
        listener.onFocusFail();
        return true;
    }

    @Override
    public void onLongPress(android.view.View view, android.view.MotionEvent event) {
    }

    public void release() {
        camera = null;
        focusListener = null;
    }
}
