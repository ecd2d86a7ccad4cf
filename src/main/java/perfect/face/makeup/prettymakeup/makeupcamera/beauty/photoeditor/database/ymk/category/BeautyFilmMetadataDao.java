/*
 * Keeps the films of each beauty category as JSON text, one row per (category id, position) slot.
 * Every method calls ensureTable first, so the table is created on first use and callers need no
 * init step. insert serializes a YmkFilm through Gson and replaces whatever film held the slot,
 * and query parses it back. query and insert log errors and return null or false, while delete
 * lets them reach the caller.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.CursorUtil;

/**
 * Data access object for table 'BeautyFilm': the films of each beauty category, keyed by their
 * position in the category's list.
 */
public final class BeautyFilmMetadataDao {

    private static final String TAG = "BeautyFilmMetadataDao";
    private static final String TABLE = "BeautyFilm";
    private static final String COLUMN_CATEGORY_ID = "CategoryId";
    private static final String COLUMN_POSITION = "Position";
    private static final String COLUMN_JSON = "JsonString";

    private BeautyFilmMetadataDao() {
    }

    /**
     * IF NOT EXISTS makes the repeated calls harmless, but each call still runs one extra
     * statement.
     */
    private static void ensureTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_CATEGORY_ID + " INTEGER, "
                + COLUMN_POSITION + " INTEGER, " + COLUMN_JSON + " TEXT, PRIMARY KEY ("
                + COLUMN_CATEGORY_ID + ", " + COLUMN_POSITION + "))");
    }

    /**
     * The film at the position of the category, or null when none is stored there.
     */
    public static YmkFilm query(SQLiteDatabase db, long position, long categoryId) {
        Cursor cursor = null;
        try {
            ensureTable(db);
            // The arguments are bound category first, then position, to match the where clause.
            // This is the reverse of the method's parameter order.
            cursor = db.query(TABLE, new String[] {COLUMN_JSON}, COLUMN_CATEGORY_ID + "=? AND " + COLUMN_POSITION + "=?",
                    new String[] {String.valueOf(categoryId), String.valueOf(position)}, null, null, null);
            // Only the first row is read, because the primary key allows at most one row per slot.
            return CursorUtil.moveToFirst(cursor) ? YmkFilm.fromJson(cursor.getString(0)) : null;
        } catch (Throwable t) {
            Log.e(TAG, "query", t);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Stores the film at the slot. For example, inserting film A and then film B at category 3,
     * position 0 leaves one row holding B. Returns false on failure.
     */
    public static boolean insert(SQLiteDatabase db, long position, long categoryId, YmkFilm film) {
        try {
            ensureTable(db);
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_CATEGORY_ID, categoryId);
            cv.put(COLUMN_POSITION, position);
            // A null film throws here, and the catch below turns that into false.
            cv.put(COLUMN_JSON, film.toJson());
            return db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
        } catch (Throwable t) {
            Log.e(TAG, "insert", t);
            return false;
        }
    }

    /**
     * Removes every film of the category.
     */
    public static void delete(SQLiteDatabase db, long categoryId) {
        ensureTable(db);
        // This removes every position of the category at once, and the deleted-row count is
        // ignored.
        db.delete(TABLE, COLUMN_CATEGORY_ID + "=?", new String[] {String.valueOf(categoryId)});
    }
}
