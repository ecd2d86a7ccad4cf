/*
 * Tests the shade finder's camera screen. The first test grants camera, storage and location
 * permissions, opens the screen, checks that its GL camera surface is shown, and follows the
 * intent it starts to the GPU benchmark. The benchmark's RESULT_OK and result intent are fed back
 * through receiveResult, after which the screen must still be open with its camera shown. The
 * second shows a light-skinned face picture to the camera, runs the benchmark first, then polls
 * the log tagged UMA for the shade-finder matched event and checks the skin-tone colour it
 * carries. FramePicture.PROPERTY is cleared after each test so a picture shown to the camera does
 * not carry into later tests.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import com.pf.makeupcam.camera.FramePicture;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.FacePictures;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

/** The shade finder's camera screen: its first step is the GPU benchmark; after it the screen stays on its camera. */
@RunWith(RobolectricTestRunner.class)
public class ShadeFinderCameraActivityTest {
    @Test
    public void shadeFinderFirstRunsTheBenchmarkAndThenStaysOnItsCamera() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Robolectric denies permissions by default, so they are granted before the screen is
        // built and checks during its setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadeFinderCameraActivity screen = Robolectric.buildActivity(ShadeFinderCameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.cameraGLSurfaceView).isShown());

        // The first intent the screen starts must be the benchmark.
        Intent benchmark = shadowOf(screen).getNextStartedActivity();
        assertEquals(GpuBenchmarkActivity.class.getName(), benchmark.getComponent().getClassName());
        // The device is in no benchmark list: the benchmark records the stand-in's result and answers RESULT_OK.
        GpuBenchmarkActivity gpu = Robolectric.buildActivity(GpuBenchmarkActivity.class, benchmark).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gpu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gpu).getResultCode());

        // Hands the benchmark's own code and data back as the result for this intent, the way the
        // framework would return it to the screen.
        shadowOf(screen).receiveResult(benchmark, shadowOf(gpu).getResultCode(), shadowOf(gpu).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.cameraGLSurfaceView).isShown());
    }

    @After
    public void takeThePictureAway() {
        System.clearProperty(FramePicture.PROPERTY);
    }

    /**
     * With a face in front of the camera, the shade finder measures its skin tone and matches it against the
     * foundation shades (this host has none to list: the match is told to the analytics with the skin tone).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFacesSkinToneIsMatchedAgainstTheFoundations() throws Exception {
        FacePictures.showToCamera(FacePictures.face("face.jpg", FacePictures.LIGHT_SKIN, 0, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Runs the benchmark before the shade finder opens, so its result is already recorded.
        Robolectric.buildActivity(GpuBenchmarkActivity.class).setup();
        ShadeFinderCameraActivity screen = Robolectric.buildActivity(ShadeFinderCameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Start.settle(screen);
        String matched = null;
        // Up to 100 rounds, each advancing the main looper 100 ms and sleeping 20 ms of real time
        // for off-thread work: at most 10 s of looper time and 2 s of sleeping.
        for (int i = 0; i < 100 && matched == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // Later matching items overwrite matched, so the last such message in the log is the
            // one checked.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UMA")) {
                if (item.msg.contains("YMK_ShadeFinder_Matched")) {
                    matched = item.msg;
                }
            }
        }
        // String.valueOf turns a missing message into "null", so the assertion reports it instead
        // of throwing; the colour code must be six uppercase hex digits.
        java.util.regex.Matcher tone = java.util.regex.Pattern.compile("skintone_color_code=([0-9A-F]{6})").matcher(String.valueOf(matched));
        assertTrue(String.valueOf(matched), tone.find());
        // Reads the code as RGB, e.g. E6BEA0 gives red 230, green 190, blue 160.
        int measured = Integer.parseInt(tone.group(1), 16);
        // Each channel must differ from its target by less than 12, so red must lie between 219
        // and 241.
        assertTrue(tone.group(1), Math.abs(android.graphics.Color.red(measured) - 230) < 12
                && Math.abs(android.graphics.Color.green(measured) - 190) < 12 && Math.abs(android.graphics.Color.blue(measured) - 160) < 12);
    }
}
