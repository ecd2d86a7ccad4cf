// Stand-in for the live streaming SDK LiveCore (not rebuilt): the player and status settings it hands out hold nothing.
package ycl.livecore;

public final class LiveCore {
    private LiveCore() {
    }

    public static Object getPlayerConfig() {
        return null;
    }
}
