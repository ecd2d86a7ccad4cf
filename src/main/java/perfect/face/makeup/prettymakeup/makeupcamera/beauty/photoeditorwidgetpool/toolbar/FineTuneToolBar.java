package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar;

/**
 * The fine-tune toolbar's tabs, as kept with a saved image state.
 */
public final class FineTuneToolBar {
    /**
     * Only holds the enum and is not meant to be instantiated.
     */
    private FineTuneToolBar() {
    }

    /**
     * Stored with a saved image state, so renaming or removing a constant affects states that were
     * already saved.
     */
    public enum FineTuneTabType {
        /**
         * No fine-tune tab is open.
         */
        NONE
    }
}
