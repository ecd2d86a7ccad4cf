/*
 * Builds YMK_Launcher_Banner events from a Builder that collects an operation, banner id, ad text,
 * status and pager position, then builds and sends the event. Callers read and write a static
 * shown flag through isShown and setShown; the event itself never reads it. Each optional key is
 * written only when its field holds a usable value.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;

/**
 * YMK_Launcher_Banner: a launcher banner shown, clicked or slid to.
 */
public class YMKLauncherBannerEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        CLICK("click"),
        SLIP("slip");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    /** What the banner plays; NOT_LIVE banners report no status. */
    public enum BannerStatus {
        IMAGE("image"),
        VIDEO("video"),
        NOT_LIVE("");

        private final String name;

        BannerStatus(String name) {
            this.name = name;
        }
    }

    /** Whether the banner pager was visible at the last check, so a SHOW is logged once per appearance. */
    private static boolean shown;

    public static boolean isShown() {
        return shown;
    }

    public static void setShown(boolean shown) {
        YMKLauncherBannerEvent.shown = shown;
    }

    public static final class Builder {
        private final Operation operation;
        private String bannerId;
        private String adText;
        private BannerStatus status;
        /**
         * -1 marks "no position"; any value below 0 leaves the position key out.
         */
        private int position = -1;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setBannerId(String bannerId) {
            this.bannerId = bannerId;
            return this;
        }

        public Builder setAdText(String adText) {
            this.adText = adText;
            return this;
        }

        public Builder setStatus(BannerStatus status) {
            this.status = status;
            return this;
        }

        /** Takes the banner's id, when none was set, and its place in the pager. */
        public Builder setBanner(LauncherBannerRequest.Banner banner) {
            if (banner != null) {
                // An id already set through setBannerId is kept here. Calling setBannerId after
                // setBanner, however, replaces the banner's id.
                if (bannerId == null) {
                    bannerId = banner.getBannerId();
                }
                position = banner.getPosition();
            }
            return this;
        }

        public void send() {
            new YMKLauncherBannerEvent(this).send();
        }
    }

    private YMKLauncherBannerEvent(Builder builder) {
        super("YMK_Launcher_Banner", "4");
        final Map<String, String> map = createParams();
        map.put("operation", builder.operation.name);
        if (builder.bannerId != null) {
            map.put("banner_id", builder.bannerId);
        }
        if (builder.adText != null) {
            map.put("ad_text", builder.adText);
        }
        // The check against NOT_LIVE is what keeps its empty string out of the map.
        if (builder.status != null && builder.status != BannerStatus.NOT_LIVE) {
            map.put("status", builder.status.name);
        }
        if (builder.position >= 0) {
            // Stored positions start at 0 and are sent starting at 1: a banner at 0 is sent as 1,
            // and one at 2 is sent as 3.
            map.put("position", String.valueOf(builder.position + 1));
        }
        setParams(map);
    }
}
