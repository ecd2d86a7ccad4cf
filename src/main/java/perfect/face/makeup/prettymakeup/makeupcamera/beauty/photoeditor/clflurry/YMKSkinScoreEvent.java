package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Skin_Score: the outcome of one skin analysis, sent when its record is saved: the skin age,
 * the total score and the spot, wrinkle, texture and dark circle scores.
 */
public class YMKSkinScoreEvent extends AnalyticsEvent {

    /**
     * All six values are always put as decimal strings. No range is checked, so any int is
     * reported as it is.
     */
    public YMKSkinScoreEvent(int skinAge, int totalScore, int spot, int wrinkle, int texture, int darkCircle) {
        super("YMK_Skin_Score", "1");
        final Map<String, String> map = createParams();
        map.put("skin_age", String.valueOf(skinAge));
        map.put("total_score", String.valueOf(totalScore));
        map.put("spot", String.valueOf(spot));
        map.put("wrinkle", String.valueOf(wrinkle));
        map.put("texture", String.valueOf(texture));
        map.put("dark_circle", String.valueOf(darkCircle));
        setParams(map);
    }
}
