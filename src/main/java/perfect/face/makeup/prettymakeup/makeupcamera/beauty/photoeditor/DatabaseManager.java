/*
 * Process-wide static holder that lazily creates and caches one DatabaseHelper, its readable and
 * writable SQLiteDatabase handles, the table accessors, and the develop setting value. Every
 * getter is synchronized on the class, so concurrent first calls create each object only once, and
 * later calls return the cached instance. It also exposes MediaStore image URIs, accepted image
 * extensions and the external cache directory path, the last computed once when the class loads.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.CacheTable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.DataAccessor;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.DatabaseHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ImageTable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ProjectTable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.SettingsTable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DevelopSetting;

public class DatabaseManager {
    /**
     * Built on first need with the Globals instance as its context and kept for the process.
     */
    private static DatabaseHelper dbHelper;
    /**
     * Both handles are opened once and cached; nothing here closes or resets them.
     */
    private static SQLiteDatabase readableDb;
    private static SQLiteDatabase writableDb;

    private static DataAccessor dataAccessor;
    private static CacheTable cacheTable;
    private static ImageTable imageTable;
    private static ProjectTable projectTable;
    private static SettingsTable settingsTable;

    /**
     * Stays null until first read; once a non-null value is cached it is never refreshed, so later
     * changes in DevelopSetting are not seen here.
     */
    private static String developSettingValue;

    public final static Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public final static Uri thumbnailUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

    public final static String ONE = String.valueOf(1);

    public final static String[] imageExtensions = new String[] {".jpg", ".jpeg", ".png"};

    /**
     * Holds at most one entry, the lowercased external cache path, or none when it is unavailable.
     */
    public static String[] cacheDirPaths;
    static {
        File cacheDir = null;
        try {
            cacheDir = Globals.getInstance().getExternalCacheDir();
        }
        // any failure leaves no cache path
        catch (Throwable e) {}

        if (cacheDir != null) {
            // Locale.US keeps lowercasing identical under every default locale, for instance under
            // Turkish rules for "I".
            cacheDirPaths = new String[] { cacheDir.getPath().toLowerCase(Locale.US) };
        }
        else {
            cacheDirPaths = new String[] {};
        }
    }

    /**
     * Private and reentrant: the synchronized getters below already hold the same class lock when
     * they call it.
     */
    private synchronized static DatabaseHelper getDbHelper() {
        if (dbHelper == null) {
            Globals g = Globals.getInstance();
            dbHelper = new DatabaseHelper(g);
        }

        return dbHelper;
    }

    public static synchronized SQLiteDatabase getReadableDb() {
        if (readableDb == null) {
            // With SQLiteOpenHelper this is often the same connection getWritableDatabase returns;
            // it is cached separately either way.
            readableDb = getDbHelper().getReadableDatabase();
        }

        return readableDb;
    }

    public static synchronized SQLiteDatabase getWritableDb() {
        if (writableDb == null) {
            writableDb = getDbHelper().getWritableDatabase();
        }

        return writableDb;
    }

    /**
     * Same lazy pattern as the table getters below: the no-argument constructor runs on the first
     * call and that instance is shared afterwards.
     */
    public static synchronized DataAccessor getDataAccessor() {
        if (dataAccessor == null) {
            dataAccessor = new DataAccessor();
        }

        return dataAccessor;
    }

    public static synchronized CacheTable getCacheTable() {
        if (cacheTable == null) {
            cacheTable = new CacheTable();
        }

        return cacheTable;
    }

    public static synchronized ImageTable getImageTable() {
        if (imageTable == null) {
            imageTable = new ImageTable();
        }

        return imageTable;
    }

    public static synchronized ProjectTable getProjectTable() {
        if (projectTable == null) {
            projectTable = new ProjectTable();
        }

        return projectTable;
    }

    public static synchronized SettingsTable getSettingsTable() {
        if (settingsTable == null) {
            settingsTable = new SettingsTable();
        }

        return settingsTable;
    }

    public static synchronized String getDevelopSettingValue() {
        if (developSettingValue == null) {
            // If getValue returns null, nothing is cached and the next call asks DevelopSetting
            // again.
            developSettingValue = DevelopSetting.getInstance().getValue();
        }

        return developSettingValue;
    }
}
