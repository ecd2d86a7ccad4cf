/*
 * Opens the skin diary through ActivityHelper.openSkinCareDiary with the splash as caller and
 * SkinCareActivity as the back class, then builds the diary from the intent it started. With no
 * record and nobody signed in, the chart is GONE and the register panel is visible. The
 * analyze-skin button starts SkinCareActivity with the BACK_TARGET_FINISH extra set to true.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareDaily;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;

/** The skin diary opened as the skin camera opens it: with no record it hides the chart, and "analyze skin" opens the camera. */
@RunWith(RobolectricTestRunner.class)
public class SkinCareDailyActivityTest {
    @Test
    public void withNoRecordHidesTheChartAndAnalyzeSkinOpensTheCamera() {
        android.app.Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the splash's own started intents makes the next read return the diary intent
        // that the following call starts.
        shadowOf(splash).clearNextStartedActivities();
        ActivityHelper.openSkinCareDiary(splash, SkinCareActivity.class, true, SkinCareDaily.Score.ALL, false, "", false);
        Intent diary = shadowOf(splash).getNextStartedActivity();

        SkinCareDailyActivity activity = Robolectric.buildActivity(SkinCareDailyActivity.class, diary).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.skinLineChart).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.register_panel).getVisibility()); // nobody signed in

        activity.findViewById(R.id.analyzeSkinBtn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SkinCareActivity.class.getName(), next.getComponent().getClassName());
        // The default of false means that a missing extra fails this check just as a false one
        // does.
        assertTrue(next.getBooleanExtra(activity.getString(R.string.BACK_TARGET_FINISH), false));
    }
}
