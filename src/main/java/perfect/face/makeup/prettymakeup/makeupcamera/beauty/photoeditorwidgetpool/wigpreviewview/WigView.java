/*
 * Draws a square frame for the wig preview and turns touch gestures into edits of the shared warp
 * data held by the WigPreviewHelper singleton. Each draw and each first touch rebuild wigBounds
 * from that data's scale and centre, so the frame follows changes made anywhere. One-finger moves
 * shift the centre by the finger's travel as a fraction of the view size. Two-finger moves scale
 * by the ratio of finger spans, and each step invalidates the image viewer. While the listener
 * allows deletion, a crossed circle at the frame's top-right corner acts as a delete button that
 * fires on lift.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.wigpreviewview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageViewer;

/**
 * The wig preview over the photo: shows where the wig sits, lets the user drag it with one finger
 * and resize it with two while the view is enabled, and offers a delete button at the wig's
 * corner.
 */
public class WigView extends View {
    /**
     * Width of the wig at scale 1, as a part of the view's width.
     */
    private static final float BASE_WIDTH = 0.6f;
    /**
     * Drawn radius of the delete circle in dp; the touch target is 1.5 times this.
     */
    private static final float DELETE_RADIUS_DP = 12f;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF wigBounds = new RectF();
    private ImageViewer imageViewer;
    private OnDeleteClickListener deleteListener;
    /**
     * Pointer position from the previous event, in view pixels, so each move becomes a delta.
     */
    private float lastX;
    private float lastY;
    /**
     * Finger distance from the previous two-finger event; the next span is divided by it.
     */
    private float lastSpan;
    /**
     * Set when the gesture begins on the delete button; it keeps that gesture from moving the wig
     * and is needed for the lift to delete.
     */
    private boolean deletePressed;

    public WigView(final Context context) {
        this(context, null);
    }

    public WigView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        framePaint.setColor(Color.WHITE);
        deletePaint.setColor(Color.WHITE);
        deletePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
    }

    /**
     * The photo viewer under the preview; the preview is redrawn with it.
     */
    public void setImageViewer(final ImageViewer viewer) {
        imageViewer = viewer;
    }

    public void setOnDeleteClickListener(final OnDeleteClickListener listener) {
        deleteListener = listener;
        // Redrawn because the listener decides whether the delete button is drawn.
        invalidate();
    }

    /**
     * Lets go of the viewer and the listener.
     */
    public void release() {
        imageViewer = null;
        deleteListener = null;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Bounds are rebuilt from the helper's shared data on every frame rather than kept between
        // frames.
        updateBounds();
        canvas.drawRect(wigBounds, framePaint);
        if (canDelete()) {
            final float radius = deleteRadius();
            // The button is centred on the frame's top-right corner, so part of it lies outside
            // the frame.
            canvas.drawCircle(wigBounds.right, wigBounds.top, radius, framePaint);
            // Each cross arm reaches half the radius from the corner on both axes, e.g. 24px
            // radius gives 12px arms.
            final float arm = radius * 0.5f;
            canvas.drawLine(wigBounds.right - arm, wigBounds.top - arm, wigBounds.right + arm, wigBounds.top + arm, deletePaint);
            canvas.drawLine(wigBounds.right - arm, wigBounds.top + arm, wigBounds.right + arm, wigBounds.top - arm, deletePaint);
        }
    }

    /**
     * Moves and resizes the wig before the touch listener sees the event; a tap on the delete
     * button asks the listener to delete the wig.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Bounds must be current before the hit test, since the wig may have moved since
                // the last draw.
                updateBounds();
                deletePressed = canDelete() && isOnDeleteButton(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Sets the baseline span the first pinch step is measured against.
                lastSpan = span(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one of the first two fingers lifts, the other becomes the drag anchor, so
                // the next one-finger move is measured from a finger still down.
                lastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                lastY = event.getY(event.getActionIndex() == 0 ? 1 : 0);
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture begun on the delete button, or a disabled view, leaves the wig in
                // place.
                if (!deletePressed && isEnabled()) {
                    onMove(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Delete fires only if the press both began and ended on the button and deletion
                // is still allowed at lift.
                if (deletePressed && isOnDeleteButton(event.getX(), event.getY()) && canDelete()) {
                    deleteListener.onDeleteClick();
                }
                deletePressed = false;
                break;
            default:
                break;
        }
        // The event still goes through normal dispatch, so a touch listener sees it after the wig
        // has changed.
        return super.dispatchTouchEvent(event);
    }

    private void onMove(final MotionEvent event) {
        // A zero size would make the move deltas divide by zero.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (event.getPointerCount() >= 2) {
            final float span = span(event);
            // A zero span is skipped so the ratio never divides by zero; a span of 300 after 200
            // scales by 1.5.
            if (lastSpan > 0f && span > 0f) {
                WigPreviewHelper.getInstance().scaleBy(span / lastSpan);
            }
            lastSpan = span;
        } else {
            // Deltas are fractions of the view size: a 50px drag in a 1000px-wide view moves the
            // centre by 0.05.
            WigPreviewHelper.getInstance().moveBy((event.getX() - lastX) / getWidth(), (event.getY() - lastY) / getHeight());
        }
        // Updated in both branches, so a move after a pinch does not count the pinch's travel.
        lastX = event.getX();
        lastY = event.getY();
        if (imageViewer != null) {
            imageViewer.invalidate();
        }
    }

    private boolean canDelete() {
        return deleteListener != null && deleteListener.canDelete();
    }

    private boolean isOnDeleteButton(final float x, final float y) {
        // The hit radius is 1.5 times the drawn one: at density 2, 24px drawn gives 36px.
        final float radius = deleteRadius() * 1.5f;
        final float dx = x - wigBounds.right;
        final float dy = y - wigBounds.top;
        return dx * dx + dy * dy <= radius * radius;
    }

    private float deleteRadius() {
        return DELETE_RADIUS_DP * getResources().getDisplayMetrics().density;
    }

    private void updateBounds() {
        final WigPreviewHelper.WarpData warp = WigPreviewHelper.getInstance().getWarpData();
        // At width 1000, scale 1 and centre 0.5, half is 1000 × 0.6 × 1 / 2 = 300 and the frame
        // spans 200 to 800.
        final float half = getWidth() * BASE_WIDTH * warp.getScale() / 2f;
        final float centerX = getWidth() * warp.getCenterX();
        final float centerY = getHeight() * warp.getCenterY();
        // The frame is square: both sides use the half width, whatever the view's height.
        wigBounds.set(centerX - half, centerY - half, centerX + half, centerY + half);
    }

    /**
     * Distance between the first two pointers, or 0 with fewer than two.
     */
    private static float span(final MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0f;
        }
        final float dx = event.getX(0) - event.getX(1);
        final float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The delete button of the wig.
     */
    public interface OnDeleteClickListener {
        /**
         * Whether the button is offered now.
         */
        boolean canDelete();

        void onDeleteClick();
    }
}
