package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.apache.commons.io.FileUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

/**
 * Keeps the consultation's downloaded video files in their own folder, so they go with the brand.
 */
final class ConsultationVideoUnit {

    private ConsultationVideoUnit() {
    }

    private static File getFolder() {
        // The folder sits inside the shared download folder, so deleting it leaves the other
        // downloads in place.
        return new File(DownloadFolderHelper.getDownloadFolder(), "consultation_video");
    }

    /**
     * Deletes the folder on the io scheduler; a missing folder is not an error.
     */
    static Completable deleteFiles() {
        // deleteQuietly does not throw, so this completes even when the folder is missing or a
        // file can't be removed.
        return Completable.fromAction(() -> FileUtils.deleteQuietly(getFolder())).subscribeOn(Schedulers.io());
    }
}
