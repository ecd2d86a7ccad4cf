/*
 * Drives the makeup camera from the splash screen to its looks list and collects each row's texts
 * to find the "Natural" look. It taps that look with a raw touch down and up, then reads the
 * per-feature settings back through ApplyEffectCtrl to check what the look applied. settle and row
 * are the shared helpers: settle advances the main looper with real sleeps in between, and row
 * forces a layout so that a RecyclerView row exists to read or touch.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;

/** The makeup camera's LOOKS: the built-in looks are listed, and the one chosen puts its items on the live makeup. */
@RunWith(RobolectricTestRunner.class)
public class CameraLooksTest {
    /**
     * Thirty rounds of 100 ms of looper time each, with a 20 ms real sleep after each: 3 s of
     * scheduled main-thread work, and about 0.6 s of wall time for work on other threads to post
     * back.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** What the live makeup (the engine stand-in) holds for the feature now. */
    private static Map<String, Object> live(BeautyMode mode) {
        // A new builder is made and loaded on every call, so nothing read earlier is reused
        // between checks.
        return new ApplyEffectCtrl().newBuilder(mode).load().build().getSettings();
    }

    /** The look row at the position, laid out. */
    private static View row(RecyclerView looks, int position) {
        // scrollToPosition only records the request. The exact 720 by 200 measure and the layout
        // make the list bind and place the row; without them findViewHolderForAdapterPosition
        // finds no holder.
        looks.scrollToPosition(position);
        looks.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        looks.layout(0, 0, 720, 200);
        return looks.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void choosingABuiltInLookPutsItsItemsOnTheLiveMakeup() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        settle();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        settle();

        // After the "no look" entry, the looks: the built-in ones among them.
        RecyclerView looks = activity.findViewById(R.id.stickerRecyclerView);
        List<String> names = new ArrayList<>();
        // The loop starts at 1 to skip the no-look entry. natural takes the position of the row
        // whose last collected text is "Natural", and keeps -1 until such a row is seen.
        int natural = -1;
        for (int i = 1; i < looks.getAdapter().getItemCount(); i++) {
            names.addAll(Start.texts(row(looks, i), new ArrayList<>()));
            // names gathers texts across all rows, so its last element is the current row's last
            // text only when that row added at least one text.
            natural = names.get(names.size() - 1).equals("Natural") ? i : natural;
        }
        assertTrue(names.toString(), names.containsAll(List.of("Natural", "Evening")));

        View row = row(looks, natural);
        long now = SystemClock.uptimeMillis();
        // The row gets a touch down and a touch up at (5, 5), both stamped with the same time, so
        // handlers that act on touch events see the tap.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();

        // Its lipstick, blush and eye liner are worn; the features it has no item for are off.
        assertEquals("look_natural", MakeupCameraManager.getInstance().getLookGuid());
        assertEquals("lipstick_pink", live(BeautyMode.LIP_STICK).get("palette"));
        assertEquals("blush_apple", live(BeautyMode.BLUSH).get("pattern"));
        assertEquals("eyeliner_brown", live(BeautyMode.EYE_LINES).get("palette"));
        // The value is compared with Boolean false, so the map must hold a Boolean under
        // "enabled"; a missing key gives null and fails the check.
        assertEquals(false, live(BeautyMode.EYE_SHADOW).get("enabled"));
    }
}
