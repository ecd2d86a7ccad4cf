package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.albumpage.AlbumItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage.PhotoItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.share.SharePhotoDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory.EyeWearPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.EyeBagPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.EyeEnlargerPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.EyeSparklePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.FaceReshaperPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.NoseContourPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.ShineRemovalPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.SkinSmoothPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautifier.slider.TeethWhitenPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautify.toggle.BlemishRemovalPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautify.toggle.RedEyeRemovalPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.blush.BlushPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.doubleeyelid.DoubleEyelidPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyebrows.EyebrowsPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyecolor.EyeColorPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyelashes.EyelashesPanel2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeliner.EyelinerPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow.EyeShadowPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour.FaceContourPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour.FaceHighlightPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facepaint.FacePaintPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.foundation.FaceFoundationPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye.HairDyePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.lipstick.LipstickPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.wig.WigPanel;

/**
 * The photo editor, opened from the library: every feature of its makeup menu, by menu group, opens its
 * panel and applies what is chosen in it; and the edited photo is saved and shared.
 */
@RunWith(RobolectricTestRunner.class)
public class EditViewActivityTest {

    @Test
    public void mouthFeaturesApplyTheChosenColourAndStrengthAndCompareShowsTheOriginal() throws Exception {
        EditViewActivity editor = openEditor();

        EditingSessionPanel lipstick = open(editor, R.string.makeup_mode_mouth, R.string.makeup_mode_mouth, LipstickPanel.class);
        RecyclerView colours = lipstick.getView().findViewById(R.id.colorGridView);
        colours.getLayoutManager().findViewByPosition(1).performClick(); // the first built-in colour, after "none"
        settle();
        assertEquals("lipstick_red", lipstick.getEditSession().getLipstick().getPaletteGuid()); // the photo's edit state
        assertArrayEquals(new int[] {Color.parseColor("#C62828"), 50}, engineEffect(lipstick)); // what the engine is given
        drag(lipstick, 80);
        assertEquals(80, engineEffect(lipstick)[1]);

        View compare = lipstick.getView().findViewById(R.id.editingCompareButton); // pressed: the compare button's listener
        editor.compareTouchListener.onTouch(compare, MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        settle();
        assertTrue(editor.findViewById(R.id.compareView).isShown());
        ImageView shown = (ImageView) ((ViewGroup) editor.findViewById(R.id.compareView)).getChildAt(0);
        assertSame(editor.getOriginalPhoto(), ((BitmapDrawable) shown.getDrawable()).getBitmap());
        editor.compareTouchListener.onTouch(compare, MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
        assertTrue(!editor.findViewById(R.id.compareView).isShown());

        EditingSessionPanel teeth = open(editor, R.string.makeup_mode_mouth, R.string.beautifier_teeth_whitener, TeethWhitenPanel.class);
        drag(teeth, 80);
        assertEquals(80, engineEffect(teeth)[1]);
    }

    @Test
    public void faceFeaturesOpenTheirPanelsAndTheirSlidersAndSwitchesApply() throws Exception {
        EditViewActivity editor = openEditor();

        for (Object[] slider : new Object[][] {{R.string.makeup_mode_face, SkinSmoothPanel.class, 80, 80},
                {R.string.beautifier_contour_nose, NoseContourPanel.class, 80, 80},
                {R.string.beautifier_oil_removal, ShineRemovalPanel.class, 80, 80},
                {R.string.beautifier_face_reshape, FaceReshaperPanel.class, 150, 50}}) { // from -100 to 100
            EditingSessionPanel panel = open(editor, R.string.makeup_mode_face, (Integer) slider[0], (Class<?>) slider[1]);
            drag(panel, (Integer) slider[2]);
            assertEquals(panel.toString(), slider[3], engineEffect(panel)[1]);
        }
        EditingSessionPanel blemish = open(editor, R.string.makeup_mode_face, R.string.beautifier_pimple, BlemishRemovalPanel.class);
        blemish.getView().findViewById(R.id.switchBtn).performClick();
        settle();
        assertEquals(100, engineEffect(blemish)[1]);

        open(editor, R.string.makeup_mode_face, R.string.beautifier_skin_whiten, FaceFoundationPanel.class);
        open(editor, R.string.makeup_mode_face, R.string.beautifier_complexion, BlushPanel.class);
        open(editor, R.string.makeup_mode_face, R.string.beautifier_face_contour, FaceContourPanel.class);
        open(editor, R.string.makeup_mode_face, R.string.beautifier_face_highlight, FaceHighlightPanel.class);
        open(editor, R.string.makeup_mode_face, R.string.beautifier_face_art, FacePaintPanel.class);
    }

    @Test
    public void eyeFeaturesOpenTheirPanelsAndTheirSlidersAndSwitchesApply() throws Exception {
        EditViewActivity editor = openEditor();

        for (Object[] slider : new Object[][] {{R.string.beautifier_eye_bag, EyeBagPanel.class, 80, 80},
                {R.string.beautifier_sparkle_eye, EyeSparklePanel.class, 80, 80},
                {R.string.beautifier_enlarge_eye, EyeEnlargerPanel.class, 150, 50}}) {
            EditingSessionPanel panel = open(editor, R.string.makeup_mode_eye, (Integer) slider[0], (Class<?>) slider[1]);
            drag(panel, (Integer) slider[2]);
            assertEquals(panel.toString(), slider[3], engineEffect(panel)[1]);
        }
        EditingSessionPanel redEye = open(editor, R.string.makeup_mode_eye, R.string.beautifier_red_eye, RedEyeRemovalPanel.class);
        redEye.getView().findViewById(R.id.switchBtn).performClick();
        settle();
        assertEquals(100, engineEffect(redEye)[1]);

        open(editor, R.string.makeup_mode_eye, R.string.beautifier_eye_lines, EyelinerPanel.class);
        open(editor, R.string.makeup_mode_eye, R.string.beautifier_eye_lashes, EyelashesPanel2.class);
        open(editor, R.string.makeup_mode_eye, R.string.beautifier_eye_shadow, EyeShadowPanel.class);
        open(editor, R.string.makeup_mode_eye, R.string.beautifier_eye_brow, EyebrowsPanel.class);
        open(editor, R.string.makeup_mode_eye, R.string.beautifier_eye_contact, EyeColorPanel.class);
        open(editor, R.string.makeup_mode_eye, R.string.beautifier_eyelid, DoubleEyelidPanel.class);
    }

    @Test
    public void hairAndAccessoryFeaturesOpenTheirPanelsAndAChosenHairStyleIsWorn() throws Exception {
        EditViewActivity editor = openEditor();

        open(editor, R.string.makeup_mode_hair, R.string.makeup_mode_hair, HairDyePanel.class);
        EditingSessionPanel wig = open(editor, R.string.makeup_mode_hair, R.string.beautifier_hair_style, WigPanel.class);
        RecyclerView styles = wig.getView().findViewById(R.id.patternGridView);
        styles.getLayoutManager().findViewByPosition(1).performClick(); // the first style, after "none"
        settle();
        assertNotNull(wig.getEditSession().getItem(wig.getBeautyMode()));
        assertEquals(50, engineEffect(wig)[1]);

        open(editor, R.string.makeup_mode_accessories, R.string.makeup_mode_accessories, EyeWearPanel.class);
    }

    @Test
    public void theEditedPhotoIsSavedToTheGalleryAndSharedFromTheShareDialog() throws Exception {
        CameraActivityTest.installImageApp();
        EditViewActivity editor = openEditor();
        drag(open(editor, R.string.makeup_mode_face, R.string.makeup_mode_face, SkinSmoothPanel.class), 80);

        editor.findViewById(R.id.editViewSaveButton).performClick(); // then the watermark, then Save
        settle();
        editor.findViewById(R.id.watermarkToolBarSaveBtn).performClick();
        SharePhotoDialog preview = CameraActivityTest.waitForPreview();
        preview.findViewById(R.id.saveButton).performClick();
        CameraActivityTest.waitFor(() -> !preview.isShowing());
        assertEquals(1, CameraActivityTest.Gallery.saved.size()); // the photo is in the gallery
        File saved = new File(CameraActivityTest.Gallery.saved.get(0).getAsString(MediaStore.Images.ImageColumns.DATA));
        assertTrue(saved.length() > 0);

        editor.findViewById(R.id.watermarkToolBarSaveBtn).performClick();
        CameraActivityTest.waitForPreview().findViewById(R.id.shareButton).performClick();
        Intent sent = CameraActivityTest.shareTo(editor, "Photos");
        assertEquals(CameraActivityTest.Gallery.saved.get(1).getAsString(MediaStore.Images.ImageColumns.DATA),
                ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    /** The editor on a photo chosen in the library, as the user opens it. */
    private static EditViewActivity openEditor() throws Exception {
        LibraryPickerActivityTest.photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(LibraryPickerActivityTest.photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.setupContentProvider(CameraActivityTest.Gallery.class, MediaStore.AUTHORITY); // the library's photo
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Robolectric.buildActivity(LauncherActivity.class).setup(); // where "Edit a photo" is
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class).setup().get();
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), AlbumItemView.class).performClick();
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), PhotoItemView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        settle();
        return editor;
    }

    /**
     * Taps the group in the makeup menu unless it is open, then the feature (a group opens its first feature
     * itself); waits for the feature's panel.
     */
    private static EditingSessionPanel open(EditViewActivity editor, int group, int feature, Class<?> panelType) throws Exception {
        if (!panelType.isInstance(panel(editor))) {
            if (group == feature || findMenu(editor, feature) == null) {
                tapMenu(editor, group);
            }
            if (group != feature) {
                tapMenu(editor, feature);
            }
        }
        CameraActivityTest.waitFor(() -> panelType.isInstance(panel(editor)) && panel(editor).isResumed());
        settle();
        return (EditingSessionPanel) panel(editor);
    }

    private static Fragment panel(EditViewActivity editor) {
        return editor.getSupportFragmentManager().findFragmentById(R.id.editViewPanelContainer);
    }

    /** Taps the entry of the makeup menu. */
    private static void tapMenu(EditViewActivity editor, int name) throws Exception {
        View label = findMenu(editor, name);
        assertNotNull("the menu shows " + editor.getString(name), label);
        ((View) label.getParent()).performClick();
        settle();
    }

    /** Scrolls the makeup menu to the entry; null when it lists none (its group is folded). */
    private static View findMenu(EditViewActivity editor, int name) {
        RecyclerView menu = editor.findViewById(R.id.makeupMenu);
        View label = findText(menu, editor.getString(name));
        for (int i = 0; label == null && i < menu.getAdapter().getItemCount(); i++) {
            menu.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            label = findText(menu, editor.getString(name));
        }
        return label;
    }

    /** The user drags the panel's slider to the value. */
    private static void drag(EditingSessionPanel panel, int progress) throws Exception {
        SeekBar slider = panel.getView().findViewById(R.id.unitSeekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        slider.setProgress(progress);
        listener.onProgressChanged(slider, progress, true);
        listener.onStopTrackingTouch(slider);
        settle();
    }

    /** The colour and strength of the panel's feature in the settings its edit state gives the engine. */
    private static int[] engineEffect(EditingSessionPanel panel) {
        return Stylist.getInstance().toSetting(panel.getEditSession()).venusSetter.getEffect(panel.getBeautyMode().name());
    }

    /** Lets the menu's animations, the panels' background loads and the renders finish. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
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
