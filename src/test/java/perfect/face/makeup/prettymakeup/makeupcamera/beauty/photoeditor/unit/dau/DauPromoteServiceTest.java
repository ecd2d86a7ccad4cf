/*
 * Drives the app through its splash and launcher screens so that using it schedules the reminder
 * alarm, then repeatedly fires that alarm and plays the host's part by handing the alarm's intent
 * to DauPromoteService. Each fired alarm is expected to post one notification, so the posted list
 * grows by one per step and later steps read its last entry. Tapping a reminder starts its content
 * intent through DeepLinkActivity, and the test checks what the opened screen wears or shows. The
 * final step turns push notifications off and restarts the sequence, then expects the count to
 * stay at three.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.dau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import server.RunningServer;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.Start;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.DeepLinkActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupData;

/** The evening reminders: using the app sets their alarm; when it fires a reminder is posted, and its tap shows what its link names. */
@RunWith(RobolectricTestRunner.class)
public class DauPromoteServiceTest {
    /**
     * The server runs for each test; the third reminder's store screen waits for an item named
     * "Peach glow", which the test expects from it.
     */
    @Rule public RunningServer server = new RunningServer();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow records every notification posted in the test, in posting order, and nothing here
     * removes them, so counts are cumulative.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * Runs after every test, so a look or lipstick the camera wore does not carry over into
     * another test's camera.
     */
    @After
    public void forgetWhatTheCameraWears() {
        LiveMakeupData.clearCurrent();
    }

    @Test
    public void eachFiredAlarmPostsTheNextReminderWhoseTapShowsWhatItNames() throws InterruptedException {
        VideoConsultationUtility.getInstance().release(); // no video consultation left running by an earlier test
        // Opening the splash, then opening and leaving the launcher, is the use expected to
        // schedule the alarm; without it peekNextScheduledAlarm gives no alarm and the first
        // firing fails.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Robolectric.buildActivity(LauncherActivity.class).setup().pause().stop();
        fireTheAlarmAndRunItsWork();
        // Exactly one reminder after the first firing, which is why get(0) below is this reminder.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.dau_promotion_a), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull("posted on a channel", reminder.getChannelId());
        assertNotNull("a channel of the app", notifications.getNotificationChannel(reminder.getChannelId()));

        // Its tap opens the camera on the look that it names, worn.
        assertTrue(tap(reminder) instanceof CameraActivity);
        // Read from the camera manager after the tap, so it checks what the camera put on, not
        // just which screen opened.
        assertEquals("thumb_live_1", MakeupCameraManager.getInstance().getLookGuid());

        // The second: the camera's lipstick in the colour and style that it names.
        fireTheAlarmAndRunItsWork();
        // latest() and not get(1): the list still holds the first reminder, so the newest post is
        // the last entry.
        tap(latest());
        waitUntil(() -> lipstickWorn().get("palette") != null); // the camera's panel wears it from its worker thread
        Map<String, Object> lipstick = lipstickWorn();
        assertEquals("lipstick_palette_01_19", lipstick.get("palette"));
        assertEquals("patten_lipstick_03", lipstick.get("pattern"));

        // The third: the store's natural looks, with the content server's items of that category.
        fireTheAlarmAndRunItsWork();
        Activity store = tap(latest());
        // The store loads its items off the main thread, so this polls the whole window's texts
        // until the item shows or the wait runs out.
        waitUntil(() -> Start.texts(store.getWindow().getDecorView(), new ArrayList<>()).contains("Peach glow"));

        // Notifications turned off in Settings, the reminders started over (as a new version does): the alarm
        // fires, and none is posted.
        PreferenceHelper.setPushNotificationEnabled(false);
        // An index of -1 makes the next reminder the first again; promote then schedules a new
        // alarm, so the firing below has one to peek.
        DauPromoteUnit.saveLastShowIndex(-1);
        DauPromoteUnit.promote("test");
        fireTheAlarmAndRunItsWork();
        // Still three, the count from the earlier steps: the firing ran the service's work, but no
        // fourth reminder was posted.
        assertEquals(3, shadowOf(notifications).getAllNotifications().size());
    }

    /**
     * Builds a fresh LIP_STICK controller each call and loads its settings, so every call sees
     * what the camera wears at that moment; the map holds "palette" and "pattern".
     */
    private static Map<String, Object> lipstickWorn() {
        return new ApplyEffectCtrl().newBuilder(BeautyMode.LIP_STICK).load().build().getSettings();
    }

    /** Lets the app's worker threads finish (real time passes too, as on a busy device) until it is done. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds: each moves the main looper's clock 100 ms and sleeps 20 ms of real
        // time for worker threads, about 10 s of looper time and 2 s of wall time in all.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Checked once more after the loop, so running out of rounds fails the test instead of
        // returning silently.
        assertTrue(done.getAsBoolean());
    }

    /**
     * The newest reminder; an empty list makes get(-1) throw, so call it only after a firing has
     * posted one.
     */
    private Notification latest() {
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        return posted.get(posted.size() - 1);
    }

    /** The user taps the reminder: its link screen opens what the link names, as on a device. */
    private Activity tap(Notification reminder) {
        // Each call pops one recorded start, so the loop empties the record before the tap's
        // intent is started.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the app started before (the launcher, the earlier reminders' screens)
        }
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        // The tap must go through the link screen, not straight to the camera or store.
        assertEquals(DeepLinkActivity.class.getName(), tap.getComponent().getClassName());
        return Start.follow(Start.start(tap));
    }

    /**
     * The alarm set for 18:00 goes off and its broadcast reaches the receiver, which enqueues the service's work; the
     * host then starts the service for the job and hands it the work (the alarm's intent).
     */
    private void fireTheAlarmAndRunItsWork() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Peeks without removing it, so the alarm the app scheduled is the one fired below.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger time read in the default time zone must fall in the 18:00 hour, whatever its
        // minutes.
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        // The intent is taken before firing, because it becomes the work handed to the service at
        // the end.
        Intent work = shadowOf(alarm.operation).getSavedIntent();
        alarms.fireAlarm(alarm);
        // Delivers the broadcast the firing posted, so the receiver has run and enqueued its job
        // before the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DauPromoteService.class.getName(),
                app.getSystemService(JobScheduler.class).getPendingJob(1004).getService().getClassName());
        // A new service instance, created and given the work directly, stands in for the host
        // starting it for the pending job; it is where the reminder gets posted.
        Robolectric.buildService(DauPromoteService.class).create().get().onHandleWork(work);
    }
}
