package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database;

/**
 * The cached files made for an image (for instance a scaled copy), one row a file.
 */
public class CacheTable {
    public static final String TABLE = "Cache";
    public static final String COLUMN_ID = "_id";
    /**
     * The _id of the image row the file was made for. No foreign key is declared, so deleting that
     * image row leaves these rows in place.
     */
    public static final String COLUMN_IMAGE_ID = "ImageId";
    public static final String COLUMN_FILE_PATH = "FilePath";

    static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_IMAGE_ID + " INTEGER NOT NULL, "
            + COLUMN_FILE_PATH + " TEXT NOT NULL)";
}
