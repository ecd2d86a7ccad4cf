package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.event;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import java.io.File;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.eventtemplate.EventTemplate;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.eventtemplate.TemplateEntry;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.unzipped.UnzippedFolder;

/**
 * Data access object for table 'DownloadedTemplate': one row for each downloaded template, keyed
 * by its GUID.
 */
public final class EventTemplateDao {

    private static final String TAG = "EventTemplateDao";
    static final String TABLE = "DownloadedTemplate";
    static final String COLUMN_ITEM_ID = "ItemId";
    static final String COLUMN_GUID = "GUID";
    static final String COLUMN_DOWNLOAD_TIME = "DownloadTime";
    static final String COLUMN_FOLDER = "Folder";
    static final String COLUMN_FOLDER_VERSION = "FolderVersion";
    static final String COLUMN_CATEGORY_TYPE = "CategoryType";
    static final String COLUMN_LABEL = "Label";
    static final String COLUMN_DETAIL = "Detail";
    static final String COLUMN_IS_READ = "IsRead";
    static final String COLUMN_SKU_ORDER = "SkuOrder";
    static final String COLUMN_EXTRA = "Extra";

    private EventTemplateDao() {
    }

    /**
     * Creates the table if it is missing.
     */
    public static void init(SQLiteDatabase db) {
        // The GUID is the key, so inserting a template again replaces its row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_GUID + " TEXT PRIMARY KEY, "
                + COLUMN_ITEM_ID + " INTEGER, " + COLUMN_DOWNLOAD_TIME + " INTEGER, " + COLUMN_FOLDER + " TEXT, "
                + COLUMN_FOLDER_VERSION + " INTEGER, " + COLUMN_CATEGORY_TYPE + " TEXT, " + COLUMN_LABEL + " TEXT, "
                + COLUMN_DETAIL + " TEXT, " + COLUMN_IS_READ + " INTEGER DEFAULT 0, " + COLUMN_SKU_ORDER + " INTEGER, "
                + COLUMN_EXTRA + " TEXT)");
    }

    /**
     * Inserts or replaces the row of the record's GUID; false on failure.
     */
    public static boolean insert(SQLiteDatabase db, EventTemplateRecord record) {
        try {
            // insertWithOnConflict returns -1 on error, so >= 0 means the row was written.
            return db.insertWithOnConflict(TABLE, null, record.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE) >= 0;
        } catch (Throwable t) {
            Log.e(TAG, "insert " + record.getGuid(), t);
            return false;
        }
    }

    /**
     * Records a template of an event's GUID list, unzipped into the folder. It has no makeup item,
     * category or label of its own.
     */
    public static boolean insert(SQLiteDatabase db, File folder, TemplateEntry entry) {
        // The download time is the current clock, so a re-download replaces the row with a new
        // time.
        return insert(db, new EventTemplateRecord(0L, entry.getGuid(), System.currentTimeMillis(),
                new UnzippedFolder(folder, 0), null, "", "", false, -1L, ""));
    }

    /**
     * The downloaded template of the GUID, or null when there is none.
     */
    public static EventTemplate query(SQLiteDatabase db, String guid) {
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, new String[] {COLUMN_ITEM_ID, COLUMN_GUID}, COLUMN_GUID + "=?",
                    new String[] {String.valueOf(guid)}, null, null, null, "1");
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Only the item id and GUID are read into the template.
            return new EventTemplate(cursor.getLong(0), cursor.getString(1));
        } catch (Throwable t) {
            Log.e(TAG, "query " + guid, t);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }
}
