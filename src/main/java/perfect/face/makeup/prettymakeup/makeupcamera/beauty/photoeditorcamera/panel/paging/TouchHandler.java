/*
 * Touch listener for look list items. It tells short taps, which go to onItemClick, from long
 * presses, which run LongPressTask posted on the touched view. It records the latest event and
 * position in fields that LongPressTask reads later. Touches on locked premium looks and touches
 * while advisor mode blocks interaction are consumed before any of this runs.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter.LookType;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;

class TouchHandler implements LookEffectAdapter.TouchListener {
    private GestureDetector gestureDetector;
    final LookPanelState panel;
    private long longPressDelay;
    /**
     * Holds the MotionEvent instance passed to onTouch. LongPressTask reads its times, coordinates
     * and meta state to build synthetic events.
     */
    MotionEvent lastEvent;
    /**
     * Starts at -1, which canApplyLook and LongPressTask treat as having no item.
     */
    int position;
    private long downTime;
    private final Runnable longPressTask;

    TouchHandler(final LookPanelState panel) {
        this.panel = panel;
        this.gestureDetector = new GestureDetector(panel.getActivity(), new TapListener(this));
        this.longPressDelay = 250L;
        this.position = -1;
        this.longPressTask = new LongPressTask(this);
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event, final int position) {
        // While the advisor blocks interaction, events go only to the gesture detector and are
        // consumed, so neither taps nor long presses reach the panel.
        if (this.panel.advisorMode.isActive() && !this.panel.advisorMode.isInteractionAllowed()) {
            this.gestureDetector.onTouchEvent(event);
            return true;
        }
        final LookEffectItem.LookItem lookItem = this.panel.lookAdapter.getLookItem(position);
        // Returning before lastEvent and position are stored means a locked premium look never
        // schedules a long press and is never clicked.
        if (lookItem != null && lookItem.type == LookType.PREMIUM && this.panel.cameraController.isPremiumLocked() && !IAPInfo.getInstance().isPurchased()) {
            return true;
        }
        this.lastEvent = event;
        this.position = position;
        // On ACTION_DOWN the long-press task is posted to run after longPressDelay (250
        // ms) unless cancelled.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.downTime = System.currentTimeMillis();
            view.postDelayed(this.longPressTask, this.longPressDelay);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A release counts as a tap only if it comes within 250 ms of the down. Down at 1000
            // and up at 1200 gives 200, so the task is cancelled and the item is clicked. Up at
            // 1300 gives 300, so there is no click.
            if (System.currentTimeMillis() - this.downTime < this.longPressDelay) {
                view.removeCallbacks(this.longPressTask);
                this.panel.onItemClick(view, position);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || !this.isWithinSlop(view, event.getX(), event.getY(), ViewConfiguration.get(view.getContext()).getScaledTouchSlop())) {
            view.removeCallbacks(this.longPressTask);
        }
        // Returns false for every tracked event, so the event is not consumed here.
        return false;
    }

    private boolean isWithinSlop(final View view, final float x, final float y, final float slop) {
        return x >= -slop && y >= -slop && x < slop + (view.getRight() - view.getLeft()) && y < slop + (view.getBottom() - view.getTop());
    }
}
