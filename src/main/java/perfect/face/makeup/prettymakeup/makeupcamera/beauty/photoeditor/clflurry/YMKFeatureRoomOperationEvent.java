package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_FeatureRoom_Operation: what the user does in a feature room (change tab, adjust intensity,
 * download, ...), with the feature the room was opened for.
 */
public class YMKFeatureRoomOperationEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        CHANGE_TAB("change_tab"),
        INTENSITY("intensity"),
        UNFOLD("unfold"),
        FAVORITE("favorite"),
        FINETUNE("finetune"),
        DOWNLOAD("download");

        /**
         * The logged value. Enum.name() would give the constant's name instead.
         */
        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /** The feature of the room open, set when it is picked in the feature menu. */
    private static String featureName;

    /** A feature room is opened for the given feature: kept for the operations in it and logged. */
    public static void sendFeatureName(String name) {
        // This is set before the SHOW is built, so the SHOW already carries the feature.
        featureName = name;
        new Builder(Operation.SHOW).send();
    }

    /**
     * Until sendFeatureName runs again, operations are logged with no feature key.
     */
    public static void reset() {
        featureName = null;
    }

    public static final class Builder {
        private final Operation operation;
        private String tab;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setTab(String tab) {
            this.tab = tab;
            return this;
        }

        public void send() {
            new YMKFeatureRoomOperationEvent(this).send();
        }
    }

    private YMKFeatureRoomOperationEvent(Builder builder) {
        super("YMK_FeatureRoom_Operation");
        final Map<String, String> map = createParams("3", builder.operation.name);
        // featureName is static, so every operation keeps the last room's feature until reset.
        if (featureName != null) {
            map.put("feature", featureName);
        }
        if (builder.tab != null) {
            map.put("tab", builder.tab);
        }
        setParams(map);
    }
}
