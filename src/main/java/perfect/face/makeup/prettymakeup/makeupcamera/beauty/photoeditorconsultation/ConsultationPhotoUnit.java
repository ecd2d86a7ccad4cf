package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.apache.commons.io.FileUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

/**
 * The photos a consultation leaves on the device: the look detail image and the images made for
 * sharing.
 */
final class ConsultationPhotoUnit {

    private ConsultationPhotoUnit() {
    }

    /**
     * Deletes both photo folders on the io scheduler; a missing folder is not an error.
     */
    static Completable deleteFiles() {
        return Completable.fromAction(() -> {
            // The root is read when the Completable runs on io, not when it is created.
            String root = DownloadFolderHelper.getDownloadRootFolder();
            // Failures are swallowed, so the second folder is still tried when the first can't be
            // deleted.
            FileUtils.deleteQuietly(new File(root + "/consultation_look_detail"));
            FileUtils.deleteQuietly(new File(root + "/consultation_share_image"));
        }).subscribeOn(Schedulers.io());
    }
}
