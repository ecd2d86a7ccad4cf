package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc;

/**
 * A streaming session of the call (the camera or screen shared with the other side).
 */
public interface RtcSession {
    /** Whether the session is streaming now. */
    boolean isActive();
}
