package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.touchview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * An image view that zooms with two fingers (up to {@link #MAX_SCALE}) and pans the zoomed image
 * with one; the picture starts fitted to the view. A touch listener set on it hears of each touch
 * after the view has handled it, so two views can be kept in step with {@link #forwardTouch}.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Highest zoom over the fitted picture.
     */
    private static final float MAX_SCALE = 4f;

    /**
     * Fits the picture to the view.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * The user's zoom and pan, applied after the fit.
     */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Rebuilt from the other two on each change.
     */
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Zoom factor over the fitted picture, kept between 1 and MAX_SCALE; 1 means fitted.
     */
    private float scale = 1f;
    private float lastX;
    private float lastY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private View.OnTouchListener userTouchListener;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // MATRIX is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // Set on super so the override below does not capture it; the outside listener is called
        // from here.
        super.setOnTouchListener((v, event) -> {
            handleTouch(event);
            if (userTouchListener != null) {
                userTouchListener.onTouch(v, event);
            }
            // Consumes every touch, so the view keeps getting the moves and the up of a gesture.
            return true;
        });
    }

    /**
     * The listener hears of each touch after the view has zoomed or panned for it.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        userTouchListener = listener;
    }

    /**
     * Handles a touch of another view as if made on this one.
     *
     * @param notifyListener whether this view's touch listener hears of it too
     */
    public void forwardTouch(MotionEvent event, boolean notifyListener) {
        handleTouch(event);
        if (notifyListener && userTouchListener != null) {
            userTouchListener.onTouch(this, event);
        }
    }

    /**
     * Whether the image shows larger than fitted.
     */
    public boolean isZoomed() {
        return scale > 1f;
    }

    /**
     * Back to the fitted image.
     */
    public void resetZoom() {
        scale = 1f;
        zoomMatrix.reset();
        applyMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void handleTouch(MotionEvent event) {
        // The detector sees each event first, so isInProgress is up to date for the move below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                final int index = event.findPointerIndex(activePointerId);
                // The active pointer may be missing from the event, as with a forwarded stream
                // without its down; the move is then skipped.
                if (index < 0) {
                    break;
                }
                final float x = event.getX(index);
                final float y = event.getY(index);
                // No panning during a pinch or while fitted.
                if (!scaleDetector.isInProgress() && isZoomed()) {
                    zoomMatrix.postTranslate(x - lastX, y - lastY);
                    applyMatrix();
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                final int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId) {
                    // When the active finger lifts, panning goes on from another finger; the last
                    // point is reset so the picture does not jump.
                    final int other = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(other);
                    lastX = event.getX(other);
                    lastY = event.getY(other);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            default:
                break;
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Example: scale 3 and factor 2 give target 4, capped there, so the matrix is scaled by
        // 4/3.
        final float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        final float applied = target / scale;
        scale = target;
        zoomMatrix.postScale(applied, applied, focusX, focusY);
        // Back at 1, the matrix is reset to drop leftover translation, so the picture is exactly
        // fitted again.
        if (scale == 1f) {
            zoomMatrix.reset();
        }
        applyMatrix();
    }

    /** Fits the picture in the view, centred, and drops the zoom. */
    private void fitImage() {
        // The image can be set from the super constructor before the fields are assigned; fitting
        // then waits for a later call.
        if (baseMatrix == null) {
            return;
        }
        final Drawable drawable = getDrawable();
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        baseMatrix.reset();
        // With no drawable, no room, or a drawable without an intrinsic size, the base stays
        // identity.
        if (drawable != null && width > 0 && height > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            final RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            final RectF dst = new RectF(0, 0, width, height);
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        // A new image or size drops the zoom.
        resetZoom();
    }

    /** Keeps the zoomed picture covering the view where it can, then shows it. */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        // The zoom works in view coordinates, on top of the fit.
        drawMatrix.postConcat(zoomMatrix);
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            final RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(bounds);
            final float dx = fix(bounds.left, bounds.right, getWidth());
            final float dy = fix(bounds.top, bounds.bottom, getHeight());
            if (dx != 0 || dy != 0) {
                // The correction goes into the zoom matrix too, so it holds for the next gesture.
                zoomMatrix.postTranslate(dx, dy);
                drawMatrix.postTranslate(dx, dy);
            }
        }
        setImageMatrix(drawMatrix);
    }

    /** The shift that keeps [start, end] over [0, size], or centres it when smaller. */
    private static float fix(float start, float end, float size) {
        // Example: start 30, end 90, size 100 gives length 60, shift -10, so the span becomes 20
        // to 80.
        final float length = end - start;
        if (length <= size) {
            return (size - length) / 2f - start;
        }
        // Example: start 20, end 220, size 100 gives shift -20, closing the gap at the start.
        if (start > 0) {
            return -start;
        }
        // Example: start -120, end 80, size 100 gives shift 20, closing the gap at the end.
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
