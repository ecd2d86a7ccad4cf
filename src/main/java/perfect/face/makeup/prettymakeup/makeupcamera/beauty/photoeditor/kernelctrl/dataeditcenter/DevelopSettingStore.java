package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter;

import java.util.HashMap;
import java.util.Map;

/**
 * The develop settings of the images being edited, by image id.
 */
public final class DevelopSettingStore {

    private static final DevelopSettingStore INSTANCE = new DevelopSettingStore();

    /**
     * A plain HashMap. Every access goes through a synchronized method.
     */
    private final Map<Long, DevelopSetting> settings = new HashMap<>();

    private DevelopSettingStore() {
    }

    public static DevelopSettingStore getInstance() {
        return INSTANCE;
    }

    /**
     * The image's setting. When it has none, create gives a new one made from the default setting
     * (and kept), else null.
     */
    public synchronized DevelopSetting getSetting(long imageId, boolean create) {
        DevelopSetting setting = settings.get(imageId);
        // With create false, a missing id gives null and nothing is stored.
        if (setting == null && create) {
            // Each image gets its own copy, so its edits never reach the shared default or other
            // images.
            setting = new DevelopSetting(DevelopSetting.getInstance());
            settings.put(imageId, setting);
        }
        return setting;
    }
}
