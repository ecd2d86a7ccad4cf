/*
 * Sends a YMK_watermark event for a remove or reappear operation, with parameters built by
 * createParams from version 2 and the operation's name. The constructor is private, so callers go
 * through WatermarkRequest, whose send creates and sends a fresh event on each call.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 *  remove or reappear watermark
 */

public class YMKWatermarkEvent extends AnalyticsEvent {
    private YMKWatermarkEvent(final WatermarkRequest request){
        super("YMK_watermark");
        final Map<String, String> params = createParams("2", request.operation.getName());
        setParams(params);
    }

    public enum Operation{
        REMOVE("remove"),
        REAPPEAR("reappear"),
        ;

        Operation(String name){
            this.name = name;
        }

        public String getName() {
            return name;
        }

        final String name;
    }

    public static final class WatermarkRequest{
        public WatermarkRequest(Operation operation){
            this.operation = operation;
        }

        public void send(){
            new YMKWatermarkEvent(this).send();
        }

        private final Operation operation;
    }
}
