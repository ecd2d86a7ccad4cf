/*
 * Fetches logo images for consultation mode, stores where they were saved, and reports or clears
 * that record. Two preference strings act as the shared state: the customer logo path map and the
 * SKU series logo path map. Each is an encoded id-to-local-path map that is written after a
 * successful download and checked before a download starts. downloadCustomerLogos works from the
 * customer logo SKUs in the consultation setting, and downloadSkuSeriesLogos from customer info
 * fetched for the given SKU metadata; their download paths subscribe on the io scheduler.
 * clearCustomerLogos deletes the series logo files listed in the preference and then empties it.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.text.TextUtils;

import com.google.common.util.concurrent.FutureCallback;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collection;
import java.util.List;

import com.pf.common.futures.CallbackAdapter;
import com.pf.common.futures.CallbackBinder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.DebugTrace;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuEntry;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuLogoKey;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CustomerLogoFetcher;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.CacheProviders;

public final class CustomerLogoUnit {
    static CompletableSource downloadCustomerLogos(final ConsultationModeUnit.ActionCallback actionCallback) {
        final DebugTrace.TraceSpan span = DebugTrace.begin("ConsultationCustomerLogoUnit", "downloadCustomerLogos");
        // A non-empty stored customer logo path map ends the method at once with no download, and
        // so does an empty SKU list below.
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchDefaults.getCustomerLogoPaths())) {
            ConsultationModeUnit.log("Test_Log", "no customer logo");
            return Completable.complete();
        }
        final List<SkuEntry> skus = ConsultationModeUnit.getSetting().getCustomerLogoSkus();
        if (skus.isEmpty()) {
            ConsultationModeUnit.log("Test_Log", "no customer logo");
            return Completable.complete();
        }

        ConsultationModeUnit.log("Test_Log", "start download customer logo");
        // The download starts here, when the method is called; Completable.fromFuture only waits
        // on the future returned by CallbackBinder.addCallback, on the io scheduler once
        // subscribed.
        return Completable.fromFuture(CallbackBinder.addCallback(CustomerLogoFetcher.downloadLogos(CustomerLogoFetcher.Type.CONSULTATION, skus, actionCallback), new CallbackAdapter() {
            @Override
            public void onSuccess(Object localPaths) {
                saveIdLocalPaths((CustomerLogoFetcher.IdLocalPathMap) localPaths);
            }

            // Encodes the id-to-path map into one string and stores it, which makes the check at
            // the top skip the download on later calls.
            public void saveIdLocalPaths(CustomerLogoFetcher.IdLocalPathMap localPaths) {
                QuickLaunchPreferenceHelper.QuickLaunchDefaults.setCustomerLogoPaths(CustomerLogoFetcher.encodeIdLocalPaths(localPaths));
            }

            @Override
            public void onFailure(Throwable ex) {
                ConsultationModeUnit.logWithError("Test_Log", "download customer logo failed", ex);
            }

            @Override
            public void onFinish() {
                ConsultationModeUnit.log("Test_Log", "download customer logo finish");
                // Closes the trace span opened at the start of the method.
                span.close();
            }
        })).subscribeOn(Schedulers.io());
    }

    public static Completable downloadSkuSeriesLogos(Iterable<SkuMetadata> skuMetadataList) {
        // Each customer-info response is turned into a Completable, so the series preference check
        // runs per response rather than when this method is called.
        return CustomerLogoFetcher.fetchSkuCustomerInfo(skuMetadataList).flatMapCompletable(new Function() {
            @Override
            public Object apply(Object param) throws Exception {
                return handleCustomerInfo((CustomerInfoResponse) param);
            }

            public CompletableSource handleCustomerInfo(CustomerInfoResponse info) throws Exception {
                // The checks run in this order: stored series paths, then a null response, then an
                // empty customer collection; each ends with an empty completion and no download.
                if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchDefaults.getSkuSeriesLogoPaths())) {
                    return Completable.complete();
                } else if (info == null) {
                    ConsultationModeUnit.log("ConsultationCustomerLogoUnit", "Consultation downloadSkuSeriesLogos response null");
                    return Completable.complete();
                } else {
                    Collection<SkuLogoKey> customers = info.getCustomers();
                    if (customers.isEmpty()) {
                        return Completable.complete();
                    }

                    // Nothing is stored on failure or when the path map is null, so the series
                    // preference stays empty and the check above lets a later call download again.
                    return Completable.fromFuture(CallbackBinder.addCallback(CustomerLogoFetcher.downloadSeriesLogos(CustomerLogoFetcher.SkuSeriesType.CONSULTATION, customers), new FutureCallback() {
                        @Override
                        public void onSuccess(Object localPaths) {
                            saveSeriesLogoMap((CustomerLogoFetcher.SkuSeriesIdLocalPathMap) localPaths);
                        }

                        public void saveSeriesLogoMap(CustomerLogoFetcher.SkuSeriesIdLocalPathMap localPathMap) {
                            if (localPathMap != null) {
                                QuickLaunchPreferenceHelper.QuickLaunchDefaults.setSkuSeriesLogoPaths(CustomerLogoFetcher.encodeSkuSeriesLocalPaths(localPathMap));
                            }
                        }

                        @Override
                        public void onFailure(Throwable ex) {
                        }
                    }));
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Returns 0 when a customer logo path map is already stored, and otherwise the number of
     * customer logo SKUs in the setting; for example, no stored map and three SKUs give a Single
     * of 3.
     */
    static Single<Integer> getCustomerLogoCount() {
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchDefaults.getCustomerLogoPaths())) {
            ConsultationModeUnit.log("Test_Log", "No local image mapping create customer logo count single with value 0");
            return Single.just(Integer.valueOf(0));
        }
        ConsultationModeUnit.log("Test_Log", "Has local image mapping create customer logo count single with value");
        return Single.just(Integer.valueOf(ConsultationModeUnit.getSetting().getCustomerLogoSkus().size()));
    }

    static Completable clearCustomerLogos() {
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                // Runs on subscription, on the subscriber's thread since no scheduler is set; the
                // customer-info cache is cleared first, whatever the preference holds.
                CacheProviders.JSONCacheProviders.INSTANCE.getCustomerInfoCache.clear();
                if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchDefaults.getSkuSeriesLogoPaths())) {
                    // Only files that still exist are deleted; the preference is then reset to an
                    // empty string, which lets downloadSkuSeriesLogos download again.
                    for (String path : CustomerLogoFetcher.decodeSkuSeriesLocalPaths(QuickLaunchPreferenceHelper.QuickLaunchDefaults.getSkuSeriesLogoPaths()).values()) {
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    QuickLaunchPreferenceHelper.QuickLaunchDefaults.setSkuSeriesLogoPaths("");
                }
            }
        });
    }
}
