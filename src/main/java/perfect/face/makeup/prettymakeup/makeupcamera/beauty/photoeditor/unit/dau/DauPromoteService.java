/*
 * Handles the alarm work queued by DauPromoteReceiver by picking the next promotion in sequence,
 * saving it as shown, and posting a notification whose tap opens DeepLinkActivity with that
 * promotion's deep link. The "received" analytics event is sent whenever a promotion is picked,
 * carrying the reason it was filtered, while the notification itself is posted only when nothing
 * filters it. Afterwards the launch time is stamped as now and the next alarm is scheduled, so the
 * chain keeps running until every promotion has been used.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.dau;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.PfSafeJobIntentService;
import android.util.Log;

import com.pf.common.AppContext;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKPushNotificationReceivedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.push.PushIdGenerator;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.push.PushListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.DeepLinkActivity;

public class DauPromoteService extends PfSafeJobIntentService {

    @Override protected void onHandleWork(Intent intent) {
        Log.d("DauPromoteService", "DauPromoteService::onHandleWork in");
        final Context ctx = Globals.getInstance().getApplicationContext();
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            Log.d("DauPromoteService", "DauPromoteService::onHandleWork failed since NotificationManager is null");
            return;
        }
        // Only alarms tagged by DauPromoteUnit are handled; any other intent routed here is
        // ignored and nothing is rescheduled.
        if (!DauPromoteUnit.isDauIntent(intent)) {
            return;
        }
        DauPromoteUnit.Notification notification = DauPromoteUnit.getNextNotification();
        if (notification == null) {
            Log.d("DauPromoteService", "DauPromoteService::onHandleWork in");
            return;
        }
        // The index is saved before posting, so a filtered promotion is still used up and the
        // sequence moves on; e.g. after A (index 0) the next pick is B.
        DauPromoteUnit.saveLastShowIndex(notification.ordinal());
        // Copying the alarm's extras carries its tag onto the click intent, alongside the name and
        // deep-link data added next.
        Intent clickIntent = new Intent(ctx, DeepLinkActivity.class).putExtras(intent);
        DauPromoteUnit.attachNotificationExtras(clickIntent, notification);
        PendingIntent clickPending = PendingIntent.getActivity(ctx, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String description = ctx.getString(notification.contentRes);
        final PushListener.FilteredReason filteredReason = getFilteredReason();
        new YMKPushNotificationReceivedEvent(null, YMKPushNotificationReceivedEvent.Provider.APP, notification.initialId, filteredReason.getValue()).send();
        // Only the NONE reason posts a notification; brand mode or disabled notifications skip
        // posting but still advance and reschedule below.
        if (filteredReason == PushListener.FilteredReason.NONE) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                    .setSmallIcon(R.mipmap.ic_stat_notification)
                    .setAutoCancel(true)
                    .setLights(0xE63082, 1 * 1000, 1 * 1000)
                    .setContentTitle(ctx.getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                    .setContentText(description)
                    .setContentIntent(clickPending)
                    .setTicker(description);
            // Notification channels exist only from Android O; if AppContext has none, the builder
            // is left without a channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = AppContext.getNotificationChannel();
                if (channel != null) {
                    builder.setChannelId(channel.getId());
                }
            }
            // A fresh id from PushIdGenerator is used for each post, so each notification is
            // posted under its own id.
            manager.notify(PushIdGenerator.nextId(), builder.build());
        }
        // Stamping the launch time as now makes schedule aim for 18:00 four days after this run.
        DauPromoteUnit.recordLaunch();
        DauPromoteUnit.schedule("DauPromoteService");
    }

    /**
     * Brand (consultation) mode is checked before the user's notification setting, so only the
     * first matching reason is reported.
     */
    private static PushListener.FilteredReason getFilteredReason() {
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            return PushListener.FilteredReason.IN_BRAND_MODE;
        }
        if (!PreferenceHelper.isNotificationEnabled()) {
            return PushListener.FilteredReason.NOTIFICATION_OFF;
        }
        return PushListener.FilteredReason.NONE;
    }
}
