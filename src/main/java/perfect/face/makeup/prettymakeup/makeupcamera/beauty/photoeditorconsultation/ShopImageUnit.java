package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.BrandImageDownloader;

/**
 * The shop information image named by the brand setting ("shopInfoURL"), kept on the device.
 */
final class ShopImageUnit {

    /** Local path of the downloaded image; empty until it is downloaded. */
    private static volatile String imagePath = "";

    private ShopImageUnit() {
    }

    /**
     * Pending only while a URL is configured and no stored file exists; a file deleted after
     * download makes it pending again.
     */
    private static boolean isPending() {
        return !TextUtils.isEmpty(ConsultationModeUnit.getSetting().getShopInfoUrl())
                && (TextUtils.isEmpty(imagePath) || !new File(imagePath).exists());
    }

    /** 1 while a shop image is configured and not on the device yet, else 0. */
    static Single<Integer> countDownloads() {
        // fromCallable checks on each subscription, so the count follows downloads made since this
        // Single was built.
        return Single.fromCallable(() -> isPending() ? 1 : 0);
    }

    /** Downloads the image when it is pending; the listener is told once it is stored. */
    static Completable downloadImages(final ConsultationModeUnit.SimpleListener listener) {
        // defer re-checks on each subscription, so subscribing again after a success completes
        // without downloading.
        return Completable.defer(() -> {
            if (!isPending()) {
                return Completable.complete();
            }
            ConsultationModeUnit.log("Test_Log", "start download shop image");
            // Errors are logged and passed on to the subscriber; ignoreElement drops the path once
            // it is stored.
            return BrandImageDownloader.fetchBrandImage(ConsultationModeUnit.getSetting().getShopInfoUrl())
                    .doOnSuccess(path -> {
                        // The path is stored before the listener is told, so a count taken in
                        // onEnter already gives 0.
                        imagePath = path;
                        listener.onEnter();
                    })
                    .doOnError(t -> ConsultationModeUnit.logError("Test_Log", "download shop image failed", t))
                    .ignoreElement();
        }).subscribeOn(Schedulers.io());
    }
}
