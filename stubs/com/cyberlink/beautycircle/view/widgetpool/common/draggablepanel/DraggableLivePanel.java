// Stand-in for the social (beauty circle) SDK DraggableLivePanel (not rebuilt): the floating live panel; it scales down to a corner and can be placed.
package com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DraggableLivePanel extends FrameLayout {
    /** Told when the panel's move has finished. */
    public interface AnimationCompleteCallback {
        void onAnimationComplete();
    }

    private static final float SCALE = 0.5f;

    private AnimationCompleteCallback animationCompleteCallback;
    private GestureDetector gestureDetector;

    public DraggableLivePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getXScaleRatio() {
        return SCALE;
    }

    public float getYScaleRatio() {
        return SCALE;
    }

    public void setPosition(int x, int y) {
        setX(x);
        setY(y);
    }

    /** Moves the panel; the move is immediate, and the callback is told it finished. */
    public void moveTo(int x, int y) {
        setPosition(x, y);
        if (animationCompleteCallback != null) {
            animationCompleteCallback.onAnimationComplete();
        }
    }

    /** Shows the panel when hidden and hides it when shown. */
    public void toggle() {
        setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
        if (animationCompleteCallback != null) {
            animationCompleteCallback.onAnimationComplete();
        }
    }

    public void setAnimationCompleteCallback(AnimationCompleteCallback callback) {
        animationCompleteCallback = callback;
    }

    /** Touches on the panel go to this detector. */
    public void setGestureDetector(GestureDetector detector) {
        gestureDetector = detector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (gestureDetector != null && gestureDetector.onTouchEvent(event)) || super.onTouchEvent(event);
    }
}
