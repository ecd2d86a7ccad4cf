/*
 * One Robolectric test writes a blank 40x30 JPEG and opens it through the library picker, with a
 * media store whose single row has its id replaced. It then opens the lipstick panel in the mouth
 * group, checks the order of the built-in palettes, and clicks one of them. The chosen colour is
 * checked twice: in the photo's edit data, and in the effect colour that Stylist hands to the
 * engine. A press and release of compare must leave both unchanged. settle runs between steps so
 * that queued and background work can finish.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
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

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.albumpage.AlbumItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage.PhotoItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.lipstick.LipstickPanel;

/** The photo editor's lipstick: the built-in colours are listed, and the one chosen is worn by the photo. */
@RunWith(RobolectricTestRunner.class)
public class EditViewLipstickTest {
    /**
     * The media store of LibraryPickerActivityTest with this test's photo under its own id: the app keeps the
     * paths of the photos it opened by their ids, and those of other tests are elsewhere.
     */
    public static class MediaStoreProvider extends LibraryPickerActivityTest.MediaStoreProvider {
        /**
         * The result is always a one-row cursor, copied from the first row of the parent's result
         * by projection position. The _ID column is replaced with 4242, text columns are copied as
         * strings, and every other column is read as a long.
         */
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            android.database.Cursor row = super.query(uri, projection, selection, args, order);
            row.moveToFirst();
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = projection[i].equals(MediaStore.Images.ImageColumns._ID) ? 4242L
                        : row.getType(i) == android.database.Cursor.FIELD_TYPE_STRING ? row.getString(i) : (Object) row.getLong(i);
            }
            cursor.addRow(values);
            return cursor;
        }
    }

    /**
     * There is no early exit: each call always runs 30 rounds, which is 3 seconds of looper time
     * plus about 600 ms of real sleep.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The lipstick colour that the engine is given for the photo's edit state. */
    private static int engineLipstickColor() {
        // The current edit data is converted into engine settings, and the colour is the first
        // element of the LIP_STICK effect array.
        return Stylist.getInstance().toSetting(StatusManager.getCurrent().getDataEdit()).venusSetter.getEffect("LIP_STICK")[0];
    }

    @Test
    public void choosingABuiltInColourPutsItOnThePhotoAndItStaysThroughCompare() throws Exception {
        LibraryPickerActivityTest.photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.jpg");
        // try-with-resources closes the stream, so the JPEG is fully written before the media
        // store is set up and queried.
        try (FileOutputStream out = new FileOutputStream(LibraryPickerActivityTest.photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registering this subclass makes the picker see the photo under id 4242.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Robolectric.buildActivity(SplashActivity.class).setup();
        LibraryPickerActivity picker = Robolectric.buildActivity(LibraryPickerActivity.class).setup().get();
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), AlbumItemView.class).performClick();
        LibraryPickerActivityTest.waitFor(picker.getWindow().getDecorView(), PhotoItemView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditViewActivity editor = Robolectric.buildActivity(EditViewActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        settle();
        // The grid: "none", then the built-in colours.
        LipstickPanel panel = (LipstickPanel) EditViewActivityTest.open(editor, R.string.makeup_mode_mouth, R.string.makeup_mode_mouth, LipstickPanel.class);
        RecyclerView colors = panel.getView().findViewById(R.id.colorGridView);
        List<String> palettes = new ArrayList<>();
        // The loop starts at 1 to skip the "none" entry at position 0.
        for (int i = 1; i < colors.getAdapter().getItemCount(); i++) {
            palettes.add(((BaseColorAdapter.ColorItem) ((BaseColorAdapter) colors.getAdapter()).getItem(i)).getPaletteGuid());
        }
        // Only the first three built-in palettes are checked, so any further palettes do not
        // affect the test.
        assertEquals(List.of("lipstick_red", "lipstick_pink", "lipstick_coral"), palettes.subList(0, 3));

        // Measuring and laying out the grid at 720x96 creates the item views that
        // findViewHolderForAdapterPosition needs.
        colors.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY));
        colors.layout(0, 0, 720, 96);
        // Position 2 is the second built-in colour: position 1 is lipstick_red and position 2 is
        // lipstick_pink.
        colors.findViewHolderForAdapterPosition(2).itemView.performClick();
        settle();

        DataEditCenter.LipstickItem worn = StatusManager.getCurrent().getDataEdit().getLipstick();
        assertEquals("lipstick_pink", worn.getPaletteGuid());
        // Selecting the palette must also reach the engine as the colour 0xFFE91E63.
        assertEquals(0xFFE91E63, engineLipstickColor());

        // Holding compare shows the photo as it was; letting go brings the lipstick back.
        View compare = editor.findViewById(R.id.editingCompareButton);
        long now = SystemClock.uptimeMillis();
        // The down and up events share the same down time, and the up event comes 500 ms later, so
        // together they make a 500 ms hold.
        compare.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        settle();
        compare.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
        // After release, the edit data and the engine colour must both still be pink.
        assertEquals("lipstick_pink", StatusManager.getCurrent().getDataEdit().getLipstick().getPaletteGuid());
        assertEquals(0xFFE91E63, engineLipstickColor());
    }
}
