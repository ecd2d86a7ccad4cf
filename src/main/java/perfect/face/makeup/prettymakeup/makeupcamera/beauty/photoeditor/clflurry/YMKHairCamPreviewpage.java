package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

/**
 * YMK_HairCam_Previewpage: what the user does on the preview page after taking a photo.
 */
public class YMKHairCamPreviewpage extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        SAVE("save"),
        SHARE("share"),
        MAKEUP("makeup"),
        RETAKE("retake");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKHairCamPreviewpage(Operation operation) {
        super("YMK_HairCam_Previewpage");
        // Only the operation value is passed; the page sends no other detail.
        setParams(createParams("2", operation.name));
    }
}
