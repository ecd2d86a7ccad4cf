/*
 * Builds the notice item click event, storing the item ID as a decimal string under the key
 * "Notice Item ID".
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class NoticeItemClicks extends AnalyticsEvent {

    public NoticeItemClicks(long itemId) {
        super("YMK_Notice_item_Clicks");
        Map<String, String> map = new HashMap<>();
        map.put("Notice Item ID", String.valueOf(itemId));
        setParams(map);
    }
}
