/*
 * Drives the video consultation screen under Robolectric while the content server rule runs. The
 * first test grants camera and audio, has ActivityHelper.startCall start a call from the splash
 * screen, and builds the screen from the intent that call started. It then waits for
 * ColorCodeStore to be filled, hangs up through the confirm dialog and expects the screen to
 * finish. The second builds the screen from an empty intent and expects it to finish and open the
 * launcher.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.util.ArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import com.pf.ymk.model.ColorCodeStore;
import server.RunningServer;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;

/**
 * A call to a beauty adviser opens the consultation's camera screen, whose calls to the content server answer (the
 * stand-in call connects nowhere, and the screen waits for it); hanging up closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoConsultationActivityTest {
    @Rule
    public final RunningServer server = new RunningServer();

    @Test
    public void aCallToAnAdviserOpensTheConsultationCameraAndHangingUpClosesIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ActivityHelper.startCall(splash, "42", "Ann", "7", "", "1", "0", "history", null);
        // startCall only starts the screen through the splash activity, so the test reads that
        // intent back and builds the screen from it itself.
        Intent call = shadowOf(splash).getNextStartedActivity();
        assertEquals(VideoConsultationActivity.class.getName(), call.getComponent().getClassName());

        ActivityController<VideoConsultationActivity> controller = Robolectric.buildActivity(VideoConsultationActivity.class, call).setup().visible();
        VideoConsultationActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.cameraGLSurfaceView).isShown());
        // The camera asks the content server for the colour code of the country (US: the default one).
        for (int i = 0; i < 100 && ColorCodeStore.getColorCode().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("GLOBAL", ColorCodeStore.getColorCode());

        screen.findViewById(R.id.hangup_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The hang-up button opens a confirm dialog, and its yes button is found by the text of
        // R.string.yes_hang_up rather than by an id.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ArrayList<View> yes = new ArrayList<>();
        confirm.getWindow().getDecorView().findViewsWithText(yes, screen.getString(R.string.yes_hang_up), View.FIND_VIEWS_WITH_TEXT);
        yes.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy(); // as the system ends a finished screen: the call is released
    }

    @Test
    public void aCallScreenOpenedWithoutAPreparedCallGoesBackToTheLauncher() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Only create is run: the screen already reports finishing after onCreate, so a full setup
        // is not needed to see it send the user back.
        VideoConsultationActivity screen = Robolectric.buildActivity(VideoConsultationActivity.class, new Intent()).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
