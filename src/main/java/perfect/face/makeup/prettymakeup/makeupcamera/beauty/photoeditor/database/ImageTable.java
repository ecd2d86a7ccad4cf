package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database;

import android.database.Cursor;

import com.pf.common.io.IO;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;

/**
 * The image files the app keeps (photos opened for editing and looks saved from them), each with
 * the media-store photo and album it belongs to.
 */
public class ImageTable {
    public static final String TABLE = "Image";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MEDIA_ID = "MediaId";
    public static final String COLUMN_ALBUM_ID = "AlbumId";
    public static final String COLUMN_FILE_PATH = "FilePath";

    static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_MEDIA_ID + " INTEGER NOT NULL DEFAULT -1, "
            + COLUMN_ALBUM_ID + " INTEGER NOT NULL DEFAULT -1, "
            + COLUMN_FILE_PATH + " TEXT NOT NULL)";

    /**
     * The order matches the indexes getImage reads.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_MEDIA_ID, COLUMN_ALBUM_ID, COLUMN_FILE_PATH};

    /**
     * The image row of the given id, or null if there is none.
     */
    public SavedLook getImage(long id) {
        Cursor cursor = null;
        try {
            cursor = DatabaseManager.getReadableDb().query(TABLE, COLUMNS, COLUMN_ID + "=?",
                    new String[] {String.valueOf(id)}, null, null, null, DatabaseManager.ONE);
            if (!CursorUtil.moveToFirst(cursor)) {
                return null;
            }
            return new SavedLook(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3));
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * The album of the image kept for the given media-store photo, or null if the app keeps none.
     */
    public Long getAlbumId(long mediaId) {
        Cursor cursor = null;
        try {
            // MediaId is not unique, so when one photo has several rows any one of them answers.
            cursor = DatabaseManager.getReadableDb().query(TABLE, new String[] {COLUMN_ALBUM_ID},
                    COLUMN_MEDIA_ID + "=?", new String[] {String.valueOf(mediaId)}, null, null, null, DatabaseManager.ONE);
            // A boxed Long, so null ("no row") is told apart from a stored -1.
            return CursorUtil.moveToFirst(cursor) ? cursor.getLong(0) : null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }
}
