package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/** The camera opened over a post (the social SDK opens it with no extras): it comes up with its camera menu. */
@RunWith(RobolectricTestRunner.class)
public class CameraPostActivityTest {
    @Test
    public void postCameraComesUpWithItsCameraMenu() {
        // The camera permission is granted before any activity is built; the test then expects the
        // camera view to be visible.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The splash runs first, and the looper is idled so its posted work is done before the
        // post camera is built.
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        CameraPostActivity activity = Robolectric.buildActivity(CameraPostActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraGLSurfaceView).getVisibility());
        View menu = activity.findViewById(R.id.categoryRecyclerView);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Any other features and any order pass; the full list is the failure message.
        List<String> features = Start.texts(menu, new ArrayList<>());
        assertTrue(features.toString(), features.containsAll(List.of("EFFECTS", "HAIR", "LOOKS", "MAKEUP")));
    }
}
