/*
 * Stores and reads makeup item metadata in one SQLite table keyed by GUID, with the item id in its
 * own column so that items can also be looked up by id. save writes the item's whole JSON, and
 * find and findById both go through queryOne, which rebuilds a MakeupItemMetadata from that JSON.
 * Every method takes the database from its caller, and init must have created the table first.
 * Except for init and deleteAll, failures are logged and turned into false or null rather than
 * thrown.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.CursorUtil;

/**
 * Data access object for table 'MakeupItem': the item-list metadata of each makeup item, kept
 * as its JSON so that it reads back unchanged.
 */
public final class MakeupItemDao {

    private static final String TAG = "MakeupItemDao";
    private static final String TABLE = "MakeupItem";
    private static final String COLUMN_GUID = "GUID";
    private static final String COLUMN_ITEM_ID = "ItemId";
    private static final String COLUMN_METADATA = "Metadata";

    private MakeupItemDao() {
    }

    /**
     * Creates the table if it is missing.
     */
    public static void init(SQLiteDatabase db) {
        // ItemId has no unique constraint, so several GUIDs may share one id; only the GUID
        // decides which row a save replaces.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_GUID + " TEXT PRIMARY KEY, "
                + COLUMN_ITEM_ID + " INTEGER, " + COLUMN_METADATA + " TEXT)");
    }

    /**
     * Inserts or replaces the row of the GUID.
     */
    public static boolean save(SQLiteDatabase db, String guid, MakeupItemMetadata metadata) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_GUID, guid);
        cv.put(COLUMN_ITEM_ID, metadata.getId());
        cv.put(COLUMN_METADATA, metadata.getJson().toString());
        try {
            // insertWithOnConflict returns the new row id, or -1 on error, so >= 0 means success;
            // saving the same GUID twice replaces the first row instead of failing.
            return db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
        } catch (Throwable t) {
            Log.e(TAG, "save " + guid, t);
            return false;
        }
    }

    /**
     * The metadata of the GUID, or null when there is none.
     */
    public static MakeupItemMetadata find(SQLiteDatabase db, String guid) {
        return queryOne(db, COLUMN_GUID + "=?", new String[] {guid});
    }

    public static MakeupItemMetadata findById(SQLiteDatabase db, long id) {
        // If several rows share the id, the limit of 1 in queryOne returns one of them, and no
        // order decides which.
        return queryOne(db, COLUMN_ITEM_ID + "=?", new String[] {String.valueOf(id)});
    }

    public static void deleteAll(SQLiteDatabase db) {
        // Unlike the other methods, any exception here reaches the caller.
        db.delete(TABLE, null, null);
    }

    private static MakeupItemMetadata queryOne(SQLiteDatabase db, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, new String[] {COLUMN_METADATA}, selection, args, null, null, null, "1");
            if (!CursorUtil.moveToFirst(cursor)) {
                return null;
            }
            // Stored JSON without a guid makes the constructor throw ParseException, which the
            // catch turns into null, the same result as a missing row.
            return new MakeupItemMetadata(new JSONObject(cursor.getString(0)));
        } catch (Throwable t) {
            Log.e(TAG, "query " + selection, t);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }
}
