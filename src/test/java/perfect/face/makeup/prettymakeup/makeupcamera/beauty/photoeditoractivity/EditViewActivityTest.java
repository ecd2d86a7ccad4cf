/*
 * Drives the photo editor end to end under Robolectric. openEditor writes a 40x30 JPEG, registers
 * the test gallery provider and goes through the library picker to the intent that builds
 * EditViewActivity. Tests open makeup panels with open (menu group, then feature) and act through
 * choose, drag, taps or built touch sequences. They check the result in the panel's edit session
 * turned into engine settings by Stylist (engineEffect, lookEffect), in StatusManager's current
 * state and in the views. settle follows each action, advancing the main looper's clock while
 * sleeping briefly so background loads and renders can post back. Several static helpers are
 * package-visible and lean on CameraActivityTest and LibraryPickerActivityTest.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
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
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.albumpage.AlbumItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage.PhotoItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.share.SharePhotoDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs.DetailDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.lookspanel.LooksImageAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory.EarringsPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory.EyeWearPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory.HairBandAccessoryPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory.HatPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory.NecklaceAccessoryPanel;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.wigpreviewview.WigPreviewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.toolbar.MakeupLooksBottomToolbar;

/**
 * The photo editor, opened from the library: every feature of its makeup menu, by menu group, opens its
 * panel and applies what is chosen in it; and the edited photo is saved and shared.
 */
@RunWith(RobolectricTestRunner.class)
public class EditViewActivityTest {

    @Test
    public void mouthFeaturesApplyTheChosenColourAndStrengthAndCompareShowsTheOriginal() throws Exception {
        EditViewActivity editor = openEditor();

        // Group and feature are the same id, so open taps only the mouth group, which opens its
        // first feature, the lipstick.
        EditingSessionPanel lipstick = open(editor, R.string.makeup_mode_mouth, R.string.makeup_mode_mouth, LipstickPanel.class);
        View compare = lipstick.getView().findViewById(R.id.editingCompareButton);
        assertFalse(compare.isEnabled()); // nothing to compare yet
        List<BeautifierTaskInfo> renders = new ArrayList<>();
        // Added before the colour tap so it records that render; the last entry collected is the
        // one checked below.
        BeautifierManager.getInstance().addListener(renders::add);
        RecyclerView colours = lipstick.getView().findViewById(R.id.colorGridView);
        colours.getLayoutManager().findViewByPosition(1).performClick(); // the first built-in colour, after "none"
        settle();
        assertEquals("lipstick_red", lipstick.getEditSession().getLipstick().getPaletteGuid()); // the photo's edit state
        assertArrayEquals(new int[] {Color.parseColor("#C62828"), 50}, engineEffect(lipstick)); // what the engine is given
        // The engine rendered it, its image is the one shown, and the edit is the photo's new history step.
        assertTrue(renders.get(renders.size() - 1).isApplied());
        // The document under the current image id is what the viewer shows: a different bitmap
        // object from the original, at the same width.
        EditDocument shownDocument = ViewEngine.getInstance().getDocument(StatusManager.getCurrent().getImageId());
        assertNotSame(editor.getOriginalPhoto(), shownDocument.getBitmap());
        assertEquals(editor.getOriginalPhoto().getWidth(), shownDocument.getWidth());
        // The step stored in StatusManager holds the same palette as the panel's session, so the
        // edit reached the photo's history.
        assertEquals("lipstick_red", StatusManager.getCurrent().getState().getDataEditor().getDataEditCenter().getLipstick().getPaletteGuid());
        // For lipstick the slider value passes to the engine as is: 80 gives strength 80.
        drag(lipstick, 80);
        assertEquals(80, engineEffect(lipstick)[1]);

        assertTrue(compare.isEnabled()); // held down, the compare button shows the photo as opened
        // A down with no up holds the button; settle lets the compare view appear before it is
        // checked.
        compare.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        settle();
        assertTrue(editor.findViewById(R.id.compareView).isShown());
        ImageView shown = (ImageView) ((ViewGroup) editor.findViewById(R.id.compareView)).getChildAt(0);
        // The very same Bitmap object as the original photo, not a copy or a render.
        assertSame(editor.getOriginalPhoto(), ((BitmapDrawable) shown.getDrawable()).getBitmap());
        compare.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
        assertTrue(!editor.findViewById(R.id.compareView).isShown());

        // Teeth whitening sits in the mouth group, which is already open, so open finds its entry
        // and taps only the feature.
        EditingSessionPanel teeth = open(editor, R.string.makeup_mode_mouth, R.string.beautifier_teeth_whitener, TeethWhitenPanel.class);
        drag(teeth, 80);
        assertEquals(80, engineEffect(teeth)[1]);
    }

    @Test
    public void faceFeaturesOpenTheirPanelsAndTheirSlidersAndSwitchesApply() throws Exception {
        EditViewActivity editor = openEditor();

        // Each row holds the feature's name, its panel, the slider value dragged and the strength
        // the engine must get. Face reshape's engine value is the slider less 100: 150 gives 50.
        for (Object[] slider : new Object[][] {{R.string.makeup_mode_face, SkinSmoothPanel.class, 80, 80},
                {R.string.beautifier_contour_nose, NoseContourPanel.class, 80, 80},
                {R.string.beautifier_oil_removal, ShineRemovalPanel.class, 80, 80},
                {R.string.beautifier_face_reshape, FaceReshaperPanel.class, 150, 50}}) { // from -100 to 100
            // The first row uses the face group's own name as the feature, so open taps only the
            // group, which opens skin smoothing.
            EditingSessionPanel panel = open(editor, R.string.makeup_mode_face, (Integer) slider[0], (Class<?>) slider[1]);
            drag(panel, (Integer) slider[2]);
            // The panel's toString names the failing row in the message.
            assertEquals(panel.toString(), slider[3], engineEffect(panel)[1]);
        }
        EditingSessionPanel blemish = open(editor, R.string.makeup_mode_face, R.string.beautifier_pimple, BlemishRemovalPanel.class);
        // Turning the switch on gives the engine full strength, 100, with no slider involved.
        blemish.getView().findViewById(R.id.switchBtn).performClick();
        settle();
        assertEquals(100, engineEffect(blemish)[1]);

        // choose asserts the edit session now wears the first built-in colour.
        choose(open(editor, R.string.makeup_mode_face, R.string.beautifier_skin_whiten, FaceFoundationPanel.class), R.id.colorGridView);
        choose(open(editor, R.string.makeup_mode_face, R.string.beautifier_complexion, BlushPanel.class), R.id.colorGridView);
        EditingSessionPanel contour = open(editor, R.string.makeup_mode_face, R.string.beautifier_face_contour, FaceContourPanel.class);
        choose(contour, R.id.paletteRecyclerView); // a one-colour palette goes where its pattern's mask does: the contour
        // The palette's colour at the default strength 50, before any drag.
        assertArrayEquals(new int[] {Color.parseColor("#8B6B5A"), 50}, engineEffect(contour));
        drag(contour, 80);
        assertEquals(80, engineEffect(contour)[1]);
        // Only opened, with nothing chosen: open's wait checks that the panel comes up and
        // resumes.
        open(editor, R.string.makeup_mode_face, R.string.beautifier_face_highlight, FaceHighlightPanel.class);
        choose(open(editor, R.string.makeup_mode_face, R.string.beautifier_face_art, FacePaintPanel.class), R.id.patternRecyclerView);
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
        // Like blemish removal, an on/off feature: the switch gives strength 100.
        EditingSessionPanel redEye = open(editor, R.string.makeup_mode_eye, R.string.beautifier_red_eye, RedEyeRemovalPanel.class);
        redEye.getView().findViewById(R.id.switchBtn).performClick();
        settle();
        assertEquals(100, engineEffect(redEye)[1]);

        choose(open(editor, R.string.makeup_mode_eye, R.string.beautifier_eye_lines, EyelinerPanel.class), R.id.colorGridView);
        EditingSessionPanel lashes = open(editor, R.string.makeup_mode_eye, R.string.beautifier_eye_lashes, EyelashesPanel2.class);
        choose(lashes, R.id.itemGridView); // rendered, the lashes chosen are the photo's new history step
        assertEquals(lashes.getEditSession().getEyeLashes().getPatternGuid(),
                StatusManager.getCurrent().getState().getDataEditor().getDataEditCenter().getEyeLashes().getPatternGuid());
        choose(open(editor, R.string.makeup_mode_eye, R.string.beautifier_eye_shadow, EyeShadowPanel.class), R.id.paletteRecyclerView);
        choose(open(editor, R.string.makeup_mode_eye, R.string.beautifier_eye_brow, EyebrowsPanel.class), R.id.colorGridView);
        choose(open(editor, R.string.makeup_mode_eye, R.string.beautifier_eye_contact, EyeColorPanel.class), R.id.colorGridView);
        // The eyelid panel keeps its items in theGridView, not in a colour or pattern list.
        choose(open(editor, R.string.makeup_mode_eye, R.string.beautifier_eyelid, DoubleEyelidPanel.class), R.id.theGridView);
    }

    @Test
    public void eyebrowShapesTappedInTurnAreEachWorn() throws Exception {
        EditViewActivity editor = openEditor();
        // Brow shapes live in patternGridView, beside the colour grid that choose uses for
        // eyebrows above.
        EditingSessionPanel brows = open(editor, R.string.makeup_mode_eye, R.string.beautifier_eye_brow, EyebrowsPanel.class);
        RecyclerView shapes = brows.getView().findViewById(R.id.patternGridView);
        List<String> worn = new ArrayList<>();
        for (int position = 1; position <= 2; position++) { // two shapes, after "none": the second replaces the first
            shapes.getLayoutManager().findViewByPosition(position).performClick();
            settle();
            // Reads the pattern worn for the panel's own beauty mode after each tap.
            worn.add(brows.getEditSession().getItem(brows.getBeautyMode()).getPatternGuid());
        }
        // Different pattern guids show the second tap replaced the first rather than being
        // ignored.
        assertFalse(worn.toString(), worn.get(0).equals(worn.get(1)));
    }

    @Test
    public void hairAndAccessoryFeaturesOpenTheirPanelsAndAChosenHairStyleIsWorn() throws Exception {
        EditViewActivity editor = openEditor();

        // The hair group's own name as feature opens its first feature, the hair dye.
        EditingSessionPanel dye = open(editor, R.string.makeup_mode_hair, R.string.makeup_mode_hair, HairDyePanel.class);
        choose(dye, R.id.colorGridView);
        String first = dye.getEditSession().getItem(dye.getBeautyMode()).getPaletteGuid();
        ((RecyclerView) dye.getView().findViewById(R.id.colorGridView)).getLayoutManager().findViewByPosition(2).performClick();
        settle(); // a second colour is worn in its turn
        assertFalse(first.equals(dye.getEditSession().getItem(dye.getBeautyMode()).getPaletteGuid()));
        EditingSessionPanel wig = open(editor, R.string.makeup_mode_hair, R.string.beautifier_hair_style, WigPanel.class);
        RecyclerView styles = wig.getView().findViewById(R.id.patternGridView);
        styles.getLayoutManager().findViewByPosition(1).performClick(); // the first style, after "none"
        settle();
        // A style is worn once the tap has been rendered.
        assertNotNull(wig.getEditSession().getItem(wig.getBeautyMode()));
        // The wig's default strength, 50, before any drag.
        assertEquals(50, engineEffect(wig)[1]);
        styles.getLayoutManager().findViewByPosition(2).performClick(); // a second style is shown in its turn
        settle();
        // After a second style the preview helper still reports the wig as shown.
        assertTrue(WigPreviewHelper.getInstance().isWigVisible());

        // Each accessory takes the eyewear's place in the panel area and wears the item chosen.
        choose(open(editor, R.string.makeup_mode_accessories, R.string.makeup_mode_accessories, EyeWearPanel.class), R.id.patternRecyclerView);
        // The accessories group is already open from the eyewear, so open taps only each feature's
        // entry.
        for (Object[] accessory : new Object[][] {{R.string.accessories_hair_band, HairBandAccessoryPanel.class},
                {R.string.accessories_necklace, NecklaceAccessoryPanel.class}, {R.string.accessories_earrings, EarringsPanel.class},
                {R.string.accessories_hat, HatPanel.class}}) {
            choose(open(editor, R.string.makeup_mode_accessories, (Integer) accessory[0], (Class<?>) accessory[1]), R.id.patternRecyclerView);
        }
    }

    @Test
    public void theLooksListTheBuiltInLooksAndOneAppliesItsItemsAtTheStrengthOfItsSlider() throws Exception {
        EditViewActivity editor = openEditor();
        // The looks panel is a toolbar, not an EditingSessionPanel, so open cannot be used here,
        // since it casts; the menu is tapped directly.
        tapMenu(editor, R.string.makeup_mode_looks);
        CameraActivityTest.waitFor(() -> panel(editor) instanceof MakeupLooksBottomToolbar);
        settle();
        RecyclerView looks = panel(editor).getView().findViewById(R.id.itemGridView);
        LooksImageAdapter<?> adapter = (LooksImageAdapter<?>) looks.getAdapter();
        List<String> listed = new ArrayList<>();
        // Guids in adapter order, so a guid's index in the list is also its position in the grid.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            listed.add(adapter.getLookData(i).getGuid());
        }
        // Position 0 must be the original, no-makeup entry, with both built-in looks somewhere
        // after it.
        assertTrue(listed.toString(), listed.get(0).equals("default_original_looks") && listed.containsAll(List.of("look_natural", "look_evening")));

        View evening = looks.getLayoutManager().findViewByPosition(listed.indexOf("look_evening")); // a tap: down and up at once
        long now = SystemClock.uptimeMillis();
        evening.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        evening.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
        // The current edit state now names the evening look.
        assertEquals("look_evening", StatusManager.getCurrent().getDataEdit().getLookGuid());
        // The look's items as the engine is given them, at the template's strengths; the slider shows the look's full strength.
        assertArrayEquals(new int[] {Color.parseColor("#C62828"), 80}, lookEffect("LIP_STICK"));
        assertEquals(70, lookEffect("EYE_SHADOW")[1]);
        assertEquals(Color.parseColor("#1B1B1B"), lookEffect("EYE_LINES")[0]);
        // The slider starts at 100, the look's full strength.
        assertEquals(100, ((SeekBar) panel(editor).getView().findViewById(R.id.unitSeekBar)).getProgress());
        drag(panel(editor), 50); // half the look's strength: each item at half its own
        // Each item scales with the slider: lipstick 80 × 50 / 100 = 40, eye shadow 70 × 50 / 100
        // = 35.
        assertEquals(40, lookEffect("LIP_STICK")[1]);
        assertEquals(35, lookEffect("EYE_SHADOW")[1]);
    }

    @Test
    public void aLookPressedWhileTheListScrollsOpensNoMenu() throws Exception {
        EditViewActivity editor = openEditor();
        tapMenu(editor, R.string.makeup_mode_looks);
        CameraActivityTest.waitFor(() -> panel(editor) instanceof MakeupLooksBottomToolbar);
        settle();
        RecyclerView looks = panel(editor).getView().findViewById(R.id.itemGridView);
        // Position 1, the first look after the original entry.
        View look = looks.getLayoutManager().findViewByPosition(1);
        // Left and top are in the list's coordinates, so this centre is where events sent to the
        // list itself hit the look.
        float x = look.getLeft() + look.getWidth() / 2f, y = look.getTop() + look.getHeight() / 2f;
        long now = SystemClock.uptimeMillis(); // a finger put on the look moves a little: the list takes it to scroll
        looks.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger moves left a third of the look's width within 50 ms, and no ACTION_UP
        // follows, so nothing completes a tap.
        looks.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x - look.getWidth() / 3f, y, 0));
        settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()); // no look menu
    }

    /** The colour and strength of the feature in the settings the photo's edit state gives the engine. */
    private static int[] lookEffect(String feature) {
        // Built from the current state's edit data, not from a panel session; the feature is
        // picked by its mode name as a string.
        return Stylist.getInstance().toSetting(StatusManager.getCurrent().getDataEdit()).venusSetter.getEffect(feature);
    }

    @Test
    public void detailsListTheMakeupOfThePhotoAndARowTriesItOnInTheMakeupCamera() throws Exception {
        EditViewActivity editor = openEditor();
        // The lipstick is chosen first, so the photo has makeup for the details to list.
        choose(open(editor, R.string.makeup_mode_mouth, R.string.makeup_mode_mouth, LipstickPanel.class), R.id.colorGridView);
        editor.findViewById(R.id.EditViewDetailBtn).performClick();
        settle();
        DetailDialog details = null;
        // Keeps the last DetailDialog still showing among all dialogs shown so far; it stays null
        // when none is showing.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            details = shown instanceof DetailDialog && shown.isShowing() ? (DetailDialog) shown : details;
        }
        View rows = details.getWindow().getDecorView().findViewById(R.id.look_details);
        // Row labels and strengths are matched by exact, shown text.
        assertNotNull(findText(rows, "LIP STICK"));
        assertNotNull(findText(rows, "50%")); // the lipstick's strength
        ((RecyclerView) rows).getChildAt(1).performClick();
        assertFalse(details.isShowing());
        assertEquals(CameraActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEditedPhotoIsSavedToTheGalleryAndSharedFromTheShareDialog() throws Exception {
        CameraActivityTest.installImageApp();
        EditViewActivity editor = openEditor();
        // One edit before saving, so the saved photo is an edited one.
        drag(open(editor, R.string.makeup_mode_face, R.string.makeup_mode_face, SkinSmoothPanel.class), 80);

        editor.findViewById(R.id.editViewSaveButton).performClick(); // then the watermark, then Save
        settle();
        editor.findViewById(R.id.watermarkToolBarSaveBtn).performClick();
        // The share preview dialog that the watermark's save opens.
        SharePhotoDialog preview = CameraActivityTest.waitForPreview();
        preview.findViewById(R.id.saveButton).performClick();
        CameraActivityTest.waitFor(() -> !preview.isShowing());
        // The test gallery records each insert; exactly one entry shows a single save.
        assertEquals(1, CameraActivityTest.Gallery.saved.size()); // the photo is in the gallery
        // The DATA column holds the saved file's path; a non-empty file proves the bitmap was
        // written.
        File saved = new File(CameraActivityTest.Gallery.saved.get(0).getAsString(MediaStore.Images.ImageColumns.DATA));
        assertTrue(saved.length() > 0);

        // A second pass through the watermark save adds a second gallery entry, at index 1, which
        // the share then sends.
        editor.findViewById(R.id.watermarkToolBarSaveBtn).performClick();
        CameraActivityTest.waitForPreview().findViewById(R.id.shareButton).performClick();
        Intent sent = CameraActivityTest.shareTo(editor, "Photos");
        assertEquals(CameraActivityTest.Gallery.saved.get(1).getAsString(MediaStore.Images.ImageColumns.DATA),
                ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void aPhotoZoomedInMovedAndZoomedOutIsShownFittedAgain() throws Exception {
        EditViewActivity editor = openEditor();
        View viewer = editor.findViewById(R.id.panZoomViewer);
        // Corner points of the photo as first drawn, fitted to the viewer.
        float[] fitted = drawnAt(viewer);
        // The fingers start 180 apart and end 240 apart: a zoom of 240 / 180 = 4/3.
        touch(viewer, new float[][] {{70, 200}, {250, 200}}, new float[][] {{40, 200}, {280, 200}}); // two fingers spread: zoomed in
        // One finger dragged 60 pixels left moves the zoomed photo, so its corners change.
        touch(viewer, new float[][] {{160, 200}}, new float[][] {{100, 200}}); // one finger moves the zoomed photo
        assertFalse(java.util.Arrays.equals(fitted, drawnAt(viewer)));
        // The fingers go from 300 to 180 apart, a factor of 0.6; with the earlier 4/3 the scale
        // would be 0.8 of fitted, and the viewer must show it fitted again with the offset gone.
        touch(viewer, new float[][] {{10, 200}, {310, 200}}, new float[][] {{70, 200}, {250, 200}}); // pinched: back to fitted
        // Compared within 0.01 pixel, since the matrix maths is in floats.
        assertArrayEquals(fitted, drawnAt(viewer), 0.01f);
    }

    /** Where the viewer draws the 40x30 photo's corners. */
    private static float[] drawnAt(View view) {
        // Two points: the photo's top-left (0, 0) and bottom-right (40, 30) corners, matching the
        // 40x30 photo openEditor writes.
        float[] corners = {0, 0, 40, 30};
        // The canvas draws nothing; only the drawBitmap(Bitmap, Matrix, Paint) overload is
        // intercepted, and each call maps the array in place through the viewer's matrix.
        view.draw(new android.graphics.Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, android.graphics.Matrix matrix, android.graphics.Paint paint) {
                matrix.mapPoints(corners);
            }
        });
        return corners;
    }

    /** Fingers down at their start points, moved in ten steps to their end points, and lifted. */
    private static void touch(View view, float[][] from, float[][] to) throws Exception {
        long down = SystemClock.uptimeMillis();
        // One finger per start point; pointer ids are 0 to n - 1.
        int n = from.length;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // Puts pointer index 1 in the action's index bits, so the POINTER_DOWN and POINTER_UP
        // events name the second finger.
        int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Step 0 puts the fingers down, and steps 1 to 10 move them.
        for (int step = 0; step <= 10; step++) {
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
            for (int i = 0; i < n; i++) {
                at[i] = new MotionEvent.PointerCoords();
                // Linear steps: from 70 to 40, step 5 gives 70 + (40 − 70) × 5 / 10 = 55.
                at[i].x = from[i][0] + (to[i][0] - from[i][0]) * step / 10f;
                at[i].y = from[i][1] + (to[i][1] - from[i][1]) * step / 10f;
            }
            // Events 20 ms apart, 200 ms from down to up.
            long time = down + step * 20;
            if (step == 0) {
                // With a pointer count of 1, the down event carries only the first finger's
                // entries from both arrays.
                view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
                if (n > 1) {
                    view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_POINTER_DOWN | pointer1, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
                }
                continue;
            }
            // Every move carries all fingers at their positions for this step.
            view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            // The second finger lifts before the first: ACTION_UP must end the gesture with one
            // finger left.
            if (step == 10) {
                if (n > 1) {
                    view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_POINTER_UP | pointer1, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
                }
                view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            }
        }
        // Lets the viewer finish any animation it starts after the lift, before corners are read.
        settle();
    }

    /** The editor on a photo chosen in the library, as the user opens it. */
    static EditViewActivity openEditor() throws Exception {
        // A static field of LibraryPickerActivityTest; the photo file is set there before the
        // gallery provider below is registered.
        LibraryPickerActivityTest.photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(LibraryPickerActivityTest.photo)) {
            // An empty 40x30 bitmap; drawnAt's corners depend on this size.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.setupContentProvider(CameraActivityTest.Gallery.class, MediaStore.AUTHORITY); // the library's photo
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Marks external storage as mounted for the library and the save path.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Robolectric.buildActivity(LauncherActivity.class).setup(); // where "Edit a photo" is
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class).setup().get();
        // The first album, then its first photo, each waited for until it appears.
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), AlbumItemView.class).performClick();
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), PhotoItemView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The editor is built from the intent the picker started, as if the picker had opened it.
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        settle();
        return editor;
    }

    /**
     * Taps the group in the makeup menu unless it is open, then the feature (a group opens its first feature
     * itself); waits for the feature's panel.
     */
    static EditingSessionPanel open(EditViewActivity editor, int group, int feature, Class<?> panelType) throws Exception {
        // When the wanted panel is already shown, no menu entry is tapped; the call only waits and
        // returns it.
        if (!panelType.isInstance(panel(editor))) {
            // The group is tapped when the feature is the group itself or the feature's entry is
            // not listed yet; lipstick taps only "mouth", while teeth after lipstick finds its
            // entry and skips the group.
            if (group == feature || findMenu(editor, feature) == null) {
                tapMenu(editor, group);
            }
            if (group != feature) {
                tapMenu(editor, feature);
            }
        }
        // Waits until the panel is also resumed, not only added to the container.
        CameraActivityTest.waitFor(() -> panelType.isInstance(panel(editor)) && panel(editor).isResumed());
        settle();
        // The cast throws for a panel that is not an EditingSessionPanel, such as the looks
        // toolbar.
        return (EditingSessionPanel) panel(editor);
    }

    private static Fragment panel(EditViewActivity editor) {
        // The container holds whichever feature's panel or toolbar is open.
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
        // findText matches only shown views, so an entry scrolled out of sight counts as missing.
        View label = findText(menu, editor.getString(name));
        // Scrolls one position at a time from the top until the label appears or every position
        // was tried.
        for (int i = 0; label == null && i < menu.getAdapter().getItemCount(); i++) {
            menu.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            label = findText(menu, editor.getString(name));
        }
        return label;
    }

    /** Chooses the first built-in item (after "none") of the panel's list: the photo's edit state wears it. */
    private static void choose(EditingSessionPanel panel, int list) throws Exception {
        RecyclerView items = panel.getView().findViewById(list);
        // Position 0 is "none", so 1 is the first built-in item.
        items.getLayoutManager().findViewByPosition(1).performClick();
        settle();
        // The edit session must now wear an item for the panel's beauty mode.
        assertNotNull(panel.toString(), panel.getEditSession().getItem(panel.getBeautyMode()));
    }

    /** The user drags the panel's (or toolbar's) slider to the value. */
    static void drag(Fragment panel, int progress) throws Exception {
        SeekBar slider = panel.getView().findViewById(R.id.unitSeekBar);
        // The listener is taken from Robolectric's shadow, so it can be called as a finger drag
        // would call it.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        // setProgress alone reports the change as not from the user, so the listener is also
        // called directly with fromUser true.
        slider.setProgress(progress);
        listener.onProgressChanged(slider, progress, true);
        listener.onStopTrackingTouch(slider);
        settle();
    }

    /** The colour and strength of the panel's feature in the settings its edit state gives the engine. */
    static int[] engineEffect(EditingSessionPanel panel) {
        // The array holds the colour first and the strength second, as in {#C62828, 50} for the
        // first lipstick.
        return Stylist.getInstance().toSetting(panel.getEditSession()).venusSetter.getEffect(panel.getBeautyMode().name());
    }

    /** Lets the menu's animations, the panels' background loads and the renders finish. */
    static void settle() throws InterruptedException {
        // 15 rounds of 100 ms of looper time, 1.5 s simulated, with about 0.3 s of real sleep for
        // worker threads.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static View findText(View view, String text) {
        // contentEquals compares the text's characters; hidden views never match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        // Depth first in child order, so the first shown match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
