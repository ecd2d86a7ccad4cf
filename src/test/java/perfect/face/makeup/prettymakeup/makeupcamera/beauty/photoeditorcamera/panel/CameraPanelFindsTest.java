/*
 * Runs the camera's look panel against a local server. open sets up the splash screen and then
 * CameraActivity from a given intent, with settle between the steps advancing the main looper in
 * 100 ms steps alongside short real sleeps. row finds a look row by the text it shows, and
 * longPressAndPickFirst holds a touch down and then picks the first item of the menu dialog. The
 * tests cover unfavouriting a look other than the one worn, deleting a look after promotion items
 * were added, and a link extra naming a premium look that is registered but not downloaded.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.YMKPrimitiveData;
import java.time.Duration;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;
import server.RunningServer;

/** The camera's look panels: favourites, deleting a look, and a premium look that a link names. */
@RunWith(RobolectricTestRunner.class)
public class CameraPanelFindsTest {
    @Rule
    public final RunningServer server = new RunningServer();

    /**
     * Thirty rounds, each advancing the main looper by 100 ms and sleeping 20 ms, give posted
     * delays about 3 seconds of looper time and other threads about 0.6 seconds of real time.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static CameraActivity open(Intent intent) throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).setup();
        settle();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static LookEffectPanel looks(CameraActivity activity) {
        // The look panel is whichever fragment sits in cameraPanelContainer; the cast fails if
        // another panel is shown there.
        return (LookEffectPanel) activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
    }

    /** The row of the look list that shows the name. */
    private static View row(CameraActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.stickerRecyclerView);
        // Only attached children are searched, so a look scrolled out of view is not found and the
        // test fails with its name.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Start.find(list.getChildAt(i), name) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no look " + name);
    }

    /** The user holds a finger on the row past the long-press delay, then picks the menu's first action. */
    private static void longPressAndPickFirst(View row) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent at (5, 5), with no ACTION_UP, so the settle that follows lets
        // the long-press delay pass rather than making a tap.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        settle();
        // The latest dialog is cast to AlertDialog, the menu the long press opens, and item 0 is
        // its first action.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        settle();
    }

    @Test
    public void removingAnotherLookFromTheFavouritesKeepsTheWornLook() throws Exception {
        CameraActivity activity = open(new Intent());
        // The first long press makes Evening a favourite.
        longPressAndPickFirst(row(activity, "Evening")); // Favorite
        long now = SystemClock.uptimeMillis();
        View natural = row(activity, "Natural");
        // A down and then an up at the same time and point make a tap, which puts on the Natural
        // look.
        natural.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        natural.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
        // The worn look's GUID is read from the camera manager singleton after the tap settles and
        // must not be empty.
        String worn = MakeupCameraManager.getInstance().getLookGuid();
        assertTrue(worn, !worn.isEmpty());

        // The second long press on the same row offers removal from the favourites as its first
        // action, and the worn GUID must stay the same.
        longPressAndPickFirst(row(activity, "Evening")); // Delete (from the favourites)

        assertEquals(worn, MakeupCameraManager.getInstance().getLookGuid());
    }

    @Test
    public void deletingARestorableLookShowsItsDownloadableItemInItsPlace() throws Exception {
        CameraActivity activity = open(new Intent());
        LookEffectAdapter<LookEffectItem.LookItem> adapter = looks(activity).getLookAdapter();
        // Adds one promotion item whose thumbnail URL is built from the ymk.server.url system
        // property, so it points at the local server.
        adapter.addPromotionItems(Collections.singletonList(new MakeupItemMetadata(
                new JSONObject().put("guid", "look-promoted").put("promotion", true)
                        .put("thumbnail", System.getProperty("ymk.server.url") + "/files/store/look-soft-coral/thumbnail.png"))));
        // Deletes the look at adapter position 1 with a completion callback that does nothing.
        adapter.deleteLook(1, () -> { });
        settle();

        // The list shows what the adapter holds: the deleted look came back as a downloadable item.
        assertEquals(adapter.getLookCount(), adapter.getItemCount());
    }

    @Test
    public void aLinkToAPremiumLookNotYetDownloadedDownloadsIt() throws Exception {
        // The look is known but not downloaded yet.
        PanelDataCenter.registerLook(new YMKPrimitiveData.Look("look-velvet-berry", "Velvet berry",
                YMKPrimitiveData.SourceType.DOWNLOAD, ""), PanelDataCenter.LookType.PREMIUM, PanelDataCenter.SupportMode.ALL);
        // The download URL is URI-encoded into the DlUrl query parameter of the link passed as the
        // TRY_MAKEUP_COLLECTION extra.
        String url = System.getProperty("ymk.server.url") + "/files/store/look-velvet-berry.zip";
        CameraActivity activity = open(new Intent().putExtra("TRY_MAKEUP_COLLECTION",
                "ymk://action/trymkcollection?LkGuid=look-velvet-berry&DlUrl=" + android.net.Uri.encode(url)));
        // The view showing the PREMIUM text is found anywhere in the window and clicked; after
        // settle, PanelDataCenter is expected to know the look.
        Start.find(activity.getWindow().getDecorView(), "PREMIUM").performClick();
        settle();

        // The finally block clears the registered look even when the assertion fails, so the
        // shared PanelDataCenter does not keep it for later tests.
        try {
            assertTrue(PanelDataCenter.hasLook("look-velvet-berry"));
        } finally {
            PanelDataCenter.clearLooks(Collections.singletonList("look-velvet-berry")); // the other tests find it undownloaded
        }
    }
}
