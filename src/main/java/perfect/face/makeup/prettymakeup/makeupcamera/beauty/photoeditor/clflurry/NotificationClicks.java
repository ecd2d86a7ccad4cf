/*
 * Builds the notification click event with version "4". Nid is added only when non-null, while
 * initial_id and Provider are stored even when null. getDefaultParams returns a new empty map on
 * each call.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class NotificationClicks extends AnalyticsEvent {
    public NotificationClicks(String nid, String provider, String initial_id) {
        super("YMK_Notification_Clicks");

        Map<String, String> map = new HashMap<>();
        if (nid != null) {
            map.put("Nid", nid);
        }

        map.put("initial_id", initial_id);
        map.put("Provider", provider);
        map.put("ver", "4");
        setParams(map);
    }

    @Override
    public Map<String, String> getDefaultParams() {
        // This event carries no default parameters.
        return new HashMap<>();
    }
}
