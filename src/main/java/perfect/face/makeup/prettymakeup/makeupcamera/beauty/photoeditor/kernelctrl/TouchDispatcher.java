/*
 * A process-wide dispatcher that turns MotionEvents for a single tracked pointer into down, move,
 * up and hover callbacks on registered listeners. onTouch routes each event by its masked action.
 * The handlers update the tracked pointer id and last positions, then either notify listeners at
 * once or, when resend is true, queue a copy of the event. onFlagChanged later replays that queue
 * through onTouch with resend false, or discards it, and recycles each copy. Listener registration
 * and notification lock on the same instance monitor.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

public class TouchDispatcher implements ViewInteractionListener {
    private ArrayList<DownListener> downListeners = null;
    private ArrayList<MoveListener> moveListeners = null;
    private ArrayList<UpListener> upListeners = null;
    private ArrayList<HoverListener> hoverListeners = null;
    private ArrayList<HoverMoveListener> hoverMoveListeners = null;
    /**
     * Id of the one pointer being followed. It is set on down and matched on move, up and hover
     * events.
     */
    private int pointerId;
    /**
     * Last touch position, used to drop move events whose coordinates did not change.
     */
    private float lastX;
    private float lastY;
    /**
     * Last hover position, kept apart from the touch position so hover and touch changes are
     * compared separately.
     */
    private float prevX;
    private float prevY;
    private View view;
    /**
     * Copies of events held back while resend is true. The list is created lazily and reset to
     * null by onFlagChanged.
     */
    private LinkedList<MotionEvent> pendingEvents = null;
    public static UUID sessionId = UUID.randomUUID();

    private TouchDispatcher() {
        downListeners = new ArrayList<DownListener>();
        moveListeners = new ArrayList<MoveListener>();
        upListeners = new ArrayList<UpListener>();
        hoverListeners = new ArrayList<HoverListener>();
        hoverMoveListeners = new ArrayList<HoverMoveListener>();
    }

    /**
     * The instance is created when InstanceHolder is first loaded, and the JVM's class
     * initialization makes that creation happen once, even across threads.
     */
    public static TouchDispatcher getInstance() {
        return InstanceHolder.instance;
    }

    public void addDownListener(DownListener dl) {
        synchronized (this) {
            // Duplicate registrations are ignored, so each listener is called at most once per
            // event.
            if (!downListeners.contains(dl))
                downListeners.add(dl);
        }
    }

    public void removeDownListener(DownListener dl) {
        synchronized (this) {
            if (downListeners.contains(dl))
                downListeners.remove(dl);
        }
    }

    public void addUpListener(UpListener ul) {
        synchronized (this) {
            if (!upListeners.contains(ul))
                upListeners.add(ul);
        }

    }

    public void removeUpListener(UpListener ul) {
        synchronized (this) {
            if (upListeners.contains(ul))
                upListeners.remove(ul);
        }

    }

    public void addMoveListener(MoveListener ml) {
        synchronized (this) {
            if (!moveListeners.contains(ml))
                moveListeners.add(ml);
        }
    }

    public void removeMoveListener(MoveListener ml) {
        synchronized (this) {
            if (moveListeners.contains(ml))
                moveListeners.remove(ml);
        }
    }

    private void notifyDown(float x, float y) {
        // Java monitors are reentrant, so a listener that registers or unregisters during this
        // callback takes the same lock again on the same thread without blocking.
        synchronized (this) {
            // Listeners run over a copy of the list, so a listener may add or remove listeners
            // during the callback.
            for (DownListener l : new ArrayList<DownListener>(downListeners)) {
                l.onTouchDown(x, y);
            }
        }
    }

    private void notifyHover(float x, float y) {
        synchronized (this) {
            for (HoverListener l : new ArrayList<HoverListener>(hoverListeners)) {
                l.onHover(x, y);
            }
        }
    }

    private void notifyHoverMove(float x, float y) {
        synchronized (this) {
            for (HoverMoveListener l : new ArrayList<HoverMoveListener>(hoverMoveListeners)) {
                l.onHoverMove(x, y);
            }
        }
    }

    private void notifyMove(float x, float y) {
        synchronized (this) {
            for (MoveListener l : new ArrayList<MoveListener>(moveListeners)) {
                l.onTouchMove(x, y);
            }
        }
    }

    private void notifyUp(float x, float y) {
        synchronized (this) {
            for (UpListener l : new ArrayList<UpListener>(upListeners)) {
                l.onTouchUp(x, y);
            }
        }
    }

    private void handleDown(MotionEvent event, Boolean resend) {
        // For ACTION_DOWN the action index is 0. The first finger therefore becomes the tracked
        // pointer, and its position resets lastX and lastY.
        int index = event.getActionIndex();
        pointerId = event.getPointerId(index);
        if (event.getPointerCount() > index) {
            lastX = event.getX(index);
            lastY = event.getY(index);

            // TODO: support multiple pointers
            if (resend) {
                if (pendingEvents == null) {
                    pendingEvents = new LinkedList<MotionEvent>();
                }
                // A copy is queued because the framework may recycle the original event after
                // dispatch; onFlagChanged recycles the copy.
                pendingEvents.add(MotionEvent.obtain(event));
            } else {
                notifyDown(lastX, lastY);
            }
        }
    }

    private void handlePointerDown(MotionEvent event, Boolean resend) {
        // split touch
        if (event.getActionIndex() != 0) {
            return;
        }

        // Only a pointer going down at index 0 becomes the tracked pointer. A pointer added at a
        // higher index leaves tracking unchanged.
        int index = event.getActionIndex();
        pointerId = event.getPointerId(index);
        if (event.getPointerCount() > index) {
            lastX = event.getX(index);
            lastY = event.getY(index);

            // TODO: support multiple pointers
            if (resend) {
                if (pendingEvents == null) {
                    pendingEvents = new LinkedList<MotionEvent>();
                }
                pendingEvents.add(MotionEvent.obtain(event));
            } else {
                notifyDown(lastX, lastY);
            }
        }
    }

    private void handleHoverMove(MotionEvent event) {
        // Hover uses the id of the last touch pointer. findPointerIndex returns -1 when that id is
        // not in the event, and the event is then ignored.
        int index = event.findPointerIndex(pointerId);
        if (index != -1 && event.getPointerCount() > index) {
            float x = event.getX(index);
            float y = event.getY(index);
            if (x == prevX && y == prevY) {
                // position did not change
                return;
            }
            prevX = x;
            prevY = y;
            notifyHover(prevX, prevY);
        }
    }

    private void handleHoverExit(MotionEvent event) {
        // Exit reports to the HoverMoveListener callbacks, without the no-change check that hover
        // moves get.
        int index = event.findPointerIndex(pointerId);
        if (index != -1 && event.getPointerCount() > index) {
            prevX = event.getX(index);
            prevY = event.getY(index);
            notifyHoverMove(prevX, prevY);
        }
    }

    private void handleMove(MotionEvent event, Boolean resend) {
        // Looking the pointer up by id rather than by action index keeps following the same finger
        // when other pointers join or leave.
        int index = event.findPointerIndex(pointerId);
        if (index != -1 && event.getPointerCount() > index) {
            float x = event.getX(index);
            float y = event.getY(index);
            if (x == lastX && y == lastY) {
                // position did not change
                return;
            }
            lastX = x;
            lastY = y;

            // TODO: support multiple pointers
            if (resend) {
                if (pendingEvents == null) {
                    pendingEvents = new LinkedList<MotionEvent>();
                }
                pendingEvents.add(MotionEvent.obtain(event));
            } else {
                notifyMove(lastX, lastY);
            }
        }
    }

    private void handleUp(MotionEvent event, Boolean resend) {
        int index = event.getActionIndex();
        // Only the lift of the tracked pointer counts. An ACTION_POINTER_UP for another finger is
        // ignored, and lastX and lastY keep their values.
        if (event.getPointerId(index) == pointerId &&
                event.getPointerCount() > index) {
            lastX = event.getX(index);
            lastY = event.getY(index);

            // TODO: support multiple pointers
            if (resend) {
                if (pendingEvents == null) {
                    pendingEvents = new LinkedList<MotionEvent>();
                }
                pendingEvents.add(MotionEvent.obtain(event));
            } else {
                notifyUp(lastX, lastY);
            }

            // After a mouse button is released, a hover at the release point is sent and stored in
            // prevX and prevY. A following hover move at that same spot is therefore suppressed.
            if (event.getToolType(index) == MotionEvent.TOOL_TYPE_MOUSE) {
                // mouse is still hovering after pointer up
                prevX = lastX;
                prevY = lastY;
                notifyHover(prevX, prevY);
            }
        }
    }

    @Override
    public void onTouch(MotionEvent event, Boolean resend) {
        // getActionMasked strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
        // whichever pointer triggered them.
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handleDown(event, resend);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                handlePointerDown(event, resend);
                break;
            case MotionEvent.ACTION_MOVE:
                handleMove(event, resend);
                break;
            case MotionEvent.ACTION_UP:
                handleUp(event, resend);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handleUp(event, resend);
                break;
            // hover events of a mouse
            case MotionEvent.ACTION_HOVER_ENTER:
                // Enter is handled like a hover move, including the no-change check.
                handleHoverMove(event);
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                handleHoverMove(event);
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                handleHoverExit(event);
                break;
        }
    }

    @Override
    public void onViewPressed(View v) {
        view = v;
    }

    @Override
    public void onFlagChanged(Boolean value) {
        // replays the queued events if value is true, then recycles them
        if (pendingEvents != null && pendingEvents.size() > 0) {
            // The replay calls onTouch with resend false, which notifies listeners instead of
            // queueing, so the list does not grow while it is being iterated.
            for (int i = 0; i < pendingEvents.size(); i++) {
                if (value) {
                    onTouch(pendingEvents.get(i), false);
                }
                // Each copy is recycled whether it was replayed or discarded.
                pendingEvents.get(i).recycle();
            }
        }
        // The queue is cleared even when it was empty, so the next resend starts a new one.
        pendingEvents = null;
    }

    public interface DownListener {
        public void onTouchDown(float x, float y);
    }

    public interface MoveListener {
        public void onTouchMove(float x, float y);
    }

    public interface UpListener {
        public void onTouchUp(float x, float y);
    }

    public interface HoverListener {
        public void onHover(float x, float y);
    }

    public interface HoverMoveListener {
        public void onHoverMove(float x, float y);
    }

    private static class InstanceHolder {
        private static final TouchDispatcher instance = new TouchDispatcher();
    }
}
