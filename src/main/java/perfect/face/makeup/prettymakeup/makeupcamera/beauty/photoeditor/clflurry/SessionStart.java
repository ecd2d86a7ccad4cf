package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

public class SessionStart extends AnalyticsEvent {
    /**
     * Session timestamps are shared across the whole process and are not synchronized. SessionEnd
     * reads endTime as its reference point.
     */
    private static long startTime;
    private static long endTime;

    public static long getStartTime() {
        return startTime;
    }

    public static void setStartTime(long startTime) {
        SessionStart.startTime = startTime;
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
