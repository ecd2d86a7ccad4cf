/*
 * Logs YMK_Hair_Store at once through the static send. That is the only way to build one, because
 * the constructor is private. The map holds a fixed ver of 1 and the source's string.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

/**
 * YMK_Hair_Store: the Hair store opened, with where it was opened from.
 */
public class YMKHairStoreEvent extends AnalyticsEvent {

    public enum Source {
        FEATURE_ROOM("featureroom");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    private YMKHairStoreEvent(Source source) {
        super("YMK_Hair_Store");
        final java.util.Map<String, String> map = createParams();
        map.put("ver", "1");
        map.put("source", source.name);
        setParams(map);
    }

    public static void send(Source source) {
        new YMKHairStoreEvent(source).send();
    }
}
