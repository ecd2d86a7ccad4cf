package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status;

/**
 * Tells the editing panels that the state of an image changed: which state is now current, which
 * was current before, and how it came about.
 */
public class ImageStateChangedEvent {

    /** How the current state came about. */
    public enum ActionDirection {
        /** A panel applied an edit and recorded it. */
        APPLY,
        /** The saved state was loaded. */
        LOAD,
        /** Another face was chosen. */
        FACE_CHANGED,
        /** An edit was applied again after another face was chosen. */
        APPLY_AFTER_FACE_CHANGED
    }

    private final long imageId;
    private final SessionState sessionState;
    private final SessionState previousState;
    private final ImageStateInfo stateInfo;
    private final ActionDirection direction;

    public ImageStateChangedEvent(long imageId, SessionState sessionState, ImageStateInfo stateInfo, ActionDirection direction) {
        // The previous state is left null, as not known.
        this(imageId, sessionState, null, stateInfo, direction);
    }

    public ImageStateChangedEvent(long imageId, SessionState sessionState, SessionState previousState, ImageStateInfo stateInfo,
                                  ActionDirection direction) {
        this.imageId = imageId;
        this.sessionState = sessionState;
        this.previousState = previousState;
        this.stateInfo = stateInfo;
        this.direction = direction;
    }

    public long getImageId() {
        return imageId;
    }

    /** The state that is current now; null when the image has none. */
    public SessionState getSessionState() {
        return sessionState;
    }

    /** The state that was current before; null when there was none or it is not known. */
    public SessionState getPreviousState() {
        return previousState;
    }

    public ImageStateInfo getStateInfo() {
        return stateInfo;
    }

    public ActionDirection getDirection() {
        return direction;
    }

    /**
     * True when another state became current without the panel applying it (undo, redo, load or a
     * face change), so the panels have to take over the new state. An edit the panel applied and
     * recorded itself is not such a change.
     */
    public boolean isStateChanged() {
        // A null current state is never a change, whatever the direction. A null direction counts
        // as a change.
        return sessionState != null && direction != ActionDirection.APPLY;
    }

    @Override
    public String toString() {
        // Only the image, direction and current state are shown.
        return "imageId=" + imageId + ", direction=" + direction + ", state={ " + sessionState + " }";
    }
}
