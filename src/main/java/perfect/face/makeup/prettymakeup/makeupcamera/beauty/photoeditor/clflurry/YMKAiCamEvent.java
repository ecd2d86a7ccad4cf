package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

/**
 * YMK_AI_Cam: the AI camera shown, a scan that found a product, a poster snapped.
 */
public class YMKAiCamEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        SCAN_SUCCESS("scan_success"),
        SNAP_POSTER("snap_poster");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKAiCamEvent(Operation operation) {
        super("YMK_AI_Cam");
        // operation must not be null, because its name is read here.
        setParams(createParams("1", operation.name));
    }
}
