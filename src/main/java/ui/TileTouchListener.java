package ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

/**
 * Watches the touches on a horizontal scroll view of tiles and reports its scroll state with the
 * {@link AbsListView.OnScrollListener} constants: touch scroll while a finger is down, fling while
 * it moves on after the finger left, idle once it stands still.
 */
public class TileTouchListener implements View.OnTouchListener {

    /**
     * Gap between two scroll position checks while a fling settles.
     */
    private static final long SETTLE_CHECK_MILLIS = 100;

    private final android.widget.HorizontalScrollView scrollView;
    private final View content;
    private final boolean consumeTouches;
    private final boolean waitForFling;
    private OnScrollStateChangedListener listener;
    private int state = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private int lastScrollX;

    /**
     * Idle is reported once the scroll position stays the same over one check interval. Until then
     * the check posts itself again.
     */
    private final Runnable settleCheck = new Runnable() {
        @Override
        public void run() {
            if (scrollView.getScrollX() == lastScrollX) {
                setState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            } else {
                lastScrollX = scrollView.getScrollX();
                scrollView.postDelayed(this, SETTLE_CHECK_MILLIS);
            }
        }
    };

    /**
     * @param content        the view of tiles inside the scroll view.
     * @param consumeTouches whether the touches stop here instead of scrolling the view.
     * @param listener       told of each change of state; may be null and set later.
     * @param waitForFling   whether idle is reported only once a fling has stopped, instead of when
     *                       the finger leaves.
     */
    public TileTouchListener(android.widget.HorizontalScrollView scrollView, View content, boolean consumeTouches,
                             OnScrollStateChangedListener listener, boolean waitForFling) {
        this.scrollView = scrollView;
        this.content = content;
        this.consumeTouches = consumeTouches;
        this.listener = listener;
        this.waitForFling = waitForFling;
    }

    public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // A new touch drops any pending settle check, so idle cannot be reported while a
                // finger is down.
                scrollView.removeCallbacks(settleCheck);
                // Every move lands here, but setState reports the touch-scroll state only once.
                setState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Content no wider than the scroll view cannot fling, so idle is reported at once.
                if (waitForFling && content.getWidth() > scrollView.getWidth()) {
                    setState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
                    // The position the first check compares against.
                    lastScrollX = scrollView.getScrollX();
                    scrollView.postDelayed(settleCheck, SETTLE_CHECK_MILLIS);
                } else {
                    setState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                }
                break;
            default:
                break;
        }
        // Returning true keeps the touches from the scroll view, so it does not scroll.
        return consumeTouches;
    }

    private void setState(int newState) {
        // Repeated states are dropped, so the listener hears each change once.
        if (state != newState) {
            state = newState;
            if (listener != null) {
                listener.onScrollStateChanged(newState);
            }
        }
    }

    public interface OnScrollStateChangedListener {

        void onScrollStateChanged(int scrollState);
    }
}
