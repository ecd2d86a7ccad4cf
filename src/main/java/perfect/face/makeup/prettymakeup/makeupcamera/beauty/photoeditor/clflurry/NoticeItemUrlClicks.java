/*
 * Builds the click event for a notice item's URL, using the same "Notice Item ID" key and decimal
 * formatting as the item click event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class NoticeItemUrlClicks extends AnalyticsEvent {

    public NoticeItemUrlClicks(long itemId) {
        super("YMK_Notice_item_url_Clicks");
        Map<String, String> map = new HashMap<>();
        map.put("Notice Item ID", String.valueOf(itemId));
        setParams(map);
    }
}
