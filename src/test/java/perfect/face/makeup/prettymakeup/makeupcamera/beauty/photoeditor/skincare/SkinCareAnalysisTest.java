/*
 * Runs skin care with a generated picture in front of the camera. A face must be scored and its
 * scores carried into the diary; a picture with no face must keep the circle hint and show no
 * score. The public and package helpers here are shared with the acne and product page tests.
 * openSkinCare fixes the start order, idleUntil is the polling wait, and signIn and signOut set
 * and clear the static account in AccountManager. The @After step clears the camera picture and
 * signs out so that no state passes to the next test.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.makeupcam.camera.FramePicture;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.FacePictures;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.GpuBenchmarkActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;

/** Skin care with a picture in front of the camera: a face is scored and the diary keeps the scores; no face, no score. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinCareAnalysisTest {

    @After
    public void takeThePictureAway() throws Exception {
        System.clearProperty(FramePicture.PROPERTY);
        // Signing out after every test, even one that never signed in, keeps the static account
        // from reaching the next test.
        signOut();
    }

    /** The diary is kept for a signed-in user (the sign-in stand-in signs in whom a caller gives it). */
    public static void signIn() {
        UserInfo user = new UserInfo();
        // The id and name are not read back anywhere in these tests. Only the presence of an
        // account matters, which the diary's hidden register panel shows.
        user.id = 7;
        user.displayName = "Ann";
        // setAccountInfo returns a task, and execute runs it.
        AccountManager.setAccountInfo("token", user, null, false).execute();
    }

    /** The app has no sign-out call: the stand-in's account is cleared for the next test. */
    public static void signOut() throws Exception {
        // Both static fields are nulled through reflection. If either name stops matching a
        // declared field, getDeclaredField throws NoSuchFieldException and every test's @After
        // fails.
        for (String name : new String[] {"accountToken", "accountInfo"}) {
            java.lang.reflect.Field field = AccountManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Skin care comes up on the camera (after the first start's benchmark), which sees the picture. */
    static SkinCareActivity openSkinCare(File picture) {
        // The picture is shown first, so the camera sees it from its first frame. The splash and
        // benchmark then run before skin care, so skin care does not start the benchmark on top of
        // the test.
        FacePictures.showToCamera(picture);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Robolectric.buildActivity(GpuBenchmarkActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        SkinCareActivity activity = Robolectric.buildActivity(SkinCareActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the intents here leaves only those started afterwards, so a caller's first read
        // after a click is the diary.
        shadowOf(activity).clearNextStartedActivities();
        Start.settle(activity);
        return activity;
    }

    /**
     * Runs at most 150 rounds, each advancing the main looper by 100 ms of clock time, which is 15
     * seconds in all. The 10 ms real sleep lets background threads progress between rounds. On
     * timeout it returns without failing, so every caller asserts afterwards.
     */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    @Test
    public void aFaceIsScoredAndTheDiaryKeepsTheDaysScores() throws Exception {
        signIn();
        SkinCareActivity activity = openSkinCare(FacePictures.face("face.jpg", FacePictures.LIGHT_SKIN, 0, 0));
        // The face fits the circle: the scores show, a countdown takes the picture and the result shows.
        idleUntil(() -> activity.findViewById(R.id.detail_image) != null
                && activity.findViewById(R.id.detail_image).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detail_image).getVisibility());
        String total = ((TextView) activity.findViewById(R.id.totalScore)).getText().toString();
        String age = ((TextView) activity.findViewById(R.id.skinAge)).getText().toString();
        // parseInt throws on an empty text, so an unscored view fails here as well as a zero
        // score.
        assertTrue("total " + total, Integer.parseInt(total) > 0);
        assertTrue("age " + age, Integer.parseInt(age) > 0);

        activity.findViewById(R.id.skinDiaryBtn).performClick();
        Intent diary = null;
        // Up to 100 rounds, or 10 seconds of looper time, because the diary is started only after
        // the photos and the record have been written.
        for (int i = 0; i < 100 && diary == null; i++) { // the photos and the record are written first
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            diary = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(SkinCareDailyActivity.class.getName(), diary.getComponent().getClassName());
        SkinCareDailyActivity daily = Robolectric.buildActivity(SkinCareDailyActivity.class, diary).setup().get();
        // One second of looper time lets the diary load the saved record before its views are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // GONE here depends on signIn at the start of the test; SkinCareDailyActivityTest shows
        // the panel visible when nobody is signed in.
        assertEquals(View.GONE, daily.findViewById(R.id.register_panel).getVisibility());
        assertEquals(age, ((TextView) daily.findViewById(R.id.record_skin_age)).getText().toString());
        TextView overall = daily.findViewById(R.id.skinScoreAll).findViewById(R.id.score_value);
        assertTrue(overall.isShown());
        assertEquals(total, overall.getText().toString());
        daily.findViewById(R.id.daily_3M).performClick(); // the last period tab: three months, once they are read
        idleUntil(() -> daily.findViewById(R.id.daily_3M).isSelected());
        assertTrue(daily.findViewById(R.id.daily_3M).isSelected());
    }

    @Test
    public void withNoFaceItKeepsAskingForTheFaceAndScoresNothing() throws Exception {
        SkinCareActivity activity = openSkinCare(FacePictures.noFace("field.jpg"));
        // Fifteen seconds of frames that contain no face leave the hint at its
        // keep-inside-the-circle text.
        idleUntil(() -> false); // fifteen seconds of camera frames
        assertEquals(activity.getString(R.string.skin_care_keep_your_face_inside_the_circle),
                ((TextView) activity.findViewById(R.id.faceCenterWaringText)).getText().toString());
        assertTrue(activity.findViewById(R.id.detail_image).getVisibility() != View.VISIBLE);
        // The total score stays empty, not "0", when nothing was scored.
        assertEquals("", ((TextView) activity.findViewById(R.id.totalScore)).getText().toString());
    }
}
