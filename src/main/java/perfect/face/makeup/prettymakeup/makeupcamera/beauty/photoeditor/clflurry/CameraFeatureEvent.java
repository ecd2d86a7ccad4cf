package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_HairCam_Feature: the sku picked in the hair camera. A null sku is the app's own style.
 */
public class CameraFeatureEvent extends AnalyticsEvent {
    public CameraFeatureEvent(String skuGuid) {
        super("YMK_HairCam_Feature");
        final Map<String, String> map = new HashMap<>();
        // A null sku is reported as "Perfect Style".
        map.put("sku_guid", skuGuid != null ? skuGuid : "Perfect Style");
        map.put("ver", "2");
        setParams(map);
    }
}
