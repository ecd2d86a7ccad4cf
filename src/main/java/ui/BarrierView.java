package ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent view laid over others that blocks their touches while it is shown. Each touch is
 * offered to the {@link OnBarrierTouchListener}, told whether it falls on one of the target
 * (passthrough) views; when the listener returns false the touch goes on to the views below.
 * Without a listener every touch is blocked.
 */
public class BarrierView extends View {

    /**
     * Target views, hit-tested in screen coordinates.
     */
    private final List<View> passthroughViews = new ArrayList<>();
    private OnBarrierTouchListener listener;

    public BarrierView(Context context) {
        super(context);
    }

    public BarrierView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBarrierTouchListener(OnBarrierTouchListener listener) {
        this.listener = listener;
    }

    /**
     * The one view whose touches the listener is told about as on target.
     */
    public void setTargetView(View view) {
        // Replaces every earlier target. Passing null leaves none.
        passthroughViews.clear();
        if (view != null) {
            passthroughViews.add(view);
        }
    }

    /**
     * The views whose touches the listener is told about as on target.
     */
    public void setPassthroughViews(Iterable<View> views) {
        // Replaces the list rather than adding to it.
        passthroughViews.clear();
        for (View view : views) {
            passthroughViews.add(view);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            // With no listener, every touch is consumed, so nothing below ever gets one.
            return true;
        }
        // The listener's answer is this view's answer. Returning false means the touch is not
        // consumed, so it goes on to the views below.
        return listener.onBarrierTouch(this, event, isOnPassthroughView(event));
    }

    private boolean isOnPassthroughView(MotionEvent event) {
        // Raw coordinates are screen coordinates, matching getLocationOnScreen below.
        int x = Math.round(event.getRawX());
        int y = Math.round(event.getRawY());
        int[] location = new int[2];
        Rect rect = new Rect();
        for (View view : passthroughViews) {
            // A view that is invisible or gone never counts as on target, even where its area
            // would match.
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            view.getLocationOnScreen(location);
            // Rect.contains counts the left and top edges but not the right and bottom ones.
            rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            if (rect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    public interface OnBarrierTouchListener {

        /**
         * @param onTarget whether the touch falls on a target (passthrough) view.
         * @return true to consume the touch, false to let it reach the views below.
         */
        boolean onBarrierTouch(View barrierView, MotionEvent event, boolean onTarget);
    }

    /** Same as {@link OnBarrierTouchListener}. */
    public interface TouchListener extends OnBarrierTouchListener {
    }

    /** Same as {@link OnBarrierTouchListener}. */
    public interface BarrierTouchListener extends OnBarrierTouchListener {
    }
}
