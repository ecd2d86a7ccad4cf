package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Banner_Click: a brand banner clicked, with the page it was on.
 */
public class BannerClickEvent extends AnalyticsEvent {
    public BannerClickEvent(String bannerId, String page) {
        super("YMK_Banner_Click");
        final Map<String, String> map = new HashMap<>();
        map.put("banner_id", bannerId);
        map.put("page", page);
        // The event has no version, so "ver" goes straight into the map.
        map.put("ver", "1");
        setParams(map);
    }
}
