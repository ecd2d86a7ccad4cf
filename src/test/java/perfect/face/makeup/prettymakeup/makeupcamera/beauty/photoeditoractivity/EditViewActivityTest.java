package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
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

import android.content.Intent;
import android.net.Uri;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.share.SharePhotoDialog;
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

    @Test
    public void everyOtherFeatureInTheMakeupMenuOpensItsPanel() throws Exception {
        LibraryPickerActivityTest.photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(LibraryPickerActivityTest.photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.setupContentProvider(LibraryPickerActivityTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        Robolectric.buildActivity(SplashActivity.class).setup();
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class).setup().get();
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), AlbumItemView.class).performClick();
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), PhotoItemView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        int[][] menu = { // a group of the menu, the feature it opens first, then its other features
                {R.string.makeup_mode_face, R.string.beautifier_skin_smoothen, R.string.beautifier_skin_whiten,
                        R.string.beautifier_complexion},
                {R.string.makeup_mode_eye, R.string.beautifier_eye_lines},
                {R.string.makeup_mode_accessories, R.string.accessories_eyewear}};
        for (int[] group : menu) {
            for (int i = 0; i < group.length; i++) {
                String name = editor.getString(group[i]);
                Fragment before = i == 1 ? null : editor.getSupportFragmentManager().findFragmentById(R.id.editViewPanelContainer);
                if (i != 1) { // the group opens its first feature itself
                    View label = findText(editor.getWindow().getDecorView(), name);
                    assertNotNull("the menu shows " + name, label);
                    ((View) label.getParent()).performClick();
                }
                Fragment panel = before;
                for (int t = 0; t < 100 && (panel == before || panel == null || !panel.isResumed()); t++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(20);
                    panel = editor.getSupportFragmentManager().findFragmentById(R.id.editViewPanelContainer);
                }
                if (i > 0) {
                    assertTrue(name + " opens its panel: " + panel, panel != before && panel != null && panel.getView().isShown());
                }
            }
            // tapping the open group again folds it up, as the app backs out of a group
            ((View) findText(editor.getWindow().getDecorView(), editor.getString(group[0])).getParent()).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void theEditedPhotoIsSavedToTheGalleryAndSharedFromTheShareDialog() throws Exception {
        LibraryPickerActivityTest.photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(LibraryPickerActivityTest.photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.setupContentProvider(CameraActivityTest.Gallery.class, MediaStore.AUTHORITY);
        CameraActivityTest.installImageApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(SplashActivity.class).setup();
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class).setup().get();
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), AlbumItemView.class).performClick();
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), PhotoItemView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((View) findText(editor.getWindow().getDecorView(), editor.getString(R.string.makeup_mode_face)).getParent()).performClick();
        CameraActivityTest.waitFor(() -> editor.getSupportFragmentManager().findFragmentById(R.id.editViewPanelContainer) != null);
        SeekBar strength = editor.getSupportFragmentManager().findFragmentById(R.id.editViewPanelContainer).getView().findViewById(R.id.unitSeekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(strength).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(strength);
        strength.setProgress(80);
        drag.onProgressChanged(strength, 80, true);
        drag.onStopTrackingTouch(strength);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        editor.findViewById(R.id.editViewSaveButton).performClick(); // then the watermark, then Save
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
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
