/*
 * Media item for one photo, identified by an image id and an album id that are passed straight to
 * BaseMediaItem.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.BaseMediaItem;

public class PhotoItem extends BaseMediaItem {
    /**
     * EMPTY and NULL_ITEM are distinct instances that both carry -1 as image id and album id.
     */
    public static final PhotoItem EMPTY = new PhotoItem(-1, -1);
    public static final PhotoItem NULL_ITEM = new PhotoItem(-1, -1);

    public PhotoItem(long imageId, long albumId) {
        super(imageId, albumId);
    }
}
