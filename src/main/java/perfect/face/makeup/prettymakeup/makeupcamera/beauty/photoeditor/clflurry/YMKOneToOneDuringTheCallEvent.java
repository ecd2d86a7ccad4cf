/*
 * Reports a camera switch during a one-to-one call. The event is built in one step from the
 * operation, and the operation's lower-case name goes into the parameters.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

/**
 * YMK_1to1_During_The_Call: what the user does during a one-to-one call.
 */
public class YMKOneToOneDuringTheCallEvent extends AnalyticsEvent {

    public enum Operation {
        SWITCH_CAM("switch_cam");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKOneToOneDuringTheCallEvent(Operation operation) {
        super("YMK_1to1_During_The_Call");
        setParams(createParams("2", operation.name));
    }
}
