package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import com.pf.makeupcam.camera.MakeupCameraManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.IAPWebViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;
import server.RunningServer;

/**
 * The camera's PREMIUM against the content server: it lists the server's collections, a collection opens to its
 * looks, and a premium look, with billing answering unpaid, stays unapplied and offers the purchase (the store).
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumLooksTest {
    /**
     * The server answers with the collections and their looks.
     */
    @Rule
    public final RunningServer server = new RunningServer();

    private static void settle() throws InterruptedException {
        // Each round moves the main looper on 100 ms and sleeps 20 ms of real time, so background
        // answers can post back. Thirty rounds give about 3 s of looper time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The row at the position, laid out. */
    private static View row(RecyclerView looks, int position) {
        // Rows exist only once laid out, and findViewHolderForAdapterPosition returns null for a
        // position with no laid-out holder.
        looks.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        looks.layout(0, 0, 720, 200);
        return looks.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> names(RecyclerView looks) {
        List<String> names = new ArrayList<>();
        // This collects every row's texts in adapter order, so the lists below assert order as
        // well as content.
        for (int i = 0; i < looks.getAdapter().getItemCount(); i++) {
            names.addAll(Start.texts(row(looks, i), new ArrayList<>()));
        }
        return names;
    }

    private static void tap(View row) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point and time make a tap that the row's touch handling turns
        // into a click.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
    }

    @Test
    public void premiumListsTheCollectionsAndALookOffersThePurchase() throws Exception {
        VideoConsultationUtility.getInstance().release(); // no video consultation left running by an earlier test
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash's requests to the server need time to answer before the camera starts.
        settle();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        settle();
        Start.find(camera.getWindow().getDecorView(), "PREMIUM").performClick();
        settle();

        // The collections, newest first, each named by its first look.
        RecyclerView looks = camera.findViewById(R.id.cameraPanelContainer).findViewById(R.id.stickerRecyclerView);
        // Position 2 is the evening collection, the oldest, which comes last.
        assertEquals(List.of("Original", "Golden hour", "Velvet berry"), names(looks));

        // The evening collection opens to its two looks (its own entry turns into the way back).
        tap(row(looks, 2));
        // The opened collection's entry becomes Back, and its looks follow it in place.
        assertEquals(List.of("Original", "Golden hour", "Back", "Velvet berry", "Golden hour"), names(looks));

        // Its first look is chosen but stays unapplied; it offers the purchase, which opens the store.
        tap(row(looks, 3));
        // An empty guid means no look was applied: billing answered unpaid.
        assertEquals("", MakeupCameraManager.getInstance().getLookGuid());
        // The row is fetched again, since the tap may have rebound its holder.
        View shop = row(looks, 3).findViewById(R.id.shopButton);
        assertEquals(View.VISIBLE, shop.getVisibility());
        shop.performClick();
        assertEquals(IAPWebViewActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        // Opening the store buys nothing. The state stays unpaid.
        assertFalse(IAPInfo.getInstance().isPurchased());
    }
}
