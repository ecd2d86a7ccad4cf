/*
 * Reports the setting page being shown. A Builder holds the operation, and send creates the event
 * through the private constructor and sends it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

/**
 * YMK_Setting: the setting page shown.
 */
public class YMKSettingEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        private final Operation operation;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public void send() {
            new YMKSettingEvent(this).send();
        }
    }

    private YMKSettingEvent(Builder builder) {
        super("YMK_Setting");
        // The parameters come from the operation's lower-case name, which is always show here.
        setParams(createParams("1", builder.operation.name));
    }
}
