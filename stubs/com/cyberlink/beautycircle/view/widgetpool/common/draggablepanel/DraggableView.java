// Stand-in for the social (beauty circle) SDK DraggableView (not rebuilt): a view whose top part can be dragged, minimized and maximized.
package com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DraggableView extends FrameLayout {
    private boolean topViewResize;
    private int topViewHeight;
    private int topViewMarginBottom;
    private boolean minimized;

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopViewResize(boolean resize) {
        topViewResize = resize;
    }

    public void setTopViewHeight(int height) {
        topViewHeight = height;
    }

    /** The space kept free below the top view (e.g. for a panel under it). */
    public void setTopViewMarginBottom(int margin) {
        topViewMarginBottom = margin;
    }

    public void maximize() {
        minimized = false;
        setScaleX(1f);
        setScaleY(1f);
    }

    public void minimize() {
        minimized = true;
    }
}
