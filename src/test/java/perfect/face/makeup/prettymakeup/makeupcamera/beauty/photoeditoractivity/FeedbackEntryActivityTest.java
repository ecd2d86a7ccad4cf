package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/** Settings > Feedback: the feedback entry opens the form, which takes a text; sending it offline ends in the app's error. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackEntryActivityTest {

    @Test
    public void feedbackTextSentOfflineShowsTheSendFailure() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Activity entry = follow(settings, R.id.settingFeedback, ConsultationSettingActivity.class);
        assertTrue(Start.texts(entry.getWindow().getDecorView(), new ArrayList<>()).contains("Feedback"));

        Activity form = follow(entry, R.id.btn_send_feedback, Y4BEditFeedbackActivity.class);
        ((EditText) form.findViewById(android.R.id.text1)).setText("The lipstick colour looks too dark");
        Activity preview = follow(form, android.R.id.button1, Y4BPreviewFeedbackActivity.class);
        assertTrue(Start.texts(preview.getWindow().getDecorView(), new ArrayList<>()).contains("The lipstick colour looks too dark"));

        preview.findViewById(android.R.id.button1).performClick();  // mails through the server at 127.0.0.1: nothing answers
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("Your feedback could not be sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(!preview.isFinishing());
    }

    private static Activity follow(Activity from, int buttonId, Class<? extends Activity> expected) {
        from.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
