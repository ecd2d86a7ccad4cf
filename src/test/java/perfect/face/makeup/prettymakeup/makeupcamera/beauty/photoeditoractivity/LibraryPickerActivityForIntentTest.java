/*
 * Checks the ACTION_PICK path. Setup writes a 40x30 JPEG, installs a gallery provider, grants
 * storage permissions and resolves a pick intent to the chooser, and pick() then drives the
 * chooser to the editor. The three tests cover saving an edited photo back to the caller, backing
 * out of the editor and backing out of the chooser, and each one checks the result code and result
 * intent. The test reuses LibraryPickerActivityTest's static photo and waitFor,
 * CameraActivityTest's Gallery and waitFor, and EditViewActivityTest's settle, open and drag.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.albumpage.AlbumItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage.PhotoItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.SkinSmoothPanel;

/** Another app asks for a photo (ACTION_PICK): the chooser answers, and its editor answers the app in its place. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPickerActivityForIntentTest {
    /** The gallery of CameraActivityTest with this test's photo under its own id (the app keeps the paths of photos by id). */
    public static class Gallery extends CameraActivityTest.Gallery {
        /**
         * Takes the parent's first row and copies it into a new cursor with only _ID changed to
         * 4343. A null or empty result is passed through as it is.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor row = super.query(uri, projection, selection, args, order);
            if (row == null || !row.moveToFirst()) {
                return row;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // The column type decides the copy: string columns stay strings, and any other
                // column, including a null one, is copied through getLong.
                values[i] = projection[i].equals(MediaStore.Images.ImageColumns._ID) ? 4343L
                        : row.getType(i) == Cursor.FIELD_TYPE_STRING ? row.getString(i) : (Object) row.getLong(i);
            }
            cursor.addRow(values);
            return cursor;
        }
    }

    private LibraryPickerActivityForIntent picker;

    @Before
    public void anotherAppAsksForAPhoto() throws Exception {
        // Written to LibraryPickerActivityTest's static field, and the first test's path check
        // compares against this file.
        LibraryPickerActivityTest.photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(LibraryPickerActivityTest.photo)) {
            // The bitmap is 40x30, so a decoded width of 40 after saving shows the edited photo
            // kept its size.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registered under the real media authority, so the chooser's queries reach Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Set before the chooser is built, so its setup sees storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StatusManager.getCurrent().setLegacyFlag(true); // as in a new process: no editor of another test is entering a feature
        // As the system sends it: the media store's images, typed as the media store names their directory.
        Intent pick = new Intent(Intent.ACTION_PICK)
                .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
        // Resolving through the package manager checks the manifest's intent filter. Building with
        // the resolved class name then starts the same activity the filter chose.
        ResolveInfo answer = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick, 0);
        assertEquals(LibraryPickerActivityForIntent.class.getName(), answer.activityInfo.name);
        picker = Robolectric.buildActivity(LibraryPickerActivityForIntent.class,
                pick.setClassName(answer.activityInfo.packageName, answer.activityInfo.name)).setup().get();
    }

    /** The user picks the photo: the editor opens on it in the chooser's place. */
    private EditViewActivityForIntent pick() throws Exception {
        // Album first, then photo, each awaited because the lists fill in the background; the idle
        // that follows delivers the start caused by the click.
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), AlbumItemView.class).performClick();
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), PhotoItemView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditViewActivityForIntent.class.getName(), next.getComponent().getClassName());
        // The picker leaves; the host hands the editor's result on to the app.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(picker.isFinishing());
        // Robolectric does not start the next activity by itself, so the editor is built from the
        // captured intent.
        EditViewActivityForIntent editor = Robolectric.buildActivity(EditViewActivityForIntent.class, next).setup().get();
        EditViewActivityTest.settle();
        return editor;
    }

    @Test
    public void thePickedPhotoIsEditedAndTheSavedPhotoGoesBackToTheApp() throws Exception {
        EditViewActivityForIntent editor = pick();
        // Opens the face skin smooth panel and drags its slider by 80, so the saved photo carries
        // an edit.
        EditViewActivityTest.drag(EditViewActivityTest.open(editor, R.string.makeup_mode_face, R.string.makeup_mode_face, SkinSmoothPanel.class), 80);

        editor.findViewById(R.id.editViewSaveButton).performClick(); // then the watermark, then Save
        EditViewActivityTest.settle();
        editor.findViewById(R.id.watermarkToolBarSaveBtn).performClick();
        CameraActivityTest.waitFor(editor::isFinishing); // saved, the editor closes with its answer
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Uri photo = shadowOf(editor).getResultIntent().getData();
        // Decoded through the content resolver, so the returned URI must be one the resolver can
        // open.
        Bitmap edited = BitmapFactory.decodeStream(editor.getContentResolver().openInputStream(photo));
        assertEquals(40, edited.getWidth()); // the edited photo, saved apart from the one picked
        assertNotEquals(LibraryPickerActivityTest.photo.getPath(), photo.getPath());
    }

    @Test
    public void leavingTheEditorUnsavedReturnsNothing() throws Exception {
        EditViewActivityForIntent editor = pick();
        // No wait follows the click, so backing out must finish the editor at once.
        editor.findViewById(R.id.editViewBackButton).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertNull(shadowOf(editor).getResultIntent());
    }

    @Test
    public void leavingTheChooserReturnsNothing() {
        // onBackPressed is called directly, before any photo is picked.
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
    }
}
