/*
 * Process-wide singleton wrapping one native AthenaEngine, bound to an edit document's native
 * document and tagged with a session id. initialize2 must run before any other engine call, and
 * release ends the session. The remaining methods forward straight to the native engine.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import com.cyberlink.youcammakeup.jniproxy.AthenaEngine;
import com.cyberlink.youcammakeup.jniproxy.AthenaStrokeType;

import java.nio.ByteBuffer;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;

public class NativeMakeupEngine {
    private AthenaEngine nativeEngine;
    /**
     * -1 means no session; it is set only after native initialization succeeds and is reset by
     * release.
     */
    private long sessionId = -1;

    private static class InstanceHolder {
        private static final NativeMakeupEngine INSTANCE = new NativeMakeupEngine();
    }

    public static NativeMakeupEngine getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void initialize2(long sessionId, EditDocument doc) {
        if(nativeEngine != null) {
            throw new IllegalStateException("Could not reinitialize.");
        }
        nativeEngine = new AthenaEngine();
        // On failure, nativeEngine stays assigned and sessionId stays unchanged, so release must
        // run before initialize2 can succeed again.
        if(!nativeEngine.initialize(doc.getNativeDocument())) {
            throw new IllegalStateException("initialize() failed. Check the log.");
        }

        this.sessionId = sessionId;
    }

    public synchronized void release() {
        if(nativeEngine != null) {
            nativeEngine.release();
            nativeEngine = null;

            this.sessionId = -1;
        }
    }

    /**
     * These forwarding methods are neither synchronized nor null-checked, so they throw
     * NullPointerException if called before initialize2 or after release.
     */
    public boolean isLoaded() {
        return this.nativeEngine.isLoaded();
    }

    public boolean applyStroke(AthenaStrokeType type, int location) {
        return nativeEngine.applyStroke(type, location);
    }

    public boolean touchAt(float x, float y) {
        return nativeEngine.touchAt(x, y);
    }

    public boolean canUndo() {
        return nativeEngine.canUndo();
    }

    public boolean canRedo() {
        return nativeEngine.canRedo();
    }

    public boolean isDirty() {
        return nativeEngine.isDirty();
    }

    public ByteBuffer readFrame(boolean isPreview) {
        return nativeEngine.readFrame(isPreview);
    }

    public long getSessionId() {
        return sessionId;
    }
}
