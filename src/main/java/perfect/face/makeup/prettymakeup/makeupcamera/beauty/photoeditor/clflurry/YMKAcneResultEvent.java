package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Acne_Result: the outcome of one acne scan, sent when its record is saved: the GEA grade and
 * the pimple, blackhead and pigmented mark counts of the left, front and right face.
 */
public class YMKAcneResultEvent extends AnalyticsEvent {

    /**
     * All three sides of the face go in one event. Each count is sent as its decimal string with
     * no range check, so -1 is sent as "-1".
     */
    public YMKAcneResultEvent(int geaGrade,
                              int leftPimple, int leftBlackhead, int leftPigmentedMark,
                              int frontPimple, int frontBlackhead, int frontPigmentedMark,
                              int rightPimple, int rightBlackhead, int rightPigmentedMark) {
        super("YMK_Acne_Result", "1");
        final Map<String, String> map = createParams();
        map.put("gea_grade", String.valueOf(geaGrade));
        map.put("left_pimple", String.valueOf(leftPimple));
        map.put("left_blackhead", String.valueOf(leftBlackhead));
        map.put("left_pigmented_mark", String.valueOf(leftPigmentedMark));
        map.put("front_pimple", String.valueOf(frontPimple));
        map.put("front_blackhead", String.valueOf(frontBlackhead));
        map.put("front_pigmented_mark", String.valueOf(frontPigmentedMark));
        map.put("right_pimple", String.valueOf(rightPimple));
        map.put("right_blackhead", String.valueOf(rightBlackhead));
        map.put("right_pigmented_mark", String.valueOf(rightPigmentedMark));
        setParams(map);
    }
}
