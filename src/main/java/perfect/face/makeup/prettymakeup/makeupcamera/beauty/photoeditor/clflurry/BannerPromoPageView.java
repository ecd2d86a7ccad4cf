/*
 * Builds the banner promotion page-view event from three caller strings, each under its own fixed
 * parameter name; null values go into the HashMap as they are.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class BannerPromoPageView extends AnalyticsEvent {
    public BannerPromoPageView(String type, String skuGuid, String skuItemGuid) {
        super("BannerPromoPageView");
        Map<String, String> map = new HashMap<>();
        map.put("type", type);
        map.put("skuGUID", skuGuid);
        map.put("skuItemGUID", skuItemGuid);

        setParams(map);
    }
}
