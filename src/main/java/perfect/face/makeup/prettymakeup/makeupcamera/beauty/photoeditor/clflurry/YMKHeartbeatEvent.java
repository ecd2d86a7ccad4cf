/*
 * Builds YMK_Heartbeat events through a Builder. The operation is fixed when the builder is made,
 * info is optional, and send builds and sends the event in one step. The map always has the
 * operation key, and info is added only when it is non-null.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Heartbeat: sent by consultation mode before each flush of the events, with the store info.
 */
public class YMKHeartbeatEvent extends AnalyticsEvent {

    public enum Operation {
        FLUSH("flush");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        private final Operation operation;
        private String info;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setInfo(String info) {
            this.info = info;
            return this;
        }

        public void send() {
            new YMKHeartbeatEvent(this).send();
        }
    }

    private YMKHeartbeatEvent(Builder builder) {
        super("YMK_Heartbeat", "1");
        final Map<String, String> map = createParams();
        map.put("operation", builder.operation.name);
        // A null info leaves the key out rather than sending an empty value.
        if (builder.info != null) {
            map.put("info", builder.info);
        }
        setParams(map);
    }
}
