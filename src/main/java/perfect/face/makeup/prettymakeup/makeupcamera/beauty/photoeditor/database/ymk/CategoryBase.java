/*
 * Gives category types defaults for subclasses to override: -1 for the id and last modified time,
 * false for show new.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk;

public abstract class CategoryBase {
    public long getCategoryId() {
        return -1;
    }

    public boolean isShowNew() {
        return false;
    }

    public long getLastModified() {
        return -1;
    }
}
