/*
 * Reports actions on the look sharing page. Whether the title was edited is static state, set
 * through setTitleEdited and read by every event built later. The share constructor also adds the
 * chosen category and the tag count.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Share_Looks: the look sharing page: shown, title edited, category picked, shared with its
 * category and number of tags.
 */
public class YMKShareLooksEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        POST_TITLE("post_title"),
        CATEGORY("category"),
        ADD_TAGS("add_tags"),
        SHARE("share");

        private final String value;

        Operation(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Starts false and keeps its last value until setTitleEdited changes it.
     */
    private static boolean titleEdited;

    public static void setTitleEdited(boolean edited) {
        titleEdited = edited;
    }

    public YMKShareLooksEvent(String operation) {
        super("YMK_Share_Looks");
        final Map<String, String> map = createParams("2", operation);
        map.put("title_edited", getYesOrNo(titleEdited));
        setParams(map);
    }

    public YMKShareLooksEvent(String operation, String category, int tagCount) {
        this(operation);
        // These values are added after the single-operation constructor has set the common ones; a
        // tagCount of 3 becomes tag_count 3.
        params.put("category", category);
        params.put("tag_count", String.valueOf(tagCount));
    }
}
