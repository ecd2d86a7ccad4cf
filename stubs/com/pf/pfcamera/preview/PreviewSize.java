// Stand-in for the camera library (not available here): only what this project calls.
package com.pf.pfcamera.preview;

/** A preview frame size in pixels. */
public class PreviewSize {

    public int width;
    public int height;

    public PreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
