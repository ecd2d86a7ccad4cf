/*
 * Records a YMK_Feature_Face_Clicks event whose single parameter, FeatureName, is the given
 * feature's name; like the eye event it sets no ver key.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class FaceClicksEvent extends AnalyticsEvent {
    public FaceClicksEvent(final YMKFeatures.EventFeature feature) {
        super("YMK_Feature_Face_Clicks");
        final Map<String, String> params = new HashMap<>();
        params.put("FeatureName", feature.getFeatureName());
        setParams(params);
    }
}
