package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.dau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.DeepLinkActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.SplashActivity;

/** The evening reminder: using the app sets its alarm; when it fires the reminder is posted, and its tap opens its link. */
@RunWith(RobolectricTestRunner.class)
public class DauPromoteServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void theFiredAlarmPostsTheReminderWhoseTapOpensItsLinkUnlessNotificationsAreOff() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Robolectric.buildActivity(LauncherActivity.class).setup().pause().stop();
        fireTheAlarmAndRunItsWork();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.dau_promotion_a), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull("posted on a channel", reminder.getChannelId());
        assertNotNull("a channel of the app", notifications.getNotificationChannel(reminder.getChannelId()));

        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(DeepLinkActivity.class.getName(), tap.getComponent().getClassName());
        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(link).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.parse(DauPromoteUnit.Notification.A.deeplink), next.getData());

        // Notifications turned off in Settings: the next reminder's alarm fires, and none is posted.
        PreferenceHelper.setPushNotificationEnabled(false);
        fireTheAlarmAndRunItsWork();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    /**
     * The alarm set for 18:00 goes off and its broadcast reaches the receiver, which enqueues the service's work; the
     * host then starts the service for the job and hands it the work (the alarm's intent).
     */
    private void fireTheAlarmAndRunItsWork() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        Intent work = shadowOf(alarm.operation).getSavedIntent();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DauPromoteService.class.getName(),
                app.getSystemService(JobScheduler.class).getPendingJob(1004).getService().getClassName());
        Robolectric.buildService(DauPromoteService.class).create().get().onHandleWork(work);
    }
}
