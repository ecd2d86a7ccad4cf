package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.unzipped;

import java.io.File;

/**
 * The folder a downloaded template was unzipped into, with the version of its layout.
 */
public final class UnzippedFolder {

    private final File folder;
    private final int version;

    /**
     * Neither value is checked: the folder need not exist, and the version is stored as given.
     */
    public UnzippedFolder(File folder, int version) {
        this.folder = folder;
        this.version = version;
    }

    public File getFolder() {
        return folder;
    }

    public int getVersion() {
        return version;
    }
}
