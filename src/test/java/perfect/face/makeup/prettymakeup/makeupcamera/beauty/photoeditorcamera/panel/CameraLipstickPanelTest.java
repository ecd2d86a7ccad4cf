package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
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
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;

/** The makeup camera's lipstick: the built-in colours are listed, and the one chosen goes to the live makeup. */
@RunWith(RobolectricTestRunner.class)
public class CameraLipstickPanelTest {
    private static Fragment panel(CameraActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
    }

    /**
     * This clicks every child whose texts include the name exactly as one element, then lets the
     * work the click started finish.
     */
    private static void choose(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Start.texts(list.getChildAt(i), new ArrayList<>()).contains(name)) {
                list.getChildAt(i).performClick();
            }
        }
        settle();
    }

    /** Lets the main looper and the work off it (the database, the local skus, the engine) finish. */
    private static void settle() {
        // Each of the 30 rounds moves the looper clock 100 ms and sleeps 20 ms of real time for
        // work off the main thread. That is 3 s of looper time and about 0.6 s of wall time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What the live makeup (the engine stand-in) holds for the lipstick now. */
    private static Map<String, Object> liveLipstick() {
        return new ApplyEffectCtrl().newBuilder(BeautyMode.LIP_STICK).load().build().getSettings();
    }

    /** From the start, the camera's MAKEUP menu opens the lipstick panel. */
    private static CameraLipstickPanel openLipstick() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        settle();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        settle();
        // MAKEUP opens the live makeup menu inside the panel container. The lipstick entry is then
        // chosen from that menu.
        choose(activity.findViewById(R.id.categoryRecyclerView), "MAKEUP");
        choose(panel(activity).getView().findViewById(R.id.live_makeup_menu_recycler_view),
                activity.getString(R.string.beautifier_lip_stick));
        // The container now holds the lipstick panel; if another panel is shown, this cast fails.
        return (CameraLipstickPanel) panel(activity);
    }

    @Test
    public void choosingABuiltInColourHandsItToTheLiveMakeup() {
        // The built-in colours follow the "none" entry, and the first of them is worn.
        CameraLipstickPanel lipstick = openLipstick();
        List<String> palettes = new ArrayList<>();
        // Index 0 is the "none" entry, so the built-in colours start at 1.
        for (int i = 1; i < lipstick.getPaletteAdapter().getItemCount(); i++) {
            palettes.add(((BaseColorAdapter.ColorItem) lipstick.getPaletteAdapter().getItem(i)).getPaletteGuid());
        }
        // Only the first three colours are compared, so colours listed after them do not affect
        // the test.
        assertEquals(List.of("lipstick_red", "lipstick_pink", "lipstick_coral"), palettes.subList(0, 3));
        assertEquals("lipstick_red", liveLipstick().get("palette"));

        // Grid position 3 is the third colour, coral, because position 0 is "none".
        tap(lipstick.getView().findViewById(R.id.liveColorGridView), 3);

        Map<String, Object> live = liveLipstick();
        assertEquals("lipstick_coral", live.get("palette"));
        // The colour is compared as an ARGB int.
        assertEquals(0xFFFF7043, ((YMKPrimitiveData.Color) ((List<?>) live.get("colors")).get(0)).getColor());
    }

    private static void tap(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition only finds rows that are laid out. The grid is
        // scrolled, then measured and laid out at 720 by 96 px, so the row has a holder to click.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(96, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 96);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    @Test
    public void aColourChosenAfterNoneIsWornAgain() {
        RecyclerView colors = openLipstick().getView().findViewById(R.id.liveColorGridView);

        // "None" takes the lipstick and its type off; a colour then wears the colour in a type it is stored with.
        tap(colors, 0);
        // Position 2 is pink: "none" at 0, red at 1, pink at 2.
        tap(colors, 2);

        Map<String, Object> live = liveLipstick();
        assertEquals("lipstick_pink", live.get("palette"));
        assertEquals(0xFFE91E63, ((YMKPrimitiveData.Color) ((List<?>) live.get("colors")).get(0)).getColor());
    }
}
