package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import android.os.SystemClock;

import java.util.Map;

/**
 * YMK_Makeup_StayTime: how long the user stayed in the makeup camera, sent when the camera is left,
 * with the button used to leave it.
 */
public class YMKMakeupStayTimeEvent extends AnalyticsEvent {

    /** The way the user left the makeup camera. */
    public enum Button {
        BACK("back");

        private final String value;

        Button(String value) {
            this.value = value;
        }
    }

    /** When the makeup camera was entered (elapsed realtime in ms), or 0 when unknown. */
    private static volatile long enterTimeMs;

    /** Marks the moment the makeup camera is shown; the stay time is counted from here. */
    public static void markEntered() {
        // This is not cleared after sending, so later events measure from the same entry.
        enterTimeMs = SystemClock.elapsedRealtime();
    }

    public YMKMakeupStayTimeEvent(Button button) {
        super("YMK_Makeup_StayTime");
        final Map<String, String> map = createParams("1", button.value);
        // The value is read once, so the check and the subtraction use the same value even if
        // markEntered runs meanwhile.
        final long enteredAt = enterTimeMs;
        if (enteredAt > 0) {
            // elapsedRealtime does not jump with wall-clock changes. For example, 65,400 ms gives
            // "65".
            final long stayMs = Math.max(0L, SystemClock.elapsedRealtime() - enteredAt);
            map.put("staytime", String.valueOf(stayMs / 1000L));
        }
        setParams(map);
    }
}
