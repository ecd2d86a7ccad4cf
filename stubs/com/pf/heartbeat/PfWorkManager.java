// Stand-in for the heartbeat/work SDK PfWorkManager (not rebuilt): the periodic heartbeat jobs; nothing is scheduled and nothing is sent.
package com.pf.heartbeat;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.reactivex.Single;

public final class PfWorkManager {
    private static final PfWorkManager INSTANCE = new PfWorkManager();

    public enum DataType {
        NOTIFICATION, CN_NOTIFICATION, FLUSH, LIVE, ONE_ON_ONE_REMIND, LOCATION
    }

    /** When a job runs. */
    public interface Schedule {
        DataType getDataType();

        long getPeriod();

        long getOffset();

        long getFlexInterval();

        long getNextTime(long previousTime);

        boolean isExpired(long time);
    }

    /** A job that sends its parameters. */
    public interface WorkProvider {
        boolean isEnabled();

        Map<String, String> getParams();

        Schedule getSchedule();
    }

    /** A job that runs an action instead of sending parameters. */
    public abstract static class ActionWorkProvider implements WorkProvider {
        protected abstract void onWork();
    }

    private PfWorkManager() {
    }

    public static PfWorkManager getInstance() {
        return INSTANCE;
    }

    /** The offset of a job's first run within its period: here, one whole period. */
    public static long computeOffset(long period) {
        return period;
    }

    /** No job is scheduled, so the list is empty. */
    public Single<List<WorkInfo>> getWorkInfoList() {
        return Single.just(Collections.<WorkInfo>emptyList());
    }
}
