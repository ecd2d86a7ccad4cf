/*
 * Holds static session timestamps that other events read, such as SessionEnd reading getEndTime.
 * It also builds the session-start event, version "5", with session_start set to "yes". Each
 * timestamp keeps the last value passed to its setter and is 0 until one is set.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

public class SessionStart extends AnalyticsEvent {
    /**
     * Stores whatever value the caller passes; nothing here converts units or checks ranges.
     */
    private static long startTime;
    private static long endTime;
    /**
     * Monotonic start of the session (System.nanoTime), 0 while no session is open.
     */
    private static long startNanoTime;

    public static long getStartTime() {
        return startTime;
    }

    public static void setStartTime(long startTime) {
        SessionStart.startTime = startTime;
    }

    public static long getStartNanoTime() {
        return startNanoTime;
    }

    public static void setStartNanoTime(long startNanoTime) {
        SessionStart.startNanoTime = startNanoTime;
    }

    public static void setEndTime(long endTime) {
        SessionStart.endTime = endTime;
    }

    public static long getEndTime() {
        return endTime;
    }

    public SessionStart() {
        super("YMK_Session_Start", "5");
        Map<String, String> map = createParams();
        map.put("session_start", "yes");
        addParams(map);
    }
}
