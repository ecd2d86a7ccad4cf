package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's photo-library database: the images it keeps, the editing projects on them, the
 * cache entries and the settings.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * A new name opens a new, empty database.
     */
    private static final String DATABASE_NAME = "photo_library.db";
    /**
     * Raising this calls onUpgrade, which only creates missing tables. It changes no existing
     * table.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ImageTable.CREATE_SQL);
        db.execSQL(ProjectTable.CREATE_SQL);
        db.execSQL(CacheTable.CREATE_SQL);
        db.execSQL(SettingsTable.CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists; the tables are created if missing.
        onCreate(db);
    }
}
