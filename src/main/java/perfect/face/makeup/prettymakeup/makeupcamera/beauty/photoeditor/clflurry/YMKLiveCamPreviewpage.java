package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

/**
 * YMK_LiveCam_Previewpage: what the user does on the preview page after taking a photo.
 */
public class YMKLiveCamPreviewpage extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        SAVE("save"),
        SHARE("share"),
        MAKEUP("makeup"),
        COLLAGE("collage"),
        RETAKE("retake");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKLiveCamPreviewpage(Operation operation) {
        super("YMK_LiveCam_Previewpage");
        // Only the operation is logged. COLLAGE is the one operation the hair preview page lacks.
        setParams(createParams("3", operation.name));
    }
}
