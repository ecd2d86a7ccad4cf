package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fine-tune brush of the hair dye: while active, each touch stroke on the image adds to the
 * dyed area (the add brush) or erases from it (the delete brush), with the chosen brush size. A
 * finished stroke is kept and the apply task runs, so the dye is applied again with it.
 */
public final class HairDyeBrushHandler implements TouchDispatcher.DownListener, TouchDispatcher.MoveListener,
        TouchDispatcher.UpListener {

    /** The brush sizes the size buttons offer, smallest first. */
    public static final int[] BRUSH_SIZES = {10, 20, 30, 40, 50};

    public enum BrushMode {
        ADD_BRUSH_STATE,
        DEL_BRUSH_STATE
    }

    /** One stroke: its mode, its size and the points it went through. */
    public static final class Stroke {
        public final BrushMode mode;
        public final int size;
        public final List<PointF> points = new ArrayList<>();

        Stroke(BrushMode mode, int size) {
            this.mode = mode;
            this.size = size;
        }
    }

    private static final class InstanceHolder {
        static final HairDyeBrushHandler INSTANCE = new HairDyeBrushHandler();
    }

    /**
     * Only finished strokes, oldest first; this list and the fields below are guarded by this
     * object's lock.
     */
    private final List<Stroke> strokes = new ArrayList<>();
    /**
     * A new session starts on the delete brush with the middle size, 30, until the panel sets
     * others.
     */
    private BrushMode brushMode = BrushMode.DEL_BRUSH_STATE;
    private int brushSize = BRUSH_SIZES[2];
    private Runnable applyTask;
    private Stroke current;
    private boolean active;

    private HairDyeBrushHandler() {
    }

    public static HairDyeBrushHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /** Starts a new brushing session: the strokes of an earlier one are dropped. */
    public synchronized void init() {
        strokes.clear();
        current = null;
    }

    /** Starts listening to the touches on the image. */
    public synchronized void activate() {
        // A second activate must not register again, or each touch would be recorded twice.
        if (active) {
            return;
        }
        active = true;
        TouchDispatcher.getInstance().addDownListener(this);
        TouchDispatcher.getInstance().addMoveListener(this);
        TouchDispatcher.getInstance().addUpListener(this);
    }

    /** Stops listening to the touches; an unfinished stroke is dropped. */
    public synchronized void deactivate() {
        if (!active) {
            return;
        }
        active = false;
        current = null;
        TouchDispatcher.getInstance().removeDownListener(this);
        TouchDispatcher.getInstance().removeMoveListener(this);
        TouchDispatcher.getInstance().removeUpListener(this);
    }

    public synchronized void setBrushMode(BrushMode mode) {
        brushMode = mode;
    }

    /**
     * Sets the size of the next strokes; with {@code applyToCurrent}, a stroke being drawn also
     * goes on with the new size.
     */
    public synchronized void setBrushSize(int size, boolean applyToCurrent) {
        brushSize = size;
        // Changing the size mid-stroke splits the stroke. The last point carries over, so the new
        // stroke joins the old one without a gap.
        if (applyToCurrent && current != null && current.size != size) {
            Stroke next = new Stroke(current.mode, size);
            if (!current.points.isEmpty()) {
                next.points.add(current.points.get(current.points.size() - 1));
            }
            // finishStroke keeps the old stroke and nulls current, so next is set only after it.
            finishStroke();
            current = next;
        }
    }

    /** The task that applies the hair dye again; it runs after each finished stroke. */
    public synchronized void setApplyTask(Runnable task) {
        applyTask = task;
    }

    /** The finished strokes of this session, oldest first. */
    public synchronized List<Stroke> getStrokes() {
        // A snapshot, so callers may read it while new strokes are added; the Stroke objects in it
        // are the held ones.
        return Collections.unmodifiableList(new ArrayList<>(strokes));
    }

    @Override
    public synchronized void onTouchDown(float x, float y) {
        // A down always starts a new stroke; an unfinished one from before is dropped, not kept.
        current = new Stroke(brushMode, brushSize);
        current.points.add(new PointF(x, y));
    }

    @Override
    public synchronized void onTouchMove(float x, float y) {
        // Moves with no stroke started, such as after deactivate or an up, are ignored.
        if (current != null) {
            current.points.add(new PointF(x, y));
        }
    }

    @Override
    public void onTouchUp(float x, float y) {
        // The task is read under the lock but run outside it, so other touches and threads do not
        // wait for the apply.
        Runnable task;
        synchronized (this) {
            if (current == null) {
                return;
            }
            current.points.add(new PointF(x, y));
            finishStroke();
            task = applyTask;
        }
        if (task != null) {
            task.run();
        }
    }

    private void finishStroke() {
        // A stroke with no points is never kept.
        if (current != null && !current.points.isEmpty()) {
            strokes.add(current);
        }
        current = null;
    }
}
