/*
 * Sends a YMK_Tab_Launcher event for one of three launcher operations. createParams builds the map
 * from version 3 and the operation's reported name; for example, YMK_CAMERA reports camera.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

public class YMKTabLauncherEvent extends AnalyticsEvent {

    public YMKTabLauncherEvent(YMKTabLauncherEvent.Operation operation){
        super("YMK_Tab_Launcher");
        final Map<String, String> params = createParams("3", operation.getName());
        setParams(params);
    }

    public enum Operation{
        YMK_LAUNCHER_SHOW("ymk_launcher_show"),
        YMK_LAUNCHER("ymk_launcher"),
        YMK_CAMERA("camera"),
        ;

        Operation(String name){
            this.name = name;
        }

        public String getName() {
            return name;
        }

        final String name;
    }
}
