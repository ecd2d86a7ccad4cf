/*
 * Checks the handover from the splash to the launcher and one behaviour of the launcher's list.
 * The first test expects the splash to start the launcher and finish, builds the launcher from
 * that very intent, checks that Globals exists and that at least two header views were added to
 * the list, and that the makeup-camera tile starts the camera. The second records the list's
 * header count, selects tab 0 again on every LauncherFragment, and expects the same count, so
 * reselecting a tab must not add the cards a second time.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/** The program's start: the splash screen brings the app up and hands over to the launcher, which comes up. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void splashOpensLauncher() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building from the splash's own intent gives the launcher the same extras a real start
        // would.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(launcher.isFinishing());
        assertNotNull(Globals.getInstance());
        ListView list = (ListView) launcher.findViewById(R.id.bc_list_view);
        // The tiles sit in the list as header views, so the header count is what is checked.
        assertTrue("the launcher's tiles are in its list", list.getHeaderViewsCount() >= 2);

        launcher.findViewById(R.id.launcherMakeupCamBtn).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLauncherListKeepsOneCardsLayoutWhenItsTabIsSelectedAgain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) launcher.findViewById(R.id.bc_list_view);
        int headers = list.getHeaderViewsCount();
        // The LauncherFragment is found by type among all attached fragments, not by id.
        for (Fragment fragment : launcher.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LauncherFragment) {
                ((LauncherFragment) fragment).onTabSelected(0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(headers, list.getHeaderViewsCount());
    }
}
