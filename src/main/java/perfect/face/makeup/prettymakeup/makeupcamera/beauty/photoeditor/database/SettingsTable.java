package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database;

/**
 * Named values of the photo library, one row a name.
 */
public class SettingsTable {
    public static final String TABLE = "Settings";
    /**
     * The primary key, so each name holds at most one value.
     */
    public static final String COLUMN_NAME = "Name";
    public static final String COLUMN_VALUE = "Value";

    static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + COLUMN_NAME + " TEXT PRIMARY KEY, "
            + COLUMN_VALUE + " TEXT)";
}
