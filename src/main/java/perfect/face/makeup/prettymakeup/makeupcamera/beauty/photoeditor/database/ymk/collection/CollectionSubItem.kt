/*
 * Holds one collection sub-item, with every field defaulting to an empty string, and maps all
 * seven fields to same-named table columns as ContentValues.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.collection

import android.content.ContentValues

class CollectionSubItem(
    val collectionGuid: String = "",
    val apiType: String = "",
    val type: String = "",
    val guid: String = "",
    val skuGuid: String = "",
    private val skuItemGuid: String = "",
    private val collectionSubItemMeta: String = ""
) {
    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("CollectionGUID", collectionGuid)
        values.put("ApiType", apiType)
        values.put("Type", type)
        values.put("GUID", guid)
        values.put("SkuGUID", skuGuid)
        values.put("SkuItemGUID", skuItemGuid)
        values.put("CollectionSubItemMeta", collectionSubItemMeta)
        return values
    }

    companion object {
        /**
         * One shared instance built from the defaults, so getEMPTY hands every caller the same
         * object rather than a new one.
         */
        private val EMPTY: CollectionSubItem = CollectionSubItem()
        fun getEMPTY(): CollectionSubItem {
            return EMPTY
        }
    }
}
