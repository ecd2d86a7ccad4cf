package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * Events sent from a single call, without a builder.
 */
public final class ClflurryEvents {
    private ClflurryEvents() {
    }

    /** YMK_Brand_Share: the share button of a brand campaign's collage. */
    public static void logBrandShare(String eventId) {
        final Map<String, String> map = new HashMap<>();
        map.put("event_id", eventId);
        map.put("ver", "1");
        final AnalyticsEvent event = new AnalyticsEvent("YMK_Brand_Share");
        // The base event has no version, so "ver" is in the map, which replaces the empty params.
        event.setParams(map);
        event.send();
    }
}
