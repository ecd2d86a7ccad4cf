/*
 * These Robolectric tests open the photo editor on a drawn face picture and check what it does
 * with that face. Each test first calls openOnFace, which picks the photo in the library picker,
 * starts the editor from the intent the picker sent, and idles the main looper until a face has
 * been scanned. The results are then read from shared singletons: FaceDataUnit, Stylist and
 * StatusManager. Each wait loop advances the looper clock by 100 ms and also sleeps 20 ms of real
 * time, so background work can post its results, and stops after a fixed number of rounds.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.pf.ymk.engine.FaceData;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.FacePictures;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.FaceChangeController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.albumpage.AlbumItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage.PhotoItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.face.FaceDataUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.FaceSwitcherDialog;

/** The editor finds the face of the photo it opens; the face features open on it; the top bar switches and fine-tunes it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditViewFaceTest {

    @Test
    public void theEditorFindsTheFaceOfThePhotoAndTheEyeFeaturesOpenOnIt() throws Exception {
        EditViewActivity editor = openOnFace();

        // Once the scan is done, the first detected face is the one selected.
        assertEquals(0, FaceDataUnit.getCurrentFaceIndex());
        FaceData face = FaceDataUnit.getCurrentUiFace();
        // The drawn face: an oval at 120..360 x 140..480, eyes at (190, 270) and (290, 270).
        assertTrue(face.getFaceRect().get().toShortString(), near(face.faceRect.getLeft(), 120) && near(face.faceRect.getRight(), 360)
                && near(face.faceRect.getTop(), 140) && near(face.faceRect.getBottom(), 480));
        // The eye points come from the Stylist singleton's alignment data, and each is checked
        // within the 8-pixel tolerance of near.
        FaceAlignData eyes = Stylist.getInstance().getAlignData();
        assertTrue(near(eyes.getLeftEye().getFirstPoint().getX(), 190) && near(eyes.getLeftEye().getFirstPoint().getY(), 270));
        assertTrue(near(eyes.getRightEye().getFirstPoint().getX(), 290));
        int skin = Stylist.getInstance().skinColor();
        // The hex string is only the failure message; each colour channel must be within 8 of its
        // expected value.
        assertTrue(Integer.toHexString(skin), near(Color.red(skin), 230) && near(Color.green(skin), 190) && near(Color.blue(skin), 160));

        // The eye group opens its first feature on that face.
        ((View) EditViewActivityTest.findText(editor.getWindow().getDecorView(), editor.getString(R.string.makeup_mode_eye)).getParent()).performClick();
        Fragment panel = null;
        // This allows at most 100 rounds, about 10 seconds of looper time, and ends early once the
        // panel fragment has resumed.
        for (int i = 0; i < 100 && (panel == null || !panel.isResumed()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            panel = editor.getSupportFragmentManager().findFragmentById(R.id.editViewPanelContainer);
        }
        assertTrue(panel.getView().isShown());
        // Opening the panel must leave the selected face unchanged, so its left edge still matches
        // the one read before the click.
        assertEquals(face.faceRect.getLeft(), FaceDataUnit.getCurrentUiFace().faceRect.getLeft());
    }

    @Test
    public void switchFaceShowsThePhotoAndTheFaceTappedThereBecomesTheFaceEdited() throws Exception {
        EditViewActivity editor = openOnFace();
        List<FaceChangeController.Source> switched = new ArrayList<>();
        // Every face-change source the editor reports is collected here, so the test can count the
        // switches afterwards.
        editor.getFaceChangeEvents().subscribe(switched::add);

        // Each tap is in the photo's own pixel coordinates, which are mapped to view coordinates
        // further down.
        for (float[] tap : new float[][] {{20, 20}, {240, 310}}) { // the background, then the face's middle
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a tap a while after the last
            editor.findViewById(R.id.editViewSwitchFaceButton).performClick();
            // This waits up to 50 rounds for a FaceSwitcherDialog to be the latest dialog and
            // showing.
            for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof FaceSwitcherDialog && ShadowDialog.getLatestDialog().isShowing()); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // once the viewer is ready
                Thread.sleep(20);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof FaceSwitcherDialog && dialog.isShowing()); // the photo to tap a face on
            // The photo is taken as the first child of the dialog's content view.
            ImageView photo = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            // mapPoints overwrites the tap array in place with view coordinates.
            photo.getImageMatrix().mapPoints(tap);
            // Only an ACTION_UP event is sent, with down time and event time both 0.
            photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, tap[0], tap[1], 0));
            // Running the queued looper work lets the tap dismiss the dialog before the check
            // below.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        // Exactly one event is expected, so the tap on the background closes the dialog without
        // reporting a switch.
        assertEquals(List.of(FaceChangeController.Source.SWITCH_FACE_BUTTON), switched); // the face, not the background
        // assertSame checks identity: the first layer of the current state must be the very object
        // stored as the first detected face.
        assertSame(StatusManager.getCurrent().getDetectedFaces().get(0), StatusManager.getCurrent().getState().getLayers().get(0));
    }

    @Test
    public void fineTuneIsAStepOverThePhotoThatBackEndsAsThePhotosNextState() throws Exception {
        EditViewActivity editor = openOnFace();
        // The bottom bar is read before fine-tuning starts, so its visibility can be checked both
        // during and after the step.
        View menu = editor.findViewById(R.id.editViewBottomBar);

        editor.findViewById(R.id.editViewFineTuneButton).performClick();
        assertTrue(editor.isFineTuning());
        assertFalse(menu.isShown()); // the menu and panel make way

        editor.performBackPressed();
        // The back press only takes effect once the looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isFineTuning());
        assertTrue(menu.isShown());
        // After back, the state type is FINE_TUNE, so the step has become the photo's current
        // state.
        assertEquals(ImageStateInfo.Type.FINE_TUNE, StatusManager.getCurrent().getState().type);
        assertFalse(editor.isFinishing()); // back ended the step, not the editor
    }

    /** The editor on a photo of a face, chosen in the library, once it has scanned the face. */
    private static EditViewActivity openOnFace() throws Exception {
        // The photo must be in place before the media store provider is registered and the picker
        // queries it.
        LibraryPickerActivityTest.photo = FacePictures.face("face.jpg", FacePictures.LIGHT_SKIN, 0, 0);
        Robolectric.setupContentProvider(LibraryPickerActivityTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        Robolectric.buildActivity(SplashActivity.class).setup();
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class).setup().get();
        // The album is opened first, then the photo inside it is clicked.
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), AlbumItemView.class).performClick();
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), PhotoItemView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The editor is built from the intent the picker started, as the app would launch it.
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        // If the face index is still -2 after 100 rounds, the editor is returned anyway and the
        // caller's assertions will fail.
        for (int i = 0; i < 100 && FaceDataUnit.getCurrentFaceIndex() == -2; i++) { // -2: not scanned yet
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return editor;
    }

    /**
     * The tolerance is inclusive: near(128, 120) is true and near(129, 120) is false.
     */
    private static boolean near(float value, float expected) {
        return Math.abs(value - expected) <= 8;
    }
}
