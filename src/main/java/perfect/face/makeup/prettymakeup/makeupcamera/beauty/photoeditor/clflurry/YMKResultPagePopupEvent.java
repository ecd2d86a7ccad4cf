/*
 * Builds the YMK_Resultpage_Popup analytics event through PopupEventBuilder: the operation is
 * required, event_id and card_used are optional chained setters, and submit creates and sends the
 * event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Resultpage_Popup clflurry心跳
 */

public class YMKResultPagePopupEvent extends AnalyticsEvent {
    public enum Operation{
        SHOW("show"),
        CANCEL("cancel"),
        SHARE("share");

        final String name;

        Operation(String name) {
            this.name = name;
        }

        public void fillParams(Map<String,String> params){
            params.put("operation",name);

        }
    }

    public static class PopupEventBuilder{
        Map<String,String> params;

        public PopupEventBuilder(Operation operation) {
            params = new HashMap<>();
            operation.fillParams(params);
        }

        /**
         * Returns the builder so calls can be chained; calling it twice keeps only the last id.
         */
        public PopupEventBuilder setEventId(String eventId){
            params.put("event_id",eventId);

            return this;
        }

        public PopupEventBuilder setCardUsed(String cardUsed){
            params.put("card_used",cardUsed);
            return this;
        }

        public void submit(){
            new  YMKResultPagePopupEvent(this).send();;
        }
    }

    /**
     * Writes ver "5" into the builder's own map before handing that map to setParams, so the
     * builder's map also carries the version after submit.
     */
    private YMKResultPagePopupEvent(PopupEventBuilder builder) {
        super("YMK_Resultpage_Popup");
        builder.params.put("ver","5");
        setParams(builder.params);

    }
}
