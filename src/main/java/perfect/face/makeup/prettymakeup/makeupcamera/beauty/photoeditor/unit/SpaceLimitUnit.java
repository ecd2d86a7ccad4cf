/*
 * Answers storage questions in megabytes for the save location stored under PHOTO_SAVE_PATH: the
 * internal data directory by default, or the external storage path when the preference is "SD
 * Card". canSaveFile passes only if that location has more than 50 MB free and at least as many MB
 * as the given file. When the 50 MB check fails it is logged and also shown as a toast.
 * getSpacePerItem splits half of the space above that 50 MB margin evenly across items.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.os.Environment;
import android.text.TextUtils;

import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import java.io.File;
import java.util.Locale;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter;

public final class SpaceLimitUnit {

    /**
     * @param capacityUnit Target capacity unit.
     * @return The space of available.
     */
    public static long getFreeSpace(File dir, CapacityUnit capacityUnit) {
        // Uses getUsableSpace, the bytes this app can write, converted from bytes to the requested
        // unit.
        return capacityUnit.convert(dir.getUsableSpace(), CapacityUnit.BYTES);
    }

    public static boolean hasFreeSpace(long requestSpace, CapacityUnit capacityUnit) {
        return getFreeSpace(Environment.getDataDirectory(), capacityUnit) >= requestSpace;
    }

    public static boolean canSaveFile(String file) {
        // A null or empty path needs 0 MB. Otherwise the file's byte length is converted to MB.
        long need = (TextUtils.isEmpty(file)) ? 0 : CapacityUnit.MBS.convert(new File(file).length(), CapacityUnit.BYTES);
        Exporter.checkSavePath();
        String saveOnPath = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");

        boolean canSave = hasFreeSpaceForVideo();
        if (canSave) {
            // Runs only after the 50 MB floor passes. The free MB must then also be at least the
            // file's size in MB.
            long fileSize = getStorageMB(saveOnPath);
            canSave = fileSize >= need;
        }

        return canSave;
    }

    private static boolean hasFreeSpaceForVideo() {
        String savePath = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");
        if (!TextUtils.isEmpty(savePath)) {
            Log.d("SpaceLimitUnit", "hasFreeSpaceForVideo Check Storage (" + savePath + ")");
        }
        long space = getStorageMB(savePath);
        int limit = 50;

        boolean result = space > limit;
        String testMessage = String.format(
                Locale.US, "hasFreeSpaceForVideo "+"Storage (%s): Request: %,dMB, Available: %,dMB, result: %s",
                savePath, limit, space, result ? "PASS" : "FAIL");

        Log.d("SpaceLimitUnit", testMessage);
        if (!result) {
            ToastUtils.show(testMessage);
        }
        return result;
    }

    private static long getStorageMB(String savePath) {
        long space = 0;
        try {
            // Any value other than "SD Card" uses the data directory. If the SD card path is
            // empty, the result stays at 0.
            switch (savePath) {
                default:
                    space = getFreeSpace(Environment.getDataDirectory(), CapacityUnit.MBS);
                    break;
                case "SD Card":
                    String extDir = Exporter.getExternalStoragePath();
                    if (!TextUtils.isEmpty(extDir)) {
                        space = getFreeSpace(new File(extDir), CapacityUnit.MBS);
                    }
                    break;
            }
        } catch (Throwable e) {
            Log.e("SpaceLimitUnit", "getStorageMB", e);
        }
        return space;
    }

    private static long getSpareSpaceMB() {
        String savePath = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");
        if (!TextUtils.isEmpty(savePath)) {
            Log.d("SpaceLimitUnit", "hasFreeSpaceForVideo Check Storage (" + savePath + ")");
        }
        long space = getStorageMB(savePath);
        int limit = 50;

        // Half of the space above the 50 MB margin. For example, 250 MB free gives (250 - 50) / 2
        // = 100 MB.
        return (space - limit)/2;
    }

    public static long getSpacePerItem(int count, int currentCount) {
        int total = count + currentCount;
        // Converts the spare MB to bytes and divides by the total item count. For example, 100 MB
        // spare over 3 + 1 items gives each a quarter. A total of 0 or less returns 0 instead of
        // dividing by zero.
        return total > 0 ? CapacityUnit.MBS.toBytes(getSpareSpaceMB()) / total : 0;
    }


}
