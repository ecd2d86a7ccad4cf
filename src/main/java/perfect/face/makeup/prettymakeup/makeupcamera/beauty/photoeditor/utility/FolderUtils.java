package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;

/**
 * Folders the app downloads assets into.
 */
public final class FolderUtils {
    private FolderUtils() {
    }

    /**
     * Makes the folder (and its parents) if missing, and marks it with ".nomedia" so that the
     * downloaded images in it do not show in the user's gallery.
     */
    public static void prepareFolder(File folder) {
        if (folder == null) {
            return;
        }
        // An existing directory is kept. mkdirs also fails when a plain file already has the
        // folder's name, and then no marker is tried.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.w("FolderUtils", "cannot create " + folder);
            return;
        }
        final File marker = new File(folder, ".nomedia");
        try {
            // An existing marker is left as it is. A failure to make one is only logged, and the
            // folder can still be used.
            if (!marker.exists() && !marker.createNewFile()) {
                Log.w("FolderUtils", "cannot create " + marker);
            }
        } catch (IOException e) {
            Log.w("FolderUtils", "cannot create " + marker + ": " + e.getMessage());
        }
    }
}
