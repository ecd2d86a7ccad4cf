/*
 * Downloads the brand watermark image from the URL in the consultation setting and stores its
 * local path in quick-launch preferences, so the image is fetched at most once while a path is
 * remembered. downloadWatermark and watermarkCount test the same two conditions, one negated, so
 * the count is 1 exactly when a download would start. A successful download notifies the listener
 * before the path is saved.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.BrandImageDownloader;

final class BrandWatermarkDownloader {

    /**
     * 1. Check if a new watermark is available.
     * 2. If it is, download it to disk.
     */
    static CompletableSource downloadWatermark(final ConsultationModeUnit.SimpleListener listener) {
        final DebugTrace.TraceSpan traceSpan = DebugTrace.begin("ConsultationBrandWatermarkUnit", "downloadBrandWatermark");
        // Skips the network when a path is already stored or the setting has no URL, returning an
        // already completed Completable.
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchDefaults.getWatermarkPath()) || TextUtils.isEmpty(ConsultationModeUnit.getSetting().getWatermarkUrl())) {
            ConsultationModeUnit.log("Test_Log","no watermark");
            return Completable.complete();
        }

        ConsultationModeUnit.log("Test_Log","start download watermark");
        // doAfterTerminate runs after either success or error reaches downstream, so the finish
        // log and the trace span close happen on both outcomes; ignoreElement drops the path once
        // it has been saved.
        return BrandImageDownloader.fetchBrandImage(ConsultationModeUnit.getSetting().getWatermarkUrl())
                .doOnError(BrandWatermarkDownloader::logDownloadError)
                .doAfterTerminate(() -> finishDownload(traceSpan))
                .doOnSuccess(s -> saveWatermark(listener, s))
                .ignoreElement();
    }

    private static void logDownloadError(final Throwable t) throws Exception {
        ConsultationModeUnit.logError("Test_Log","download watermark failed",t);
    }

    private static void finishDownload(final DebugTrace.TraceSpan traceSpan) throws Exception {
        ConsultationModeUnit.log("Test_Log","download watermark finish");
        traceSpan.close();
    }

    private static void saveWatermark(final ConsultationModeUnit.SimpleListener listener, final String watermarkPath) throws Exception {
        // If onEnter throws, RxJava turns the exception into an error of the chain and the path
        // below is not saved.
        listener.onEnter();
        QuickLaunchPreferenceHelper.QuickLaunchDefaults.setWatermarkPath(watermarkPath);
    }

    /**
     * Counts the watermark that still has to be downloaded.
     */
    static Single<Integer> watermarkCount() {
        // Returns 1 only when no path is stored and a URL exists, e.g. an empty path plus a
        // non-empty URL gives 1, while a stored path gives 0 whatever the URL.
        if (TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchDefaults.getWatermarkPath()) && !TextUtils.isEmpty(ConsultationModeUnit.getSetting().getWatermarkUrl())) {
            ConsultationModeUnit.log("Test_Log","Has watermark create watermark count single with value 1");
            return Single.just(1);
        } else {
            ConsultationModeUnit.log("Test_Log","No watermark create watermark count single with value 0");
            return Single.just(0);
        }
    }
}
