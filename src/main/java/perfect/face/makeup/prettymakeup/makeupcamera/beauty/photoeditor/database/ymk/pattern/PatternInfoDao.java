/*
 * Stores one row per pattern in a SQLite table and reads it back, either as a whole PatternInfo or
 * as lists of one column. init must create the table before the other calls can succeed. save
 * writes a full row keyed by the pattern GUID, and query rebuilds it. The three list getters all
 * go through strings, which drops NULL values and repeats and keeps the order in which rows come
 * back. Errors are logged and turned into false, null or an empty or shorter list rather than
 * thrown.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.pattern;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.DatabaseOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Data access object for table 'PatternInfo': the name, SKU, paid flag and removable flag of each
 * pattern.
 */
public final class PatternInfoDao {

    private static final String TAG = "PatternInfoDao";
    private static final String TABLE = "PatternInfo";
    private static final String COLUMN_GUID = "PatternGUID";
    private static final String COLUMN_NAME = "Name";
    private static final String COLUMN_SKU_GUID = "SkuGUID";
    private static final String COLUMN_IS_PAID = "IsPaid";
    private static final String COLUMN_REMOVABLE = "Removable";

    private PatternInfoDao() {
    }

    /** The stored info of one pattern. */
    public static final class PatternInfo {
        private final String guid;
        private final String name;
        private final String skuGuid;
        private final boolean paid;
        private final boolean removable;

        /**
         * Values are kept as given; a null name or SKU guid is written as NULL by save.
         */
        public PatternInfo(String guid, String name, String skuGuid, boolean paid, boolean removable) {
            this.guid = guid;
            this.name = name;
            this.skuGuid = skuGuid;
            this.paid = paid;
            this.removable = removable;
        }

        public String getGuid() {
            return guid;
        }

        public String getName() {
            return name;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public boolean isPaid() {
            return paid;
        }

        public boolean isRemovable() {
            return removable;
        }
    }

    /**
     * Creates the table if it is missing.
     */
    public static void init(SQLiteDatabase db) {
        // The column defaults mean rows written without the flag columns read as not paid and
        // removable.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_GUID + " TEXT PRIMARY KEY, "
                + COLUMN_NAME + " TEXT, " + COLUMN_SKU_GUID + " TEXT, " + COLUMN_IS_PAID + " INTEGER DEFAULT 0, "
                + COLUMN_REMOVABLE + " INTEGER DEFAULT 1)");
    }

    /**
     * Inserts or replaces the info of a pattern.
     */
    public static boolean save(SQLiteDatabase db, PatternInfo info) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_GUID, info.getGuid());
        cv.put(COLUMN_NAME, info.getName());
        cv.put(COLUMN_SKU_GUID, info.getSkuGuid());
        cv.put(COLUMN_IS_PAID, info.isPaid() ? 1 : 0);
        cv.put(COLUMN_REMOVABLE, info.isRemovable() ? 1 : 0);
        try {
            // CONFLICT_REPLACE swaps out any row with the same PatternGUID primary key, so save
            // acts as an upsert that overwrites every column. insertWithOnConflict returns -1 on
            // failure, which becomes false here.
            return db.insertWithOnConflict(DatabaseOpenHelper.qualifyTable(db, TABLE), null, cv, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
        } catch (Throwable t) {
            Log.e(TAG, "save " + info.getGuid(), t);
            return false;
        }
    }

    /**
     * The info of the pattern, or null when there is none.
     */
    public static PatternInfo query(SQLiteDatabase db, String guid) {
        Cursor cursor = null;
        try {
            // A null guid becomes the text "null" through String.valueOf. The limit "1" caps the
            // result at the single row that the primary key allows.
            cursor = db.query(TABLE, new String[] {COLUMN_GUID, COLUMN_NAME, COLUMN_SKU_GUID, COLUMN_IS_PAID, COLUMN_REMOVABLE},
                    COLUMN_GUID + "=?", new String[] {String.valueOf(guid)}, null, null, null, "1");
            // An empty cursor means no stored pattern. A caught error also yields null, so callers
            // cannot tell the two apart.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The column indexes follow the projection order above. Any nonzero flag reads as
            // true.
            return new PatternInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getInt(3) != 0, cursor.getInt(4) != 0);
        } catch (Throwable t) {
            Log.e(TAG, "query " + guid, t);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * The ids of the patterns that may not be removed.
     */
    public static List<String> getNotRemovablePatternIds(SQLiteDatabase db) {
        // Only rows whose Removable flag is exactly 0 are returned.
        return strings(db, COLUMN_GUID, COLUMN_REMOVABLE + "=0", null);
    }

    /**
     * The ids of the patterns of the SKU.
     */
    public static List<String> getPatternIdsOfSku(SQLiteDatabase db, String skuGuid) {
        return strings(db, COLUMN_GUID, COLUMN_SKU_GUID + "=?", new String[] {String.valueOf(skuGuid)});
    }

    /**
     * The SKU ids of the patterns, each once.
     */
    public static List<String> getSkuIds(SQLiteDatabase db, Collection<String> patternIds) {
        // This guards against building "IN ()", which SQLite rejects.
        if (patternIds == null || patternIds.isEmpty()) {
            return new ArrayList<>();
        }
        // For example, three ids give "?,?,?", one placeholder per id bound from the array below.
        String placeholders = TextUtils.join(",", Collections.nCopies(patternIds.size(), "?"));
        // The <>'' condition excludes empty SKU guids. NULL SKU guids fail that comparison in SQL
        // too.
        return strings(db, COLUMN_SKU_GUID, COLUMN_GUID + " IN (" + placeholders + ") AND " + COLUMN_SKU_GUID + "<>''",
                patternIds.toArray(new String[0]));
    }

    private static List<String> strings(SQLiteDatabase db, String column, String selection, String[] args) {
        // LinkedHashSet turns repeated values, such as one SKU shared by several patterns, into a
        // single entry and keeps first-seen order.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, new String[] {column}, selection, args, null, null, null);
            while (cursor.moveToNext()) {
                // NULL column values are skipped, so the list never holds null.
                if (cursor.getString(0) != null) {
                    result.add(cursor.getString(0));
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "query " + column + " where " + selection, t);
        } finally {
            IO.closeQuietly(cursor);
        }
        // If an error occurs partway through, the values read before it are still returned.
        return new ArrayList<>(result);
    }
}
