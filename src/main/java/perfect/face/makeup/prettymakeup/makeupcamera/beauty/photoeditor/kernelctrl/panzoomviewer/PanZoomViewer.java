/*
 * Adds pinch zoom and one-finger panning on top of the fitted image that ImageViewer draws. Every
 * touch goes to a ScaleGestureDetector and a GestureDetector, which both edit one shared user
 * matrix; computeImageMatrix appends that matrix after the base fit, so each redraw places the
 * image by the fit first and the user transform second. The zoom is tracked in userScale and
 * clamped between 1 and MAX_SCALE, and panning works only while zoomed. Each change invalidates
 * the view and reports ZOOMED or FITTED, with the selected face index, to the current
 * StatusManager.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.util.UUID;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;

/**
 * The image viewer that the user can zoom with two fingers and pan with one. The zoom stays
 * between 1 (the fitted image) and {@link #MAX_SCALE}.
 */
public class PanZoomViewer extends ImageViewer {

    /** The touch session of the viewer itself, which gets the touches when no tool takes them. */
    public static final UUID DEFAULT_SESSION_ID = UUID.randomUUID();

    private static final float MAX_SCALE = 8f;

    /** Whether the image is shown as fitted or zoomed in. */
    public enum ViewState {
        FITTED,
        ZOOMED
    }

    /**
     * Transform in view coordinates that is applied after the base fit; the identity matrix means
     * the image sits exactly where it was fitted.
     */
    private final Matrix userMatrix = new Matrix();
    /**
     * Zoom so far, kept here rather than read back from userMatrix; 1 means fitted.
     */
    private float userScale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector panDetector;

    public PanZoomViewer(Context context) {
        super(context);
        init(context);
    }

    public PanZoomViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PanZoomViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the scale the pinch asks for, then applies only the ratio that is
                // allowed. For example, at userScale 6 a pinch factor of 2 asks for 12, the target
                // becomes 8, and the matrix is scaled by 8/6, about 1.33.
                float target = Math.max(1f, Math.min(MAX_SCALE, userScale * detector.getScaleFactor()));
                float factor = target / userScale;
                userScale = target;
                userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Zooming back down to 1 also drops any pan offset, so the image returns to its
                // fitted place.
                if (userScale <= 1f) {
                    userMatrix.reset();
                }
                onTransformChanged();
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // While fitted, the scroll is not consumed and the image does not move.
                if (userScale <= 1f) {
                    return false;
                }
                userMatrix.postTranslate(-distanceX, -distanceY);
                onTransformChanged();
                return true;
            }
        });
    }

    /** Back to the fitted image. */
    public void resetTransform() {
        userMatrix.reset();
        userScale = 1f;
        onTransformChanged();
    }

    private void onTransformChanged() {
        invalidate();
        StatusManager.getCurrent().dispatchViewer(userScale > 1f ? ViewState.ZOOMED : ViewState.FITTED, imageInfo.selectedIndex);
    }

    @Override
    protected void computeImageMatrix(Matrix matrix) {
        super.computeImageMatrix(matrix);
        matrix.postConcat(userMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, because the non-short-circuit |= feeds the pan detector
        // even when the scale detector has already handled the event.
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= panDetector.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }
}
