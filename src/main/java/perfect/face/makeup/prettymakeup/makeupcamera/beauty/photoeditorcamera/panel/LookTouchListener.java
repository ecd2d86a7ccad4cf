/*
 * Routes touches on look items. While edit mode is off or unlocked, it times each press: a release
 * before the 250 ms timeout counts as a tap, and otherwise the posted LongPressRunnable runs; the
 * event is left unconsumed. While edit mode is locked, events go to a GestureDetector and are
 * consumed. lastEvent and lookPosition are written here and read later by LongPressRunnable.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

class LookTouchListener implements LookEffectAdapter.TouchCallback {

    MotionEvent lastEvent;
    int lookPosition;

    final LookEffectPanel panel;

    private long downTimeMillis;

    private final Runnable longPressRunnable;

    private long longPressTimeout;

    private GestureDetector gestureDetector;

    LookTouchListener(final LookEffectPanel panel) {
        this.panel = panel;
        this.gestureDetector = new GestureDetector(this.panel.getActivity(), new LookGestureListener(this));
        this.longPressTimeout = 250L;
        this.lookPosition = -1;
        this.longPressRunnable = new LongPressRunnable(this);
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event, final int position) {
        if (!this.panel.editMode.isEnabled() || this.panel.editMode.isUnlocked()) {
            this.lastEvent = event;
            this.lookPosition = position;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.downTimeMillis = System.currentTimeMillis();
                view.postDelayed(this.longPressRunnable, this.longPressTimeout);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // For example, a down at t and an up at t+180 gives 180 < 250, so the pending long
                // press is cancelled and the tap is handled; an up at t+300 does neither, leaving
                // the long press to the posted runnable.
                if (System.currentTimeMillis() - this.downTimeMillis < this.longPressTimeout) {
                    view.removeCallbacks(this.longPressRunnable);
                    this.panel.handleLookTap(view, position);
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL || !this.isWithinBounds(view, event.getX(), event.getY(), (float) ViewConfiguration.get(view.getContext()).getScaledTouchSlop())) {
                view.removeCallbacks(this.longPressRunnable);
            }
            return false;
        } else {
            this.gestureDetector.onTouchEvent(event);
            return true;
        }
    }

    /**
     * Coordinates are local to the view. For example, a width of 100 and a slop of 8 accept x from
     * -8 up to, but not including, 108.
     */
    private boolean isWithinBounds(final View view, final float x, final float y, final float tolerance) {
        return x >= -tolerance && y >= -tolerance && x < (float) view.getRight() - (float) view.getLeft() + tolerance && y < (float) view.getBottom() - (float) view.getTop() + tolerance;
    }
}
