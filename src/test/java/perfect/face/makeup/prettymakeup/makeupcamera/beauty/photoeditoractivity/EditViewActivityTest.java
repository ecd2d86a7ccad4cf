package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.albumpage.AlbumItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage.PhotoItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.lipstick.LipstickPanel;

@RunWith(RobolectricTestRunner.class)
public class EditViewActivityTest {

    @Test
    public void choosingMouthInTheMakeupMenuOpensTheLipstickPanel() throws Exception {
        LibraryPickerActivityTest.photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(LibraryPickerActivityTest.photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.setupContentProvider(LibraryPickerActivityTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class).setup().get();
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), AlbumItemView.class).performClick();
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), PhotoItemView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View mouth = findText(editor.getWindow().getDecorView(), editor.getString(R.string.makeup_mode_mouth));
        assertNotNull("the makeup menu shows Mouth", mouth);
        ((View) mouth.getParent()).performClick();
        Fragment panel = null;
        for (int i = 0; i < 100 && panel == null; i++) { // the menu's animations, the background loads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            panel = editor.getSupportFragmentManager().findFragmentById(R.id.editViewPanelContainer);
        }

        assertTrue("open panel: " + panel, panel instanceof LipstickPanel);
        assertTrue(panel.getView().isShown());
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
