/*
 * Reports actions on the editing page before saving, such as picking a feature tab, opening help
 * or changing favourites. Source and page type are static state shared by every event built later.
 * The setters record them, reset clears both, and the constructor reads them when the event is
 * created, so they must be set before construction to be included.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Savingpage: what the user does on the editing page before saving, with where the photo came
 * from and which kind of page it is.
 */
public class YMKSavingPageEvent extends AnalyticsEvent {

    public enum Operation {
        MOUTH("mouth"),
        FACE("face"),
        EYE("eye"),
        HAIR("hair"),
        ACCESSORIES("accessories"),
        FINE_TUNE("fine_tune"),
        HELP("help"),
        LONG_PRESS_TO_FAVORITE("long_press_to_favorite"),
        REMOVE_FROM_FAVORITE("remove_from_favorite");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        NATURAL("natural"),
        LIVE_CAM("livecam"),
        HAIR_CAM("haircam");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    public enum PageType {
        MAKEUP("makeup");

        private final String name;

        PageType(String name) {
            this.name = name;
        }
    }

    /**
     * Both are static, so one value serves every instance until it is changed or cleared; null
     * leaves the parameter out.
     */
    private static Source source;
    private static PageType pageType;

    public static void setSource(Source source) {
        YMKSavingPageEvent.source = source;
    }

    public static void setPageType(PageType pageType) {
        YMKSavingPageEvent.pageType = pageType;
    }

    /** A new editing session: source and page type unknown again. */
    public static void reset() {
        // Clearing both values stops an earlier session's source and page type from being attached
        // to the next session's events.
        source = null;
        pageType = null;
    }

    public YMKSavingPageEvent(Operation operation) {
        super("YMK_Savingpage");
        final Map<String, String> map = createParams("8", operation.name);
        if (source != null) {
            map.put("source", source.name);
        }
        if (pageType != null) {
            map.put("page_type", pageType.name);
        }
        setParams(map);
    }
}
