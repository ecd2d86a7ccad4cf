package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/** The opening tutorial pages through its steps; skipping sign-in on the last one opens the launcher. */
@RunWith(RobolectricTestRunner.class)
public class OpeningTutorialActivityTest {

    @Test
    public void lastStepSkipsSignInAndOpensTheLauncher() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(splash).getNextStartedActivity();  // the launcher the start opens
        OpeningTutorialActivity tutorial = Robolectric.buildActivity(OpeningTutorialActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = Start.texts(tutorial.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("Makeup camera"));

        ViewPager pager = tutorial.findViewById(R.id.tutorialPager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(tutorial).getNextStartedActivity());
        tutorial.findViewById(R.id.tutorialSkipBtn).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(Start.texts(ask.getWindow().getDecorView(), new ArrayList<>()).contains("Skip sign-in?"));
        ask.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }
}
