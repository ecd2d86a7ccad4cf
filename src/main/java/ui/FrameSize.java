package ui;

/**
 * A width and height in pixels, such as a camera preview or screen size.
 */
public final class FrameSize {

    private final int width;
    private final int height;

    /**
     * Values are stored as given, with no check for zero or negative sizes.
     */
    public FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
