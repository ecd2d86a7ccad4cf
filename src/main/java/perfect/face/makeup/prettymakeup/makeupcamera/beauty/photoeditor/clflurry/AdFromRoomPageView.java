/*
 * Builds the page-view event for an ad reached from a room. When key is null or empty the
 * parameter map stays empty; otherwise both identifiers go under names prefixed by key, so key
 * "look" gives "look_sku_guild" and "look_item_guid".
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class AdFromRoomPageView extends AnalyticsEvent {
    public AdFromRoomPageView(String key, String skuGuid, String itemGuid) {
        super("YMK_PageView_AD_From_Room");
        Map<String, String> map = new HashMap<>();
        if (key != null && !key.isEmpty()) {
            map.put(key + "_sku_guild", skuGuid);
            map.put(key + "_item_guid", itemGuid);
        }
        setParams(map);
    }
}
