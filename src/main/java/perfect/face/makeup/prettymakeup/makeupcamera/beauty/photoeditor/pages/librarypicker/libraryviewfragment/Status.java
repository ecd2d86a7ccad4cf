/*
 * Holds the library picker's browsing state (the view type shown and an album id) as a
 * Serializable value with plain getters and setters. The view type starts as ALBUM_VIEW, and the
 * album id stays null until setAlbumId is called, so callers must handle a null album. The
 * readObject and writeObject hooks hand both fields to default serialization, so both are written
 * and restored as they are.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.libraryviewfragment;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.LibraryViewFragment;

public class Status implements Serializable {
    /**
     * A fixed version id; changing it makes previously serialized Status objects fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1;
    private Long mAlbumId;
    private LibraryViewFragment.ViewType mViewType = LibraryViewFragment.ViewType.ALBUM_VIEW;

    public LibraryViewFragment.ViewType getViewType() {
        return this.mViewType;
    }

    public void setViewType(LibraryViewFragment.ViewType viewType) {
        this.mViewType = viewType;
    }

    public Long getAlbumId() {
        return this.mAlbumId;
    }

    public void setAlbumId(Long albumId) {
        this.mAlbumId = albumId;
    }

    private void readObject(ObjectInputStream in) {
        try {
            in.defaultReadObject();
        } catch (Exception exception) {
        }
    }

    private void writeObject(ObjectOutputStream out) {
        try {
            out.defaultWriteObject();
        } catch (Exception exception) {
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }
}
