/*
 * Sends a quick launch's feature room as an event made only through builder(), whose setters each
 * fill one optional field; send turns them into the parameters.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Quick_Launch_FeatureRoom: a feature room opened by a quick launch, with the feature, the
 * source and the page the launch named.
 */
public class FeatureRoomEvent extends AnalyticsEvent {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String feature;
        private String source;
        private String page;

        private Builder() {
        }

        public Builder setFeature(String feature) {
            this.feature = feature;
            return this;
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setPage(String page) {
            this.page = page;
            return this;
        }

        public void send() {
            new FeatureRoomEvent(this).send();
        }
    }

    private FeatureRoomEvent(Builder builder) {
        // Passing version 1 here makes createParams start the map with ver set to 1.
        super("YMK_Quick_Launch_FeatureRoom", "1");
        final Map<String, String> map = createParams();
        // Fields left null are left out of the event rather than sent empty, so a launch that
        // names no page has no page key.
        if (builder.feature != null) {
            map.put("feature", builder.feature);
        }
        if (builder.source != null) {
            map.put("source", builder.source);
        }
        if (builder.page != null) {
            map.put("page", builder.page);
        }
        setParams(map);
    }
}
