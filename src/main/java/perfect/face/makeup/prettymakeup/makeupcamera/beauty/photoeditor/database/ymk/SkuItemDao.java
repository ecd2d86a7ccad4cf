/*
 * Stores which item GUIDs each SKU GUID brought, as (SKU, item) pairs in one table. init creates
 * the table, and the Queries methods need it to exist because none of them creates it.
 * Queries.insert adds a pair, getItemsBySkuGuid reads one SKU's item GUIDs back, and
 * deleteBySkuGuid removes all of a SKU's pairs. Insert and read errors are logged and become false
 * or a partial list, while delete lets SQLite errors reach the caller.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access object for table 'SkuItem': the items (patterns and palettes) that each SKU brought.
 */
public final class SkuItemDao {

    private static final String TAG = "SkuItemDao";
    static final String TABLE = "SkuItem";
    static final String COLUMN_SKU_GUID = "SkuGUID";
    static final String COLUMN_ITEM_GUID = "ItemGUID";

    private SkuItemDao() {
    }

    /**
     * Creates the table if it is missing.
     */
    public static void init(SQLiteDatabase db) {
        // The composite primary key makes each pair unique, but one item may still appear under
        // several SKUs as separate rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_SKU_GUID + " TEXT, " + COLUMN_ITEM_GUID + " TEXT, "
                + "PRIMARY KEY (" + COLUMN_SKU_GUID + ", " + COLUMN_ITEM_GUID + "))");
    }

    public static final class Queries {

        private Queries() {
        }

        /**
         * Records that the SKU brought the item.
         */
        public static boolean insert(SQLiteDatabase db, String skuGuid, String itemGuid) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_SKU_GUID, skuGuid);
            cv.put(COLUMN_ITEM_GUID, itemGuid);
            try {
                // CONFLICT_REPLACE means inserting an existing pair again replaces it and still
                // succeeds. insertWithOnConflict returns -1 on failure, hence the >= 0 check.
                return db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
            } catch (Throwable t) {
                Log.e(TAG, "insert " + skuGuid + "/" + itemGuid, t);
                return false;
            }
        }

        /**
         * The GUIDs of the items of the SKU.
         */
        public static List<String> getItemsBySkuGuid(SQLiteDatabase db, String skuGuid) {
            List<String> result = new ArrayList<>();
            Cursor cursor = null;
            try {
                // String.valueOf turns a null skuGuid into the text "null", so the query then
                // matches that literal instead of binding a null.
                cursor = db.query(TABLE, new String[] {COLUMN_ITEM_GUID}, COLUMN_SKU_GUID + "=?",
                        new String[] {String.valueOf(skuGuid)}, null, null, null);
                while (cursor.moveToNext()) {
                    result.add(cursor.getString(0));
                }
            } catch (Throwable t) {
                Log.e(TAG, "getItemsBySkuGuid " + skuGuid, t);
            } finally {
                // The cursor is closed in finally on both paths. After a read error, the list
                // keeps the rows read before it.
                IO.closeQuietly(cursor);
            }
            return result;
        }

        /**
         * Removes the item rows of the SKU; the number removed.
         */
        public static int deleteBySkuGuid(SQLiteDatabase db, String skuGuid) {
            // There is no try here, so errors propagate. The count comes straight from
            // SQLiteDatabase.delete, and it is 0 when the SKU has no rows.
            return db.delete(TABLE, COLUMN_SKU_GUID + "=?", new String[] {String.valueOf(skuGuid)});
        }
    }
}
