/*
 * Builds a YMK_Live_Photo event whose only operation is LiveCam, sent as the string livecam.
 * createParams receives a fixed "1", and the constructor does not send the event.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

/**
 * YMK_Live_Photo: the camera button of the photo picker clicked.
 */
public class YMKLivePhotoEvent extends AnalyticsEvent {

    public enum Operation {
        LiveCam("livecam");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKLivePhotoEvent(Operation operation) {
        super("YMK_Live_Photo");
        setParams(createParams("1", operation.name));
    }
}
