package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.wigpreviewview;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.MotionEvent;

/**
 * Tells its listener when the finger swipes to the left across a page by at least 48 dp (the
 * "next" swipe, which on the last page of a tutorial leaves it).
 */
public class TutorialGestureDetector {

    /** Told of each leftward swipe; the event is the one that ended it. */
    public interface Listener {
        void onGesture(MotionEvent event);
    }

    private final float minDistance;
    private Listener listener;
    private float downX;
    private float downY;
    private boolean tracking;

    public TutorialGestureDetector(Resources resources) {
        // 48 dp in pixels for this display; for example 96 at density 2.
        minDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, resources.getDisplayMetrics());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Follows the touch events of the page. */
    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tracking = true;
                break;
            case MotionEvent.ACTION_UP:
                // Not tracking when no down was seen, or after a cancel.
                if (tracking) {
                    // Positive when the finger ended to the left of where it went down.
                    final float dx = downX - event.getX();
                    final float dy = Math.abs(event.getY() - downY);
                    // The swipe must be longer across than up or down; a tie does not count.
                    if (dx >= minDistance && dx > dy && listener != null) {
                        listener.onGesture(event);
                    }
                }
                tracking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
            default:
                break;
        }
    }
}
