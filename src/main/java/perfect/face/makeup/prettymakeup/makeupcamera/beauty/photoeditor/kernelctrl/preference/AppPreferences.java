/*
 * Lazily created singleton over one private SharedPreferences file, which reads and writes boolean
 * flags under keys that the callers supply.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

/**
 * Flags of the app that are read and written by name, such as the first-use hints.
 */
public final class AppPreferences {

    private static final String PREFERENCE_NAME = "AppPreferences";
    private static volatile AppPreferences instance;

    private final SharedPreferences preferences;

    private AppPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Double-checked lazy creation: the volatile field publishes the fully built instance to other
     * threads. The context from AppContext must be available at the first call.
     */
    public static AppPreferences getInstance() {
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) {
                    instance = new AppPreferences(AppContext.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE));
                }
            }
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply() writes to disk in the background, but getBoolean sees the new value at once.
        preferences.edit().putBoolean(key, value).apply();
    }
}
