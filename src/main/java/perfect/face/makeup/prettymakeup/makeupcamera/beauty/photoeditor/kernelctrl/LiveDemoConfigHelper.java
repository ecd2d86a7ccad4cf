package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Settings of the live camera demo (for shows and shops), read from its config file: the looks and
 * videos it plays, the zoom, the filter parameters, focus and the frame rate display.
 */
public final class LiveDemoConfigHelper extends BaseConfigHelper<LiveDemoConfigHelper.Config> {

    public static LiveDemoConfigHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    String getConfigFileName() {
        return "live_demo.config";
    }

    @Override
    Class<Config> getConfigClass() {
        return Config.class;
    }

    @Override
    String readDefaultValue(Config key) {
        return key.defaultValue;
    }

    private boolean readBoolean(Config key) {
        // The enum's default string is parsed and handed as the fallback, so an absent or unset
        // key reads as "false".
        return getValue(key, Boolean.parseBoolean(key.defaultValue));
    }

    private String readString(Config key) {
        return getValue(key, key.defaultValue);
    }

    private static List<String> split(String value) {
        // Null or empty gives an empty list; otherwise a new, changeable list, e.g. "a.mp4,b.mp4"
        // gives two paths. String.split drops trailing empty parts, so "a.mp4," gives one.
        return TextUtils.isEmpty(value) ? Collections.<String>emptyList() : new ArrayList<>(Arrays.asList(value.split(",")));
    }

    /** The demo is on. */
    public boolean isEnabled() {
        return readBoolean(Config.ENABLED);
    }

    /** The launcher goes straight to the live camera. */
    public boolean isAutoStart() {
        // This flag, the continuous focus, the fps display and the video mode count only while the
        // demo is on; the looks, zoom and filter params are read regardless.
        return isEnabled() && readBoolean(Config.AUTO_START);
    }

    /** The look ids the demo shows, separated by ','. */
    public String getDemoLooks() {
        return readString(Config.LOOKS);
    }

    public boolean isDemoVideoEnabled() {
        // Video mode needs the demo on and at least one video path.
        return isEnabled() && !getDemoVideos().isEmpty();
    }

    /** The paths of the videos the demo plays in place of the camera. */
    public List<String> getDemoVideos() {
        return split(readString(Config.VIDEOS));
    }

    public int getZoomLevel() {
        // The default "0" is parsed as the int fallback, so zoom 0 when unset.
        return getValue(Config.ZOOM_LEVEL, Integer.parseInt(Config.ZOOM_LEVEL.defaultValue));
    }

    /** The parameters handed to the live filter in the demo. */
    public String getFilterParams() {
        return readString(Config.FILTER_PARAMS);
    }

    public boolean isContinuousFocusEnabled() {
        return isEnabled() && readBoolean(Config.CONTINUOUS_FOCUS);
    }

    public boolean isShowFps() {
        return isEnabled() && readBoolean(Config.SHOW_FPS);
    }

    private static class InstanceHolder {
        private static final LiveDemoConfigHelper INSTANCE = new LiveDemoConfigHelper();
    }

    /**
     * Each key carries its default as a string: booleans as "false", lists and params as "".
     */
    enum Config {
        ENABLED(String.valueOf(false)),
        AUTO_START(String.valueOf(false)),
        LOOKS(""),
        VIDEOS(""),
        ZOOM_LEVEL("0"),
        FILTER_PARAMS(""),
        CONTINUOUS_FOCUS(String.valueOf(false)),
        SHOW_FPS(String.valueOf(false));

        final String defaultValue;

        Config(String defaultValue) {
            this.defaultValue = defaultValue;
        }
    }
}
