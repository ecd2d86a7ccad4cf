/*
 * Builds SkinCareActivity after the splash has run, keeping its controller so that a test can
 * pause and resume it. The tests check three things: the first start shows SkinCareFragment and
 * launches GpuBenchmarkActivity; the detect-acne button starts AcneCamActivity with skin care as
 * the back target; and a returned benchmark result stops another launch. The started-intent queue
 * is read in order, so each test first takes the benchmark intent off before looking at what
 * follows.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.GpuBenchmarkActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;

/** The skin care camera: it comes up with its fragment, runs the GPU benchmark first, and opens the acne camera. */
@RunWith(RobolectricTestRunner.class)
public class SkinCareActivityTest {
    /**
     * Kept so that the third test can pause and resume the same activity around delivering the
     * benchmark result.
     */
    private ActivityController<SkinCareActivity> controller;
    private SkinCareActivity activity;

    @Before
    public void startSkinCare() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // What the splash started is cleared so that it cannot be taken as the first intent that
        // skin care started.
        shadowOf(splash).clearNextStartedActivities();
        controller = Robolectric.buildActivity(SkinCareActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void comesUpAndFirstRunsTheGpuBenchmark() {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.cameraLayout) instanceof SkinCareFragment);
        assertEquals(activity.getString(R.string.detect_acne),
                ((TextView) activity.findViewById(R.id.detectAcneText)).getText().toString());
        // With nothing else cleared, the first intent recorded after setup is expected to be the
        // benchmark.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GpuBenchmarkActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void detectAcneButtonOpensTheAcneCamera() {
        // The benchmark intent is taken off so that the next read returns what the click started.
        shadowOf(activity).getNextStartedActivity(); // the GPU benchmark
        activity.findViewById(R.id.dectecAcneBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AcneCamActivity.class.getName(), next.getComponent().getClassName());
        // The back target travels as a Class, so it is read with getSerializableExtra and compared
        // with the class itself.
        assertEquals(SkinCareActivity.class, next.getSerializableExtra(activity.getString(R.string.BACK_TARGET_CLASS)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterTheBenchmarkFinishesComingBackDoesNotRunItAgain() {
        Intent benchmark = shadowOf(activity).getNextStartedActivity();
        // The result is delivered while paused and followed by resume, which matches the order in
        // which a real benchmark activity hands back its result.
        controller.pause();
        shadowOf(activity).receiveResult(benchmark, android.app.Activity.RESULT_OK, null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Null means that resuming with an OK result did not start the benchmark again.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
