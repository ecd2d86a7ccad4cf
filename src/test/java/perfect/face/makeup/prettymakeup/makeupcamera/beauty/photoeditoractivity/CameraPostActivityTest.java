/*
 * Drives CameraPostActivity under Robolectric with the camera permission granted. One test sets up
 * the splash screen and then builds the activity with no extras. It checks that the GL surface and
 * the category menu are visible and that the menu's texts include four feature names. The other
 * test starts the activity through the Start helpers. It reads the camera state by reflection
 * before a pause, after the pause and after a resume.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;

/** The camera opened over a post (the social SDK opens it with no extras): it comes up with its camera menu. */
@RunWith(RobolectricTestRunner.class)
public class CameraPostActivityTest {
    @Test
    public void postCameraComesUpWithItsCameraMenu() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The splash activity is set up and the main looper drained first, so whatever it sets up
        // is in place before the camera screen is built.
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        CameraPostActivity activity = Robolectric.buildActivity(CameraPostActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraGLSurfaceView).getVisibility());
        View menu = activity.findViewById(R.id.categoryRecyclerView);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Start.texts collects into the list it is given; containsAll lets the menu hold more
        // entries than the four, and the list is printed if the check fails.
        List<String> features = Start.texts(menu, new ArrayList<>());
        assertTrue(features.toString(), features.containsAll(List.of("EFFECTS", "HAIR", "LOOKS", "MAKEUP")));
    }

    /**
     * Follows the private field chain cameraController, liveCameraCtrl and cameraState by name, so
     * the test is tied to those three field names.
     */
    private static boolean cameraOpen(CameraPostActivity activity) {
        Object presenter = ReflectionHelpers.getField(activity, "cameraController");
        CameraCtrl camera = ReflectionHelpers.getField(presenter, "liveCameraCtrl");
        return ReflectionHelpers.<CameraCtrl.CameraState>getField(camera, "cameraState").isReady();
    }

    /** The camera runs while the screen is in front, is let go while it is paused, and runs again on return. */
    @Test
    public void cameraIsReleasedWhileTheScreenIsAway() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Start.launch("");
        CameraPostActivity activity = (CameraPostActivity) Start.follow(
                Start.start(new Intent(RuntimeEnvironment.getApplication(), CameraPostActivity.class)));
        assertTrue(cameraOpen(activity));
        // Pause and resume go through the instrumentation, and Start.settle follows each one so
        // the release or reopen can finish before the state is read.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        Start.settle(activity);
        assertFalse(cameraOpen(activity));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        Start.settle(activity);
        assertTrue(cameraOpen(activity));
    }
}
