// Stand-in for the live streaming SDK LiveCoreConfig (not rebuilt): the player and status settings it hands out hold nothing.
package ycl.livecore;

public final class LiveCoreConfig {
    private LiveCoreConfig() {
    }

    public static Object playerConfig() {
        return null;
    }

    public static Object getPlayerConfig() {
        return null;
    }
}
