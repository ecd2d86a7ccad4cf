package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.look;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.DatabaseOpenHelper;

/**
 * Data access object for table 'LookInfo': the looks of the downloaded templates, keyed by GUID.
 */
public final class LookInfoDao {

    private static final String TAG = "LookInfoDao";
    private static final String TABLE = "LookInfo";
    private static final String COLUMN_GUID = "GUID";
    private static final String COLUMN_THUMBNAIL_PATH = "ThumbnailPath";
    private static final String COLUMN_FILTER_GUID = "FilterGUID";

    private LookInfoDao() {
    }

    /**
     * Creates the table if it is missing.
     */
    public static void init(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_GUID + " TEXT PRIMARY KEY, "
                + COLUMN_THUMBNAIL_PATH + " TEXT, " + COLUMN_FILTER_GUID + " TEXT)");
    }

    /**
     * Inserts or replaces the row of the look's GUID.
     */
    public static boolean save(SQLiteDatabase db, LookInfo look) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_GUID, look.getGuid());
        cv.put(COLUMN_THUMBNAIL_PATH, look.getThumbnailPath());
        cv.put(COLUMN_FILTER_GUID, look.getFilterGuid());
        try {
            // insertWithOnConflict returns -1 on failure, so a result of 0 or more means success.
            // CONFLICT_REPLACE rewrites the whole row, so a null field clears its column.
            return db.insertWithOnConflict(DatabaseOpenHelper.qualifyTable(db, TABLE), null, cv, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
        } catch (Throwable t) {
            Log.e(TAG, "save " + look.getGuid(), t);
            return false;
        }
    }

    /**
     * Sets the filter the look is shown with; false when the look has no row.
     */
    public static boolean updateFilter(SQLiteDatabase db, String guid, String filterGuid) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_FILTER_GUID, filterGuid);
        try {
            // update returns the number of rows changed, which is 0 when the GUID has no row.
            // String.valueOf turns a null GUID into the text "null".
            return db.update(DatabaseOpenHelper.qualifyTable(db, TABLE), cv, COLUMN_GUID + "=?", new String[] {String.valueOf(guid)}) > 0;
        } catch (Throwable t) {
            Log.e(TAG, "updateFilter " + guid, t);
            return false;
        }
    }

    /**
     * Removes the row of the look's GUID; false when it had none.
     */
    public static boolean delete(SQLiteDatabase db, String guid) {
        try {
            return db.delete(DatabaseOpenHelper.qualifyTable(db, TABLE), COLUMN_GUID + "=?", new String[] {String.valueOf(guid)}) > 0;
        } catch (Throwable t) {
            Log.e(TAG, "delete " + guid, t);
            return false;
        }
    }

    /**
     * The look of the GUID, or null when there is none.
     */
    public static LookInfo query(SQLiteDatabase db, String guid) {
        Cursor cursor = null;
        try {
            // The GUID is the primary key, so the limit of 1 only stops the scan early.
            cursor = db.query(TABLE, new String[] {COLUMN_GUID, COLUMN_THUMBNAIL_PATH, COLUMN_FILTER_GUID},
                    COLUMN_GUID + "=?", new String[] {String.valueOf(guid)}, null, null, null, "1");
            return cursor.moveToFirst() ? new LookInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2)) : null;
        } catch (Throwable t) {
            Log.e(TAG, "query " + guid, t);
            return null;
        } finally {
            // The cursor is closed on every path, including after an exception, because the close
            // is in the finally block.
            IO.closeQuietly(cursor);
        }
    }
}
