/*
 * Builds the after-save event from one picked feature and sends the constant's identifier as
 * declared (for example "Share") as FeatureName, with version "3".
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_AfterSavePhoto: what the user picked after saving a photo.
 */
public class YMKAfterSavePhotoEvent extends AnalyticsEvent {

    public enum FeatureName {
        Share,
        BeautyCircle,
        U,
        ddCropMakeupCollage
    }

    public YMKAfterSavePhotoEvent(FeatureName featureName) {
        super("YMK_AfterSavePhoto");
        final Map<String, String> map = new HashMap<>();
        // name() returns the identifier exactly as spelled, so U and ddCropMakeupCollage go out
        // unchanged; a null feature throws NullPointerException here.
        map.put("FeatureName", featureName.name());
        map.put("ver", "3");
        setParams(map);
    }
}
