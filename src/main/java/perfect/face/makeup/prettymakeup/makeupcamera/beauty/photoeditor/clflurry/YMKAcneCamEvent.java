package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Acne_Cam: what the user does in the acne camera, by operation, with where it was opened from.
 */
public class YMKAcneCamEvent extends AnalyticsEvent {

    public enum Source {
        SKINCARE_PREVIEW("skincare_preview"),
        SKIN_DIARY_BUTTON("skin_diary_button"),
        SKIN_DIARY_RING("skin_diary_ring");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    /**
     * Static, so the source and detail go with every later event until setSource is called again;
     * null clears them.
     */
    private static Source source;
    private static String sourceDetail;

    /** Where the page was opened from, and a detail of it when there is one. */
    public static void setSource(Source source, String detail) {
        YMKAcneCamEvent.source = source;
        sourceDetail = detail;
    }

    public static YMKAcneCamEvent of(String operation) {
        return new YMKAcneCamEvent(operation);
    }

    private YMKAcneCamEvent(String operation) {
        super("YMK_Acne_Cam");
        // Puts "ver" "2" and the operation.
        final Map<String, String> map = createParams("2", operation);
        if (source != null) {
            map.put("source", source.name);
        }
        if (sourceDetail != null) {
            map.put("source_detail", sourceDetail);
        }
        // Read when the event is built, so it reflects the last setInCamera call, "no" if there
        // was none.
        map.put("in_camera", getYesOrNo(inCamera));
        setParams(map);
    }

    private static boolean inCamera;

    /** Whether the camera is showing (rather than the result). */
    public static void setInCamera(boolean inCamera) {
        YMKAcneCamEvent.inCamera = inCamera;
    }
}
