/*
 * Reports the opening tutorial being shown or its get-started button being pressed. The Builder
 * carries the operation and an optional page, and send builds the event and sends it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Opening_Tutorial: the opening tutorial's pages and its get-started button.
 */
public class YMKOpeningTutorialEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        GET_STARTED("get_started");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        private final Operation operation;
        /**
         * -1 means no page was set, so the page parameter is left out unless setPage gives zero or
         * more.
         */
        private int page = -1;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setPage(int page) {
            this.page = page;
            return this;
        }

        public void send() {
            new YMKOpeningTutorialEvent(this).send();
        }
    }

    private YMKOpeningTutorialEvent(Builder builder) {
        super("YMK_Opening_Tutorial");
        final Map<String, String> map = createParams("1", builder.operation.name);
        if (builder.page >= 0) {
            // The page is reported counting from one, so setPage(0) sends page 1 and setPage(2)
            // sends 3.
            map.put("page", String.valueOf(builder.page + 1));
        }
        setParams(map);
    }
}
