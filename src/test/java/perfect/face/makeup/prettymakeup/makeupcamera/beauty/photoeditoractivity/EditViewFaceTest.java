package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.pf.ymk.engine.FaceData;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.FacePictures;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.albumpage.AlbumItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage.PhotoItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.face.FaceDataUnit;

/** The editor finds the face of the photo it opens; the face features open on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditViewFaceTest {

    @Test
    public void theEditorFindsTheFaceOfThePhotoAndTheEyeFeaturesOpenOnIt() throws Exception {
        LibraryPickerActivityTest.photo = FacePictures.face("face.jpg", FacePictures.LIGHT_SKIN, 0, 0);
        Robolectric.setupContentProvider(LibraryPickerActivityTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        Robolectric.buildActivity(SplashActivity.class).setup();
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class).setup().get();
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), AlbumItemView.class).performClick();
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), PhotoItemView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 100 && FaceDataUnit.getCurrentFaceIndex() == -2; i++) { // -2: not scanned yet
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        assertEquals(0, FaceDataUnit.getCurrentFaceIndex());
        FaceData face = FaceDataUnit.getCurrentUiFace();
        // The drawn face: an oval at 120..360 x 140..480, eyes at (190, 270) and (290, 270).
        assertTrue(face.getFaceRect().get().toShortString(), near(face.faceRect.getLeft(), 120) && near(face.faceRect.getRight(), 360)
                && near(face.faceRect.getTop(), 140) && near(face.faceRect.getBottom(), 480));
        FaceAlignData eyes = Stylist.getInstance().getAlignData();
        assertTrue(near(eyes.getLeftEye().getFirstPoint().getX(), 190) && near(eyes.getLeftEye().getFirstPoint().getY(), 270));
        assertTrue(near(eyes.getRightEye().getFirstPoint().getX(), 290));
        int skin = Stylist.getInstance().skinColor();
        assertTrue(Integer.toHexString(skin), near(Color.red(skin), 230) && near(Color.green(skin), 190) && near(Color.blue(skin), 160));

        // The eye group opens its first feature on that face.
        ((View) EditViewActivityTest.findText(editor.getWindow().getDecorView(), editor.getString(R.string.makeup_mode_eye)).getParent()).performClick();
        Fragment panel = null;
        for (int i = 0; i < 100 && (panel == null || !panel.isResumed()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            panel = editor.getSupportFragmentManager().findFragmentById(R.id.editViewPanelContainer);
        }
        assertTrue(panel.getView().isShown());
        assertEquals(face.faceRect.getLeft(), FaceDataUnit.getCurrentUiFace().faceRect.getLeft());
    }

    private static boolean near(float value, float expected) {
        return Math.abs(value - expected) <= 8;
    }
}
