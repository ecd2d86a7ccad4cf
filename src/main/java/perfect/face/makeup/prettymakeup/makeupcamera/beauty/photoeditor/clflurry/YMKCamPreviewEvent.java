/*
 * Builds the camera preview event through Builder. newBuilder fixes the operation, the optional
 * setters add the page, capture count and acne flag, and send turns the builder into an event. The
 * constructor passes version "2" and the operation to createParams and adds only the values the
 * caller set.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Cam_Preview: the skin care camera's preview page: shown, left, and the buttons used, with the
 * number of photos taken and whether the acne button was shown.
 */
public class YMKCamPreviewEvent extends AnalyticsEvent {

    public static Builder newBuilder(String operation) {
        return new Builder(operation);
    }

    public static final class Builder {
        private final String operation;
        private String page;
        /**
         * -1 marks the count as unset: any negative value leaves capture_count out, while 0 is
         * sent as "0".
         */
        private int captureCount = -1;
        /**
         * Boxed so that null can mean not set: acne_show is added only after setAcneShown is
         * called, whether with true or false.
         */
        private Boolean acneShown;

        private Builder(String operation) {
            this.operation = operation;
        }

        public Builder setPage(String page) {
            this.page = page;
            return this;
        }

        public Builder setCaptureCount(int captureCount) {
            this.captureCount = captureCount;
            return this;
        }

        public Builder setAcneShown(boolean acneShown) {
            this.acneShown = acneShown;
            return this;
        }

        public void send() {
            new YMKCamPreviewEvent(this).send();
        }
    }

    private YMKCamPreviewEvent(Builder builder) {
        super("YMK_Cam_Preview");
        final Map<String, String> map = createParams("2", builder.operation);
        if (builder.page != null) {
            map.put("page", builder.page);
        }
        if (builder.captureCount >= 0) {
            map.put("capture_count", String.valueOf(builder.captureCount));
        }
        if (builder.acneShown != null) {
            map.put("acne_show", getYesOrNo(builder.acneShown));
        }
        setParams(map);
    }
}
