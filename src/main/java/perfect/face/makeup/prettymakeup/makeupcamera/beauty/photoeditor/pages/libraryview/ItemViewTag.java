package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.libraryview;

/**
 * The load state of a library item's thumbnail.
 */
public final class ItemViewTag {
    /**
     * Holds only the enum and is never instantiated.
     */
    private ItemViewTag() {
    }

    public enum ItemState {
        /** Nothing loaded yet, or the item was rebound and must load again. */
        Init,
        Loading,
        Loaded
    }
}
