/*
 * Registers a flush job with the work manager that sends an empty parameter map. Enablement and
 * period come from the A/B test work config for the FLUSH data type. If reading the config throws,
 * the job falls back to enabled and 12 hours. Runs are spaced one period after the previous run,
 * not aligned to boundaries, with a 5-minute flex interval.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.heartbeat;

import com.pf.heartbeat.PfWorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.abtest.ABTestController;

public class FlushHeartbeatProvider implements PfWorkManager.WorkProvider {

    @Override
    public boolean isEnabled() {
        try {
            return ABTestController.getWorkConfig(schedule.getDataType()).isEnable;
        } catch (Throwable e) {
            // Any Throwable, including an Error, leaves the job enabled.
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

    private static final long interval = TimeUnit.MINUTES.toMillis(5);

    private final PfWorkManager.Schedule schedule = new PfWorkManager.Schedule() {

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.FLUSH;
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
            return 0;
        }

        @Override
        public long getFlexInterval() {
            return interval;
        }

        @Override
        public long getNextTime(long prevTime) {
            // Example: a previous run at 08:00 with a 12-hour period gives a next run at 20:00.
            return prevTime + getPeriod();
        }

        @Override
        public boolean isExpired(long time) {
            // Expired once more than one full period has passed since the given time.
            return time + getPeriod() < System.currentTimeMillis();
        }
    };
}
