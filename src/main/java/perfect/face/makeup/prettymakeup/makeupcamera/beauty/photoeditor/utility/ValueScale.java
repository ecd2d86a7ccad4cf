package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

/**
 * The two-sided sliders (eyebrow shape, face reshaping): values from -100 to 100 shown on a seek
 * bar whose progress runs from 0 to 200, so the value 0 sits in the middle.
 */
public final class ValueScale {
    /** The progress of the value 0. */
    private static final int ZERO_PROGRESS = 100;

    private ValueScale() {
    }

    public static int toProgress(int value) {
        // -100 gives 0, 0 gives 100 and 100 gives 200. Nothing is clamped, so values outside
        // -100..100 give progress outside 0..200.
        return value + ZERO_PROGRESS;
    }

    public static int toValue(int progress) {
        // The inverse of toProgress: 0 gives -100 and 200 gives 100.
        return progress - ZERO_PROGRESS;
    }
}
