/*
 * Opens the camera after the splash screen, with the looks panel as the panel shown first, and
 * tests two actions on it. One test stores a look guid in MakeupCameraManager before the camera
 * opens, touches the first row of the looks list, and checks that the guid is cleared and position
 * 0 is selected. The other clicks each category tab shown as an image. It checks that a dialog
 * shows the no-favourites message while the same panel fragment stays in the container.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.pf.makeupcam.camera.MakeupCameraManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;

/** The makeup camera's Looks panel: its original (no look) entry and the favourite looks tab. */
@RunWith(RobolectricTestRunner.class)
public class LookEffectPanelTest {
    private CameraActivity open() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // idle runs only the tasks that are due now; unlike idleFor, it does not move the clock
        // forward for delayed work.
        shadowOf(Looper.getMainLooper()).idle();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment panel(CameraActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.cameraPanelContainer);
    }

    @Test
    public void tappingTheOriginalEntryTakesTheAppliedLookOff() {
        // Set before open() so the panel starts with a look already applied; the assertion after
        // open checks that opening did not clear it.
        MakeupCameraManager.getInstance().setLookGuid("look_applied_before");
        CameraActivity activity = open();
        assertTrue(panel(activity) instanceof LookEffectPanel);
        assertEquals("look_applied_before", MakeupCameraManager.getInstance().getLookGuid());

        // Child 0 is the first attached row, which is the original entry while the list sits at
        // its top.
        View original = ((ViewGroup) activity.findViewById(R.id.stickerRecyclerView)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A raw touch down and up, both with the same time stamp, so the row's touch handling sees
        // a tap.
        original.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        original.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // An empty string, not null, is what the manager reports once the look is off.
        assertEquals("", MakeupCameraManager.getInstance().getLookGuid());
        assertEquals(0, ((LookEffectPanel) panel(activity)).getLookAdapter().getSelectedPosition());
    }

    @Test
    public void favouriteLooksTabWithNoFavouritesSaysSoAndKeepsTheLooks() {
        CameraActivity activity = open();
        Fragment looks = panel(activity);

        ViewGroup tabs = activity.findViewById(R.id.categoryRecyclerView);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // The favourite looks tab is the one shown as an image, not a word.
            if (tabs.getChildAt(i).findViewById(R.id.categoryImage).getVisibility() == View.VISIBLE) {
                // Every tab whose image is visible gets a click, so two such tabs would each be
                // clicked.
                tabs.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        // getLatestDialog returns the most recently shown dialog, and the texts are gathered from
        // its window's views.
        List<String> shown = Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.preset_no_favorite_looks_message)));
        // assertSame checks for the same fragment instance, so the tab must not have swapped the
        // panel.
        assertSame(looks, panel(activity));
    }
}
