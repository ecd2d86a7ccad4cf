/*
 * Holds one MakeupCollection row and turns it into ContentValues keyed by the table's column
 * names, for use in an insert or an update.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.collection

import android.content.ContentValues

class CollectionInfo(
    val collectionGuid: String,
    val collectionMeta: String,
    val isRead: Boolean
) {
    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("CollectionGUID", collectionGuid)
        values.put("CollectionMeta", collectionMeta)
        // is_read is stored as 1 or 0.
        values.put("is_read", if (isRead) 1 else 0)
        return values
    }
}
