/*
 * An action job whose onWork calls LocalNotificationServices.update(true) each time the work
 * manager runs it. Enablement and period come from the A/B test config for the LIVE data type. On
 * any Throwable it falls back to enabled and 12 hours. It sends an empty parameter map, and each
 * next run is one period after the previous one, with a 5-minute flex.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.heartbeat;

import com.cyberlink.beautycircle.service.notification.LocalNotificationServices;
import com.pf.heartbeat.PfWorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.abtest.ABTestController;

public final class LiveHeartbeatProvider extends PfWorkManager.ActionWorkProvider {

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
        return new HashMap<>();
    }

    @Override
    public PfWorkManager.Schedule getSchedule() {
        return schedule;
    }

    @Override
    public void onWork() {
        // This is the only work this job does; getParams adds nothing.
        LocalNotificationServices.update(true);
    }

    private static final long interval = TimeUnit.MINUTES.toMillis(5);

    private final PfWorkManager.Schedule schedule = new PfWorkManager.Schedule() {

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.LIVE;
        }

        @Override
        public long getPeriod() {
            try {
                // The period is read from the config on every call, so getNextTime and isExpired
                // follow config changes without rebuilding the schedule.
                return ABTestController.getWorkConfig(getDataType()).period;
            } catch (Throwable th) {
                return TimeUnit.HOURS.toMillis(12);
            }
        }

        @Override
        public long getOffset() {
            return 0;
        }

        @Override
        public long getFlexInterval() {
            return interval;
        }

        @Override
        public long getNextTime(long prevTime) {
            return prevTime + getPeriod();
        }

        @Override
        public boolean isExpired(long time) {
            // Example: with a 12-hour period, a run at 00:00 counts as expired only after 12:00.
            return time + getPeriod() < System.currentTimeMillis();
        }
    };
}
