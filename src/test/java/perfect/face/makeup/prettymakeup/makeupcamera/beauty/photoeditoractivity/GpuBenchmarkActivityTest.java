/*
 * Drives the camera's first open through the benchmark round trip under Robolectric. The splash
 * runs first, then the camera is built with permissions granted, and the benchmark request it
 * starts is caught and built as its own activity. The test polls that activity until it finishes,
 * checks the preferences it wrote, and feeds its answer back to the camera. A second camera built
 * in the same test must make no request, because the preference state written by the benchmark is
 * still in place.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess;

/**
 * The camera's first open asks for the device benchmark. This device is in no benchmark table, so the benchmark
 * records the stand-in pipeline's result and answers OK; the camera stays, and its next open skips the benchmark.
 */
@RunWith(RobolectricTestRunner.class)
public class GpuBenchmarkActivityTest {
    @Test
    public void unknownDeviceRecordsABenchmarkAndTheCameraStays() throws Exception {
        // The splash is built before the camera so the app's startup work has run; the activity
        // the splash starts is cleared further down.
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The permissions are granted before the camera is built, so the camera's checks find them
        // during its setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing here means the request read below can only come from the camera.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult request = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(GpuBenchmarkActivity.class.getName(), request.intent.getComponent().getClassName());
        // The extra carries the enum's ordinal, so reordering Source changes the number compared
        // here. The default of -1 makes the assert fail if the extra is absent.
        assertEquals(GpuBenchmarkActivity.Source.CAMERA.ordinal(), request.intent.getIntExtra("TRIGGER_SOURCE", -1));

        GpuBenchmarkActivity benchmark = Robolectric.buildActivity(GpuBenchmarkActivity.class, request.intent).setup().get();
        // The benchmark does not finish within one drain of the looper. The loop therefore sleeps
        // in 20 ms steps and drains the main looper up to 250 times, about 5 seconds of real time,
        // and stops as soon as the activity is finishing.
        for (int i = 0; i < 250 && !benchmark.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(benchmark.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(benchmark).getResultCode());
        assertTrue(QuickLaunchPreferenceAccess.isEnabled());
        // The exact width 640 is checked, so any change to the preview size the benchmark stores
        // for an unlisted device breaks this line.
        assertEquals(640, QuickLaunchPreferenceAccess.getPreviewSize().getWidth());
        assertTrue(QuickLaunchPreferenceAccess.getGpuBenchmark() > 0f);

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The result goes back under the request's own intent. The clear just before it lets the
        // null check below catch any activity the camera starts in response.
        shadowOf(camera).receiveResult(request.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(camera.isFinishing());
        assertNull(shadowOf(camera).getNextStartedActivity());

        // A fresh camera in the same test reads the preferences written above, so no second
        // benchmark request is expected.
        CameraActivity again = Robolectric.buildActivity(CameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }
}
