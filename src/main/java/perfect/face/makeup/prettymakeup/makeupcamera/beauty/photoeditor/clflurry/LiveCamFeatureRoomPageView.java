/*
 * Builds the live-cam feature-room page-view event. It takes the name from getLiveCamFeatureName
 * rather than the getFeatureName used by the other feature events, stores it under "feature_name",
 * and adds version "2".
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamFeatureRoomPageView extends AnalyticsEvent {
    public LiveCamFeatureRoomPageView(YMKFeatures.EventFeature eventFeature) {
        super("YMK_LiveCam_PageView_FeatureRoom");
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("feature_name", eventFeature.getLiveCamFeatureName());
        hashMap.put("ver", "2");
        setParams(hashMap);
    }

    /** Sends the page view event; the same as send(). */
    public void log() {
        send();
    }
}
