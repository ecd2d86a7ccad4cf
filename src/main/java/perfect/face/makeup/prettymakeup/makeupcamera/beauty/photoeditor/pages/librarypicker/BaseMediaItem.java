package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.libraryview.ItemViewTag;

/**
 * An entry of the library picker: its own id (a photo's image id, an album's id) and the
 * media-store id of the photo shown as its thumbnail, with the thumbnail's load state.
 */
public class BaseMediaItem {
    /**
     * For an album this is the album's id; for a photo, its image id.
     */
    private final long id;
    private final long mediaId;
    /**
     * Volatile, so a read on another thread sees the latest state. Every item starts as Init.
     */
    private volatile ItemViewTag.ItemState state = ItemViewTag.ItemState.Init;

    public BaseMediaItem(long id, long mediaId) {
        this.id = id;
        this.mediaId = mediaId;
    }

    public long getId() {
        return id;
    }

    /** The media store's id of the photo whose thumbnail stands for this item. */
    public long getMediaId() {
        return mediaId;
    }

    public ItemViewTag.ItemState getState() {
        return state;
    }

    public void setState(ItemViewTag.ItemState state) {
        this.state = state;
    }
}
