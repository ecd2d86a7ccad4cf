/*
 * Tests the settings menu. @Before builds SettingActivity after the splash screen and checks its
 * five row labels. Each test then opens one row with openRow, which clicks the row, takes the
 * intent it started and builds the named activity from that intent. The rows covered are
 * notifications (a toggle that contacts a server where nothing answers), about (the version texts)
 * and feedback (the config extra with an empty attachment list).
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import com.cyberlink.beautycircle.model.network.NetworkFeedback;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;

/** The launcher's settings menu and the sub-screens its rows open. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Rebuilt before each test, so every test starts from a new settings screen.
     */
    private SettingActivity settings;

    @Before
    public void openSettings() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // containsAll allows other texts on the screen; it only requires that the five labels are
        // present.
        assertTrue(texts(settings).containsAll(Arrays.asList("Country", "Notifications", "Privacy", "Feedback", "About")));
    }

    @Test
    public void pushSwitchOfflineShowsTheErrorAndKeepsTheStoredChoice() throws InterruptedException {
        NotificationSettingsActivity push = (NotificationSettingsActivity) openRow(R.id.settingNotifications);
        assertTrue(texts(push).contains("Events and version updates"));
        CompoundButton toggle = push.findViewById(android.R.id.toggle);
        // The toggle must first match the stored preference; that value is kept to compare against
        // after the failed change.
        assertEquals(PreferenceHelper.isPushNotificationEnabled(), toggle.isChecked());
        boolean stored = toggle.isChecked();

        // The latest dialog from before the click is remembered, so the loop can tell a new dialog
        // from any earlier one.
        Dialog before = ShadowDialog.getLatestDialog();
        toggle.performClick();  // asks the server (127.0.0.1, nothing answers) first
        // Waits at most 100 rounds of 100 ms of looper time plus 20 ms of real sleep for a new
        // dialog, then asserts that one appeared.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == before; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20); // the server is asked on a worker thread
        }
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotSame(before, error);
        assertTrue(Start.texts(error.getWindow().getDecorView(), new ArrayList<>()).contains("The network is not available."));
        // After the failure, both the switch and the stored preference still hold the value from
        // before the click.
        assertEquals(stored, toggle.isChecked());
        assertEquals(stored, PreferenceHelper.isPushNotificationEnabled());
    }

    @Test
    public void aboutRowShowsTheVersionAndLegalRows() {
        Activity about = openRow(R.id.settingAbout);
        assertEquals(AboutActivity.class, about.getClass());
        // The manifest's version name and code.
        assertTrue(texts(about).containsAll(Arrays.asList("Current version", "5.30.0 (53000)", "Legal information")));
    }

    @Test
    public void feedbackRowOpensTheFeedbackPageWithTheConfigWithoutAttachments() {
        Activity feedback = openRow(R.id.settingFeedback);
        assertEquals(Y4BEditFeedbackActivity.class, feedback.getClass());
        // The extra is read back as a serializable FeedbackConfig, and its attachmentPath must
        // equal an empty list, as openFeedback sets it.
        assertEquals(Collections.emptyList(), ((NetworkFeedback.FeedbackConfig) feedback.getIntent().getSerializableExtra("FeedbackConfig")).attachmentPath);
    }

    private Activity openRow(int rowId) {
        settings.findViewById(rowId).performClick();
        // getNextStartedActivity returns the intent without launching anything, so the screen is
        // built here from that intent; a row that starts nothing leaves next null.
        Intent next = shadowOf(settings).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(classOf(next), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Loads the class named in the intent's component, so the test needs no map from row
            // to screen; an unknown name becomes an AssertionError.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> texts(Activity activity) {
        return Start.texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }
}
