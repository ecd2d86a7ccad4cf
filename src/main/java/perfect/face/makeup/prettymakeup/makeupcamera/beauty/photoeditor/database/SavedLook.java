package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database;

/**
 * One row of the image table: an image file the app keeps, with the media-store photo and album
 * it belongs to.
 */
public class SavedLook {
    /**
     * The image table's _id; projects refer to it through their ImageId.
     */
    private final long id;
    private final long mediaId;
    private final long albumId;
    /**
     * Never null when read from the table, where FilePath is NOT NULL.
     */
    private final String path;

    public SavedLook(long id, long mediaId, long albumId, String path) {
        this.id = id;
        this.mediaId = mediaId;
        this.albumId = albumId;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    /** The media store's id of the photo, or -1 when the file is not in the media store. */
    public long getMediaId() {
        return mediaId;
    }

    /** The media store's bucket id of the folder holding the file. */
    public long getAlbumId() {
        return albumId;
    }

    public String getPath() {
        return path;
    }
}
