package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import java.io.IOException;
import java.util.Locale;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;

/**
 * The makeup patterns bundled in the app's assets, under "makeup/": a pattern's file is named after
 * its id ("&lt;id&gt;.png"), or "&lt;id&gt;_colored.png" for a model that keeps its own colours.
 */
public final class MakeupAssetUnit {
    private static final String TAG = "MakeupAssetUnit";
    private static final String FOLDER = "makeup";
    private static final String COLORED_SUFFIX = "_colored";

    private MakeupAssetUnit() {
    }

    /** A bundled pattern file. */
    public static final class Asset {
        private final String fileName;
        private final boolean colored;

        Asset(String fileName, boolean colored) {
            this.fileName = fileName;
            this.colored = colored;
        }

        /** The file name inside the makeup asset folder. */
        public String getFileName() {
            return fileName;
        }

        /** Whether the model keeps its own colours (is not tinted by a palette). */
        public boolean isColored() {
            return colored;
        }
    }

    /**
     * The bundled file of the pattern id, or null when the app has none. The feature is only
     * logged: files are named by id alone.
     */
    public static Asset find(String id, BeautyMode beautyMode) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        final String[] names;
        try {
            // The folder is listed on every call; an I/O failure counts as no bundled file.
            names = Globals.getContext().getAssets().list(FOLDER);
        } catch (IOException e) {
            Log.e(TAG, "list " + FOLDER, e);
            return null;
        }
        if (names == null) {
            return null;
        }
        // Case and extension are ignored: id "Ab12" finds "ab12.png" or "AB12_colored.PNG".
        final String plain = id.toLowerCase(Locale.US);
        // The first listed file that matches wins, plain or colored, in the order the asset list
        // gives.
        for (String name : names) {
            final int dot = name.lastIndexOf('.');
            // With no dot, or only a leading one (dot 0), the whole name is the base, so ".png"
            // stays ".png".
            final String base = (dot > 0 ? name.substring(0, dot) : name).toLowerCase(Locale.US);
            if (base.equals(plain)) {
                return new Asset(name, false);
            }
            if (base.equals(plain + COLORED_SUFFIX)) {
                return new Asset(name, true);
            }
        }
        Log.d(TAG, "no bundled pattern " + id + " for " + beautyMode);
        return null;
    }
}
