// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

import java.nio.ByteBuffer;

/** The brush makeup engine. With no engine here, strokes change nothing and a frame is empty. */
public class AthenaEngine {

    private Object document;

    public boolean initialize(Object nativeDocument) {
        document = nativeDocument;
        return nativeDocument != null;
    }

    public boolean isLoaded() {
        return document != null;
    }

    public void release() {
        document = null;
    }

    public boolean applyStroke(AthenaStrokeType type, int location) {
        return false;
    }

    public boolean touchAt(float x, float y) {
        return false;
    }

    public boolean canUndo() {
        return false;
    }

    public boolean canRedo() {
        return false;
    }

    public boolean isDirty() {
        return false;
    }

    public ByteBuffer readFrame(boolean preview) {
        return ByteBuffer.allocate(0);
    }
}
