package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The links between patterns and palettes (table 'PatternPalette') and the colour data cached for
 * each pattern and palette pair (table 'ColorCache').
 */
public final class ColorPatternRepository {

    private static final String TAG = "ColorPatternRepository";

    static final String TABLE_PATTERN_PALETTE = "PatternPalette";
    static final String TABLE_COLOR_CACHE = "ColorCache";
    static final String COLUMN_PATTERN_GUID = "PatternGUID";
    static final String COLUMN_PALETTE_GUID = "PaletteGUID";
    static final String COLUMN_SOURCE = "Source";
    static final String COLUMN_TEXTURE_SUPPORTED_MODE = "TextureSupportedMode";
    static final String COLUMN_DATA = "Data";

    private ColorPatternRepository() {
    }

    /**
     * Creates the tables if they are missing.
     */
    public static void init(SQLiteDatabase db) {
        // The pair is the primary key, so a pattern and a palette are linked at most once. link
        // replaces the earlier row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PATTERN_PALETTE + " (" + COLUMN_PATTERN_GUID + " TEXT, "
                + COLUMN_PALETTE_GUID + " TEXT, " + COLUMN_SOURCE + " TEXT, " + COLUMN_TEXTURE_SUPPORTED_MODE + " TEXT, "
                + "PRIMARY KEY (" + COLUMN_PATTERN_GUID + ", " + COLUMN_PALETTE_GUID + "))");
        // One cached record per pattern and palette pair. Data holds the record as a JSON array of
        // fourteen strings, in the slot order of CachedLipstickData.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_COLOR_CACHE + " (" + COLUMN_PATTERN_GUID + " TEXT, "
                + COLUMN_PALETTE_GUID + " TEXT, " + COLUMN_DATA + " TEXT, "
                + "PRIMARY KEY (" + COLUMN_PATTERN_GUID + ", " + COLUMN_PALETTE_GUID + "))");
    }

    /**
     * One row of the colour cache: the pattern and palette and the data cached for them.
     */
    public static final class ColorCacheEntryHolder {

        /** Returned when nothing is cached for a pair. */
        public static final CachedLipstickData EMPTY = new CachedLipstickData("", "", "", "", "", "", "", "", "", "", "", "", "", "");

        private final String patternId;
        private final String paletteId;
        private final CachedLipstickData data;

        public ColorCacheEntryHolder(String patternId, String paletteId, CachedLipstickData data) {
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.data = data;
        }

        public String getPatternId() {
            return patternId;
        }

        public String getPaletteId() {
            return paletteId;
        }

        public CachedLipstickData getData() {
            return data;
        }

        /**
         * The cached record of a pair, kept as the fourteen text fields it is stored with. Slots
         * 0 to 4 hold the lipstick type, the colour (one ARGB value, or a comma-separated list for
         * hair), the gloss, shimmer intensity and shimmer density; slot 13 the texture. Slots 5 to
         * 12 (named pos1, pos2, mask1, mask2, index, mask3, mask4, mask5) hold the values of the
         * feature: each getter below names the feature meaning it reads. An unset value reads as
         * -1000, an unset shape as -1.
         */
        public static final class CachedLipstickData {

            /**
             * Eyebrow getters give -1000 for an empty or unparsable slot. Lipstick getters give 0
             * instead.
             */
            private static final int UNSET = -1000;
            private static final int UNSET_SHAPE = -1;

            /**
             * Always fourteen slots in the constructor's order. This order is the stored JSON
             * format, so reordering misreads every cached row.
             */
            private final String[] fields;

            public CachedLipstickData(String lipstickType, String color, String glossIntensity, String shimmerIntensity,
                                      String shimmerDensity, String pos1, String pos2, String mask1, String mask2,
                                      String index, String mask3, String mask4, String mask5, String texture) {
                this.fields = new String[] {lipstickType, color, glossIntensity, shimmerIntensity, shimmerDensity,
                        pos1, pos2, mask1, mask2, index, mask3, mask4, mask5, texture};
            }

            /**
             * Takes the array without copying. fromJson and withLipstickType each pass a fresh
             * one.
             */
            private CachedLipstickData(String[] fields) {
                this.fields = fields;
            }

            String toJson() {
                JSONArray array = new JSONArray();
                for (String field : fields) {
                    // null is written as "", so a record read back never holds null.
                    array.put(field == null ? "" : field);
                }
                return array.toString();
            }

            static CachedLipstickData fromJson(String json) throws org.json.JSONException {
                // Throws when the text is not a JSON array. getLipstickData then returns EMPTY.
                // queryAll returns the rows it read before that one.
                JSONArray array = new JSONArray(json);
                String[] fields = new String[14];
                for (int i = 0; i < fields.length; i++) {
                    // Missing slots read as "", so a shorter array still loads with those slots
                    // unset. Numbers in the array come back as their text.
                    fields[i] = array.optString(i, "");
                }
                return new CachedLipstickData(fields);
            }

            private String textAt(int i) {
                return fields[i] == null ? "" : fields[i];
            }

            private int intAt(int i, int unset) {
                try {
                    // Surrounding spaces are trimmed. Blank, non-numeric or out-of-int-range text
                    // gives the unset value.
                    return TextUtils.isEmpty(fields[i]) ? unset : Integer.parseInt(fields[i].trim());
                } catch (NumberFormatException e) {
                    return unset;
                }
            }

            /** The lipstick type the first field names; NONE when it names none. */
            public YMKPrimitiveData.LipstickType getLipstickType() {
                return YMKPrimitiveData.LipstickType.fromName(textAt(0));
            }

            /** The ARGB colour (the first one of a list); a colour written as "#RRGGBB" is read too. */
            public int getColor() {
                String value = textAt(1);
                // Only the first entry of a list counts: "12, 34" reads as 12.
                int comma = value.indexOf(',');
                if (comma >= 0) {
                    value = value.substring(0, comma);
                }
                value = value.trim();
                if (value.isEmpty()) {
                    return YMKPrimitiveData.DEFAULT_COLOR;
                }
                try {
                    // Decimal text goes through long, so ARGB values above Integer.MAX_VALUE fit.
                    // For example 4294901760 (0xFFFF0000) casts to -65536.
                    return value.startsWith("#") ? android.graphics.Color.parseColor(value) : (int) Long.parseLong(value);
                } catch (IllegalArgumentException e) {
                    return YMKPrimitiveData.DEFAULT_COLOR;
                }
            }

            /** The colour slot as stored: for hair a comma-separated list, for example "12, 34". */
            public String getColors() {
                return textAt(1);
            }

            public int getGlossIntensity() {
                // Lipstick values read 0 when unset, not -1000 as the eyebrow ones do.
                return intAt(2, 0);
            }

            public int getShimmerIntensity() {
                return intAt(3, 0);
            }

            public int getShimmerDensity() {
                return intAt(4, 0);
            }

            /** pos1 of an eyebrow: its arch. */
            public int getArch() {
                // getArch and getWidth read the same slot. Which meaning applies depends on the
                // feature the record was cached for.
                return intAt(5, UNSET);
            }

            /** pos1 of a camera eyebrow: its width. */
            public int getWidth() {
                return intAt(5, UNSET);
            }

            /** pos1 of a lipstick: the red of its edit range. */
            public int getRed() {
                // The same slot as getArch, but unset reads 0.
                return intAt(5, 0);
            }

            /** pos1 of a hair colour: the ratios of its colours, comma-separated. */
            public String getRatios() {
                // Returned as stored, unparsed; "" when unset.
                return textAt(5);
            }

            /** pos2 of an eyebrow: its thickness. */
            public int getThickness() {
                // getThickness, getLength and getGreen all read slot 6.
                return intAt(6, UNSET);
            }

            /** pos2 of a camera eyebrow: its length. */
            public int getLength() {
                return intAt(6, UNSET);
            }

            /** pos2 of a lipstick: the green of its edit range. */
            public int getGreen() {
                return intAt(6, 0);
            }

            /** mask1 of an eyebrow: its horizontal (left-right) offset. */
            public int getHorizontal() {
                // getHorizontal, getTilt and getBlue all read slot 7.
                return intAt(7, UNSET);
            }

            /** mask1 of a camera eyebrow: its tilt. */
            public int getTilt() {
                return intAt(7, UNSET);
            }

            /** mask1 of a lipstick: the blue of its edit range. */
            public int getBlue() {
                return intAt(7, 0);
            }

            /** mask2 of an eyebrow: its vertical (top-bottom) offset. */
            public int getVertical() {
                // getVertical, getPosition, getHeight and getBrightness all read slot 8. Only the
                // default differs: -1000 for the first three, 0 for brightness.
                return intAt(8, UNSET);
            }

            /** mask2 of a camera eyebrow: its position. */
            public int getPosition() {
                return intAt(8, UNSET);
            }

            /** mask2 of a consultation eyebrow: its height. */
            public int getHeight() {
                return intAt(8, UNSET);
            }

            /** mask2 of a lipstick: the brightness of its edit range. */
            public int getBrightness() {
                return intAt(8, 0);
            }

            /** index of an eyebrow: its shape. */
            public int getShape() {
                // Unset reads -1 here, not -1000.
                return intAt(9, UNSET_SHAPE);
            }

            /** mask3 of an eyebrow: its gap. */
            public int getGap() {
                // getGap, getCurvature and getShimmerGranularity read slot 10. getPatternIds reads
                // it as text.
                return intAt(10, UNSET);
            }

            /** mask3 of a camera eyebrow: its curvature. */
            public int getCurvature() {
                return intAt(10, UNSET);
            }

            /** mask3 of a lipstick: its shimmer granularity. */
            public int getShimmerGranularity() {
                return intAt(10, 0);
            }

            /** mask3 of a hair colour: the ids of its colours, comma-separated. */
            public String getPatternIds() {
                return textAt(10);
            }

            /** mask4 of an eyebrow: its view. */
            public int getView() {
                // getView, getArchValue, getSpacing and getGlitterColor all read slot 11.
                return intAt(11, UNSET);
            }

            /** mask4 of an eyebrow in the editor: its arch value. */
            public int getArchValue() {
                return intAt(11, UNSET);
            }

            /** mask4 of a camera eyebrow: its spacing. */
            public int getSpacing() {
                return intAt(11, UNSET);
            }

            /** mask4 of a lipstick: the ARGB colour of its glitter. */
            public int getGlitterColor() {
                // Read with parseInt. Decimal text above Integer.MAX_VALUE therefore reads as 0
                // here, while getColor would accept it.
                return intAt(11, 0);
            }

            /** mask5 of an eyebrow: its thickness value. */
            public int getThicknessValue() {
                return intAt(12, UNSET);
            }

            public String getTexture() {
                // The raw texture text, "" when unset.
                return textAt(13);
            }

            /** The same record for another lipstick type (the first field); the other fields stay. */
            public CachedLipstickData withLipstickType(String lipstickType) {
                // Cloned, so this record (possibly EMPTY) stays unchanged.
                final String[] copy = fields.clone();
                copy[0] = lipstickType;
                return new CachedLipstickData(copy);
            }
        }
    }

    /**
     * Queries on the pattern-palette links and the colour cache.
     */
    public static final class ColorPatternQuery {

        private ColorPatternQuery() {
        }

        /**
         * Links a pattern with a palette; an existing link is replaced.
         */
        public static boolean link(SQLiteDatabase db, String patternId, String paletteId, YMKPrimitiveData.SourceType sourceType,
                                   YMKPrimitiveData.TextureSupportedMode textureSupportedMode) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_PATTERN_GUID, patternId);
            cv.put(COLUMN_PALETTE_GUID, paletteId);
            // A null source is stored as DEFAULT, so a query for DEFAULT finds it.
            cv.put(COLUMN_SOURCE, sourceType != null ? sourceType.name() : YMKPrimitiveData.SourceType.DEFAULT.name());
            // A null mode is stored as NULL. No IN filter in queryPatternIds matches NULL, so such
            // links are left out whenever modes are given.
            cv.put(COLUMN_TEXTURE_SUPPORTED_MODE, textureSupportedMode != null ? textureSupportedMode.name() : null);
            try {
                // Any error is logged and reported as false. insertWithOnConflict itself returns
                // -1 on failure.
                return db.insertWithOnConflict(DatabaseOpenHelper.qualifyTable(db, TABLE_PATTERN_PALETTE), null, cv, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
            } catch (Throwable t) {
                Log.e(TAG, "link " + patternId + "/" + paletteId, t);
                return false;
            }
        }

        /**
         * The pattern ids linked with the palette, of the given source (any source when null).
         */
        public static List<String> query(SQLiteDatabase db, String paletteId, YMKPrimitiveData.SourceType sourceType) {
            return select(db, COLUMN_PATTERN_GUID, COLUMN_PALETTE_GUID, paletteId, sourceType);
        }

        /**
         * The palette ids linked with the pattern, of the given source (any source when null).
         */
        public static List<String> findPaletteIds(SQLiteDatabase db, String patternId, YMKPrimitiveData.SourceType sourceType) {
            return select(db, COLUMN_PALETTE_GUID, COLUMN_PATTERN_GUID, patternId, sourceType);
        }

        /**
         * The pattern ids linked with the palette, of the given source (any when null), less the
         * excluded ones, whose texture supports one of the modes (any when null or empty). The
         * patterns of the SKU come first when a SKU id is given.
         */
        public static List<String> queryPatternIds(SQLiteDatabase db, String paletteId, String skuId,
                                                   YMKPrimitiveData.SourceType sourceType, Collection<String> excludedIds,
                                                   Collection<YMKPrimitiveData.TextureSupportedMode> supportedModes) {
            List<String> result = new ArrayList<>();
            // Every value goes in as a bound argument, so args must stay in step with the
            // placeholders.
            StringBuilder selection = new StringBuilder(COLUMN_PALETTE_GUID + "=?");
            List<String> args = new ArrayList<>();
            args.add(paletteId);
            if (sourceType != null) {
                selection.append(" AND ").append(COLUMN_SOURCE).append("=?");
                args.add(sourceType.name());
            }
            if (supportedModes != null && !supportedModes.isEmpty()) {
                selection.append(" AND ").append(COLUMN_TEXTURE_SUPPORTED_MODE).append(" IN (")
                        .append(TextUtils.join(",", Collections.nCopies(supportedModes.size(), "?"))).append(")");
                for (YMKPrimitiveData.TextureSupportedMode mode : supportedModes) {
                    args.add(mode.name());
                }
            }
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_PATTERN_PALETTE, new String[] {COLUMN_PATTERN_GUID}, selection.toString(),
                        args.toArray(new String[0]), null, null, "rowid");
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    // Exclusion is done here after the query, so excludedIds adds no SQL
                    // arguments.
                    if (excludedIds == null || !excludedIds.contains(id)) {
                        result.add(id);
                    }
                }
            } catch (Throwable t) {
                // On error the rows read so far are kept, and the SKU ordering below still runs.
                Log.e(TAG, "queryPatternIds " + paletteId, t);
            } finally {
                IO.closeQuietly(cursor);
            }
            if (!TextUtils.isEmpty(skuId)) {
                // The SKU's patterns move to the front, and each group keeps its rowid order. For
                // a result [a, b, c] with SKU patterns {c}, the list becomes [c, a, b].
                List<String> ofSku = perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.pattern.PatternInfoDao.getPatternIdsOfSku(db, skuId);
                List<String> ordered = new ArrayList<>();
                for (String id : result) {
                    if (ofSku.contains(id)) {
                        ordered.add(id);
                    }
                }
                for (String id : result) {
                    // Pattern ids are unique for one palette (the pair is the primary key), so
                    // this appends exactly the ids not moved.
                    if (!ordered.contains(id)) {
                        ordered.add(id);
                    }
                }
                return ordered;
            }
            return result;
        }

        /**
         * The pattern ids linked with any of the palettes.
         */
        public static List<String> getPatternIds(SQLiteDatabase db, Collection<String> paletteIds) {
            // Ids repeated across palettes come back once. There is no ORDER BY, so the order is
            // whatever SQLite returns.
            return selectIn(db, COLUMN_PATTERN_GUID, COLUMN_PALETTE_GUID, paletteIds);
        }

        /**
         * The palette ids linked with any of the patterns.
         */
        public static List<String> getPaletteIds(SQLiteDatabase db, Collection<String> patternIds) {
            return selectIn(db, COLUMN_PALETTE_GUID, COLUMN_PATTERN_GUID, patternIds);
        }

        /**
         * The data cached for the pattern and palette, or {@link ColorCacheEntryHolder#EMPTY}.
         */
        public static ColorCacheEntryHolder.CachedLipstickData getLipstickData(SQLiteDatabase db, String patternId, String paletteId) {
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_COLOR_CACHE, new String[] {COLUMN_DATA},
                        COLUMN_PATTERN_GUID + "=? AND " + COLUMN_PALETTE_GUID + "=?",
                        new String[] {String.valueOf(patternId), String.valueOf(paletteId)}, null, null, null, "1");
                // Only the first row is read; the primary key allows no second one.
                if (cursor.moveToFirst()) {
                    return ColorCacheEntryHolder.CachedLipstickData.fromJson(cursor.getString(0));
                }
            } catch (Throwable t) {
                Log.e(TAG, "getLipstickData " + patternId + "/" + paletteId, t);
            } finally {
                IO.closeQuietly(cursor);
            }
            // Reached when no row matches and on any error, including unreadable JSON. The caller
            // cannot tell these cases apart.
            return ColorCacheEntryHolder.EMPTY;
        }

        /**
         * Every row of the colour cache.
         */
        public static List<ColorCacheEntryHolder> queryAll(SQLiteDatabase db) {
            List<ColorCacheEntryHolder> result = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_COLOR_CACHE, new String[] {COLUMN_PATTERN_GUID, COLUMN_PALETTE_GUID, COLUMN_DATA},
                        null, null, null, null, null);
                // A row whose Data does not parse ends the loop. The rows read before it are
                // returned.
                while (cursor.moveToNext()) {
                    result.add(new ColorCacheEntryHolder(cursor.getString(0), cursor.getString(1),
                            ColorCacheEntryHolder.CachedLipstickData.fromJson(cursor.getString(2))));
                }
            } catch (Throwable t) {
                Log.e(TAG, "queryAll", t);
            } finally {
                IO.closeQuietly(cursor);
            }
            return result;
        }

        /**
         * Inserts or replaces the cached data of the entry's pair.
         */
        public static boolean insert(SQLiteDatabase db, ColorCacheEntryHolder entry) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_PATTERN_GUID, entry.getPatternId());
            cv.put(COLUMN_PALETTE_GUID, entry.getPaletteId());
            // entry.getData() must not be null. It is read outside the try, so a failure here
            // reaches the caller.
            cv.put(COLUMN_DATA, entry.getData().toJson());
            try {
                return db.insertWithOnConflict(TABLE_COLOR_CACHE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
            } catch (Throwable t) {
                Log.e(TAG, "insert " + entry.getPatternId() + "/" + entry.getPaletteId(), t);
                return false;
            }
        }

        /**
         * Removes every cached entry of the colour cache.
         */
        public static void clearColorCache(SQLiteDatabase db) {
            // Errors are not caught here, unlike the other calls. PatternPalette is left
            // untouched.
            db.delete(TABLE_COLOR_CACHE, null, null);
        }

        private static List<String> select(SQLiteDatabase db, String column, String keyColumn, String key,
                                           YMKPrimitiveData.SourceType sourceType) {
            List<String> result = new ArrayList<>();
            // A null key returns an empty list without a query; Android rejects a null bind
            // argument.
            if (key == null) {
                return result;
            }
            String selection = keyColumn + "=?" + (sourceType != null ? " AND " + COLUMN_SOURCE + "=?" : "");
            String[] args = sourceType != null ? new String[] {key, sourceType.name()} : new String[] {key};
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_PATTERN_PALETTE, new String[] {column}, selection, args, null, null, "rowid");
                while (cursor.moveToNext()) {
                    result.add(cursor.getString(0));
                }
            } catch (Throwable t) {
                Log.e(TAG, "select " + column + " of " + key, t);
            } finally {
                IO.closeQuietly(cursor);
            }
            return result;
        }

        private static List<String> selectIn(SQLiteDatabase db, String column, String keyColumn, Collection<String> keys) {
            LinkedHashSet<String> result = new LinkedHashSet<>();
            // Null or empty keys return an empty list without a query.
            if (keys == null || keys.isEmpty()) {
                return new ArrayList<>(result);
            }
            String placeholders = TextUtils.join(",", Collections.nCopies(keys.size(), "?"));
            Cursor cursor = null;
            try {
                // A DISTINCT query. The LinkedHashSet keeps first-seen order and drops any repeat.
                // More keys than SQLite's limit on bound parameters make the query fail; the error
                // is logged and the list comes back empty.
                cursor = db.query(true, TABLE_PATTERN_PALETTE, new String[] {column}, keyColumn + " IN (" + placeholders + ")",
                        keys.toArray(new String[0]), null, null, null, null);
                while (cursor.moveToNext()) {
                    result.add(cursor.getString(0));
                }
            } catch (Throwable t) {
                Log.e(TAG, "selectIn " + column, t);
            } finally {
                IO.closeQuietly(cursor);
            }
            return new ArrayList<>(result);
        }
    }
}
