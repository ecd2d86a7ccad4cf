/*
 * Touch listener for looks list items that tells taps from long presses with a 250 ms timer. A
 * down event posts the MakeupLooksBottomToolbar$13$1 runnable on the view. An up before the
 * timeout cancels it and calls access$3300 as a tap. A cancel, or a move outside the view plus
 * touch slop, also cancels it. The last event and position are kept for the runnable, and onTouch
 * returns false for every event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.lookspanel.LooksImageAdapter;

class MakeupLooksBottomToolbar$13 implements LooksImageAdapter.OnItemTouchListener
{
    private long downTime;
    MotionEvent lastEvent;
    private final Runnable longPressRunnable;
    private long longPressTimeout;
    int position;
    final MakeupLooksBottomToolbar toolbar;
    
    MakeupLooksBottomToolbar$13(final MakeupLooksBottomToolbar toolbar) {
        this.toolbar = toolbar;
        this.longPressTimeout = 250L;
        this.position = -1;
        this.longPressRunnable = new MakeupLooksBottomToolbar$13$1(this);
    }
    
    private boolean isWithinBounds(final View view, final float n, final float n2, final float n3) {
        // The coordinates are view-local, so the accepted area is width by height grown by the
        // slop on every side. For example, with width 100 and slop 8, x is accepted from -8 up to
        // but not including 108.
        return n >= -n3 && n2 >= -n3 && n < view.getRight() - view.getLeft() + n3 && n2 < view.getBottom() - view.getTop() + n3;
    }
    
    @Override
    public boolean onTouch(final View view, final MotionEvent lastEvent, final int position) {
        this.lastEvent = lastEvent;
        this.position = position;
        if (lastEvent.getAction() == 0) {
            this.downTime = System.currentTimeMillis();
            view.postDelayed(this.longPressRunnable, this.longPressTimeout);
        }
        else if (lastEvent.getAction() == 1) {
            // An up after the timeout does nothing here, because the long-press runnable has
            // already been run or is due.
            if (System.currentTimeMillis() - this.downTime < this.longPressTimeout) {
                view.removeCallbacks(this.longPressRunnable);
                MakeupLooksBottomToolbar.access$3300(this.toolbar, view, position);
            }
        }
        else if (lastEvent.getAction() == 3 || !this.isWithinBounds(view, lastEvent.getX(), lastEvent.getY(), ViewConfiguration.get(view.getContext()).getScaledTouchSlop())) {
            view.removeCallbacks(this.longPressRunnable);
        }
        return false;
    }
}
