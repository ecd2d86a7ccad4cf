package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database;

import android.content.Context;
import android.database.Cursor;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.pf.common.io.IO;
import com.pf.common.utility.ToastUtils;

import java.io.File;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/**
 * The editing projects: one row a session on an image of the image table, with the path of the
 * untouched original and its orientation and size. The project id is the editor's session id.
 */
public class ProjectTable {
    public static final String TABLE = "Project";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_IMAGE_ID = "ImageId";
    public static final String COLUMN_ORIGINAL_PATH = "OriginalPath";
    /**
     * Stored as the enum constant's name; see toOrientation.
     */
    public static final String COLUMN_ORIENTATION = "Orientation";
    /**
     * 0 until a size is stored.
     */
    public static final String COLUMN_WIDTH = "Width";
    public static final String COLUMN_HEIGHT = "Height";

    static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_IMAGE_ID + " INTEGER NOT NULL, "
            + COLUMN_ORIGINAL_PATH + " TEXT, "
            + COLUMN_ORIENTATION + " TEXT, "
            + COLUMN_WIDTH + " INTEGER NOT NULL DEFAULT 0, "
            + COLUMN_HEIGHT + " INTEGER NOT NULL DEFAULT 0)";

    /**
     * The order matches the indexes getPhotoRecord reads.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_IMAGE_ID, COLUMN_ORIGINAL_PATH,
            COLUMN_ORIENTATION, COLUMN_WIDTH, COLUMN_HEIGHT};

    /**
     * The project of the given id, or null if there is none.
     */
    public PhotoRecord getPhotoRecord(long projectId) {
        Cursor cursor = null;
        try {
            cursor = query(COLUMNS, projectId);
            if (!CursorUtil.moveToFirst(cursor)) {
                return null;
            }
            return new PhotoRecord(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
                    toOrientation(cursor.getString(3)), cursor.getInt(4), cursor.getInt(5));
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * The id of the image the project edits, or -1 if there is no such project.
     */
    public long getImageId(long projectId) {
        Cursor cursor = null;
        try {
            cursor = query(new String[] {COLUMN_IMAGE_ID}, projectId);
            return CursorUtil.moveToFirst(cursor) ? cursor.getLong(0) : -1L;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * The path of the original photo of the project, or null if there is none.
     */
    public String getOriginalPath(long projectId) {
        Cursor cursor = null;
        try {
            cursor = query(new String[] {COLUMN_ORIGINAL_PATH}, projectId);
            return CursorUtil.moveToFirst(cursor) ? cursor.getString(0) : null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * The image the project edits, or null if the project or its image is missing.
     */
    public SavedLook getSavedLook(long projectId) {
        long imageId = getImageId(projectId);
        // getImageId gives -1 for a missing project, so the image lookup is skipped.
        return imageId < 0 ? null : DatabaseManager.getImageTable().getImage(imageId);
    }

    /**
     * The path of the image file the project edits, or null if the project or its image is missing.
     */
    public String getFilePath(long projectId) {
        SavedLook image = getSavedLook(projectId);
        return image != null ? image.getPath() : null;
    }

    /**
     * True when the project's image file is still on the device; otherwise tells the user the file
     * is gone and returns false.
     */
    public boolean isValidImage(Context context, long projectId) {
        String path = getFilePath(projectId);
        // A path naming a directory counts as gone, like a missing file.
        if (path != null && new File(path).isFile()) {
            return true;
        }
        // The same message is shown for a missing project or image row as for a missing file.
        ToastUtils.show(context.getString(R.string.Message_Dialog_File_Not_Found));
        return false;
    }

    private static Cursor query(String[] columns, long projectId) {
        return DatabaseManager.getReadableDb().query(TABLE, columns, COLUMN_ID + "=?",
                new String[] {String.valueOf(projectId)}, null, null, null, DatabaseManager.ONE);
    }

    /**
     * Compares with the exact constant name, case included.
     */
    private static UIImageOrientation toOrientation(String name) {
        if (name != null) {
            for (UIImageOrientation orientation : UIImageOrientation.values()) {
                if (orientation.name().equals(name)) {
                    return orientation;
                }
            }
        }
        // A null or unmatched name falls back to ImageRotate0.
        return UIImageOrientation.ImageRotate0;
    }
}
