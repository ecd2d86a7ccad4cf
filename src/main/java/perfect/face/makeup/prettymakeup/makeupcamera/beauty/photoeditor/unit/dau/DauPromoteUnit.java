/*
 * Keeps the state and timing for a fixed sequence of promotional notifications, stored through a
 * TagLogger: the index of the last shown entry, the last launch time, and a version code whose
 * change wipes all three. schedule sets a windowed wakeup alarm for 18:00 four days after the last
 * recorded launch, or four days from now if that moment has passed, and moves it one more day if
 * the app's launch time falls on that day. The alarm reaches DauPromoteReceiver, and
 * DauPromoteService then uses up the next entry and calls recordLaunch and schedule again. Taps
 * are reported through handleClick using the entry name stored on the click intent.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.dau;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.google.common.collect.ImmutableSet;
import com.perfectcorp.tracking.PushTracker;
import com.pf.common.AppContext;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.TagLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.AnalyticsEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.NotificationClicks;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKPushNotificationReceivedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VersionUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.app.AppInfo;

public final class DauPromoteUnit {

    private static final TagLogger prefs = new TagLogger("DauPromoteUnit");
    /**
     * Length of the delivery window given to setWindow, so the alarm may fire up to 30 minutes
     * after 18:00.
     */
    private static final long promoteInterval = TimeUnit.MINUTES.toMillis(30);

    public static void schedule(String tag) {
        // Once every entry has been shown there is nothing left to promote, and no alarm is set.
        if (getNextNotification() == null) {
            return;
        }
        Calendar now = Calendar.getInstance();
        Calendar next = getLastLaunchCalendar();
        // Example: a last launch on Monday at 09:15 gives Friday at 18:00; if that is already
        // past, the target is rebuilt from now, so Saturday at 10:00 gives Wednesday at 18:00.
        shiftToEvening(next, 4);
        if (next.compareTo(now) < 0) {
            next = now;
            shiftToEvening(next, 4);
        }
        // If the launch time in PreferenceHelper falls on the target day, the alarm moves to 18:00
        // the next day; this check is made only once.
        if (wasLaunchedOn(next)) {
            shiftToEvening(next, 1);
        }
        formatTime(next);
        scheduleAlarm(next);
    }

    private static void scheduleAlarm(Calendar next) {
        Context context = AppContext.get();
        Intent intent = new Intent(context, DauPromoteReceiver.class)
                .putExtra("INTENT_EXTRA_NOTIFICATION", "DauPromoteUnit");
        // Request code 0 and an identical intent make every call reuse the same PendingIntent, so
        // a new alarm replaces the pending one and at most one promotion alarm exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA);
        setAlarm(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pendingIntent);
    }

    private static void setAlarm(int type, long triggerMs, PendingIntent intent) {
        Log.debugTrace("DauPromoteUnit", "the notification will show at " +
                SimpleDateFormat.getDateTimeInstance().format(new Date(triggerMs)), new NotAnError());
        AlarmManager am = (AlarmManager) AppContext.get().getSystemService(Context.ALARM_SERVICE);
        // From KitKat, set is inexact, so setWindow bounds delivery to between the trigger and 30
        // minutes later; older versions use set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                // A missing AlarmManager makes requireNonNull throw, which is logged like any
                // other failure, and no alarm is set.
                Objects.requireNonNull(am).setWindow(type, triggerMs, promoteInterval, intent);
            } catch (Throwable e) {
                Log.logException("DauPromoteUnit", e);
            }
        } else {
            try {
                Objects.requireNonNull(am).set(type, triggerMs, intent);
            } catch (Throwable e) {
                Log.logException("DauPromoteUnit", e);
            }
        }
    }

    /**
     * @param days after days
     * @param cal e.g. LAST_LAUNCH_TIME date.
     * @return the same calendar, moved forward by the given days and set to 18:00
     */
    private static Calendar shiftToEvening(Calendar cal, int days) {
        // Calendar handles month and year rollover, e.g. January 30 plus 4 days gives February 3.
        cal.add(Calendar.DATE, days);
        cal.set(Calendar.HOUR_OF_DAY, 18);
        // Only minute and second are cleared; milliseconds carry over from the input calendar.
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        return cal;
    }

    @Nullable
    static Notification getNextNotification() {
        // Runs first so that a version change restarts the sequence before the index is read.
        resetIfVersionChanged();
        // With no stored index the default -1 gives entry 0 (A); after C (index 2) next is 3,
        // which equals the entry count, so null is returned.
        int next = prefs.getInt(KEY_LAST_SHOW_INDEX, -1) + 1;
        return next < Notification.values().length ? Notification.values()[next] : null;
    }

    // Clears the stored state whenever the app's major or minor version changes
    private static void resetIfVersionChanged() {
        VersionUtils.Version version = VersionUtils.parseVersion(AppInfo.getVersionName());
        int savedVersionCode = prefs.getInt(KEY_LAST_SHOW_VERSION, -1);
        // E.g. version 5.12.x encodes as 51200, and patch changes leave the code unchanged, so
        // they do not restart the sequence.
        int currentVersionCode = version.major * 10000 + version.minor * 100;
        if (savedVersionCode != currentVersionCode) {
            // Clears the index, the launch time and the version key itself, then writes the new
            // code so the reset happens once per version.
            prefs.removeKeys(clearedKeys);
            prefs.putInt(KEY_LAST_SHOW_VERSION, currentVersionCode);
        }
    }

    /** Restarts the notification sequence when the app's version changed since it was stored. */
    public static void refresh() {
        resetIfVersionChanged();
    }

    /** The app is in use now: records the launch and schedules the next notification from it. */
    public static void promote(String tag) {
        // The launch is recorded first so that schedule counts from this moment.
        recordLaunch();
        schedule(tag);
    }

    static void saveLastShowIndex(int index) {
        prefs.putInt(KEY_LAST_SHOW_INDEX, index);
    }

    public static void handleClick(@Nullable Intent intent) {
        // Intents without a known entry name return early, so valueOf below only ever receives a
        // declared name.
        if (intent == null || !hasNotificationName(intent)) {
            return;
        }
        // The entry's initialId is reported to three trackers in turn.
        Notification notification = Notification.valueOf(intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_NAME"));
        AnalyticsEvent.onPushClicked(notification.initialId);
        PushTracker.onPushClicked(notification.initialId);
        new NotificationClicks(null, YMKPushNotificationReceivedEvent.Provider.APP.getName(), notification.initialId).send();
    }

    static boolean isDauIntent(Intent intent) {
        // Matches only the exact tag that scheduleAlarm puts on the alarm intent.
        return intent.hasExtra("INTENT_EXTRA_NOTIFICATION") &&
                "DauPromoteUnit".equals(intent.getStringExtra("INTENT_EXTRA_NOTIFICATION"));
    }

    private static boolean hasNotificationName(@NonNull Intent intent) {
        String name = intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_NAME");
        return !TextUtils.isEmpty(name) && isNotificationName(name);
    }

    private static boolean isNotificationName(String name) {
        for (Notification notification : Notification.values()) {
            if (notification.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean wasLaunchedOn(Calendar calendar) {
        String latestLaunchTime = PreferenceHelper.getAppLaunchTime();
        if (TextUtils.isEmpty(latestLaunchTime)) {
            return false;
        }
        Calendar last = Calendar.getInstance();
        // The stored value is read as epoch milliseconds.
        last.setTimeInMillis(Long.valueOf(latestLaunchTime));
        return isSameDay(last, calendar);
    }

    /**
     * Compares only year, month and day fields, so any two times on the same calendar date match
     * regardless of hour.
     */
    private static boolean isSameDay(Calendar first, Calendar second) {
        return first != null && second != null && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.MONTH) == second.get(Calendar.MONTH)
                && first.get(Calendar.DAY_OF_MONTH) == second.get(Calendar.DAY_OF_MONTH);
    }

    static void attachNotificationExtras(@NonNull Intent intent, @NonNull Notification notification) {
        // The name is what handleClick reads back, and the data URI is the deep link that
        // DeepLinkActivity receives.
        intent.putExtra("INTENT_EXTRA_NOTIFICATION_NAME", notification.name())
                .setData(Uri.parse(notification.deeplink));
    }

    /**
     * @return the time as "yyyy/MM/dd HH:mm:ss.SSS", or an empty string for null
     */
    private static String formatTime(Calendar cal) {
        return cal != null ?
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", LocaleUtils.getLocale()).format(cal.getTime()) : "";
    }

    public static void recordLaunch() {
        // Stored as a decimal string of epoch milliseconds, which getLastLaunchCalendar parses
        // back.
        saveLaunchTime(String.valueOf(Calendar.getInstance().getTimeInMillis()));
    }

    private static void saveLaunchTime(String time) {
        prefs.putString(KEY_LAST_LAUNCH_TIME, time);
    }

    private static Calendar getLastLaunchCalendar() {
        Calendar cal = Calendar.getInstance();
        try {
            // If nothing numeric is stored, parsing throws, the error is logged, and the calendar
            // stays at the current time, so schedule then aims four days from now.
            cal.setTimeInMillis(Long.valueOf(getLastLaunchTimeRaw()));
        } catch (Exception e) {
            Log.e("DauPromoteUnit", "getLatestLaunchTime() fail, e=" + e);
        }
        return cal;
    }

    private static String getLastLaunchTimeRaw() {
        return prefs.getString(KEY_LAST_LAUNCH_TIME, "");
    }

    private static final String KEY_LAST_LAUNCH_TIME = "KEY_LAST_LAUNCH_TIME";
    private static final String KEY_LAST_SHOW_INDEX = "KEY_LAST_SHOW_INDEX";
    private static final String KEY_LAST_SHOW_VERSION = "KEY_LAST_SHOW_VERSION";
    /**
     * Keys wiped on a version change; the launch time is included so scheduling restarts from the
     * current time or the next recorded launch.
     */
    private static final Set<String> clearedKeys = ImmutableSet.of(
            KEY_LAST_SHOW_INDEX,
            KEY_LAST_LAUNCH_TIME,
            KEY_LAST_SHOW_VERSION
    );

    /**
     * Declaration order is display order, and the ordinal is the index saved after showing, so
     * reordering or inserting entries changes which one comes next for existing installs.
     */
    public enum Notification {
        A("app_1", R.string.dau_promotion_a, "ymk://action/trymakeupcamlooks/?Guid=thumb_live_1"),
        B("app_2", R.string.dau_promotion_b, "ymk://action_makeupcam/lipstick?PaletteGuid=lipstick_palette_01_19&PatternGuid=patten_lipstick_03"),
        C("app_3", R.string.dau_promotion_c, "ymk://extra/NATURAL_LOOKS?categoryId=7420059");

        /**
         * Id reported to analytics when the promotion is picked and when it is tapped.
         */
        public final String initialId;
        /**
         * String resource used as the body text, the expanded text and the ticker.
         */
        public final int contentRes;
        /**
         * URI set as the click intent's data.
         */
        public final String deeplink;

        Notification(String initialId, @StringRes int contentRes, String deeplink) {
            this.initialId = initialId;
            this.contentRes = contentRes;
            this.deeplink = deeplink;
        }
    }
}
