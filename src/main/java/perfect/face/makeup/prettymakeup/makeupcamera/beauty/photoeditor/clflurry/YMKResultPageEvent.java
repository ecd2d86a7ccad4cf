package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Result_Page: the cards of the result page (target action, feature actions, trending) shown
 * or clicked, and the posts in them, with where the photo came from.
 */
public class YMKResultPageEvent extends AnalyticsEvent {

    public enum Operation {
        BC_TARGET_ACTION("bc_target_action"),
        BC_FEATURE_ACTION_1("bc_feature_action_1"),
        BC_FEATURE_ACTION_2("bc_feature_action_2"),
        BC_TRENDING("bc_trending"),
        POST_SHOW("post_show"),
        POST_CLICK("post_click");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        EDIT_PHOTO("edit_photo"),
        LIVE_CAM("livecam"),
        HAIR_CAM("haircam");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    /**
     * Static and shared by every event of this class. It stays set until setSource is called
     * again, and null leaves the source key out.
     */
    private static Source source;

    public static void setSource(Source source) {
        YMKResultPageEvent.source = source;
    }

    /** The card shown. */
    public YMKResultPageEvent(Operation card) {
        this(card, true);
    }

    /** The card shown, or clicked when show is false. */
    public YMKResultPageEvent(Operation card, boolean show) {
        super("YMK_Result_Page");
        final Map<String, String> map = createParams("4", card.name);
        map.put("action", show ? "show" : "click");
        putSource(map);
        setParams(map);
    }

    /** A post of the card shown or clicked. */
    public YMKResultPageEvent(Operation card, Operation postOperation, String postId) {
        super("YMK_Result_Page");
        final Map<String, String> map = createParams("4", card.name);
        map.put("action", postOperation.name);
        if (postId != null) {
            map.put("post_id", postId);
        }
        putSource(map);
        setParams(map);
    }

    private static void putSource(Map<String, String> map) {
        if (source != null) {
            map.put("source", source.name);
        }
    }
}
