/*
 * Reports operations on the skin care preview pages. newBuilder takes the operation as a string,
 * page optionally adds the page, and send builds the event and sends it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_SkinCare_Preview: the skin care preview pages, by operation and page.
 */
public class YMKSkinCarePreviewEvent extends AnalyticsEvent {

    public static Builder newBuilder(String operation) {
        return new Builder(operation);
    }

    public static final class Builder {
        private final String operation;
        private String page;

        /**
         * The constructor is private, so newBuilder is the only way to create a Builder.
         */
        private Builder(String operation) {
            this.operation = operation;
        }

        public Builder page(String page) {
            this.page = page;
            return this;
        }

        public void send() {
            new YMKSkinCarePreviewEvent(this).send();
        }
    }

    private YMKSkinCarePreviewEvent(Builder builder) {
        super("YMK_SkinCare_Preview");
        final Map<String, String> map = createParams("1", builder.operation);
        // If page is never called, the page parameter is left out.
        if (builder.page != null) {
            map.put("page", builder.page);
        }
        setParams(map);
    }
}
