package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

/**
 * The brand's product category list. Fetching it once while the consultation content is
 * downloaded leaves it in the network cache for the camera panels.
 */
final class CategoryUnit {

    private CategoryUnit() {
    }

    /** One list to fetch while the network is up; nothing to fetch without it. */
    static Single<Integer> countDownloads() {
        // Network availability is checked when the Single runs, not when it is built.
        return Single.fromCallable(() -> YMKNetworkAPI.isNetworkAvailable() ? 1 : 0);
    }

    /** Fetches the category list; the listener is told once it arrived. */
    static Completable downloadCategories(final ConsultationModeUnit.SimpleListener listener) {
        ConsultationModeUnit.log("Test_Log", "start download categories");
        // The response itself is dropped. The listener is told once, on success only, and errors
        // are logged and still passed on.
        return new NetworkApi.FetchAllTask().fetch()
                .doOnSuccess(response -> listener.onEnter())
                .doOnError(t -> ConsultationModeUnit.logError("Test_Log", "download categories failed", t))
                .ignoreElement()
                .subscribeOn(Schedulers.io());
    }
}
