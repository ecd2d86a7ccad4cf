package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import org.json.JSONObject;

/**
 * Data access object for table 'MakeupCategory': the metadata of each makeup-store category, kept
 * as its JSON, with the flag that its version changed at the last update.
 */
public final class MakeupCategoryDao {

    private static final String TAG = "MakeupCategoryDao";
    private static final String TABLE = "MakeupCategory";
    private static final String COLUMN_CATEGORY_ID = "CategoryId";
    private static final String COLUMN_IS_CHANGED = "IsChanged";
    private static final String COLUMN_METADATA = "Metadata";

    private MakeupCategoryDao() {
    }

    /**
     * Creates the table if it is missing.
     */
    public static void init(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_CATEGORY_ID + " INTEGER PRIMARY KEY, "
                + COLUMN_IS_CHANGED + " INTEGER DEFAULT 0, " + COLUMN_METADATA + " TEXT)");
    }

    /**
     * Inserts or replaces the row of the category id.
     */
    public static boolean save(SQLiteDatabase db, long id, MakeupCategory category) {
        ContentValues cv = new ContentValues();
        // The row is keyed by the id argument, not by category.getId(); update keys by
        // category.getId() instead.
        cv.put(COLUMN_CATEGORY_ID, id);
        // Stored as 1 or 0. find turns any non-zero value back into true.
        cv.put(COLUMN_IS_CHANGED, category.isChanged() ? 1 : 0);
        // The whole JSON is stored as text, so find can rebuild the category through its
        // constructor.
        cv.put(COLUMN_METADATA, category.getJson().toString());
        try {
            return db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
        } catch (Throwable t) {
            Log.e(TAG, "save " + id, t);
            return false;
        }
    }

    /**
     * Updates the stored row of the category; false when it has none.
     */
    public static boolean update(SQLiteDatabase db, MakeupCategory category) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_IS_CHANGED, category.isChanged() ? 1 : 0);
        cv.put(COLUMN_METADATA, category.getJson().toString());
        try {
            return db.update(TABLE, cv, COLUMN_CATEGORY_ID + "=?", new String[] {String.valueOf(category.getId())}) > 0;
        } catch (Throwable t) {
            Log.e(TAG, "update " + category.getId(), t);
            return false;
        }
    }

    /**
     * The stored category of the id, or null when there is none.
     */
    public static MakeupCategory find(SQLiteDatabase db, long id) {
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, new String[] {COLUMN_METADATA, COLUMN_IS_CHANGED}, COLUMN_CATEGORY_ID + "=?",
                    new String[] {String.valueOf(id)}, null, null, null, "1");
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Bad JSON text or a non-numeric id throws here; the catch below turns that into null.
            MakeupCategory category = new MakeupCategory(new JSONObject(cursor.getString(0)));
            // The constructor always leaves the flag false, so it has to be restored from the
            // column afterwards.
            category.setChanged(cursor.getInt(1) != 0);
            return category;
        } catch (Throwable t) {
            Log.e(TAG, "find " + id, t);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    public static void deleteAll(SQLiteDatabase db) {
        // Removes every row. Unlike the other methods, it lets a database error reach the caller.
        db.delete(TABLE, null, null);
    }
}
