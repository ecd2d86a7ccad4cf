package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Told of a fling over the camera preview, by its main direction. A fling to the LEFT goes to the
 * next item of a panel, to the RIGHT to the previous one.
 */
public interface FlingGestureListener {

    void onFling(Direction direction);

    /** The main direction the finger moved in. */
    enum Direction {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    /** A gesture listener that turns a fling into its {@link Direction}. */
    abstract class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener implements FlingGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event lets the rest of the gesture arrive, so a fling can be
            // recognised.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Without both events there is no direction, so the fling is not consumed.
            if (e1 == null || e2 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // A tie goes horizontal. For example, dx 50 and dy -50 is RIGHT.
            if (Math.abs(dx) >= Math.abs(dy)) {
                onFling(dx < 0 ? Direction.LEFT : Direction.RIGHT);
            } else {
                onFling(dy < 0 ? Direction.UP : Direction.DOWN);
            }
            return true;
        }
    }

    /**
     * The position a horizontal fling leads to in a list of count items: step items on (LEFT) or
     * back (RIGHT), or -1 when that is out of the list or the fling is not horizontal.
     */
    final class PositionStepper {
        private final int start;
        private final int step;

        private PositionStepper(Builder builder) {
            this.start = builder.start;
            this.step = builder.step;
        }

        public static Builder builder() {
            return new Builder();
        }

        /** Where a fling leads when nothing is selected: the start item, from either end. */
        public int next(Direction direction, int count) {
            // If the start lies outside the list, no item can be reached.
            if (count <= 0 || start >= count) {
                return -1;
            }
            switch (direction) {
                case LEFT:
                    return start;
                case RIGHT:
                    // With count 5 and start 1, LEFT gives 1 and RIGHT gives 3.
                    return count - 1 - start;
                default:
                    return -1;
            }
        }

        /** Where a fling leads from the current item. */
        public int next(Direction direction, int count, int current) {
            int next;
            switch (direction) {
                case LEFT:
                    next = current + step;
                    break;
                case RIGHT:
                    next = current - step;
                    break;
                default:
                    return -1;
            }
            // Items before start are never reached. With start 1, step 1 and count 5, RIGHT from 1
            // gives -1, and LEFT from 4 also gives -1.
            return next >= start && next < count ? next : -1;
        }

        public static final class Builder {
            private int start;
            /**
             * Unset, the stepper starts at item 0 and moves one item per fling.
             */
            private int step = 1;

            public Builder setStart(int start) {
                this.start = start;
                return this;
            }

            public Builder setStep(int step) {
                this.step = step;
                return this;
            }

            public PositionStepper build() {
                return new PositionStepper(this);
            }
        }
    }
}
