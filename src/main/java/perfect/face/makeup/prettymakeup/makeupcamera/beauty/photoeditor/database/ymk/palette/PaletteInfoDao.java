/*
 * Keeps one row per palette GUID with its colour number, SKU GUID, shine values as text and a
 * removable flag. It answers three kinds of lookup: a single palette, the palettes that may not be
 * removed, and the SKUs of a set of palettes. PaletteInfo is one row as an object: save writes it
 * whole and query rebuilds it column by column. The two list lookups share strings, which collects
 * the non-null values of one column, each once, in the order the cursor returns them. Except in
 * init, failures are logged and turned into false, null or a shorter list.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.palette;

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
 * Data access object for table 'PaletteInfo': the colour number, shine values, SKU and removable
 * flag of each palette.
 */
public final class PaletteInfoDao {

    private static final String TAG = "PaletteInfoDao";
    private static final String TABLE = "PaletteInfo";
    private static final String COLUMN_GUID = "PaletteGUID";
    private static final String COLUMN_COLOR_NUMBER = "ColorNumber";
    private static final String COLUMN_SKU_GUID = "SkuGUID";
    private static final String COLUMN_SHINE_VALUES = "ShineValues";
    /**
     * Stored as 0 or 1; the schema default of 1 makes a row written without this column count as
     * removable.
     */
    private static final String COLUMN_REMOVABLE = "Removable";

    private PaletteInfoDao() {
    }

    /** The stored info of one palette. */
    public static final class PaletteInfo {
        private final String guid;
        private final String colorNumber;
        private final String skuGuid;
        private final String shineValues;
        private final boolean removable;

        public PaletteInfo(String guid, String colorNumber, String skuGuid, String shineValues, boolean removable) {
            this.guid = guid;
            this.colorNumber = colorNumber;
            this.skuGuid = skuGuid;
            this.shineValues = shineValues;
            this.removable = removable;
        }

        public String getGuid() {
            return guid;
        }

        /** The palette's name in its template, which is its GUID. */
        public String getName() {
            return guid;
        }

        public String getColorNumber() {
            return colorNumber;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        /** The shine values as comma-separated text, for example "30, 70". */
        public String getShineValues() {
            return shineValues;
        }

        public boolean isRemovable() {
            return removable;
        }
    }

    /**
     * Creates the table if it is missing.
     */
    public static void init(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_GUID + " TEXT PRIMARY KEY, "
                + COLUMN_COLOR_NUMBER + " TEXT, " + COLUMN_SKU_GUID + " TEXT, " + COLUMN_SHINE_VALUES + " TEXT, "
                + COLUMN_REMOVABLE + " INTEGER DEFAULT 1)");
    }

    /**
     * Inserts or replaces the info of a palette.
     */
    public static boolean save(SQLiteDatabase db, PaletteInfo info) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_GUID, info.getGuid());
        cv.put(COLUMN_COLOR_NUMBER, info.getColorNumber());
        cv.put(COLUMN_SKU_GUID, info.getSkuGuid());
        cv.put(COLUMN_SHINE_VALUES, info.getShineValues());
        cv.put(COLUMN_REMOVABLE, info.isRemovable() ? 1 : 0);
        try {
            // CONFLICT_REPLACE on the PaletteGUID key lets a second save of a palette overwrite
            // the first; -1 from the insert means an error.
            return db.insertWithOnConflict(DatabaseOpenHelper.qualifyTable(db, TABLE), null, cv, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
        } catch (Throwable t) {
            Log.e(TAG, "save " + info.getGuid(), t);
            return false;
        }
    }

    /**
     * The info of the palette, or null when there is none.
     */
    public static PaletteInfo query(SQLiteDatabase db, String guid) {
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, new String[] {COLUMN_GUID, COLUMN_COLOR_NUMBER, COLUMN_SKU_GUID, COLUMN_SHINE_VALUES, COLUMN_REMOVABLE},
                    COLUMN_GUID + "=?", new String[] {String.valueOf(guid)}, null, null, null, "1");
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Any non-zero stored flag reads back as removable, and only 0 reads as not removable.
            return new PaletteInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getInt(4) != 0);
        } catch (Throwable t) {
            Log.e(TAG, "query " + guid, t);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * The ids of the palettes that may not be removed.
     */
    public static List<String> getNotRemovablePaletteIds(SQLiteDatabase db) {
        // Only rows whose flag is exactly 0 match; a NULL flag fails the comparison and is not
        // listed.
        return strings(db, COLUMN_GUID, COLUMN_REMOVABLE + "=0", null);
    }

    /**
     * The SKU ids of the palettes, each once.
     */
    public static List<String> getSkuIds(SQLiteDatabase db, Collection<String> paletteIds) {
        // With no ids there is nothing to match, so an empty list comes back without a query.
        if (paletteIds == null || paletteIds.isEmpty()) {
            return new ArrayList<>();
        }
        // One placeholder per id: three ids give "?,?,?", and the selection becomes "PaletteGUID
        // IN (?,?,?) AND SkuGUID<>''". The ids are bound as arguments, not put into the SQL text.
        // Both empty and NULL SKUs are excluded, since NULL<>'' is not true.
        String placeholders = TextUtils.join(",", Collections.nCopies(paletteIds.size(), "?"));
        return strings(db, COLUMN_SKU_GUID, COLUMN_GUID + " IN (" + placeholders + ") AND " + COLUMN_SKU_GUID + "<>''",
                paletteIds.toArray(new String[0]));
    }

    private static List<String> strings(SQLiteDatabase db, String column, String selection, String[] args) {
        // Rows whose SKUs are "a", "b", "a" give [a, b], because the set keeps the order each
        // value was first seen and drops repeats.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        Cursor cursor = null;
        try {
            // There is no ORDER BY, so the order of the result is whatever SQLite returns.
            cursor = db.query(TABLE, new String[] {column}, selection, args, null, null, null);
            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    result.add(cursor.getString(0));
                }
            }
        } catch (Throwable t) {
            // The values read before the failure are still returned, so a caller cannot tell a
            // failed query from a shorter result.
            Log.e(TAG, "query " + column + " where " + selection, t);
        } finally {
            IO.closeQuietly(cursor);
        }
        // The result is copied into a new ArrayList, so the caller can change it freely.
        return new ArrayList<>(result);
    }
}
