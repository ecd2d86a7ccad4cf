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
import org.robolectric.shadows.ShadowActivity;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess;

/**
 * The camera's first open asks for the device benchmark. This device is in no benchmark table, so offline the
 * benchmark records nothing and answers "cancelled"; the camera then leaves for the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GpuBenchmarkActivityTest {
    @Test
    public void unknownDeviceCancelsTheBenchmarkAndTheCameraLeaves() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult request = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(GpuBenchmarkActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(GpuBenchmarkActivity.Source.CAMERA.ordinal(), request.intent.getIntExtra("TRIGGER_SOURCE", -1));

        GpuBenchmarkActivity benchmark = Robolectric.buildActivity(GpuBenchmarkActivity.class, request.intent).setup().get();
        for (int i = 0; i < 250 && !benchmark.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(benchmark.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(benchmark).getResultCode());
        assertFalse(QuickLaunchPreferenceAccess.isEnabled());
        assertEquals(0, QuickLaunchPreferenceAccess.getPreviewSize().getWidth());

        shadowOf(camera).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.isFinishing());
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
    }
}
