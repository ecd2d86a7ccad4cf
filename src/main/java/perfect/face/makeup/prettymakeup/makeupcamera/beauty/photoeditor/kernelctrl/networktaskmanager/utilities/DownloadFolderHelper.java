/*
 * Builds file-system paths for downloaded items, task files and thumbnails, and creates empty
 * local files for downloads to write into. Download paths sit under getDownloadRootFolder() plus
 * "/download", thumbnails under getStorageRootFolder(), and temporary files under
 * TempFolderHelper's temp folder. Because isExternalStorage returns false, these roots always
 * resolve to the Globals data folder and cache folder. Only the create methods touch the disk;
 * every other method just joins strings.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.eventtemplate.TemplateEntry;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.task.CancelToken;

public enum DownloadFolderHelper {
    ;
    public static String getDownloadFolder() {
        return getDownloadRootFolder() + "/download";
    }

    /** The folder an event template's files are downloaded to, named by its GUID. */
    public static String getDownloadFolder(TemplateEntry entry) {
        return getDownloadFolder() + "/" + entry.getGuid();
    }

    /** The folder a makeup item's files are downloaded to, named by its GUID. */
    public static String getDownloadFolder(MakeupItemMetadata metadata) {
        return getDownloadFolder() + "/" + metadata.getGuid();
    }

    /** Same as {@link #getDownloadFolder(MakeupItemMetadata)}. */
    public static String getFolderPath(MakeupItemMetadata metadata) {
        return getDownloadFolder(metadata);
    }

    public static String getInplaceFolder() {
        return getDownloadFolder() + "/inplace";
    }

    public static String getIdSystemDataFolder() {
        return getDownloadFolder() + "/id_system_data";
    }

    public static String getDownloadPath(CancelToken token) {
        // For category c, id i and version v this yields root/download/c/i_v, so each version of
        // an item gets its own folder.
        return getDownloadRootFolder() + "/download/" + token.getCategory() + "/" + token.getId() + "_" + token.getVersion();
    }

    public static String getTaskFilePath(CancelToken cancelToken) {
        // Uses the same prefix as getDownloadPath, then adds "_" and the last segment of the URI
        // path. For example, the URI path /a/b/pic.zip gives root/download/c/i_v_pic.zip. The
        // query string is dropped because only getPath is read.
        return getDownloadRootFolder() + "/download/" + cancelToken.getCategory() + "/" + cancelToken.getId() + "_" + cancelToken.getVersion() + "_" + new File(cancelToken.getUri().getPath()).getName();
    }

    public static String getTempTaskFolder(CancelToken token) {
        // Mirrors getDownloadPath, but places the folder under the temp folder instead of the
        // download root.
        return TempFolderHelper.getTempFolder() + "/download/" + token.getCategory() + "/" + token.getId() + "_" + token.getVersion();
    }

    public static String getLauncherBannerFolder() {
        return getDownloadRootFolder() + "/download/launcher_banner";
    }

    public static String getDownloadRootFolder() {
        // isExternalStorage is constant false, so this always returns the data folder.
        if (isExternalStorage()) {
            return Globals.getExternalDataFolder();
        } else {
            return Globals.getDataFolder();
        }
    }

    /** The root of the downloads (same as {@link #getDownloadRootFolder()}). */
    public static String getRootFolder() {
        return getDownloadRootFolder();
    }

    /**
     * Thumbnails live under the cache folder, not the data folder used by downloads.
     */
    public static String getStorageRootFolder() {
        if (isExternalStorage()) {
            return Globals.getExternalCacheFolder();
        } else {
            return Globals.getCacheFolder();
        }
    }

    public static String getThumbnailPath(YMKNetworkAPI.ThumbnailRequest r) {
        File remoteFile = new File(r.getUri().getPath());
        StringBuilder result = new StringBuilder();
        result
                .append(getStorageRootFolder())
                .append("/")
                .append(r.getType())
                .append("/")
                .append("thumbnail");
        // A non-null key takes precedence over the id as the per-item folder name.
        if (r.getKey() == null) {
            result.append("/").append(r.getId());
        } else {
            result.append("/").append(r.getKey());
        }

        // Prefixing the file name with the hash of the full remote path keeps files with the same
        // name from different remote folders apart. A negative hash gives names such as
        // "-42_x.png". Distinct paths whose hashes are equal still share one local path.
        result.append("/").append(remoteFile.getPath().hashCode()).append("_").append(remoteFile.getName());

        return result.toString();
    }

    public static String getAlternateThumbnailPath(YMKNetworkAPI.AlternateThumbnailRequest r) {
        // Unlike getThumbnailPath, there is no key fallback; the folder is always the category
        // plus the id.
        File remoteFile = new File(r.getUri().getPath());
        return getStorageRootFolder()
                + "/"
                + r.getCategory()
                + "/thumbnail/"
                + r.getId()
                + "/"
                + remoteFile.getPath().hashCode()
                + "_"
                + remoteFile.getName();
    }

    public static File createTempDownloadFile(URI uri) throws IOException {
        File remoteFile = new File(uri.getPath());
        // System.nanoTime gives each call its own subfolder, so two downloads of files with the
        // same name do not land on one file.
        String path = TempFolderHelper.getTempFolder() + "/download/" + System.nanoTime() + "/" + remoteFile.getName();
        File localFile = new File(path);
        // The results of mkdirs and createNewFile are ignored. If the file already exists,
        // createNewFile leaves it as it is, and only an IOException reaches the caller.
        localFile.getParentFile().mkdirs();
        localFile.createNewFile();
        return localFile;
    }

    /**
     * Any Throwable, not only IOException, is swallowed and turned into null.
     */
    public static File createTempDownloadFileOrNull(URI uri) {
        try {
            return createTempDownloadFile(uri);
        } catch (Throwable ignore) {

        }

        return null;
    }

    public static File createDownloadFile(String rootFolder, URI uri) throws IOException {
        File remoteFile = new File(uri.getPath());
        // There is no per-call subfolder here, so two URIs ending in the same file name map to one
        // local file. An existing file is kept as it is, not emptied.
        String path = rootFolder + "/download/" + remoteFile.getName();
        File localFile = new File(path);
        localFile.getParentFile().mkdirs();
        localFile.createNewFile();
        return localFile;
    }

    public static File createDownloadFileOrNull(String rootFolder, URI uri) {
        try {
            return createDownloadFile(rootFolder, uri);
        } catch (Throwable ignore) {

        }

        return null;
    }

    /** Where the skin care camera keeps its captured pictures. */
    public static String getSkinCareFolder() {
        // Unlike the other download folders, this one sits directly under the root, not under
        // "/download".
        return getDownloadRootFolder() + "/skin_care";
    }

    public static String getAcneAnimationFolder() {
        return getDownloadRootFolder() + "/download/acne_animation";
    }

    public static String getTempAcneAnimationFolder() {
        return TempFolderHelper.getTempFolder() + "/download/acne_animation";
    }

    /**
     * Constant false, so both root lookups here always take the internal branch.
     */
    public static boolean isExternalStorage(){
        return false;
    }
}
