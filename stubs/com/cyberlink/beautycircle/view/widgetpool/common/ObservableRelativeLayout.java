// Stand-in for the social (beauty circle) SDK ObservableRelativeLayout (not rebuilt): a RelativeLayout that tells a listener when its pressed state changes.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ObservableRelativeLayout extends RelativeLayout {
    public interface OnPressStateChangeListener {
        void onPressStateChanged(ObservableRelativeLayout view, boolean pressed);
    }

    private OnPressStateChangeListener onPressStateChangeListener;

    public ObservableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPressStateChangeListener(OnPressStateChangeListener listener) {
        onPressStateChangeListener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && onPressStateChangeListener != null) {
            onPressStateChangeListener.onPressStateChanged(this, pressed);
        }
    }
}
