/*
 * Keeps the SKUs known from the server in one SQLite table keyed by guid and language. insert
 * replaces a whole row, while update rewrites only the JSON, country, status and release window.
 * Readers rebuild each SkuMetadata from the stored JSON, write the stored download status into it,
 * and copy the deleted and included marks onto it. A row that cannot be parsed is logged and
 * skipped. init must run before any other call so that the table exists.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuRecord;

/**
 * The SKUs known from the server, one row per SKU and language (or brand): the server's JSON, the
 * download status, the release window and the deleted and included marks.
 */
public final class SkuCacheDao {
    private static final String TAG = "SkuCacheDao";
    static final String TABLE = "SkuCache";
    private static final String GUID = "SkuGUID";
    private static final String LANGUAGE = "Language";
    private static final String COUNTRY = "Country";
    private static final String JSON = "Json";
    private static final String STATUS = "DownloadStatus";
    private static final String START = "StartDate";
    private static final String END = "EndDate";
    private static final String DELETED = "Deleted";
    private static final String INCLUDED = "Included";

    private SkuCacheDao() {
    }

    public static void init(SQLiteDatabase db) {
        // Country is not part of the key, so a second row for the same guid and language replaces
        // the first under insert. Deleted and Included default to 0, so a newly inserted row has
        // both marks off.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + GUID + " TEXT, " + LANGUAGE + " TEXT, " + COUNTRY + " TEXT, "
                + JSON + " TEXT, " + STATUS + " TEXT, " + START + " INTEGER, " + END + " INTEGER, " + DELETED + " INTEGER DEFAULT 0, "
                + INCLUDED + " INTEGER DEFAULT 0, PRIMARY KEY (" + GUID + ", " + LANGUAGE + "))");
    }

    /** The SKU in that language if it is not deleted and currentDate is within its release window. */
    public static SkuMetadata getSkuMetadata(SQLiteDatabase db, String guid, long currentDate, String language) {
        // Both bounds are inclusive: with StartDate 100 and EndDate 200, a currentDate of 100 or
        // 200 matches, but 201 does not.
        List<SkuMetadata> list = query(db, GUID + "=? AND " + LANGUAGE + "=? AND " + DELETED + "=0 AND " + START + "<=? AND " + END + ">=?",
                new String[]{guid, language, String.valueOf(currentDate), String.valueOf(currentDate)});
        // The key allows at most one row. Because query skips rows it cannot parse, null means the
        // row is missing, deleted, outside its window or unreadable.
        return list.isEmpty() ? null : list.get(0);
    }

    /** The SKU in that language whatever its marks and release window. */
    public static SkuMetadata getSkuMetadata(SQLiteDatabase db, String guid, String language) {
        // No mark or date filter applies here, so deleted and expired rows are still returned.
        List<SkuMetadata> list = query(db, GUID + "=? AND " + LANGUAGE + "=?", new String[]{guid, language});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The SKU's rows that are not deleted; ignoreDates also keeps rows outside their release
     * window (exclusive and consultation SKUs).
     */
    public static List<SkuMetadata> getSkuMetadataList(SQLiteDatabase db, String guid, long currentDate, boolean ignoreDates, String language) {
        // Guid and language together are the key, so the list holds at most one element.
        return ignoreDates
                ? query(db, GUID + "=? AND " + LANGUAGE + "=? AND " + DELETED + "=0", new String[]{guid, language})
                : query(db, GUID + "=? AND " + LANGUAGE + "=? AND " + DELETED + "=0 AND " + START + "<=? AND " + END + ">=?",
                        new String[]{guid, language, String.valueOf(currentDate), String.valueOf(currentDate)});
    }

    public static SkuRecord getSkuRecord(SQLiteDatabase db, String guid, String language) {
        // All columns are read because toMetadata needs Status, Deleted and Included as well as
        // Json.
        try (Cursor cursor = db.query(TABLE, null, GUID + "=? AND " + LANGUAGE + "=?", new String[]{guid, language}, null, null, null)) {
            if (cursor.moveToFirst()) {
                // This object stays as the server sent it. toMetadata parses its own copy, so its
                // downloadStatus overwrite does not reach the record's JSON.
                JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(JSON)));
                return new SkuRecord(json, toMetadata(cursor));
            }
        } catch (Throwable t) {
            // Bad JSON or a database error is logged and yields null, the same as a missing row.
            Log.e(TAG, "getSkuRecord " + guid, t);
        }
        return null;
    }

    /** The guids stored in that language. */
    public static List<String> getSkuGuids(SQLiteDatabase db, String language) {
        // Deleted rows are included, since the only filter is the language.
        return queryGuids(db, LANGUAGE + "=?", new String[]{language});
    }

    public static List<String> getAllSkuIds(SQLiteDatabase db) {
        // The distinct query lists a guid stored in several languages once, and deleted rows still
        // count.
        return queryGuids(db, null, null);
    }

    public static boolean insert(SQLiteDatabase db, SkuMetadata metadata, String language, JSONObject json, String status) {
        // Under CONFLICT_REPLACE the old row is deleted and a new one inserted, so its deleted and
        // included marks fall back to 0. A return of -1 means failure.
        return db.insertWithOnConflict(TABLE, null, toValues(metadata, language, json, status), SQLiteDatabase.CONFLICT_REPLACE) >= 0;
    }

    /** Replaces the SKU's JSON and status; the deleted and included marks stay. */
    public static boolean update(SQLiteDatabase db, SkuMetadata metadata, String language, JSONObject json, String status) {
        // Returns false when no row has that guid and language; it never inserts one.
        return db.update(TABLE, toValues(metadata, language, json, status), GUID + "=? AND " + LANGUAGE + "=?",
                new String[]{metadata.getGuid(), language}) > 0;
    }

    /** Marks the given guids included and every other SKU not included. */
    public static void saveSkuGuids(SQLiteDatabase db, Collection<String> guids) {
        // Every row is first marked not included, so an empty collection leaves no SKU included.
        ContentValues none = new ContentValues();
        none.put(INCLUDED, 0);
        db.update(TABLE, none, null, null);
        ContentValues included = new ContentValues();
        included.put(INCLUDED, 1);
        // Each guid is marked in all of its languages. A guid with no rows changes nothing.
        for (String guid : guids) {
            db.update(TABLE, included, GUID + "=?", new String[]{guid});
        }
    }

    /**
     * Rows stay in the table; only readers that filter on Deleted=0 skip them.
     */
    public static boolean markAsDeleted(SQLiteDatabase db, Collection<String> guids) {
        return setDeleted(db, guids, true);
    }

    public static boolean unmarkDeleted(SQLiteDatabase db, Collection<String> guids) {
        return setDeleted(db, guids, false);
    }

    /**
     * Removes the SKU in every language.
     */
    public static void delete(SQLiteDatabase db, String guid) {
        db.delete(TABLE, GUID + "=?", new String[]{guid});
    }

    public static boolean deleteAll(SQLiteDatabase db) {
        try {
            db.delete(TABLE, null, null);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "deleteAll", t);
            return false;
        }
    }

    /**
     * Each guid is updated in all its languages. If an update throws partway, the guids before it
     * stay changed and the result is false.
     */
    private static boolean setDeleted(SQLiteDatabase db, Collection<String> guids, boolean deleted) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(DELETED, deleted ? 1 : 0);
            for (String guid : guids) {
                db.update(TABLE, cv, GUID + "=?", new String[]{guid});
            }
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "setDeleted " + deleted, t);
            return false;
        }
    }

    /**
     * Deleted and Included are left out, so update keeps the old marks and insert gets the column
     * defaults. json must not be null.
     */
    private static ContentValues toValues(SkuMetadata metadata, String language, JSONObject json, String status) {
        ContentValues cv = new ContentValues();
        cv.put(GUID, metadata.getGuid());
        cv.put(LANGUAGE, language);
        cv.put(COUNTRY, metadata.getCountry());
        cv.put(JSON, json.toString());
        cv.put(STATUS, status);
        cv.put(START, metadata.getStartTime());
        cv.put(END, metadata.getEndTime());
        return cv;
    }

    private static List<String> queryGuids(SQLiteDatabase db, String selection, String[] args) {
        List<String> guids = new ArrayList<>();
        // distinct is true, so each guid appears once.
        try (Cursor cursor = db.query(true, TABLE, new String[]{GUID}, selection, args, null, null, null, null)) {
            while (cursor.moveToNext()) {
                guids.add(cursor.getString(0));
            }
        }
        return guids;
    }

    private static List<SkuMetadata> query(SQLiteDatabase db, String selection, String[] args) {
        List<SkuMetadata> list = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, null, selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                try {
                    // A row that fails to parse is logged and dropped so that the other rows are
                    // still returned. Cursor errors are not caught here.
                    list.add(toMetadata(cursor));
                } catch (Exception e) {
                    Log.e(TAG, "bad sku row", e);
                }
            }
        }
        return list;
    }

    /** The stored download status replaces the one in the server's JSON. */
    private static SkuMetadata toMetadata(Cursor cursor) throws Exception {
        JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(JSON)));
        // The stored status replaces the JSON's downloadStatus. With org.json, a null status
        // removes the key instead.
        json.put("downloadStatus", cursor.getString(cursor.getColumnIndexOrThrow(STATUS)));
        SkuMetadata metadata = new SkuMetadata(json, cursor.getString(cursor.getColumnIndexOrThrow(COUNTRY)));
        metadata.setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow(DELETED)) != 0);
        metadata.setIncluded(cursor.getInt(cursor.getColumnIndexOrThrow(INCLUDED)) != 0);
        return metadata;
    }
}
