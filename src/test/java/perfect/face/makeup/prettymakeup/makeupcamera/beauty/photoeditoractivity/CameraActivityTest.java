/*
 * Exercises CameraActivity under Robolectric: open() runs the splash screen and then the camera,
 * and the helpers find the fragment in the panel container, tap list rows by their text and read
 * what the live makeup holds through ApplyEffectCtrl. Panels, lists and exports work on background
 * threads, so waitFor and pick repeatedly advance the main looper and sleep for real until a
 * condition holds or an assertion fails. Capture tests point the camera at a JPEG through a system
 * property, create the preview surfaces by hand, and register a Gallery provider and a "Photos"
 * app so save and share can be checked. Gallery.saved is static and shared across tests;
 * installImageApp clears it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.VideoConsultationRedirectActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveMakeupMenuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraHairCategoryPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraLipstickPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.ColorEffectPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.LookEffectPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging.PremiumLookEffectPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.share.SharePhotoDialog;

/** The makeup camera: the live preview comes up with its row of features, and a feature opens its panel. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * Idles after each screen so work they post to the main thread, such as the first panel's
     * loading, has run before the test looks.
     */
    private CameraActivity open() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Whatever fragment currently fills the container; it changes as categories and features are
     * chosen, so callers look it up again each time.
     */
    private static Fragment panel(CameraActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
    }

    /**
     * Clicks every laid-out child whose texts contain the name, not just the first; when none
     * matches, nothing is clicked and no error is raised, so the caller's later checks are what
     * fail.
     */
    private static void choose(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Start.texts(list.getChildAt(i), new ArrayList<>()).contains(name)) {
                list.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheLiveCameraWithItsFeatureMenuAndLooksPanel() {
        CameraActivity activity = open();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraGLSurfaceView).getVisibility());
        List<String> features = Start.texts(activity.findViewById(R.id.categoryRecyclerView), new ArrayList<>());
        // The message lists what was found, so a renamed or missing category shows in the failure.
        assertTrue(features.toString(), features.containsAll(List.of("EFFECTS", "HAIR", "LOOKS", "MAKEUP")));
        assertTrue(panel(activity).isVisible());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachCategoryOpensItsOwnPanel() throws Exception {
        CameraActivity activity = open();
        // Each row pairs a category's label with the exact panel class it must open.
        Object[][] categories = {{"EFFECTS", ColorEffectPanel.class}, {"HAIR", CameraHairCategoryPanel.class},
                {"LOOKS", LookEffectPanel.class}, {"PREMIUM", PremiumLookEffectPanel.class},
                {"MAKEUP", LiveMakeupMenuPanel.class}};
        for (Object[] category : categories) {
            choose(activity.findViewById(R.id.categoryRecyclerView), (String) category[0]);
            // A panel slides in once its content is loaded (off the main thread).
            waitFor(() -> panel(activity).getView() != null && panel(activity).getView().isShown());
            // assertSame on the classes requires that exact class, so a subclass of the expected
            // panel fails.
            assertSame(category[0] + ": " + panel(activity), category[1], panel(activity).getClass());
            assertTrue(category[0] + " shows its panel", panel(activity).getView().isShown());
            RecyclerView list = panel(activity).getView().findViewById(R.id.stickerRecyclerView);
            if (list != null) { // effects and looks: their entries show (the looks start with the original look)
                waitFor(() -> list.getChildCount() > 0);
                assertTrue(category[0] + " lists its entries", list.getChildCount() > 0);
            }
            if (category[1] == CameraHairCategoryPanel.class) { // hair's "none" entry shows its mark and takes the colour off
                RecyclerView colors = panel(activity).getView().findViewById(R.id.liveColorGridView);
                // Child 0 of the colour grid is the "none" entry; its button must be showing.
                assertTrue(colors.getChildAt(0).findViewById(R.id.btn_livecam_none).isShown());
                // A colour, then the strength its Color slider is dragged to: the live hair colour takes it.
                colors.getChildAt(1).performClick();
                // Waits until the live hair dye holds a colour list at all, so the slider is
                // dragged only after the colour is worn.
                waitFor(() -> live(BeautyMode.HAIR_DYE, "colors") != null);
                drag(panel(activity).getView().findViewById(R.id.seek_bar_unit_2).findViewById(R.id.unitSeekBar), 20);
                // The first colour's intensity must become exactly the 20 the slider was dragged
                // to.
                waitFor(() -> ((List<YMKPrimitiveData.Color>) live(BeautyMode.HAIR_DYE, "colors")).get(0).getIntensity() == 20);
                // Tapping "none" again; the panel must stay shown afterwards.
                colors.getChildAt(0).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(panel(activity).getView().isShown());
            }
        }
    }


    @Test
    public void theAdvisorBadgeOpensOnTheFirstTapAndLeadsToTheConsultationOnTheSecond() {
        CameraActivity activity = open();
        // The parent of the badge's text is the view that takes the tap.
        View badge = (View) activity.findViewById(R.id.oneOnOneADText).getParent();
        // Each call pops one recorded start, emptying the record so the assertions below see only
        // what the badge starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what the camera's start asked for (its benchmark, permissions)
        }

        badge.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second of looper time passes after the first tap and still nothing has been started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        badge.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoConsultationRedirectActivity.class.getName(), started.getComponent().getClassName());
        // The consultation must be started with data attached, and the message shows what it was.
        assertTrue(String.valueOf(started.getData()), started.getData() != null);
    }

    @Test
    public void choosingMakeupOpensItsFeaturesAndAFeatureOpensItsPanel() {
        CameraActivity activity = open();
        // Kept to check that choosing MAKEUP puts a different fragment in the container.
        Fragment looks = panel(activity);

        choose(activity.findViewById(R.id.categoryRecyclerView), "MAKEUP");

        assertNotSame(looks, panel(activity));
        assertTrue(panel(activity).isVisible());
        List<String> makeup = Start.texts(panel(activity).getView(), new ArrayList<>());
        // The lipstick label is read from resources, so the check follows the app's own string.
        assertTrue(makeup.toString(), makeup.contains(activity.getString(R.string.beautifier_lip_stick)));

        // Choosing one of them puts its own panel in place of the menu.
        choose(panel(activity).getView().findViewById(R.id.live_makeup_menu_recycler_view),
                activity.getString(R.string.beautifier_lip_stick));
        // The menu's lipstick row must replace the menu with CameraLipstickPanel itself.
        assertTrue(String.valueOf(panel(activity)), panel(activity) instanceof CameraLipstickPanel);

        // Back closes the feature's panel to the makeup menu; the camera stays.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(String.valueOf(panel(activity)), panel(activity) instanceof LiveMakeupMenuPanel);
        assertFalse(activity.isFinishing());
    }

    /** On a phone's screen the shutter, every category and the looks panel lie inside it, the panel above the categories. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void itsControlsLieInsideAPhonesScreen() {
        CameraActivity activity = open();
        View screen = activity.getWindow().getDecorView();
        ViewGroup categories = activity.findViewById(R.id.categoryRecyclerView);
        View looks = panel(activity).getView();

        assertInside(screen, activity.findViewById(R.id.capture_button));
        // At least the four categories the first test names must be laid out.
        assertTrue(categories.getChildCount() >= 4);
        for (int i = 0; i < categories.getChildCount(); i++) {
            assertInside(screen, categories.getChildAt(i));
        }
        assertInside(screen, looks);
        // Both rectangles are in screen coordinates, so the looks panel ends at or above where the
        // category row starts.
        assertTrue(bounds(looks).bottom <= bounds(categories).top);
    }

    /**
     * The view's on-screen position plus its width and height; a view not yet laid out gives an
     * empty rectangle.
     */
    private static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static void assertInside(View screen, View view) {
        Rect rect = bounds(view);
        // The screen is taken as the decor view's size from the origin; an empty rectangle fails
        // too, so a hidden or zero-sized control cannot pass.
        assertTrue(view + " at " + rect, !rect.isEmpty() && new Rect(0, 0, screen.getWidth(), screen.getHeight()).contains(rect));
    }

    /** Scrolls the makeup menu along and lists every feature it offers. */
    private static List<String> features(RecyclerView menu) {
        // A RecyclerView lays out only the rows in view, so it scrolls to each position in turn
        // and gathers texts as they appear, each once, in first-seen order.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            menu.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (String name : Start.texts(menu, new ArrayList<>())) {
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /** The items of the panel's list of this id, when it shows. */
    private static int items(View panel, int id) {
        // Yields zero when the list is absent, hidden or has no adapter, so the caller can add two
        // ids' counts whichever one a panel uses.
        RecyclerView list = panel.findViewById(id);
        return list != null && list.isShown() && list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
    }

    /** Chooses the feature in the makeup menu, scrolling it along, and waits for its panel's content. */
    private static void openFeature(CameraActivity activity, Fragment menu, String feature) throws InterruptedException {
        // Scrolls one position at a time until the feature's text is laid out or the adapter's end
        // is reached, then taps it.
        RecyclerView list = menu.getView().findViewById(R.id.live_makeup_menu_recycler_view);
        for (int i = 0; i < list.getAdapter().getItemCount()
                && !Start.texts(list, new ArrayList<>()).contains(feature); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        choose(list, feature);
        // Done when the container holds a fragment other than the menu and its view is shown.
        waitFor(() -> panel(activity) != menu && panel(activity).getView().isShown());
    }

    @Test
    public void everyMakeupFeatureOpensItsOwnPanelWithItsItemsAndClosesBackToTheMenu() throws Exception {
        CameraActivity activity = open();
        choose(activity.findViewById(R.id.categoryRecyclerView), "MAKEUP");
        Fragment menu = panel(activity);
        List<String> features = features(menu.getView().findViewById(R.id.live_makeup_menu_recycler_view));
        // Lipstick is left out here; choosingMakeupOpensItsFeaturesAndAFeatureOpensItsPanel opens
        // it.
        features.remove(activity.getString(R.string.beautifier_lip_stick));
        // At least nine features must remain after lipstick is taken out.
        assertTrue(features.toString(), features.size() >= 9);

        for (String feature : features) {
            openFeature(activity, menu, feature);
            assertNotSame(feature, menu, panel(activity));
            // A panel passes with items in either its colour grid or its sub-menu list, since
            // items() gives zero for the one it does not show.
            assertTrue(feature + " lists its items", items(panel(activity).getView(), R.id.liveColorGridView)
                    + items(panel(activity).getView(), R.id.livePanelSubMenuRecyclerView) > 0);

            panel(activity).getView().findViewById(R.id.livePanelCloseBtnContainer).performClick();
            // The close must bring back the same menu fragment instance, not a new one.
            waitFor(() -> panel(activity) == menu);
        }
    }

    /**
     * Taps the entry at the position of the list (scrolled into view) until the pick shows; a panel
     * takes no tap while it applies the one before, as a user sees and taps again (the chosen entry
     * takes no second tap: the "none" entry first).
     */
    private static void pick(RecyclerView list, int position, BooleanSupplier shown) throws InterruptedException {
        // Round 0 taps only the position; each later round taps "none" (position 0) and then the
        // position, for at most 10 rounds. Round 0 always runs even if shown is already true.
        // Example for position 2: round 0 taps {2}; if the pick has not shown, round 1 taps {0,
        // 2}.
        for (int tap = 0; tap == 0 || tap < 10 && !shown.getAsBoolean(); tap++) {
            for (int at : tap == 0 ? new int[] {position} : new int[] {0, position}) {
                list.scrollToPosition(at);
                // Scrolling lays the row out on a later pass, so this waits for its holder before
                // tapping it.
                waitFor(() -> list.findViewHolderForAdapterPosition(at) != null);
                list.findViewHolderForAdapterPosition(at).itemView.performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // Up to 10 polls of 100 ms looper time and 20 ms sleep for the pick to show before
            // tapping again.
            for (int i = 0; i < 10 && !shown.getAsBoolean(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
        }
        // Fails when ten rounds never made the pick show.
        assertTrue(shown.getAsBoolean());
    }

    /** The user drags the slider to the value. */
    private static void drag(SeekBar bar, int value) {
        // Calls the panel's listener in the order a drag gives (start, change with fromUser true,
        // stop), so code that acts only on a user's change or on release runs.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value);
        listener.onProgressChanged(bar, value, true);
        listener.onStopTrackingTouch(bar);
    }

    /** What the live makeup (the engine stand-in) holds for the feature now. */
    private static Object live(BeautyMode mode, String key) {
        // A fresh controller each call loads the current settings for the mode; yields null while
        // the key is not set, which the waits treat as not worn yet.
        return new ApplyEffectCtrl().newBuilder(mode).load().build().getSettings().get(key);
    }

    @Test
    public void theEyeContactAndEyeBrowPatternsChosenAreWorn() throws Exception {
        CameraActivity activity = open();
        choose(activity.findViewById(R.id.categoryRecyclerView), "MAKEUP");
        Fragment menu = panel(activity);
        // Each row: the feature's label, the id of its pattern list, its beauty mode, and the
        // settings key that holds the worn pattern.
        Object[][] features = {{R.string.beautifier_eye_contact, R.id.liveColorGridView, BeautyMode.EYE_CONTACT, "pattern"},
                {R.string.beautifier_eye_brow, R.id.livePanelSubMenuRecyclerView, BeautyMode.EYE_BROW, "sku"}};
        for (Object[] feature : features) {
            openFeature(activity, menu, activity.getString((int) feature[0]));
            Start.settle(activity); // as a user, once the panel has come in
            Start.settle(activity);
            RecyclerView patterns = panel(activity).getView().findViewById((int) feature[1]);
            BeautyMode mode = (BeautyMode) feature[2];
            String key = (String) feature[3];
            // The first two patterns after the "none" entry, in turn: each is worn in place of the other.
            pick(patterns, 1, () -> live(mode, key) != null);
            Object first = live(mode, key);
            // The second pattern counts only once the worn value is set and no longer equals the
            // first's.
            pick(patterns, 2, () -> live(mode, key) != null && !first.equals(live(mode, key)));
            // Choosing the first pattern again must bring back exactly its value.
            pick(patterns, 1, () -> first.equals(live(mode, key)));
            panel(activity).getView().findViewById(R.id.livePanelCloseBtnContainer).performClick();
            waitFor(() -> panel(activity) == menu);
        }
    }

    /** The face contour's palettes show their colours and the eye brow's patterns their pictures. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFeaturePanelsShowTheirPaletteColoursAndPatternPictures() throws Exception {
        CameraActivity activity = open();
        choose(activity.findViewById(R.id.categoryRecyclerView), "MAKEUP");
        Fragment menu = panel(activity);
        int[][] features = {{R.string.beautifier_face_contour, R.id.liveColorGridView},
                {R.string.beautifier_eye_brow, R.id.livePanelSubMenuRecyclerView}};
        for (int[] feature : features) {
            openFeature(activity, menu, activity.getString(feature[0]));
            RecyclerView cells = panel(activity).getView().findViewById(feature[1]);
            // Waits on the last laid-out cell, the one filled last if cells are filled in order.
            waitFor(() -> drawn(cells.getChildAt(cells.getChildCount() - 1)));
            panel(activity).getView().findViewById(R.id.livePanelCloseBtnContainer).performClick();
            waitFor(() -> panel(activity) == menu);
        }
    }

    /** Whether the view is there, laid out, and draws anything (the cells are filled on a worker thread). */
    private static boolean drawn(View view) {
        // A missing or not yet laid-out view counts as not drawn.
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Any pixel that is not fully transparent black counts; a cell that draws nothing leaves
        // every pixel 0.
        return java.util.Arrays.stream(pixels).anyMatch(pixel -> pixel != 0);
    }

    @Test
    public void theShotShowsInTheShareDialogWhoseSaveAndShareHandThePhotoOn() throws Exception {
        // A small 48 by 64 JPEG in the app's files folder is the picture the camera is pointed at
        // below.
        File face = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(face)) {
            Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        System.setProperty("makeupcam.picture", face.getPath()); // what the camera sees
        // Registers Gallery under the media store's authority, so saves from the share dialog
        // reach its insert.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        installImageApp();
        // Granted before the camera opens, for the camera and for reading and writing storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraActivity activity = open();
        // Surfaces are made only after open(), once the views are laid out and shown.
        makeSurfaces(activity.getWindow().getDecorView());

        activity.findViewById(R.id.capture_button).performClick();
        SharePhotoDialog preview = waitForPreview();
        // Both the effect preview and the original preview must hold a bitmap with a width.
        assertTrue(((BitmapDrawable) ((ImageView) preview.findViewById(R.id.previewEffect)).getDrawable()).getBitmap().getWidth() > 0);
        assertTrue(((BitmapDrawable) ((ImageView) preview.findViewById(R.id.previewOriginal)).getDrawable()).getBitmap().getWidth() > 0);
        preview.findViewById(R.id.saveButton).performClick();
        waitFor(() -> !preview.isShowing());
        // Exactly one insert: installImageApp cleared the list at the start of this test.
        assertEquals(1, Gallery.saved.size()); // the photo is in the gallery
        // The saved values' DATA path must name a non-empty file on disk.
        assertTrue(new File(Gallery.saved.get(0).getAsString(MediaStore.Images.ImageColumns.DATA)).length() > 0);

        activity.findViewById(R.id.capture_button).performClick();
        waitForPreview().findViewById(R.id.shareButton).performClick();
        Intent sent = shareTo(activity, "Photos");
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared stream's path must equal the second saved entry's path, so sharing saves a
        // second photo and sends that file.
        assertEquals(Gallery.saved.get(1).getAsString(MediaStore.Images.ImageColumns.DATA),
                ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void backDuringTheCountdownCancelsItAndTheShutterTakesTheNextShot() throws Exception {
        File face = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(face)) {
            Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        System.setProperty("makeupcam.picture", face.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceHelper.setInt("CAMERA_SETTING_HIGH_FPS", 3); // the shot timer: 3 seconds
        try {
            CameraActivity activity = open();
            makeSurfaces(activity.getWindow().getDecorView());

            activity.findViewById(R.id.capture_button).performClick();
            activity.onBackPressed(); // the countdown stops, the camera stays
            // Four seconds of looper time, more than the timer, so a countdown that was not
            // stopped would have taken the shot.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertFalse(activity.isFinishing());
            // getLatestDialog gives null when no dialog was shown, which also passes.
            assertFalse(ShadowDialog.getLatestDialog() instanceof SharePhotoDialog);

            activity.findViewById(R.id.capture_button).performClick();
            assertTrue(waitForPreview().isShowing());
        } finally {
            // Set back to 0 even when an assertion fails, so the timer setting does not outlast
            // this test.
            PreferenceHelper.setInt("CAMERA_SETTING_HIGH_FPS", 0);
        }
    }

    /** The device makes the surfaces of the camera's views, so the camera opens. */
    private static void makeSurfaces(View view) {
        // For each shown SurfaceView, every registered callback gets created and then changed with
        // the view's size, as a device does.
        if (view instanceof SurfaceView && view.isShown()) {
            SurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // Iterates over a copy, so a callback that adds or removes callbacks while it runs
            // does not disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
        // Recurses through every child of a ViewGroup; the main looper is idled at the end of each
        // call.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            makeSurfaces(((ViewGroup) view).getChildAt(i));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharePhotoDialog waitForPreview() throws InterruptedException {
        // The latest dialog must be a SharePhotoDialog and showing; an earlier, closed one does
        // not count.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SharePhotoDialog && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the user looks at it before a tap
        return (SharePhotoDialog) ShadowDialog.getLatestDialog();
    }

    /** The gallery (the device's media store): the photos saved into it, and the library's photo. */
    public static class Gallery extends LibraryPickerActivityTest.MediaStoreProvider {
        static final List<ContentValues> saved = new ArrayList<>();

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A saved photo is looked up by its path: the gallery has no more than the values it was given.
            return selection != null && selection.contains(MediaStore.MediaColumns.DATA) ? null : super.query(uri, projection, selection, args, order);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Records the values and returns null, so the app gets no uri back for the saved
            // photo.
            saved.add(values);
            return null;
        }
    }

    /** Another app on the device that takes a photo sent to it: "Photos". */
    static void installImageApp() {
        ResolveInfo photos = new ResolveInfo();
        photos.activityInfo = new ActivityInfo();
        photos.activityInfo.packageName = "org.example.photos";
        photos.activityInfo.name = "org.example.photos.Post";
        photos.nonLocalizedLabel = "Photos";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), photos);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("org.example.photos");
        // Clears the photos recorded by earlier tests, since the list is static.
        Gallery.saved.clear();
    }

    /** Chooses the app in the share dialog; returns what was sent to it. */
    static Intent shareTo(FragmentActivity activity, String app) throws InterruptedException {
        // The chooser is found by its fragment tag "ShareDialog" once it has been added.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ShareDialog") != null);
        View chooser = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShareDialog")).getView();
        waitFor(() -> Start.texts(chooser, new ArrayList<>()).contains(app)); // the targets load in the background
        // The chooser's targets are in the list with android's standard list id.
        ListView targets = chooser.findViewById(android.R.id.list);
        for (int i = 0; i < targets.getChildCount(); i++) {
            if (Start.texts(targets.getChildAt(i), new ArrayList<>()).contains(app)) {
                // Cleared just before the tap, so the next recorded start is the one the tap
                // makes.
                shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
                // The adapter position is the first visible position plus the child index, since
                // children are only the laid-out rows.
                targets.performItemClick(targets.getChildAt(i), targets.getFirstVisiblePosition() + i, 0);
            }
        }
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The tap must start the activity registered for the "Photos" app.
        assertEquals("org.example.photos.Post", sent.getComponent().getClassName());
        return sent;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 100 ms looper time and 20 ms sleep, about 20 s of looper time and
        // 4 s of wall time, before the final assert fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { // the export and the lists run on worker threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
