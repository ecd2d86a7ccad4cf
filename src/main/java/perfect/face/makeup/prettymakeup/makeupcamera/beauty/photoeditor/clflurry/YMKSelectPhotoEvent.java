/*
 * Reports the photo picker's camera button and ad impressions. An EventBuilder takes the operation
 * and page, plus an optional ad type, and send builds the event through the private constructor
 * and sends it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Select_Photo: the photo picker's camera button and ads, by page.
 */
public class YMKSelectPhotoEvent extends AnalyticsEvent {

    public enum Operation {
        LIVE_CAM("livecam"),
        AD_SHOW("ad_show");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Page {
        /**
         * NONE means no page: the constructor leaves the page parameter out for it rather than
         * sending its empty name.
         */
        NONE(""),
        SELECT_PHOTO("select_photo"),
        ALBUM("album");

        private final String name;

        Page(String name) {
            this.name = name;
        }
    }

    public static final class EventBuilder {
        private final Operation operation;
        private final Page page;
        private String adType;

        public EventBuilder(Operation operation, Page page) {
            this.operation = operation;
            this.page = page;
        }

        public EventBuilder setAdType(String adType) {
            this.adType = adType;
            return this;
        }

        public void send() {
            new YMKSelectPhotoEvent(this).send();
        }
    }

    private YMKSelectPhotoEvent(EventBuilder builder) {
        super("YMK_Select_Photo");
        final Map<String, String> map = createParams("2", builder.operation.name);
        if (builder.page != Page.NONE) {
            map.put("page", builder.page.name);
        }
        // A null ad type, the default when setAdType is never called, leaves ad_type out of the
        // parameters.
        if (builder.adType != null) {
            map.put("ad_type", builder.adType);
        }
        setParams(map);
    }
}
