/*
 * Builds the session-source event. addSessionSource fills the map before the version is added, and
 * forceSend returns true.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

public final class SessionSource extends AnalyticsEvent {
    public SessionSource() {
        super("Session_Source");

        final Map<String, String> map = new HashMap<>();
        addSessionSource(map);
        map.put("ver", "1");

        setParams(map);
    }

    @Override
    boolean forceSend() {
        return true;
    }
}
