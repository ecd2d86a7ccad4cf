package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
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

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.albumpage.AlbumItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage.PhotoItemView;

/** Another app asks for a photo (ACTION_PICK): the chooser answers, and its editor answers the app in its place. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPickerActivityForIntentTest {
    private LibraryPickerActivityForIntent picker;

    @Before
    public void anotherAppAsksForAPhoto() throws Exception {
        LibraryPickerActivityTest.photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(LibraryPickerActivityTest.photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.setupContentProvider(LibraryPickerActivityTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        // As the system sends it: the media store's images, typed as the media store names their directory.
        Intent pick = new Intent(Intent.ACTION_PICK)
                .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
        ResolveInfo answer = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick, 0);
        assertEquals(LibraryPickerActivityForIntent.class.getName(), answer.activityInfo.name);
        picker = Robolectric.buildActivity(LibraryPickerActivityForIntent.class,
                pick.setClassName(answer.activityInfo.packageName, answer.activityInfo.name)).setup().get();
    }

    @Test
    public void thePickedPhotoOpensInTheEditorThatAnswersTheApp() throws Exception {
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), AlbumItemView.class).performClick();
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), PhotoItemView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditViewActivityForIntent.class.getName(), next.getComponent().getClassName());
        // The picker leaves; the host hands the editor's result on to the app.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(picker.isFinishing());

        // Leaving the editor unsaved answers nothing.
        EditViewActivityForIntent editor = Robolectric.buildActivity(EditViewActivityForIntent.class, next).setup().get();
        editor.findViewById(R.id.editViewBackButton).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertNull(shadowOf(editor).getResultIntent());
    }

    @Test
    public void leavingTheChooserReturnsNothing() {
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
    }
}
