/*
 * Builds the skin-care product detail impression event with the name from SkinCareFeatureName, the
 * product GUID and version "1"; featureName must be non-null.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class SkinCareProductDetailView extends AnalyticsEvent {
    public SkinCareProductDetailView(SkinCareFeatureName featureName, String guid) {
        super("YMK_Impression_SkinCare_Product_Detail");
        Map<String, String> map = new HashMap<>();
        map.put("FeatureName", featureName.getName());
        map.put("guid", guid);
        map.put("ver", "1");
        setParams(map);
    }
}
