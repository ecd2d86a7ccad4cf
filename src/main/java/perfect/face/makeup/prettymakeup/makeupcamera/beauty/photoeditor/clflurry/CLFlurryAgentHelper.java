package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import android.content.Context;

import com.cyberlink.uma.UMA;
import com.pf.common.utility.Log;

import java.util.Map;
import java.util.concurrent.Executors;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Hands the events to the analytics agent and keeps the analytics session: the session starts with
 * the first visible screen and ends when the last one goes away.
 */
public final class CLFlurryAgentHelper {
    private static final String TAG = "CLFlurryAgentHelper";

    /** One thread, so events are built and logged in the order they were sent. */
    public static final Scheduler SCHEDULER = Schedulers.from(Executors.newSingleThreadExecutor());

    private static int sessionCount;
    private static boolean consultationApiKey;

    private CLFlurryAgentHelper() {
    }

    public static synchronized void onStartSession(Context context) {
        // Starts nest; only the first sends SessionStart, with its start and end times both set to
        // the same moment.
        if (sessionCount++ == 0) {
            final long now = System.nanoTime();
            SessionStart.setStartTime(now);
            SessionStart.setEndTime(now);
            new SessionStart().send();
        }
    }

    public static synchronized void onEndSession(Context context) {
        // An unbalanced end is ignored, so the count never goes below zero and the next start
        // still opens a session.
        if (sessionCount <= 0) {
            Log.debug(TAG, "onEndSession without a session");
            return;
        }
        // SessionEnd goes out only when the last open start is ended.
        if (--sessionCount == 0) {
            new SessionEnd().send();
        }
    }

    /**
     * Switches the events to the consultation mode's analytics key; the events queued so far are
     * flushed first, so they stay under the key they were logged with.
     */
    public static synchronized void changeApiKey() {
        UMA.flush();
        // Nothing here clears the flag, so the switch lasts for the rest of the process.
        consultationApiKey = true;
        Log.debug(TAG, "analytics key switched to consultation mode");
    }

    static void logEvent(String name, Map<String, String> params) {
        if (consultationApiKey) {
            // The flag is read when the event is logged, which for scheduled events is on the
            // scheduler thread after send. The map is the fresh one from collectParams, so the
            // event's own params are not changed.
            params.put("api_key_type", "consultation");
        }
        UMA.logEvent(name, params);
    }
}
