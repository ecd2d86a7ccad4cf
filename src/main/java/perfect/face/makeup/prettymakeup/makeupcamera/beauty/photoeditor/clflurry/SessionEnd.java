/*
 * Builds the session-end event, version "5". Its duration is the current System.nanoTime minus
 * SessionStart.getEndTime(), formatted by formatDuration.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

public class SessionEnd extends AnalyticsEvent {
    public SessionEnd() {
        super("YMK_Session_End", "5");
        Map<String, String> map = createParams();
        map.put("session_end", "yes");
        long endTime = System.nanoTime();
        long startTime = SessionStart.getEndTime();
        long nsDuration = endTime - startTime;
        map.put("session_duration", formatDuration(nsDuration));
        addParams(map);
    }
}
