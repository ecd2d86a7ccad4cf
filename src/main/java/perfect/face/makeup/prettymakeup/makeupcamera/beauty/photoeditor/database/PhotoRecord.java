package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;

/**
 * One row of the project table: an editing session on an image of the image table, with the
 * orientation and size of the original photo.
 */
public class PhotoRecord {
    private final long id;
    private final long imageId;
    private final String originalPath;
    /**
     * ProjectTable reads this from the stored name. A missing or unknown name gives ImageRotate0.
     */
    private final UIImageOrientation orientation;
    /**
     * Width and height read 0 until a size is stored; the table defaults them to 0.
     */
    private final int width;
    private final int height;

    public PhotoRecord(long id, long imageId, String originalPath, UIImageOrientation orientation, int width, int height) {
        this.id = id;
        this.imageId = imageId;
        this.originalPath = originalPath;
        this.orientation = orientation;
        this.width = width;
        this.height = height;
    }

    /** The project id, which is also the editor's session id. */
    public long getId() {
        return id;
    }

    /** The id of the row of the image table that the project edits. */
    public long getImageId() {
        return imageId;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public UIImageOrientation getOrientation() {
        return orientation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
