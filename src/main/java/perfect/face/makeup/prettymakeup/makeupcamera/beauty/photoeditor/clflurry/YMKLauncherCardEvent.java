/*
 * Builds a YMK_Launcher_Card event for SHOW or CLICK, passing a fixed "1" and the operation's
 * string to createParams. The constructor only builds the event and does not send it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

/**
 * YMK_Launcher_Card: the launcher card shown or clicked.
 */
public class YMKLauncherCardEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        CLICK("click");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKLauncherCardEvent(Operation operation) {
        super("YMK_Launcher_Card");
        setParams(createParams("1", operation.name));
    }
}
