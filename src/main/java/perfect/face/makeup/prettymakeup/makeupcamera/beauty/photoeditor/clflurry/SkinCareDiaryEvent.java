/*
 * Sends what the user did with a skin diary record; operation(...) is the only way to a Builder,
 * and source is optional.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_SkinCare_Diary: what the user does with a skin diary record, and the page it was on.
 */
public class SkinCareDiaryEvent extends AnalyticsEvent {

    public static Builder operation(String operation) {
        return new Builder(operation);
    }

    public static final class Builder {
        private final String operation;
        private String source;

        private Builder(String operation) {
            this.operation = operation;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public void send() {
            new SkinCareDiaryEvent(this).send();
        }
    }

    private SkinCareDiaryEvent(Builder builder) {
        super("YMK_SkinCare_Diary");
        // The static two-argument createParams puts ver 1 and the operation, not the instance one
        // that reads the constructor's version.
        final Map<String, String> map = createParams("1", builder.operation);
        // A null source leaves the key out.
        if (builder.source != null) {
            map.put("source", builder.source);
        }
        setParams(map);
    }
}
