/*
 * Wraps an album record as a picker entry: the entry's id is the album's id, its thumbnail is the
 * album's cover photo, and name, photo count and sample flag are read from the record.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.albumpage;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.AlbumRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.BaseMediaItem;

/**
 * An album of the picker; its thumbnail is the album's cover photo.
 */
public class AlbumItem extends BaseMediaItem {
    public final long albumId;
    public final String albumName;
    private final AlbumRecord record;

    public AlbumItem(AlbumRecord record) {
        // The cover's media id drives the thumbnail load, so a negative one leaves the thumbnail
        // untouched.
        super(record.getId(), record.getCoverMediaId());
        this.record = record;
        this.albumId = record.getId();
        this.albumName = record.getName();
    }

    public AlbumRecord getAlbumRecord() {
        return record;
    }

    public String getName() {
        return albumName;
    }

    /**
     * Read from the record on each call, not copied here.
     */
    public int getPhotoCount() {
        return record.getPhotoCount();
    }

    public boolean isSample() {
        return record.isSample();
    }
}
