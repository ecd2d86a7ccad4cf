/*
 * Supplies the work manager with a China notification heartbeat job that is always enabled and
 * runs every 12 hours. Its runs fall on window boundaries shifted by an offset from
 * PfWorkManager.computeOffset. Each run's params are a fresh "heartbeat" payload converted to a
 * string map. The same HeartbeatPayload class is built by NotificationReceiver with operation
 * "click" and chained setters to report a tap. Because payload fields are filled at construction,
 * each payload reads the current IDs and push tokens.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.heartbeat;

import com.cyberlink.uma.UMAUniqueID;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;
import com.pf.common.AppContext;
import com.pf.common.annotation.JsonKeep;
import com.pf.common.utility.JsonHelper;
import com.pf.heartbeat.PfWorkManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;

public class CnNotificationHeartbeatProvider implements PfWorkManager.WorkProvider {
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Map<String, String> getParams() {
        return new HeartbeatPayload("heartbeat").toMap();
    }

    @Override
    public PfWorkManager.Schedule getSchedule() {
        return schedule;
    }

    /**
     * 12 hours is 43,200,000 ms.
     */
    private static final long period = TimeUnit.HOURS.toMillis(12);
    /**
     * This 30-minute value (1,800,000 ms) is only the flex interval. The local named alignment
     * inside alignToPeriod is the offset instead.
     */
    private static final long alignment = TimeUnit.MINUTES.toMillis(30);

    private final PfWorkManager.Schedule schedule = new PfWorkManager.Schedule() {

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.CN_NOTIFICATION;
        }

        @Override
        public long getPeriod() {
            return period;
        }

        @Override
        public long getOffset() {
            return PfWorkManager.computeOffset(CnNotificationHeartbeatProvider.period);
        }

        @Override
        public long getFlexInterval() {
            return alignment;
        }

        @Override
        public long getNextTime(long l) {
            // Adding one period to the aligned start gives the next boundary after l. Example in
            // hours with a 12-hour period and a 1-hour offset: l = 15 aligns to 13, so the next
            // time is 25.
            return alignToPeriod(l) + getPeriod();
        }

        @Override
        public boolean isExpired(long l) {
            // A time is expired when it falls before the start of the current window. Example with
            // a 12-hour period and a 1-hour offset: now = 30 aligns to 25, so l = 24 is expired
            // and l = 26 is not.
            return l < alignToPeriod(System.currentTimeMillis());
        }

        // Rounds the time down to the latest period boundary shifted by the offset.
        private long alignToPeriod(long $) {
            final long period = getPeriod();
            final long alignment = getOffset();
            $ += -alignment;
            // Long division truncates toward zero, so this floors only while the shifted time is
            // not negative, which holds for epoch times later than the offset.
            $ /= period;
            $ *= period;
            $ += alignment;
            return $;
        }
    };


    /**
     * SerializedName sets the key Gson writes for a field. Fields without it, such as jPushId,
     * operation, nId, iId, provider and filteredReason, keep their field names as keys.
     */
    @JsonKeep
    public static final class HeartbeatPayload {
        @SerializedName("UMAId") @SuppressWarnings("unused")
        final String uma_id = UMAUniqueID.getId(AppContext.get());
        @SerializedName("ap") @SuppressWarnings("unused")
        final String app = "Face Makeup ";
        @SerializedName("appversion") @SuppressWarnings("unused")
        final String appVersion = Value.getAppVersion();
        @SerializedName("fcm_id") @SuppressWarnings("unused")
        final String fcmId = NotificationHeartbeatProvider.getQuickLaunchValue("FIREBASE");
        final String jPushId = NotificationHeartbeatProvider.getQuickLaunchValue("JPush");
        @SerializedName("sr_no") @SuppressWarnings("unused")
        final String srNo = Value.getHwId(Globals.getInstance());
        private final String operation;
        private String nId;
        private String iId;

        public HeartbeatPayload(String operation) {
            // checkNotNull throws NullPointerException with this message when operation is null.
            // Operation tells "heartbeat" reports apart from "click" reports.
            this.operation = Preconditions.checkNotNull(operation, "operation can't be null");
        }

        private String provider;

        /**
         * Each setter returns this so calls can be chained; a field that is never set stays null.
         */
        public HeartbeatPayload setProvider(String provider) {
            this.provider = provider;
            return this;
        }

        private String filteredReason;

        public HeartbeatPayload setFilteredReason(String filteredReason) {
            this.filteredReason = filteredReason;
            return this;
        }

        public HeartbeatPayload setNId(String nId) {
            this.nId = nId;
            return this;
        }

        public HeartbeatPayload setIId(String iId) {
            this.iId = iId;
            return this;
        }

        public Map<String, String> toMap() {
            return JsonHelper.toMap(this);
        }
    }
}
