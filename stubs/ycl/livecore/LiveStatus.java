// Stand-in for the live streaming SDK LiveStatus (not rebuilt): the player and status settings it hands out hold nothing.
package ycl.livecore;

public final class LiveStatus {
    private LiveStatus() {
    }

    public static Object getStatusConfig() {
        return null;
    }
}
