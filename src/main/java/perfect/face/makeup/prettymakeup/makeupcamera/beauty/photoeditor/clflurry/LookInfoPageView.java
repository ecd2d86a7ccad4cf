/*
 * Builds the look-info page-view event carrying only the look GUID, which is passed through
 * unchanged even when null.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class LookInfoPageView extends AnalyticsEvent {
    public LookInfoPageView(String lookGuid) {
        super("YMK_PageView_LookInfo");

        Map<String, String> map = new HashMap<>();
        map.put("look_guid", lookGuid);
        setParams(map);
    }
}
