/*
 * Keeps one SQLite row per guid and language holding the downloaded SKU's JSON and country. Reads
 * rebuild SkuMetadata from these two values alone, with no status or marks added. insert replaces
 * any row with the same key, so the latest write wins. init must run first so that the table
 * exists.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;

/**
 * The metadata of the SKUs whose files were downloaded and parsed, one row per SKU and language,
 * kept apart from the SKU cache so a newer server version does not hide what is on disk.
 */
public final class SkuMetadataDao {
    private static final String TAG = "SkuMetadataDao";
    static final String TABLE = "SkuMetadata";
    private static final String GUID = "SkuGUID";
    private static final String LANGUAGE = "Language";
    private static final String COUNTRY = "Country";
    private static final String JSON = "Json";

    private SkuMetadataDao() {
    }

    public static void init(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + GUID + " TEXT, " + LANGUAGE + " TEXT, " + COUNTRY + " TEXT, "
                + JSON + " TEXT, PRIMARY KEY (" + GUID + ", " + LANGUAGE + "))");
    }

    public static SkuMetadata getSkuMetadata(SQLiteDatabase db, String guid, String language) {
        // The column order Json then Country must match the indexes 0 and 1 that toMetadata reads.
        try (Cursor cursor = db.query(TABLE, new String[]{JSON, COUNTRY}, GUID + "=? AND " + LANGUAGE + "=?",
                new String[]{guid, language}, null, null, null)) {
            return cursor.moveToFirst() ? toMetadata(cursor) : null;
        } catch (Throwable t) {
            Log.e(TAG, "getSkuMetadata " + guid, t);
            return null;
        }
    }

    /**
     * Only checks that a row exists, without parsing it, so this can be true where getSkuMetadata
     * returns null. Exceptions are not caught here.
     */
    public static boolean contains(SQLiteDatabase db, String guid, String language) {
        try (Cursor cursor = db.query(TABLE, new String[]{GUID}, GUID + "=? AND " + LANGUAGE + "=?",
                new String[]{guid, language}, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    /** Every stored SKU of the language by guid. */
    public static Map<String, SkuMetadata> getSkuMetadataMap(SQLiteDatabase db, String language) {
        Map<String, SkuMetadata> map = new HashMap<>();
        try (Cursor cursor = db.query(TABLE, new String[]{JSON, COUNTRY}, LANGUAGE + "=?", new String[]{language}, null, null, null)) {
            while (cursor.moveToNext()) {
                try {
                    SkuMetadata metadata = toMetadata(cursor);
                    // Keyed by the parsed metadata's guid rather than the SkuGUID column; if two
                    // rows share a guid, the later one wins.
                    map.put(metadata.getGuid(), metadata);
                } catch (Exception e) {
                    Log.e(TAG, "bad sku row", e);
                }
            }
        }
        return map;
    }

    public static boolean insert(SQLiteDatabase db, SkuMetadata metadata, String language, JSONObject json) {
        ContentValues cv = new ContentValues();
        cv.put(GUID, metadata.getGuid());
        cv.put(LANGUAGE, language);
        cv.put(COUNTRY, metadata.getCountry());
        cv.put(JSON, json.toString());
        // CONFLICT_REPLACE overwrites the row with the same guid and language. A return of -1
        // means failure.
        return db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
    }

    public static void delete(SQLiteDatabase db, String guid, String language) {
        // Only that language's row is removed.
        db.delete(TABLE, GUID + "=? AND " + LANGUAGE + "=?", new String[]{guid, language});
    }

    private static SkuMetadata toMetadata(Cursor cursor) throws Exception {
        // Reads by position, so the query must select Json first and Country second.
        return new SkuMetadata(new JSONObject(cursor.getString(0)), cursor.getString(1));
    }
}
