package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Acne_Diagnostic: what the user does in the acne diagnosis, by operation, with where it was opened from.
 */
public class YMKAcneDiagnosticEvent extends AnalyticsEvent {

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
     * The source and detail stay set for every event built after setSource until it is called
     * again. A null source or detail leaves its key out.
     */
    private static Source source;
    private static String sourceDetail;

    /** Where the page was opened from, and a detail of it when there is one. */
    public static void setSource(Source source, String detail) {
        YMKAcneDiagnosticEvent.source = source;
        sourceDetail = detail;
    }

    public static YMKAcneDiagnosticEvent of(String operation) {
        return new YMKAcneDiagnosticEvent(operation);
    }

    private YMKAcneDiagnosticEvent(String operation) {
        super("YMK_Acne_Diagnostic");
        // Source and detail are read here, when the event is built, so setSource has to come
        // before of().
        final Map<String, String> map = createParams("2", operation);
        if (source != null) {
            map.put("source", source.name);
        }
        if (sourceDetail != null) {
            map.put("source_detail", sourceDetail);
        }
        setParams(map);
    }

    public YMKAcneDiagnosticEvent productId(String productId) {
        params.put("product_id", productId);
        return this;
    }

    public YMKAcneDiagnosticEvent routineId(String routineId) {
        params.put("routine_id", routineId);
        return this;
    }

    /** How long the diagnosis has been open, as the caller measured it. */
    public YMKAcneDiagnosticEvent duration(long elapsed) {
        // The number is sent as given, with no unit conversion here.
        params.put("duration", String.valueOf(elapsed));
        return this;
    }
}
