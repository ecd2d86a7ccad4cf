/*
 * Keeps the hair-dye edit history as files. Mask files saved from the edit document go in a
 * hairDyeMask folder and JPEG thumbnails in a hairDyeThumb folder, both under the app data folder.
 * All state is static: an undo stack and a redo stack of path strings, held in native StringVector
 * objects and shared by every caller. createMask writes a new mask and returns its path, which
 * callers record with resetUndo or pushRedo; trimHistory and clearAll later delete the files those
 * paths name. Thumbnails are looked up by mask path and dye mode, and a path is returned only when
 * the file exists.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.StringVector;
import com.cyberlink.youcammakeup.jniproxy.UIHairDyeMode;
import com.pf.common.utility.BitmapUtils;
import com.pf.common.utility.StreamUtils;

import java.io.File;
import java.util.UUID;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;

public class HairDyeCache {
    /**
     * After resetUndo this holds exactly that one path, which peekUndo reads at index 0; clearAll
     * empties it.
     */
    private static StringVector undoStack = new StringVector();
    /**
     * Paths appended in order by pushRedo; peekRedo and trimHistory treat the last entry as the
     * current state. The field is not final because trimHistory can put a new vector in its place.
     */
    private static StringVector redoStack = new StringVector();

    private static final String maskDir = Globals.getDataFolder() + "/hairDyeMask";
    private static final String thumbDir = Globals.getDataFolder() + "/hairDyeThumb";

    static {
        // Runs once when the class is loaded, so both folders exist before the first write; the
        // results of mkdirs are ignored.
        createDirectories();
    }

    private static void createDirectories() {
        new File(maskDir).mkdirs();
        new File(thumbDir).mkdirs();
    }

    private static boolean isUndoEmpty() {
        return undoStack.isEmpty();
    }

    private static boolean isRedoEmpty() {
        return redoStack.isEmpty();
    }

    static String peekUndo() {
        return isUndoEmpty() ? "" : undoStack.get(0);
    }

    static String peekRedo() {
        // The last pushed path, at index size()-1, with the size cast to int for get; an empty
        // stack gives the empty string, not null.
        return isRedoEmpty() ? "" : redoStack.get((int) (redoStack.size() - 1));
    }

    private static String newMaskPath() {
        // A random UUID gives each mask its own file name, with no extension, so repeated saves do
        // not overwrite one another.
        return maskDir + "/" + UUID.randomUUID();
    }

    static String createMask(EditDocument doc) {
        // The folder is recreated here because clearAll deletes it, and only the static block or
        // resetStorage recreate it otherwise.
        if (!(new File(maskDir).exists())) {
            createDirectories();
        }

        String path = newMaskPath();
        // Nothing checks that the native write succeeded; the path is returned for the caller to
        // record with resetUndo or pushRedo.
        doc.getNativeDocument().saveMask(path);
        return path;
    }

    static void resetUndo(String path) {
        // Earlier undo paths are dropped without deleting their files.
        undoStack.clear();
        undoStack.add(path);
    }

    static void pushRedo(String path) {
        redoStack.add(path);
    }

    static void saveThumb(String maskPath, UIHairDyeMode mode, Bitmap bmp) {
        String path = thumbPath(maskPath, mode);

        if (!(new File(thumbDir).exists())) {
            createDirectories();
        }

        try {
        BitmapUtils.save(bmp, Bitmap.CompressFormat.JPEG, path);
        } catch (java.io.IOException e) {
            // A thumbnail that cannot be written is only missing; the mask itself is kept.
            com.pf.common.utility.Log.e("HairDyeCache", "saveThumb " + path, e);
        }
    }

    private static String thumbPath(String maskPath, UIHairDyeMode mode) {
        // The mask path or name is appended as given, then an underscore and the enum constant
        // name; for example, mask name 336699 with mode NONE gives thumbDir/336699_NONE.
        return thumbDir + "/" + maskPath + "_" + mode.name();
    }

    public static String getThumbPath(String maskPath, UIHairDyeMode mode) {
        if (maskPath.isEmpty()) {
            return null;
        }

        // A null result means either an empty mask path or a thumbnail that saveThumb has not yet
        // written.
        if (thumbExists(maskPath, mode)) {
            return thumbPath(maskPath, mode);
        } else {
            return null;
        }
    }

    /** The same, with the mode given by its name (a texture name); an unknown name is {@link UIHairDyeMode#NONE}. */
    public static String getThumbPath(String maskPath, String modeName) {
        // Starts from NONE, so a null or unmatched name still resolves. The loop does not stop at
        // a match, so if several names match case-insensitively, the last one wins.
        UIHairDyeMode mode = UIHairDyeMode.NONE;
        for (UIHairDyeMode m : UIHairDyeMode.values()) {
            if (m.name().equalsIgnoreCase(modeName)) {
                mode = m;
            }
        }
        return getThumbPath(maskPath, mode);
    }

    /**
     * The thumbnail of a hair color with the texture (mode) name: the color's value, as six hex
     * digits, names its mask.
     */
    public static String getThumbPath(int colorValue, String modeName) {
        // Only the low 24 bits are kept, as six lower-case hex digits padded with zeros:
        // 0xFF336699 gives 336699, and 0xFF gives 0000ff.
        return getThumbPath(String.format("%06x", colorValue & 0xffffff), modeName);
    }

    static boolean thumbExists(String maskPath, UIHairDyeMode mode) {
        return new File(thumbPath(maskPath, mode)).exists();
    }

    /**
     * Only redo files are deleted; the undo stack and thumbnail files are left as they are.
     */
    public static void trimHistory(boolean exceptCurrent) {
        final String current;
        if (exceptCurrent) {
            // The last entry of the redo stack is the current state
            current = peekRedo();
            // Delete every redo entry except the current state
            StringVector toDelete = new StringVector();
            // The bound size()-1 skips the last entry, and on an empty stack it is -1, so nothing
            // is deleted. Example: redo [a, b, c] deletes a and b and keeps c.
            for (int i = 0; i < (redoStack.size() - 1); i++) {
                toDelete.add(redoStack.get(i));
            }
            deleteFiles(toDelete);
            toDelete.clear();
        } else {
            // Deletes the file of every redo path, the current one included.
            deleteFiles(redoStack);
            current = null;
        }

        // Clear the stack and keep only the current state
        redoStack.clear();
        // Re-added only when a current path existed; on an empty stack peekRedo gave the empty
        // string, so the stack stays empty.
        if (!TextUtils.isEmpty(current) && exceptCurrent) {
            redoStack = new StringVector();
            redoStack.add(current);
        }
    }

    public static void resetStorage() {
        // The folders are recreated after clearing, so later writes find them without the checks
        // in createMask or saveThumb.
        clearAll();
        createDirectories();
    }

    public static void clearAll() {
        // Delete mask files
        StreamUtils.delete(new File(maskDir));

        // Only the mask folder is deleted and thumbnails stay. The stacks are emptied without
        // deleting each path, since paths from createMask lie in the deleted folder.
        undoStack.clear();
        redoStack.clear();
    }

    private static void deleteFiles(StringVector paths) {
        // A null list and null entries are skipped.
        if (paths != null) {
            for (int i = 0; i < paths.size(); i++) {
                if (paths.get(i) != null) {
                    StreamUtils.delete(new File(paths.get(i)));
                }
            }
        }
    }
}
