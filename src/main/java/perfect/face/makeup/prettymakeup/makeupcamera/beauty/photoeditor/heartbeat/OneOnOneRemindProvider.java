/*
 * An action job that calls OneOnOneRemindService.remind once per 24-hour window, but only while
 * OneOnOneRemindService.isRemindEnabled() is true. It sends an empty parameter map. Its schedule
 * aligns runs to 24-hour boundaries shifted by PfWorkManager.computeOffset and has no flex
 * interval.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.heartbeat;

import com.pf.heartbeat.PfWorkManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.OneOnOneRemindService;

public class OneOnOneRemindProvider extends PfWorkManager.ActionWorkProvider {

    @Override
    public boolean isEnabled() {
        return OneOnOneRemindService.isRemindEnabled();
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public PfWorkManager.Schedule getSchedule() {
        // A new Schedule is created on every call. It keeps no state, so each instance gives the
        // same results.
        return new PfWorkManager.Schedule() {
            @Override
            public PfWorkManager.DataType getDataType() {
                return PfWorkManager.DataType.ONE_ON_ONE_REMIND;
            }

            @Override
            public long getPeriod() {
                // 24 hours is 86,400,000 ms.
                return TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
            }

            @Override
            public long getOffset() {
                return PfWorkManager.computeOffset(getPeriod());
            }

            @Override
            public long getFlexInterval() {
                // A zero flex interval gives the work manager no slack window around the target
                // time.
                return 0;
            }

            @Override
            public long getNextTime(long l) {
                // Example in hours with a 24-hour period and a 3-hour offset: l = 30 aligns to 27,
                // so the next time is 51.
                return alignToPeriod(l) + getPeriod();
            }

            @Override
            public boolean isExpired(long l) {
                // Example with the same numbers: now = 30 aligns to 27, so a last run at l = 20 is
                // expired and one at l = 28 is not.
                return l < alignToPeriod(System.currentTimeMillis());
            }

            // Rounds the time down to the latest period boundary shifted by the offset.
            private long alignToPeriod(long $) {
                final long period = getPeriod();
                final long alignment = getOffset();
                $ += -alignment;
                $ /= period;
                $ *= period;
                $ += alignment;
                return $;
            }
        };
    }

    @Override
    protected void onWork() {
        OneOnOneRemindService.remind();
    }
}
