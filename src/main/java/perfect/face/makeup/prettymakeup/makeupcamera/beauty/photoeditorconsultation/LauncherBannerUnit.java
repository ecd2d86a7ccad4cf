/*
 * Downloads, deletes and counts launcher banners for the brand in the consultation setting.
 * downloadBanners adapts the callback-driven LauncherBannerRequest to a Completable: the request's
 * callback completes a serialized PublishSubject or fails it with an error, and the returned
 * Completable follows that subject. Both the download and the delete fail with a RuntimeException
 * at call time when the brand id is empty.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;

public final class LauncherBannerUnit {
    public static Completable downloadBanners(final ConsultationModeUnit.ActionCallback downloadCallback) {
        ConsultationModeUnit.log("Test_Log", "start download banner");
        if (TextUtils.isEmpty(ConsultationModeUnit.getSetting().getBrandId())) {
            ConsultationModeUnit.log("Test_Log", "download banner error, brand id is empty");
            return Completable.error(new RuntimeException("downloadLauncherBanners brand id should not be empty"));
        }

        // toSerialized lets the request callbacks signal the subject from any thread without
        // overlapping calls.
        io.reactivex.subjects.Subject datasourceSubject = PublishSubject.create().toSerialized();
        // The request is sent now, when the method is called, not when the Completable is
        // subscribed.
        LauncherBannerRequest.fetchBanners(null, new BannerRequestCallback(datasourceSubject, downloadCallback),
                LauncherBannerRequest.CacheCallback.NO_OP);
        // The subject carries no items; the Completable finishes when onSuccess completes the
        // subject and fails with the error passed to onError.
        return Completable.fromObservable(datasourceSubject)
                .doOnComplete(downloadCallback::onEnter)
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable ex) throws Exception {
                        logBannerFailed(ex);
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        logBannerFinished();
                    }
                });
    }

    private static void logBannerFailed(Throwable ex) throws Exception {
        ConsultationModeUnit.logWithError("Test_Log", "download banner failed", ex);
    }

    private static void logBannerFinished() throws Exception {
        ConsultationModeUnit.log("Test_Log", "download banner finish");
    }

    public static Completable deleteBanners() {
        if (TextUtils.isEmpty(ConsultationModeUnit.getSetting().getBrandId())) {
            return Completable.error(new RuntimeException("deleteBanners brand id should not be empty"));
        }

        // The brand id check runs at call time, while the caches are cleared only on subscription.
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                LauncherBannerRequest.clearBannerCaches();
            }
        });
    }

    static Single<Integer> countBanners() {
        // The count query runs on the io scheduler once subscribed.
        return LauncherBannerRequest.queryDownloadCount().subscribeOn(Schedulers.io());
    }

    /**
     * Maps each request outcome onto the subject and reports progress through the action callback;
     * both references are required to be non-null.
     */
    private static final class BannerRequestCallback implements LauncherBannerRequest.LoadCallback {
        private final io.reactivex.subjects.Subject<Integer> subject;
        private final ConsultationModeUnit.ActionCallback downloadCallback;

        private BannerRequestCallback(io.reactivex.subjects.Subject<Integer> subject, ConsultationModeUnit.ActionCallback downloadCallback) {
            this.subject = Objects.requireNonNull(subject);
            this.downloadCallback = Objects.requireNonNull(downloadCallback);
        }

        @Override
        public void onError(Throwable ex) {
            this.subject.onError(ex);
        }

        @Override
        public void onFinish() {
            // Progress is reported here as well as in the doOnComplete above.
            downloadCallback.onEnter();
        }

        @Override
        public void onSuccess() {
            this.subject.onComplete();
        }
    }
}
