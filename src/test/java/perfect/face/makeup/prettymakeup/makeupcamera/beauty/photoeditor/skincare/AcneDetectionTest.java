/*
 * Drives the acne camera through three shots of a generated face with six spots, turned 0, -50 and
 * 50, and expects a pimple score of 6. Each picture is made current through
 * FacePictures.showToCamera. After each one, SkinCareAnalysisTest.idleUntil advances the main
 * looper until the expected hint or dialog appears. The two private helpers look for a label
 * inside the latest shown dialog and tap it. An @After step clears FramePicture.PROPERTY so that
 * no later test sees these pictures.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.pf.makeupcam.camera.FramePicture;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.FacePictures;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.GpuBenchmarkActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;

/** The acne camera: the front shot, the head turned left, then right; the spots on the face are counted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AcneDetectionTest {

    @After
    public void takeThePictureAway() {
        // This runs even when the test fails, so a failed run cannot leave a face in front of the
        // next test's camera.
        System.clearProperty(FramePicture.PROPERTY);
    }

    @Test
    public void threeShotsOfTheTurningHeadAndTheSpotsAreCounted() throws Exception {
        // The last argument, 6, is the count the final assertion reads back. The middle number
        // differs only between the front, left and right shots.
        File front = FacePictures.face("front.jpg", FacePictures.LIGHT_SKIN, 0, 6);
        File left = FacePictures.face("left.jpg", FacePictures.LIGHT_SKIN, -50, 6);
        File right = FacePictures.face("right.jpg", FacePictures.LIGHT_SKIN, 50, 6);
        // The front shot is shown before any activity starts, so the camera's first frames already
        // contain it.
        FacePictures.showToCamera(front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The benchmark is set up here beforehand; SkinCareActivityTest shows skin care starting
        // it first when it has not yet run.
        Robolectric.buildActivity(GpuBenchmarkActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcneCamActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.BACK_TARGET_CLASS), SkinCareActivity.class);
        AcneCamActivity activity = Robolectric.buildActivity(AcneCamActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Start.settle(activity);
        TextView hint = activity.findViewById(R.id.faceCenterWaringText);

        // The front shot; the app asks once for the sound, then to turn left.
        SkinCareAnalysisTest.idleUntil(() -> dialogSays(activity.getString(R.string.open_sound_warning_message)));
        tapInDialog(activity.getString(R.string.dialog_Ok));
        assertEquals(activity.getString(R.string.turn_left_and_hold_still), hint.getText().toString());
        FacePictures.showToCamera(left);
        // contentEquals compares against the CharSequence that getText returns without converting
        // it to a String. The wait ends as soon as the hint switches to the right-turn message.
        SkinCareAnalysisTest.idleUntil(() -> activity.getString(R.string.turn_right_and_hold_still).contentEquals(hint.getText()));
        assertEquals(activity.getString(R.string.turn_right_and_hold_still), hint.getText().toString());
        FacePictures.showToCamera(right);
        // The third shot starts the analysis, with the survey beside it.
        SkinCareAnalysisTest.idleUntil(() -> dialogSays(activity.getString(R.string.survey_question1)));
        tapInDialog(activity.getString(R.string.btn_no));
        // With a condition that is never true, idleUntil runs all 150 rounds, which gives 15
        // seconds of looper time for the analysis to finish before the score is read.
        SkinCareAnalysisTest.idleUntil(() -> false);

        View pimples = activity.findViewById(R.id.skin_care_pimple);
        // The expected "6" matches the spot count given to all three pictures.
        assertEquals("6", ((TextView) pimples.findViewById(R.id.score_value)).getText().toString());
    }

    /**
     * False when there is no dialog, when it is not showing, or when no view under its decor view
     * carries the text.
     */
    private static boolean dialogSays(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && Start.find(d.getWindow().getDecorView(), text) != null;
    }

    /**
     * The label is used as the assertion message, so a missing button reports which text was
     * sought; the looper is then idled so the click's work has run.
     */
    private static void tapInDialog(String text) {
        View v = Start.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
