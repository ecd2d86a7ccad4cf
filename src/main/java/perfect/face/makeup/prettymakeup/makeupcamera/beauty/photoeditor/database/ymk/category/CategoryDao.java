package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Data access object for table 'Category': the categories of the beauty category page, in the
 * order they are shown.
 */
public final class CategoryDao {

    private static final String TAG = "CategoryDao";
    private static final String TABLE = "Category";
    private static final String COLUMN_POSITION = "Position";
    private static final String COLUMN_CATEGORY_ID = "CategoryId";
    private static final String COLUMN_JSON = "JsonString";

    private CategoryDao() {
    }

    /**
     * Creates the table if it is missing.
     */
    public static void init(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_POSITION + " INTEGER, "
                + COLUMN_CATEGORY_ID + " INTEGER PRIMARY KEY, " + COLUMN_JSON + " TEXT)");
    }

    /**
     * Inserts or replaces the category at the given position (positions start at 1).
     */
    public static boolean insert(SQLiteDatabase db, int position, CategoryEntity category) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_POSITION, position);
            cv.put(COLUMN_CATEGORY_ID, category.getId());
            cv.put(COLUMN_JSON, category.toJson().toString());
            return db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
        } catch (Throwable t) {
            Log.e(TAG, "insert " + category, t);
            return false;
        }
    }

    /**
     * All stored categories in position order; empty when there are none or on a read error.
     */
    public static Collection<CategoryEntity> queryAll(SQLiteDatabase db) {
        Collection<CategoryEntity> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Sorted by position; categories sharing a position come back in no set order.
            cursor = db.query(TABLE, new String[] {COLUMN_JSON}, null, null, null, null, COLUMN_POSITION);
            while (cursor.moveToNext()) {
                // A row whose JSON fails to parse ends the loop; the categories read before it are
                // kept.
                result.add(new CategoryEntity(new JSONObject(cursor.getString(0))));
            }
        } catch (Throwable t) {
            Log.e(TAG, "queryAll", t);
        } finally {
            IO.closeQuietly(cursor);
        }
        return result;
    }

    public static void deleteAll(SQLiteDatabase db) {
        // No try here, so errors reach the caller.
        db.delete(TABLE, null, null);
    }
}
