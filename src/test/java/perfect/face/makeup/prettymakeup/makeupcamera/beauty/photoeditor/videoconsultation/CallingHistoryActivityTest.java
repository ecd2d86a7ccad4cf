/*
 * Opens the calling-history screen for one beauty adviser under Robolectric, with no server to
 * answer. The adviser arrives as URL-encoded JSON in the BAInfo extra. The header must show the
 * adviser's display name and the offline text. The call button must be laid out but disabled, the
 * message button laid out, and loading the call list must end in a dialog holding the connection
 * prompt.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class CallingHistoryActivityTest {
    @Test
    public void showsTheAdvisorOnTopAndSaysTheCallsNeedTheNetwork() throws Exception {
        // The splash screen is set up and the main looper idled first, so the app's start has
        // finished before the history screen is built.
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        String ba = "{\"user\":{\"id\":7,\"displayName\":\"Mia\"},\"online\":false}";
        // The JSON goes in URL-encoded; its "online":false is what the offline text and the
        // disabled call button are checked against.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallingHistoryActivity.class)
                .putExtra("BAInfo", URLEncoder.encode(ba, "UTF-8"));
        CallingHistoryActivity activity = Robolectric.buildActivity(CallingHistoryActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> header = Start.texts(activity.findViewById(R.id.detail_container), new ArrayList<>());
        assertTrue(header.toString(), header.contains("Mia"));
        assertTrue(header.toString(), header.contains(activity.getString(R.string.bc_offline)));
        // Her message and call buttons lie on the screen; the call button is disabled while she is offline.
        View call = activity.findViewById(R.id.ba_calling_button);
        // A width and height above zero show that layout really ran, which isShown alone would not
        // prove.
        assertTrue(call.isShown() && call.getWidth() > 0 && call.getHeight() > 0);
        assertFalse(call.isEnabled());
        assertTrue(activity.findViewById(R.id.ba_message_button).getWidth() > 0);
        // No server answers: loading the calls ends in the fragment's own network prompt.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Start.texts(dialog.getWindow().getDecorView(), new ArrayList<>())
                .contains(activity.getString(R.string.check_connection_prompt)));
    }
}
