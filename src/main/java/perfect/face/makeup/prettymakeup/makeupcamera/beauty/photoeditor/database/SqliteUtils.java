/*
 * Reads two facts from an SQLite database: its table names, listed from sqlite_master in name
 * order, and a table's row count.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only facts about an SQLite database, for status logs.
 */
public final class SqliteUtils {

    private SqliteUtils() {
    }

    /**
     * The names of the database's own tables, without SQLite's internal ones.
     */
    public static List<String> getTableNames(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Keeps rows of type table whose name does not match the LIKE pattern sqlite_%, the
            // prefix SQLite gives its internal tables.
            cursor = db.query("sqlite_master", new String[] {"name"}, "type=? AND name NOT LIKE ?",
                    new String[] {"table", "sqlite_%"}, null, null, "name");
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            // Runs in finally so the cursor is closed even when reading fails.
            IO.closeQuietly(cursor);
        }
        return names;
    }

    public static long getRowCount(SQLiteDatabase db, String table) {
        // Counts every row of the table with a COUNT(*) query.
        return DatabaseUtils.queryNumEntries(db, table);
    }
}
