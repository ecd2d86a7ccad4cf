package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

/**
 * Whether the hair dye stays on once its panel is left: set by the hair dye panel on exit, on
 * when the edit state holds a hair dye item.
 */
public final class HairDyeFlags {

    /**
     * volatile so a write is seen by any thread without locking.
     */
    private static volatile boolean enabled;

    private HairDyeFlags() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }
}
