/*
 * Builds YMK_1to1_Consultation events through a builder, mixing per-event fields with two statics:
 * source, which only the static send sets, and the public registerPage, which callers set. The
 * static send stores the source and logs an ENTER. Every later event reports that source until the
 * next send, so send must run first for source to appear. Each event always carries register_page,
 * while brand, online and tab appear only when set on the builder.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import java.util.Map;

/**
 * YMK_1to1_Consultation: the one-to-one consultation pages: where they were opened from, the
 * brands shown and called, and the tabs and buttons used.
 */
public class YMKOneToOneConsultationEvent extends AnalyticsEvent {

    public enum Operation {
        SHOW("show"),
        NO_ONLINE_SHOW("no_online_show"),
        RECENT_SHOW("recent_show"),
        BRAND_SHOW("brand_show"),
        CALL_NOW("call_now"),
        REMIND_ME("remind_me"),
        CANCEL_REMINDER("cancel_reminder"),
        SHOP_CART("shop_cart"),
        BALANCE("balance"),
        RATING("rating"),
        BACK("back"),
        ENTER("enter"),
        INTRO_VIDEO("intro_video"),
        EL_WEB_MESSAGE("el_web_message");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        LAUNCHER_TILE("launcher_tile"),
        LIVE_CAM("livecam"),
        ONE_ON_ONE_HISTORY("1on1_history");

        private final String value;

        Source(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Tab {
        CALL("call"),
        RECENT_SHOW("recent_show");

        private final String value;

        Tab(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Whether the user came through the registration page. */
    public enum RegisterPage {
        YES("yes"),
        NO("no");

        private final String value;

        RegisterPage(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Starts as "no". Because it is a plain public string, any value a caller writes is sent as
     * is.
     */
    public static String registerPage = RegisterPage.NO.getValue();
    /**
     * A String rather than a Source, so any string given to send is reported as is. It stays null
     * until the first send; until then register_page still goes out but source does not.
     */
    private static String source;

    /** The consultation is opened from the given source (and brand, if any): kept and logged. */
    public static void send(String source, String brandId) {
        YMKOneToOneConsultationEvent.source = source;
        final YMKOneToOneConsultationEventBuilder builder = new YMKOneToOneConsultationEventBuilder(Operation.ENTER);
        // A null brand id keeps the key out of the ENTER event.
        if (brandId != null) {
            builder.setBrandId(brandId);
        }
        builder.send();
    }

    public static final class YMKOneToOneConsultationEventBuilder {
        private final Operation operation;
        private String brandId;
        /**
         * A boxed Boolean, so that unset (null) can be told apart from false; only a set value
         * adds the online key.
         */
        private Boolean online;
        private String tab;

        public YMKOneToOneConsultationEventBuilder(Operation operation) {
            this.operation = operation;
        }

        public YMKOneToOneConsultationEventBuilder setBrandId(String brandId) {
            this.brandId = brandId;
            return this;
        }

        public YMKOneToOneConsultationEventBuilder setOnline(boolean online) {
            this.online = online;
            return this;
        }

        /**
         * Takes any string; Tab.getValue gives the values the enum defines.
         */
        public YMKOneToOneConsultationEventBuilder setTab(String tab) {
            this.tab = tab;
            return this;
        }

        public void send() {
            new YMKOneToOneConsultationEvent(this).send();
        }
    }

    private YMKOneToOneConsultationEvent(YMKOneToOneConsultationEventBuilder builder) {
        super("YMK_1to1_Consultation");
        final Map<String, String> map = createParams("6", builder.operation.name);
        if (source != null) {
            map.put("source", source);
        }
        map.put("register_page", registerPage);
        if (builder.brandId != null) {
            map.put("brand_id", builder.brandId);
        }
        if (builder.online != null) {
            map.put("online", getYesOrNo(builder.online));
        }
        if (builder.tab != null) {
            map.put("tab", builder.tab);
        }
        setParams(map);
    }
}
