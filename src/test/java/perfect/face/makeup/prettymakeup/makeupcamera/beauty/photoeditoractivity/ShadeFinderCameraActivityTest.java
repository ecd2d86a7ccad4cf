package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/** The shade finder's camera screen: its first step is the GPU benchmark; after it the screen stays on its camera. */
@RunWith(RobolectricTestRunner.class)
public class ShadeFinderCameraActivityTest {
    @Test
    public void shadeFinderFirstRunsTheBenchmarkAndThenStaysOnItsCamera() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadeFinderCameraActivity screen = Robolectric.buildActivity(ShadeFinderCameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.cameraGLSurfaceView).isShown());

        Intent benchmark = shadowOf(screen).getNextStartedActivity();
        assertEquals(GpuBenchmarkActivity.class.getName(), benchmark.getComponent().getClassName());
        // The device is in no benchmark list: the benchmark records the stand-in's result and answers RESULT_OK.
        GpuBenchmarkActivity gpu = Robolectric.buildActivity(GpuBenchmarkActivity.class, benchmark).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gpu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gpu).getResultCode());

        shadowOf(screen).receiveResult(benchmark, shadowOf(gpu).getResultCode(), shadowOf(gpu).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.cameraGLSurfaceView).isShown());
    }
}
