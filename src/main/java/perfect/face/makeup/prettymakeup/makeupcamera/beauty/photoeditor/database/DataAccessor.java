package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;

import com.pf.common.AppContext;
import com.pf.common.io.IO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;

/**
 * Reads the phone's photo library: its albums and their photos come from the media store, the
 * projects on them from the app's own tables.
 */
public class DataAccessor {
    /** The folder the bundled sample photos are stored in. */
    public static final String SAMPLE_ALBUM_NAME = "Face Makeup  Sample";

    /**
     * Ties on DATE_TAKEN are broken by _ID, so the order is fixed, and with it each album's cover.
     */
    private static final String NEWEST_FIRST = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, "
            + MediaStore.Images.ImageColumns._ID + " DESC";

    /**
     * The albums that hold at least one photo, the one with the newest photo first. Each album's
     * cover is its newest photo. The list may be changed by the caller.
     *
     * @param excludeSample leaves out the album of the bundled sample photos
     */
    public List<AlbumRecord> getAlbums(boolean excludeSample) {
        final String[] projection = {
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN};
        // Per album: its first (newest) row and its photo count.
        final Map<Long, Object[]> covers = new LinkedHashMap<>();
        final Map<Long, Integer> counts = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            // ContentResolver.query may return null. The loop then reads nothing and the list
            // comes back empty.
            cursor = AppContext.get().getContentResolver().query(DatabaseManager.imageUri, projection,
                    null, null, NEWEST_FIRST);
            // Rows come newest first, so the first row seen for an album is its cover. Later rows
            // only raise its count.
            while (cursor != null && cursor.moveToNext()) {
                long albumId = cursor.getLong(0);
                Integer count = counts.get(albumId);
                counts.put(albumId, count == null ? 1 : count + 1);
                // count holds the value from before the put, so null marks the album's first row.
                if (count == null) {
                    // Cover columns by index: 0 name, 1 media id, 2 date modified, 3 path, 4 date
                    // taken.
                    covers.put(albumId, new Object[] {cursor.getString(1), cursor.getLong(2), cursor.getLong(3),
                            cursor.getString(4), cursor.getLong(5)});
                }
            }
        } finally {
            IO.closeQuietly(cursor);
        }

        // covers keeps insertion order, so albums come out newest photo first.
        final List<AlbumRecord> albums = new ArrayList<>();
        for (Map.Entry<Long, Object[]> entry : covers.entrySet()) {
            Object[] cover = entry.getValue();
            String name = (String) cover[0];
            // The sample album is matched by display name, ignoring case. Any folder of that name
            // counts as the sample album.
            boolean sample = SAMPLE_ALBUM_NAME.equalsIgnoreCase(name);
            if (sample && excludeSample) {
                continue;
            }
            // Every key of covers also has a count, so the unboxing never meets null.
            albums.add(new AlbumRecord(entry.getKey(), name, counts.get(entry.getKey()), (Long) cover[1],
                    (Long) cover[2], (String) cover[3], (Long) cover[4], sample));
        }
        return albums;
    }

    /**
     * The album of the given id, or null if the library holds no photo in it.
     */
    public AlbumRecord getAlbum(long albumId) {
        // Each lookup reads every image row of the media store.
        for (AlbumRecord album : getAlbums(false)) {
            if (album.getId() == albumId) {
                return album;
            }
        }
        return null;
    }

    /**
     * The media-store ids of the album's photos, newest first.
     */
    public long[] getMediaIds(long albumId) {
        Cursor cursor = null;
        try {
            cursor = AppContext.get().getContentResolver().query(DatabaseManager.imageUri,
                    new String[] {MediaStore.Images.ImageColumns._ID},
                    MediaStore.Images.ImageColumns.BUCKET_ID + "=?", new String[] {String.valueOf(albumId)},
                    NEWEST_FIRST);
            return readIds(cursor);
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * The ids of the projects on images of the album, newest first.
     */
    public long[] getPhotoIds(long albumId) {
        Cursor cursor = null;
        try {
            // AUTOINCREMENT ids only grow, so the highest project id is the newest. Only image
            // rows stored with this album id are found.
            cursor = DatabaseManager.getReadableDb().rawQuery("SELECT p." + ProjectTable.COLUMN_ID
                    + " FROM " + ProjectTable.TABLE + " p JOIN " + ImageTable.TABLE + " i ON p."
                    + ProjectTable.COLUMN_IMAGE_ID + " = i." + ImageTable.COLUMN_ID
                    + " WHERE i." + ImageTable.COLUMN_ALBUM_ID + " = ? ORDER BY p." + ProjectTable.COLUMN_ID + " DESC",
                    new String[] {String.valueOf(albumId)});
            return readIds(cursor);
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * The project on the media-store photo: the one the app keeps for it, else a new one (with the
     * image row it edits); -1 when the media store has no file for the photo.
     */
    public synchronized long getProjectId(long mediaId) {
        Cursor cursor = null;
        try {
            cursor = DatabaseManager.getReadableDb().rawQuery("SELECT p." + ProjectTable.COLUMN_ID + " FROM "
                    + ProjectTable.TABLE + " p JOIN " + ImageTable.TABLE + " i ON p." + ProjectTable.COLUMN_IMAGE_ID
                    + " = i." + ImageTable.COLUMN_ID + " WHERE i." + ImageTable.COLUMN_MEDIA_ID + " = ?",
                    new String[] {String.valueOf(mediaId)});
            // If the photo has several projects, the first row returned is used; no order is set.
            if (CursorUtil.moveToFirst(cursor)) {
                return cursor.getLong(0);
            }
            // The project cursor is closed here before the variable is reused. The finally block
            // closes only the media-store cursor.
            IO.closeQuietly(cursor);
            cursor = AppContext.get().getContentResolver().query(DatabaseManager.imageUri,
                    new String[] {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_ID},
                    MediaStore.Images.ImageColumns._ID + "=?", new String[] {String.valueOf(mediaId)}, null);
            // No row, or a row without a file path, gives -1 and adds nothing.
            if (!CursorUtil.moveToFirst(cursor) || cursor.getString(0) == null) {
                return -1L;
            }
            // Column 1 is the bucket id, stored as the image's album id.
            return addProject(mediaId, cursor.getLong(1), cursor.getString(0));
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Keeps the photo file (media-store photo mediaId of album albumId, each -1 when unknown) as a
     * new image, with a new project on it; returns the project's id.
     */
    public synchronized long addProject(long mediaId, long albumId, String path) {
        ContentValues image = new ContentValues();
        image.put(ImageTable.COLUMN_MEDIA_ID, mediaId);
        image.put(ImageTable.COLUMN_ALBUM_ID, albumId);
        image.put(ImageTable.COLUMN_FILE_PATH, path);
        ContentValues project = new ContentValues();
        // The image row is inserted first because the project stores its _id.
        project.put(ProjectTable.COLUMN_IMAGE_ID, DatabaseManager.getWritableDb().insert(ImageTable.TABLE, null, image));
        project.put(ProjectTable.COLUMN_ORIGINAL_PATH, path);
        return DatabaseManager.getWritableDb().insert(ProjectTable.TABLE, null, project);
    }

    private static long[] readIds(Cursor cursor) {
        // A null cursor gives an empty array.
        if (cursor == null) {
            return new long[0];
        }
        // The array is sized from getCount(). The n bound and the copy keep the result right if
        // the cursor yields fewer rows.
        long[] ids = new long[cursor.getCount()];
        int n = 0;
        while (cursor.moveToNext() && n < ids.length) {
            ids[n++] = cursor.getLong(0);
        }
        return n == ids.length ? ids : java.util.Arrays.copyOf(ids, n);
    }
}
