/*
 * Logs YMK_1to1_Call_Other_BA_Popup through a Builder. The operation is set when the builder is
 * made, a brand id may be added, and send builds and sends the event. The constructor is private,
 * so the builder is the only way in, and a null brand id leaves brand_id out.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_1to1_Call_Other_BA_Popup: the popup offering a call to another beauty adviser of the brand.
 */
public class YMKOneToOneCallOtherBAPopupEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        CALL_NOW("call_now");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        private final Operation operation;
        private String brandId;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setBrandId(String brandId) {
            this.brandId = brandId;
            return this;
        }

        public void send() {
            new YMKOneToOneCallOtherBAPopupEvent(this).send();
        }
    }

    private YMKOneToOneCallOtherBAPopupEvent(Builder builder) {
        super("YMK_1to1_Call_Other_BA_Popup");
        final Map<String, String> map = createParams("1", builder.operation.name);
        if (builder.brandId != null) {
            map.put("brand_id", builder.brandId);
        }
        setParams(map);
    }
}
