// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

/** A face rectangle in image pixels. */
public class FaceRect {

    private int left;
    private int top;
    private int right;
    private int bottom;

    public FaceRect() {
    }

    public FaceRect(FaceRect other) {
        this(other.left, other.top, other.right, other.bottom);
    }

    public FaceRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** The rectangle of an android Rect, or an empty one when absent. */
    public static FaceRect of(com.google.common.base.Optional<android.graphics.Rect> rect) {
        if (rect == null || !rect.isPresent()) {
            return new FaceRect();
        }
        final android.graphics.Rect r = rect.get();
        return new FaceRect(r.left, r.top, r.right, r.bottom);
    }

    /** This rectangle as an android Rect, or the fallback when it is empty (no face found). */
    public android.graphics.Rect or(android.graphics.Rect fallback) {
        if (right <= left || bottom <= top) {
            return fallback;
        }
        return new android.graphics.Rect(left, top, right, bottom);
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }
}
