/*
 * Runs the AI recommendation camera against the running content server, with native graphics. A
 * generated light-skin face is shown to the camera before it launches. The test lets the first
 * frames through, presses the shot button, waits for the preview dialog, presses its OK and waits
 * for the camera to finish. It then expects RESULT_OK and a result string naming the nearest shade
 * of each product but not the berry blush.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import java.time.Duration;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.pf.makeupcam.camera.FramePicture;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.FacePictures;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import server.RunningServer;

/** The AI recommendation camera against the content server: the photo it takes is uploaded and the server's products come back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AiRecommendCameraActivityTest {
    @Rule
    public final RunningServer server = new RunningServer();

    @After
    public void takeThePictureAway() {
        // Clears FramePicture.PROPERTY after each test, so no later test in the same run starts
        // with it still set.
        System.clearProperty(FramePicture.PROPERTY);
    }

    /** The OK of the shown photo preview, or null. */
    private static android.view.View preview() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null comes back both when no dialog has opened yet and when the latest one is already
        // closed, so callers can poll on it.
        return dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.okButton) : null;
    }

    @Test
    public void theTakenPhotoGetsTheShadesNearestToTheFace() throws Exception {
        FacePictures.showToCamera(FacePictures.face("face.jpg", FacePictures.LIGHT_SKIN, 0, 0));
        Activity camera = Start.launch(AiRecommendCameraActivity.class.getName());
        assertTrue(camera instanceof AiRecommendCameraActivity);
        for (int i = 0; i < 10; i++) {
            // the camera's first frames
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        camera.findViewById(R.id.aiRecommendShotButton).performClick();
        // Polls until the preview is up, at most 100 rounds; the performClick that follows would
        // throw a NullPointerException if it never showed.
        for (int i = 0; i < 100 && preview() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        preview().performClick();
        // Allows up to 200 rounds for the upload and the server's answer before the camera is
        // expected to have finished with its result.
        for (int i = 0; i < 200 && !camera.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String result = shadowOf(camera).getResultIntent().getStringExtra("AI_RECOMMEND_CAM_RESULT");
        // Of each SKU, the shade nearest in colour to the light face: the rose lipstick and the peach blush.
        assertTrue(result, result.contains("rosewood-velvet-lips-rose") && result.contains("rosewood-soft-blush-peach"));
        assertTrue(result, !result.contains("rosewood-soft-blush-berry"));
    }
}
