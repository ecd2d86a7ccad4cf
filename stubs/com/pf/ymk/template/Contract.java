// Stand-in for the makeup engine's template data (not available here): only what this project calls.
package com.pf.ymk.template;

/** The template database: its tables, with the commands that create them. */
public class Contract {

    /** The tables of the template database. */
    public enum DatabaseTable {
        EVENT_TEMPLATE("EventTemplate", EventTemplate.COLUMNS, "EventId TEXT, TemplateGUID TEXT"),
        MAKEUP_COLLECTION("MakeupCollection", MakeupCollection.COLUMNS,
                "CollectionGUID TEXT PRIMARY KEY, CollectionMeta TEXT, is_read INTEGER DEFAULT 0"),
        // The tables of the makeup items, which the built-in database holds too (the DAOs of
        // database.ymk read them; they write their rows into the live database).
        PATTERN_INFO("PatternInfo", new String[] {"PatternGUID"},
                "PatternGUID TEXT PRIMARY KEY, Name TEXT, SkuGUID TEXT, IsPaid INTEGER DEFAULT 0, Removable INTEGER DEFAULT 1"),
        PALETTE_INFO("PaletteInfo", new String[] {"PaletteGUID"},
                "PaletteGUID TEXT PRIMARY KEY, ColorNumber TEXT, SkuGUID TEXT, ShineValues TEXT, Removable INTEGER DEFAULT 1"),
        LOOK_INFO("LookInfo", new String[] {"GUID"}, "GUID TEXT PRIMARY KEY, ThumbnailPath TEXT, FilterGUID TEXT"),
        PATTERN_PALETTE("PatternPalette", new String[] {"PaletteGUID"},
                "PatternGUID TEXT, PaletteGUID TEXT, Source TEXT, TextureSupportedMode TEXT, PRIMARY KEY (PatternGUID, PaletteGUID)");

        public final String tableName;
        public final String createTableCommand;
        public final String[] createIndexCommand;

        DatabaseTable(String tableName, String[] columns, String columnDefinitions) {
            this.tableName = tableName;
            this.createTableCommand = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + columnDefinitions + ")";
            this.createIndexCommand = new String[] {
                    "CREATE INDEX IF NOT EXISTS " + tableName + "_" + columns[0] + " ON " + tableName + " (" + columns[0] + ")"};
        }
    }

    /** The table of the templates of an event. */
    public static class EventTemplate {

        static final String[] COLUMNS = {"EventId", "TemplateGUID"};

        public static String[] columns() {
            return COLUMNS.clone();
        }
    }

    /** The table of the makeup collections. */
    public static class MakeupCollection {

        static final String[] COLUMNS = {"CollectionGUID", "CollectionMeta", "is_read"};

        public static String[] getColumns() {
            return COLUMNS.clone();
        }
    }
}
