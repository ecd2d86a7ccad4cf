/*
 * Runs the photo picker against a fake media store that holds one photo. The tests check that
 * picking the photo opens the editor at its full 40x30 size, and that the grid cell shows the
 * photo below the top bar and inside the window. open() writes the JPEG, installs
 * MediaStoreProvider, clears DatabaseManager's static handles by reflection and runs the splash
 * before building the picker. waitFor and find are shared with LibraryPickerActivityForIntentTest,
 * which also sets the static photo the provider reads.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.ImageViewer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.albumpage.AlbumItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage.PhotoItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.libraryview.ItemViewTag;

@RunWith(RobolectricTestRunner.class)
public class LibraryPickerActivityTest {
    /**
     * Shared with LibraryPickerActivityForIntentTest. A query that asks for DATA while this is
     * null throws a NullPointerException.
     */
    static File photo;

    /** The device's media store, holding one photo in the album "Camera". */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                // Every query returns one row with the same values whatever the selection: bucket
                // 7, name "Camera", id 42, DATA the photo's path, and 0 for any other column.
                row[i] = column.equals(MediaStore.Images.ImageColumns.BUCKET_ID) ? 7L
                        : column.equals(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME) ? "Camera"
                        : column.equals(MediaStore.Images.ImageColumns._ID) ? 42L
                        : column.equals(MediaStore.Images.ImageColumns.DATA) ? photo.getAbsolutePath() : 0L;
            }
            cursor.addRow(row);
            return cursor;
        }
        /**
         * Every URI reports image/jpeg.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static LibraryPickerActivity open() throws Exception {
        photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // As on a new device: the app's database is the one of this test's data folder, not the one DatabaseManager
        // opened for an earlier test, whose projects hold that test's photo under the same media id.
        for (String name : new String[] {"dbHelper", "readableDb", "writableDb"}) {
            // If any of the three names no longer exists in DatabaseManager, this throws
            // NoSuchFieldException and the test fails before the picker opens.
            java.lang.reflect.Field field = DatabaseManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Clears the splash's start, so the later getNextStartedActivity call returns the picker's
        // start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(LibraryPickerActivity.class).setup().get();
    }

    @Test
    public void choosingAPhotoOpensItInTheEditor() throws Exception {
        LibraryPickerActivity picker = open();

        waitFor(picker.getWindow().getDecorView(), AlbumItemView.class).performClick();
        waitFor(picker.getWindow().getDecorView(), PhotoItemView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(picker).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(EditViewActivity.class.getName(), next.getComponent().getClassName());
        // The editor receives a file URI built from the photo's path, the same DATA value the
        // provider returned.
        assertEquals(Uri.fromFile(photo), next.getData());

        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A downscale when the editor loads the image would change this 40x30 size and fail the
        // two checks below.
        Bitmap shown = ((ImageViewer) editor.findViewById(R.id.panZoomViewer)).getCurrentImage();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
    }

    /** The album's grid shows each photo in its cell (the media store here has no thumbnails), below the top bar. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theGridShowsThePhotosBelowTheTopBar() throws Exception {
        LibraryPickerActivity picker = open();
        waitFor(picker.getWindow().getDecorView(), AlbumItemView.class).performClick();
        PhotoItemView cell = waitFor(picker.getWindow().getDecorView(), PhotoItemView.class);
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds, until the cell's item reports
        // Loaded. The checks below still run if it never loads.
        for (int i = 0; i < 100 && cell.getItem().getState() != ItemViewTag.ItemState.Loaded; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        Bitmap shown = ((BitmapDrawable) cell.getImageView().getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
        int[] title = new int[2];
        int[] at = new int[2];
        View bar = picker.findViewById(R.id.moduleTitle);
        bar.getLocationOnScreen(title);
        cell.getLocationOnScreen(at);
        // The cell's top must sit at or below the bar's bottom edge, and the cell's bottom must
        // lie within the decor view's height.
        assertTrue(at[1] >= title[1] + bar.getHeight());
        assertTrue(at[1] + cell.getHeight() <= picker.getWindow().getDecorView().getHeight());
    }

    /** The first view of the class on the screen, waiting for the background loads that fill the lists. */
    static <T extends View> T waitFor(View root, Class<T> type) throws InterruptedException {
        // Runs up to 100 rounds and idles before each search so posted work runs first. After each
        // miss it sleeps 50 ms, about 5 seconds in all before failing with the class name.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T view = find(root, type);
            if (view != null) {
                return view;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Only shown views match. A hidden view of the type is skipped, but its children are still
        // searched.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
