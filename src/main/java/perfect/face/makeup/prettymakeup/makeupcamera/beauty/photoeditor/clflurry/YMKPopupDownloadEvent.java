/*
 * Defines the YMK_Popup_Download analytics event, built from one popup Operation whose logged
 * string is passed with version "2" to createParams.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

/**
 * YMK_Popup_Download clflurry心跳
 */

public class YMKPopupDownloadEvent extends AnalyticsEvent {
    public enum Operation {
        SHOW("show"),
        CONNECT_WITH_SOCIAL("connect_with_social"),
        SIGN_UP("sign_up"),
        CANCEL("cancel"),
        /**
         * Logged as "login", without the underscore that the constant name has.
         */
        LOG_IN("login"),
        OTHERS("others");
        private final String name;

        Operation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    public YMKPopupDownloadEvent(Operation operation){
        super("YMK_Popup_Download");
        setParams(createParams("2", operation.getName()));
    }
}
