/*
 * Checks that the look-sharing page opens on top of an editor session and lays out its Share
 * control fully inside the window. It writes a small JPEG into the app's files directory, starts
 * the splash so the app is set up, and opens the editor on that file's URI. After letting pending
 * work finish, it builds the sharing page with no intent of its own, right after the editor.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/** Sharing the look of the photo being edited: the page comes up over the editor's photo with Share on the screen. */
@RunWith(RobolectricTestRunner.class)
public class LookSharingActivityTest {
    @Test
    public void opensOverTheEditedPhotoWithShareOnTheScreen() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "look.jpg");
        // The try-with-resources closes the stream before the editor is opened, so the whole JPEG
        // is on disk when it is read.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.buildActivity(SplashActivity.class).setup();
        Robolectric.buildActivity(EditViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditViewActivity.class)
                .setData(Uri.fromFile(photo))).setup();  // the editor on a photo
        EditViewActivityTest.settle();
        LookSharingActivity page = Robolectric.buildActivity(LookSharingActivity.class).setup().get();
        EditViewActivityTest.settle();
        assertFalse(page.isFinishing());
        View share = page.findViewById(R.id.share_to);
        int[] at = new int[2];
        share.getLocationOnScreen(at);
        // The bottom edge, the top y plus the height, must not pass the decor view's height, so
        // the check fails if the button is pushed below the window as well as if it is hidden or
        // zero-high.
        assertTrue(share.isShown() && share.getHeight() > 0 && at[1] + share.getHeight() <= page.getWindow().getDecorView().getHeight());
    }
}
