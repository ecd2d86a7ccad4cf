/*
 * Provides the notification heartbeat job. Each run sends a fresh NotificationPayload flattened by
 * JsonHelper.toMap. Enablement and period come from the A/B test config for NOTIFICATION, falling
 * back to enabled and 12 hours when the config throws. The schedule aligns runs to period
 * boundaries shifted by computeOffset, with a 30-minute flex. The static getQuickLaunchValue
 * helper is shared with CnNotificationHeartbeatProvider to read push tokens.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.heartbeat;

import com.cyberlink.uma.UMAUniqueID;
import com.google.gson.annotations.SerializedName;
import com.pf.common.AppContext;
import com.pf.common.annotation.JsonKeep;
import com.pf.common.utility.JsonHelper;
import com.pf.heartbeat.PfWorkManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.abtest.ABTestController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;

public final class NotificationHeartbeatProvider implements PfWorkManager.WorkProvider {

    @Override
    public boolean isEnabled() {
        try {
            return ABTestController.getWorkConfig(schedule.getDataType()).isEnable;
        } catch (Throwable e) {
            return true;
        }
    }

    @Override
    public Map<String, String> getParams() {
        // A new payload on each call means the tokens and version are read at send time, not
        // cached.
        return JsonHelper.toMap(new NotificationPayload());
    }

    @Override
    public PfWorkManager.Schedule getSchedule() {
        return schedule;
    }

    /**
     * 30 minutes is 1,800,000 ms; it is used only as the flex interval.
     */
    private static final long interval = TimeUnit.MINUTES.toMillis(30);

    private final PfWorkManager.Schedule schedule = new PfWorkManager.Schedule() {

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.NOTIFICATION;
        }

        @Override
        public long getPeriod() {
            try {
                return ABTestController.getWorkConfig(getDataType()).period;
            } catch (Throwable th) {
                return TimeUnit.HOURS.toMillis(12);
            }
        }

        @Override
        public long getOffset() {
            // The offset is computed from the current period, so a config change to the period
            // also moves the offset.
            return PfWorkManager.computeOffset(getPeriod());
        }

        @Override
        public long getFlexInterval() {
            return interval;
        }

        @Override
        public long getNextTime(long l) {
            // Example in hours with a 6-hour period and a 2-hour offset: l = 9 aligns to 8, so the
            // next time is 14.
            return alignToPeriod(l) + getPeriod();
        }

        @Override
        public boolean isExpired(long l) {
            // Expired when l falls before the current window start. Example with a 6-hour period
            // and a 2-hour offset: now = 13 aligns to 8, so l = 7 is expired and l = 10 is not.
            return l < alignToPeriod(System.currentTimeMillis());
        }

        // Rounds the time down to the latest period boundary shifted by the offset.
        private long alignToPeriod(long $) {
            final long period = getPeriod();
            final long alignment = getOffset();
            $ += -alignment;
            // Division truncates toward zero, which floors only while the shifted time is not
            // negative.
            $ /= period;
            $ *= period;
            $ += alignment;
            return $;
        }
    };

    /**
     * Reads the stored push token for the given key, either "FIREBASE" or "JPush" here, and
     * returns null in place of an empty string.
     */
    public static String getQuickLaunchValue(String key) {
        final String mayEmpty = QuickLaunchPreferenceHelper.getPushToken(key);
        return emptyToNull(mayEmpty);
    }

    private static String emptyToNull(String s) {
        // Both null and "" become null, so a missing token is never sent as an empty string.
        return (s == null || s.isEmpty()) ? null : s;
    }

    /**
     * The fields without SerializedName are written under their field names, fcm_id and jpush_id.
     */
    @JsonKeep @SuppressWarnings("unused")
    private static class NotificationPayload {
        @SerializedName("UMAId") @SuppressWarnings("unused")
        final String uma_id;
        @SerializedName("ap") @SuppressWarnings("unused")
        final String app;
        @SerializedName("appversion") @SuppressWarnings("unused")
        final String app_version;
        @SerializedName("model") @SuppressWarnings("unused")
        final String device_model;
        final String fcm_id;
        final String jpush_id;

        private NotificationPayload() {
            this.uma_id = UMAUniqueID.getId(AppContext.get());
            this.app = "Face Makeup ";
            this.app_version = Value.getAppVersion();
            this.device_model = Value.MODEL;
            this.fcm_id = getQuickLaunchValue("FIREBASE");
            this.jpush_id = getQuickLaunchValue("JPush");
        }

        @Override
        public String toString() {
            // Serializes the same fields to a JSON string with the shared Gson instance.
            return JsonHelper.GSON.toJson(this);
        }
    }
}
