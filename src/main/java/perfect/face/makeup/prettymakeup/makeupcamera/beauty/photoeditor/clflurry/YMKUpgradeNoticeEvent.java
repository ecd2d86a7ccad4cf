/*
 * Sends a YMK_Upgrade_Notice event with ver=1, the page (home or others), the operation (show,
 * upgrade or cancel) and a times string supplied by the caller. Each enum supplies its own
 * parameter key through a static getKey, page or operation, and the constant's value is stored
 * under that key.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class YMKUpgradeNoticeEvent extends AnalyticsEvent {
    public YMKUpgradeNoticeEvent(Page page, Operation operation, String times) {
        super("YMK_Upgrade_Notice");

        final Map<String, String> params = new HashMap<>();
        params.put("ver", "1");
        params.put(Page.getKey(), page.value);
        params.put(Operation.getKey(), operation.getValue());
        params.put("times", times);

        setParams(params);
    }


    public enum Page{
        home("home"),
        others("others");

        private final String value;
        static final String getKey(){return "page";}

        Page(String _value) {
            this.value = _value;
        }
    }

    public enum Operation{
        show("show"),
        upgrade("upgrade"),
        cancel("cancel");

        private final String value;
        String getValue() {
            return value;
        }
        static final String getKey(){return "operation";}

        Operation(String _value) {
            this.value = _value;
        }
    }

}
