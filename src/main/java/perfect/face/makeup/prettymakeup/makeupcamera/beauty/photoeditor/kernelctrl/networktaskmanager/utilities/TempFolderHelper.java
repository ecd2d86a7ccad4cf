/*
 * Gives the temp folder path, the Globals data folder plus "/temp", which DownloadFolderHelper
 * builds its temporary download paths on.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;

public enum TempFolderHelper {
    ;

    public static String getTempFolder() {
        return getStorageRootFolder() + "/temp";
    }

    /** The temp folder (same as {@link #getTempFolder()}). */
    public static String getPath() {
        return getTempFolder();
    }

    /**
     * Unlike DownloadFolderHelper.getStorageRootFolder, which returns the cache folder, this root
     * is the data folder.
     */
    public static String getStorageRootFolder() {
        if (isExternalStorage()) {
            return Globals.getExternalDataFolder();
        } else {
            return Globals.getDataFolder();
        }
    }

    /**
     * Constant false, so the temp root is always the internal data folder.
     */
    public static boolean isExternalStorage(){
        return false;
    }
}
