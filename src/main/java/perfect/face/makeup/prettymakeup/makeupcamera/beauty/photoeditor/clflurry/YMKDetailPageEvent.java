/*
 * Logs an operation on the look detail page. PageEventBuilder holds the operation and an optional
 * sku and item id, and send builds the event, which passes version "3" and the operation to
 * createParams and adds the current look id from EventHelper.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_Detail_Page: the look detail page and its product buttons.
 */
public class YMKDetailPageEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        BACK("back"),
        SHARE_LOOK("share_look"),
        PURCHASE_ALL("purchase_all"),
        PURCHASE("purchase"),
        MORE_INFO("more_info"),
        TUTORIAL("tutorial");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class PageEventBuilder {
        private final Operation operation;
        private String skuGuid;
        private String itemId;

        public PageEventBuilder(Operation operation) {
            this.operation = operation;
        }

        public PageEventBuilder setSkuGuid(String skuGuid) {
            this.skuGuid = skuGuid;
            return this;
        }

        public PageEventBuilder setItemId(String itemId) {
            this.itemId = itemId;
            return this;
        }

        public void send() {
            new YMKDetailPageEvent(this).send();
        }
    }

    private YMKDetailPageEvent(PageEventBuilder builder) {
        super("YMK_Detail_Page");
        final Map<String, String> map = createParams("3", builder.operation.name);
        // sku_guid and item_id are added only when their setters received non-null values.
        if (builder.skuGuid != null) {
            map.put("sku_guid", builder.skuGuid);
        }
        if (builder.itemId != null) {
            map.put("item_id", builder.itemId);
        }
        // The look id is not stored in the builder but read from EventHelper when the event is
        // constructed, so it is the look current at send time.
        map.put("look_guid", EventHelper.getLookId());
        setParams(map);
    }
}
