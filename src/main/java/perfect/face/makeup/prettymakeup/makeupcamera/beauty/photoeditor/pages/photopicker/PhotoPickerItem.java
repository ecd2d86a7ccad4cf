/*
 * Pairs a photo's project record with its saved image metadata for the picker grid, passing the
 * photo id and the image's media id up to PhotoItem; the constructor dereferences both arguments,
 * so neither may be null.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.photopicker;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.PhotoRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.SavedLook;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage.PhotoItem;

final class PhotoPickerItem extends PhotoItem {
    final PhotoRecord photoRecord;
    final SavedLook savedLook;

    PhotoPickerItem(PhotoRecord photoRecord, SavedLook savedLook) {
        super(photoRecord.getId(), savedLook.getMediaId());
        this.photoRecord = photoRecord;
        this.savedLook = savedLook;
    }
}
