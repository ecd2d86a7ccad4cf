package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import android.os.SystemClock;

import java.util.Map;

/**
 * YMK_Ad_Popup: the leave ad popup, from the page it is opened on to how it ends. The time the ad
 * is on screen is summed over each start/stop pair and sent with the END and CANCEL events.
 */
public class YMKAdPopupEvent extends AnalyticsEvent {

    public enum Page {
        LAUNCHER("launcher");

        private final String name;

        Page(String name) {
            this.name = name;
        }
    }

    public enum Operation {
        SHOW("show"),
        END("end"),
        CANCEL("cancel");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private static Page page;
    private static boolean adShown;
    private static boolean adLoaded;
    private static long durationMillis;
    /**
     * -1 means no span is being timed. It lets a second start, or a stop with no start, be
     * ignored.
     */
    private static long startedAt = -1;

    public static void setAdShown(boolean shown) {
        adShown = shown;
    }

    public static void setAdLoaded(boolean loaded) {
        adLoaded = loaded;
    }

    /**
     * Only the time is cleared; adShown and adLoaded keep their values.
     */
    public static void resetDuration() {
        durationMillis = 0;
        startedAt = -1;
    }

    public static void startDuration() {
        if (startedAt < 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
        // Starting the timer also marks the ad as shown.
        adShown = true;
    }

    public static void stopDuration() {
        if (startedAt >= 0) {
            // Adds one start/stop span, e.g. a start at 10,000 ms and a stop at 12,500 ms add
            // 2,500 ms.
            durationMillis += SystemClock.elapsedRealtime() - startedAt;
            startedAt = -1;
        }
    }

    /** The popup is opened on the given page: the page is kept for the events that follow and logged. */
    public static void send(Page page) {
        YMKAdPopupEvent.page = page;
        new YMKAdPopupEvent(null).send();
    }

    public YMKAdPopupEvent(Operation operation) {
        super("YMK_Ad_Popup", "2");
        final Map<String, String> map = createParams();
        if (page != null) {
            map.put("page", page.name);
        }
        if (operation != null) {
            map.put("operation", operation.name);
            // Only END and CANCEL carry the ad state and duration.
            if (operation != Operation.SHOW) {
                map.put("ad_shown", getYesOrNo(adShown));
                map.put("ad_loaded", getYesOrNo(adLoaded));
                // Whole seconds, rounded down: 2,500 ms is sent as 2. A span still running is not
                // counted until stopDuration.
                map.put("duration", String.valueOf(durationMillis / 1000L));
            }
        }
        setParams(map);
    }
}
