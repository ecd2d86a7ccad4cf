/*
 * Logs that the FacePaint store was opened. The static send builds the private event for a source
 * and sends it, so callers never hold the event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

/**
 * YMK_FacePaint_Store: the FacePaint store opened, with where it was opened from.
 */
public class YMKFacePaintStoreEvent extends AnalyticsEvent {

    public enum Source {
        FEATURE_ROOM("featureroom");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    private YMKFacePaintStoreEvent(Source source) {
        super("YMK_FacePaint_Store");
        final java.util.Map<String, String> map = createParams();
        // ver is put directly after the argument-less createParams, followed by the source string,
        // such as "featureroom".
        map.put("ver", "1");
        map.put("source", source.name);
        setParams(map);
    }

    public static void send(Source source) {
        new YMKFacePaintStoreEvent(source).send();
    }
}
