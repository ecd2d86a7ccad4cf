/*
 * Builds the makeup-tips category click event, reporting the numeric category ID as a decimal
 * string, so 42 becomes "42".
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class MakeupTipsCategoryClicks extends AnalyticsEvent {

    public MakeupTipsCategoryClicks(long categoryId) {
        super("YMK_MakeupTipsCategory_Clicks");
        Map<String, String> map = new HashMap<>();
        map.put("CategoryID", String.valueOf(categoryId));
        setParams(map);
    }
}
