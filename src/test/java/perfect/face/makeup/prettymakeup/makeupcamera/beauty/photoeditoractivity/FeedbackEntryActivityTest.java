/*
 * Exercises the feedback flow against a local content server run by the RunningServer rule.
 * openForm goes from the splash screen through the settings row to the edit page. follow clicks a
 * button, asserts which activity the resulting intent names and builds that activity from the
 * intent. The first test fills in the text and the email, passes the preview, sends, polls for the
 * success dialog and then reads the one JSON file the server kept. The second test leaves the text
 * empty and checks that nothing is started and that the text field carries an error.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import server.RunningServer;

/** Settings > Feedback against the content server: a text and an email are sent and kept; an empty text is not sent. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackEntryActivityTest {
    @Rule
    public final RunningServer server = new RunningServer();

    @Test
    public void feedbackWithATextAndAnEmailReachesTheServerWhichKeepsIt() throws Exception {
        Activity form = openForm();
        ((EditText) form.findViewById(android.R.id.text1)).setText("The lipstick colour looks too dark");
        ((EditText) form.findViewById(android.R.id.text2)).setText("ann@example.com");
        // text1 holds the message and text2 the sender's address; button1 on the form leads to the
        // preview, which must show the message.
        Activity preview = follow(form, android.R.id.button1, Y4BPreviewFeedbackActivity.class);
        assertTrue(Start.texts(preview.getWindow().getDecorView(), new ArrayList<>()).contains("The lipstick colour looks too dark"));

        preview.findViewById(android.R.id.button1).performClick();
        String sent = preview.getString(R.string.bc_feedback_dialog_send_ok);
        // Polls up to 100 times, sleeping 50 ms and advancing the main looper 100 ms each round,
        // so work off the main thread gets about 5 seconds of real time to bring up the dialog.
        for (int i = 0; i < 100 && !dialogTexts().contains(sent); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(dialogTexts().toString(), dialogTexts().contains(sent));

        // Only files in the server's feedback folder whose names end in .json are counted; exactly
        // one means this send was stored once.
        File[] kept = server.file("feedback").listFiles((dir, name) -> name.endsWith(".json"));
        assertEquals(1, kept.length);
        String message = new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.UTF_8);
        // Searches the raw JSON text for the sender key with the address and for the message,
        // without parsing it.
        assertTrue(message, message.contains("\"sender\":\"ann@example.com\"") && message.contains("The lipstick colour looks too dark"));
    }

    @Test
    public void anEmptyTextIsNotSent() throws Exception {
        Activity form = openForm();
        ((EditText) form.findViewById(android.R.id.text2)).setText("ann@example.com");
        // Drains the intents started earlier, so the null check after the click sees only what
        // this click starts.
        while (shadowOf(form).getNextStartedActivity() != null) {
            // what was started before
        }
        form.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(form).getNextStartedActivity());
        // The refusal shows up as an error set on the text field.
        assertTrue(((EditText) form.findViewById(android.R.id.text1)).getError() != null);
    }

    private static java.util.List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, or a dialog without a window, gives an empty list, so polling callers keep
        // looping instead of failing on null.
        return dialog == null || dialog.getWindow() == null ? new ArrayList<>()
                : Start.texts(dialog.getWindow().getDecorView(), new ArrayList<>());
    }

    private static Activity openForm() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        return follow(settings, R.id.settingFeedback, Y4BEditFeedbackActivity.class);
    }

    /**
     * Idles the looper before reading the next intent, so work posted by the click has run; the
     * class check fails at once when the button opened a different screen.
     */
    private static Activity follow(Activity from, int buttonId, Class<? extends Activity> expected) {
        from.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The new screen is built from that same intent, so its extras, such as the feedback
        // config, reach it.
        Activity screen = Robolectric.buildActivity(expected, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }
}
