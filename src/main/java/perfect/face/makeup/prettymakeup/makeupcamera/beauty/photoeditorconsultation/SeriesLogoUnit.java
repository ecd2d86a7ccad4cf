package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * The brand logos shown over the consultation pages: the watermark and the co-branding logo.
 * Counts and downloads both, each only while it is configured and not yet stored.
 */
final class SeriesLogoUnit {

    private SeriesLogoUnit() {
    }

    /**
     * Sum of the logos still to download; 0 once both are stored or none is configured.
     */
    static Single<Integer> countDownloads() {
        // zip waits for both counts before adding them; for example, 1 watermark and 0 logos give
        // 1.
        return Single.zip(BrandWatermarkDownloader.watermarkCount(), CoBrandingLogoDownloader.logoCount(),
                (watermarks, logos) -> watermarks + logos);
    }

    /**
     * Watermark first, then the co-branding logo; the listener is told once per stored logo.
     */
    static Completable downloadLogos(final ConsultationModeUnit.SimpleListener listener) {
        // concatArray starts the logo download only after the watermark completes; a watermark
        // error ends the chain before the logo is tried.
        return Completable.concatArray(BrandWatermarkDownloader.downloadWatermark(listener),
                CoBrandingLogoDownloader.downloadLogo(listener));
    }
}
