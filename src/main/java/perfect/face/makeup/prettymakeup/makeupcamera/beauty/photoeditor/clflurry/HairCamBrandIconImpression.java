/*
 * Builds the hair-cam brand-icon impression event with the SKU GUID, using "Perfect Style" when it
 * is null, and version "2".
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class HairCamBrandIconImpression extends AnalyticsEvent {
    public HairCamBrandIconImpression(String skuGuid) {
        super("YMK_Impression_HairCam_Brand_Icon");
        Map<String, String> map = new HashMap<>();
        if (skuGuid == null) {
            skuGuid = "Perfect Style";
        }
        map.put("sku_guid", skuGuid);
        map.put("ver", "2");
        setParams(map);
    }
}
