package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import android.content.Context;
import android.os.Environment;

import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A config file of key-value pairs in the app's config folder, keyed by the names of an enum. Each
 * subclass names its file and the default of each key. Values are read from the file once and kept
 * in memory; every change is written back.
 *
 * @param <E> the enum whose constants are the keys
 */
public abstract class BaseConfigHelper<E extends Enum<E>> {
    static final String TAG = "ConfigHelper";

    private static final String APP_FOLDER = "perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor";

    /** The app's folder on the external storage, with a trailing separator. */
    public static final String rootFolderPath = rootFolder();
    /** The folder of the config files, with a trailing separator. */
    public static final String basePath = rootFolderPath + "config" + File.separator;
    /** The folder of the config files, without a trailing separator. */
    public static final String CONFIG_FOLDER = rootFolderPath + "config";

    private final Properties properties = new Properties();
    private boolean loaded;

    /**
     * Runs during class initialisation, so it must not throw. A failing context lookup is caught
     * and the fixed external path is used instead.
     */
    private static String rootFolder() {
        File dir = null;
        try {
            Context context = AppContext.getContext();
            dir = context.getExternalFilesDir(null);
        } catch (RuntimeException e) {
            // No context yet: the path below is the one the context would give.
        }
        if (dir == null) {
            // Also taken when getExternalFilesDir returns null, which it does while external
            // storage is not mounted.
            dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + APP_FOLDER + "/files");
        }
        // Ends with the separator so that basePath can append "config" directly.
        return dir.getAbsolutePath() + File.separator;
    }

    abstract String getConfigFileName();

    abstract Class<E> getConfigClass();

    abstract String readDefaultValue(E key);

    private File getConfigFile() {
        return new File(basePath, getConfigFileName());
    }

    /**
     * Loads on the first get or set, so a helper costs no file read until it is used.
     */
    private synchronized void ensureLoaded() {
        if (!loaded) {
            reload();
        }
    }

    /** Reads the file again; a missing or unreadable file leaves only the defaults. */
    public synchronized void reload() {
        // Clears first, so keys removed from the file do not linger from an earlier load.
        properties.clear();
        File file = getConfigFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                Log.error(TAG, "cannot read " + file, e);
            }
        }
        // Set even after a read error, so a bad file is not read again on every get. Only reload
        // tries again.
        loaded = true;
    }

    /** Writes the values that are set to the file. */
    public synchronized void save() {
        File file = getConfigFile();
        File dir = file.getParentFile();
        // Creates the config folder on the first save. If that fails, nothing is written and the
        // value stays in memory only.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Log.error(TAG, "cannot create " + dir);
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Properties.store writes every entry after a comment line with the enum's name and a
            // timestamp line.
            properties.store(out, getConfigClass().getSimpleName());
        } catch (IOException e) {
            Log.error(TAG, "cannot write " + file, e);
        }
    }

    /** The config file exists, so its values are in force. */
    public boolean hasConfigFile() {
        return getConfigFile().isFile();
    }

    /** Deletes the file and forgets every value set, so that the defaults apply again. */
    public synchronized void deleteConfigFile() {
        File file = getConfigFile();
        if (file.exists() && !file.delete()) {
            Log.error(TAG, "cannot delete " + file);
        }
        // Marks the helper as loaded, so the next get keeps the empty state rather than reading
        // the file again.
        properties.clear();
        loaded = true;
    }

    protected synchronized String getValue(E key, String defaultValue) {
        ensureLoaded();
        return properties.getProperty(key.name(), defaultValue);
    }

    protected boolean getValue(E key, boolean defaultValue) {
        // The cast picks the String overload. A missing key gives null, so the caller's default
        // applies.
        String value = getValue(key, (String) null);
        // Any text other than "true", ignoring case, reads as false rather than as the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    protected int getValue(E key, int defaultValue) {
        String value = getValue(key, (String) null);
        if (value == null) {
            return defaultValue;
        }
        try {
            // A value such as "abc" or "3000000000" does not parse as an int and yields the
            // default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    protected synchronized void setValue(E key, String value) {
        ensureLoaded();
        if (value == null) {
            // Null removes the key, so getValue falls back to its default again.
            properties.remove(key.name());
        } else {
            properties.setProperty(key.name(), value);
        }
        // Each set writes the whole file, so several sets in a row write it several times.
        save();
    }

    protected void setValue(E key, boolean value) {
        setValue(key, String.valueOf(value));
    }
}
