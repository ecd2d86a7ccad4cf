/*
 * Fetches the co-branding logo named by the consultation setting, stores the resulting local path
 * in quick-launch preferences and notifies the listener, following the same flow as the watermark
 * download. downloadLogo skips the fetch under exactly the conditions where logoCount returns 0,
 * so the count predicts whether a download will run.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.BrandImageDownloader;

final class CoBrandingLogoDownloader {

    static CompletableSource downloadLogo(final ConsultationModeUnit.SimpleListener listener) {
        ConsultationModeUnit.log("Test_Log","start download co branding logo");
        String logoUrl = ConsultationModeUnit.getSetting().getCoBrandingLogoUrl();
        // An empty URL or an already stored logo path ends the call with a completed Completable
        // and no request; the same message is logged for both cases.
        if (TextUtils.isEmpty(logoUrl) || !TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchDefaults.getCoBrandingLogoPath())) {
            ConsultationModeUnit.log("Test_Log","download co branding logo error");
            return Completable.complete();
        }

        // doFinally sits after ignoreElement, so the finish log is written once on completion,
        // error or disposal.
        return BrandImageDownloader.fetchBrandImage(logoUrl)
                .doOnError(CoBrandingLogoDownloader::logLogoFailure)
                .doOnSuccess(s -> saveLogo(listener, s))
                .ignoreElement()
                .doFinally(() -> logLogoFinish());
    }

    private static void logLogoFailure(final Throwable t) throws Exception {
        ConsultationModeUnit.logError("Test_Log","download co branding logo failed",t);
    }

    private static void saveLogo(final ConsultationModeUnit.SimpleListener listener, final String path) throws Exception {
        // The listener hears about the logo before the path is persisted; an exception from
        // onEnter becomes the chain's error and skips the save.
        listener.onEnter();
        QuickLaunchPreferenceHelper.QuickLaunchDefaults.setCoBrandingLogoPath(path);
    }

    private static void logLogoFinish() throws Exception {
        ConsultationModeUnit.log("Test_Log","download co branding logo finish");
    }

    static Single<Integer> logoCount() {
        if (!TextUtils.isEmpty(ConsultationModeUnit.getSetting().getCoBrandingLogoUrl()) &&
                TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchDefaults.getCoBrandingLogoPath())) {
            ConsultationModeUnit.log("Test_Log","return co branding logo download count 1");
            return Single.just(1);
        } else {
            ConsultationModeUnit.log("Test_Log","return co branding logo download count 0");
            return Single.just(0);
        }
    }
}
