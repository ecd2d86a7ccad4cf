/*
 * Builds the cloud album folder path as a plain string, always the Globals data folder plus
 * "/cloud_album"; getPath and getCloudAlbumFolder return the same value.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;

public enum CloudAlbumFolderHelper {
    /**
     * An enum with no constants cannot be instantiated, so it serves only as a holder for static
     * path methods.
     */
    ;

    public static String getRootFolder() {
        return Globals.getDataFolder();
    }

    public static String getCloudAlbumFolder(){
        return getRootFolder() + "/cloud_album";
    }

    /** The cloud album folder (same as {@link #getCloudAlbumFolder()}). */
    public static String getPath() {
        return getCloudAlbumFolder();
    }

}
