/*
 * Reports where a photo was shared to, along with the page it came from. That page is static state
 * set by setSource and read when each event is built.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Share_To: where a photo was shared to, and the page it was shared from.
 */
public class YMKShareToEvent extends AnalyticsEvent {

    public enum Operation {
        SHARE("share");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        LIVE_CAM_PREVIEW("livecam_preview"),
        HAIR_CAM_PREVIEW("haircam_preview"),
        BEFORE_AFTER("before_after");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    /**
     * Shared by all later events until changed; null leaves source out of the parameters.
     */
    private static Source source;

    public static void setSource(Source source) {
        YMKShareToEvent.source = source;
    }

    public YMKShareToEvent(Operation operation, String target) {
        super("YMK_Share_To");
        final Map<String, String> map = createParams("3", operation.name);
        // share_to is always set, unlike source, which is optional.
        map.put("share_to", target);
        if (source != null) {
            map.put("source", source.name);
        }
        setParams(map);
    }
}
