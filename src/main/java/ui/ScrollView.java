package ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * A scroll view that reports its scrolling to a listener and tells whether a view inside it is on
 * screen.
 */
public class ScrollView extends android.widget.ScrollView {

    private OnScrollViewListener listener;

    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            // The listener is called after super has applied the new offsets; it gets both the new
            // and the old ones.
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * Whether any part of the view shows within this scroll view.
     */
    public boolean isViewShown(View view) {
        Rect visible = new Rect();
        getHitRect(visible);
        // getLocalVisibleRect fills the rect with the part of the view that shows, in the view's
        // own coordinates. It returns false when no part shows.
        return view.getLocalVisibleRect(visible);
    }

    /**
     * Whether the view's bottom edge shows within this scroll view.
     */
    public boolean isViewBottomShown(View view) {
        Rect visible = new Rect();
        // Only an unclipped bottom edge leaves bottom equal to the height. For example, a 300 px
        // view whose lower 100 px are cut off gives bottom 200. A view of height 0 never counts.
        return view.getHeight() > 0 && view.getLocalVisibleRect(visible) && visible.bottom == view.getHeight();
    }

    /** Same as {@link #isViewShown(View)}. */
    public boolean isPartiallyVisible(View view) {
        return isViewShown(view);
    }

    /** Same as {@link #isViewBottomShown(View)}. */
    public boolean isFullyVisible(View view) {
        return isViewBottomShown(view);
    }

    public interface OnScrollViewListener {

        void onScrollChanged(ScrollView view, int left, int top, int oldLeft, int oldTop);
    }
}
