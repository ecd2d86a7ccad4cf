package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter;

/**
 * The state of the look being edited, which is saved with each image state.
 */
public final class LookState {

    /**
     * The same flags object lives as long as the state. Callers change it through its setters.
     */
    private final LookStateFlags flags = new LookStateFlags();

    public LookStateFlags getFlags() {
        return flags;
    }
}
