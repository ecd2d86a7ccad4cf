/*
 * A RelativeLayout that, while its flag is set, claims every touch before its children see it, and
 * otherwise intercepts as usual.
 */
package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A relative layout that, while intercepted, keeps all touches from its children.
 */
public class InterceptableRelativeLayout extends RelativeLayout {

    private boolean intercepted;

    public InterceptableRelativeLayout(Context context) {
        super(context);
    }

    public InterceptableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIntercepted(boolean intercepted) {
        this.intercepted = intercepted;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends this gesture's later events to the layout itself instead of the
        // children.
        return intercepted || super.onInterceptTouchEvent(ev);
    }
}
