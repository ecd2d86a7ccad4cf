/*
 * Drives the opening tutorial in two ways. The first jumps the ViewPager to its last page, where
 * nothing may have started yet, presses Skip, confirms the "Skip sign-in?" dialog with its
 * positive button, and expects the launcher to start while the tutorial finishes. The second signs
 * in first, checks that Get started lies fully inside the window, then taps it with real down and
 * up touch events at its centre rather than performClick, so hit-testing decides which view
 * receives the tap. The sign-out after each test keeps the signed-in state from reaching other
 * tests.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.SkinCareAnalysisTest;

/** The opening tutorial pages through its steps; skipping sign-in on the last one opens the launcher. */
@RunWith(RobolectricTestRunner.class)
public class OpeningTutorialActivityTest {

    @After
    public void signOut() throws Exception {
        SkinCareAnalysisTest.signOut();
    }

    @Test
    public void lastStepSkipsSignInAndOpensTheLauncher() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric keeps one queue of started intents for the application, so taking this one
        // out lets the null check below see only what the tutorial itself starts.
        shadowOf(splash).getNextStartedActivity();  // the launcher the start opens
        OpeningTutorialActivity tutorial = Robolectric.buildActivity(OpeningTutorialActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = Start.texts(tutorial.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("Makeup camera"));

        ViewPager pager = tutorial.findViewById(R.id.tutorialPager);
        // Without smooth scrolling the page change is immediate and needs no animation frames.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Reaching the last page alone must not start any activity.
        assertEquals(null, shadowOf(tutorial).getNextStartedActivity());
        tutorial.findViewById(R.id.tutorialSkipBtn).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(Start.texts(ask.getWindow().getDecorView(), new ArrayList<>()).contains("Skip sign-in?"));
        // button1 is the dialog's positive button, the one that confirms skipping.
        ask.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    /** Signed in, Get started lies below the pages inside the screen, and a finger's tap on it opens the launcher. */
    @Test
    public void signedInGetStartedIsTappedAndOpensTheLauncher() {
        SkinCareAnalysisTest.signIn();
        Robolectric.buildActivity(SplashActivity.class).setup();
        OpeningTutorialActivity tutorial = Robolectric.buildActivity(OpeningTutorialActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = tutorial.getWindow().getDecorView();
        View start = tutorial.findViewById(R.id.getStartBtn);
        int[] at = new int[2];
        start.getLocationOnScreen(at);
        // The message gives the top y and the height, so a failure shows how far off-screen or how
        // small the button was.
        assertTrue(at[1] + " " + start.getHeight(), start.isShown() && start.getHeight() > 0 && at[1] + start.getHeight() <= screen.getHeight());

        // Aims at the button's centre in screen coordinates; dispatching these to the decor view
        // treats the window as starting at the screen's origin.
        float x = at[0] + start.getWidth() / 2f, y = at[1] + start.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN followed by an UP at the same point and time, with meta state 0, makes a single
        // tap.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LauncherActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }
}
