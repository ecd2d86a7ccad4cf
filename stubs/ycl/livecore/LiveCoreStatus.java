// Stand-in for the live streaming SDK LiveCoreStatus (not rebuilt): the player and status settings it hands out hold nothing.
package ycl.livecore;

public final class LiveCoreStatus {
    private LiveCoreStatus() {
    }

    public static Object statusConfig() {
        return null;
    }

    public static Object getStatusTexts() {
        return null;
    }
}
