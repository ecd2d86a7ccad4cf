/*
 * Checks whether consultation SKU data needs updating and downloads the SKUs for each consultation
 * language. A category fetch, then a count fetch, then SkuManager2's consultation init produce a
 * map from language to SKU metadata. That request is cached in statusCache and shared by the
 * update check, download counting and downloads on the same instance. Downloads drain a queue of
 * languages one per round, pass each language's list to the utility LanguageSkuDownloader and wait
 * on its future. initLocalCache and refreshSkuData call SkuManager2 directly and don't use the
 * shared status.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.app.Activity;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ExceptionUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.LuxuryStatusResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuCache;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuResult;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuSettings;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi.FetchAllTask;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi.FetchCountTask;

public final class SkuDownloader {
    /**
     * Holds the first status Single built on this instance. Because that Single is cached, its
     * result, including a failure, is replayed to every later caller for the life of this object.
     */
    private final AtomicReference<Single<SkuResult<Map<String, Collection<SkuMetadata>>>>> statusCache = new AtomicReference<>();

    SingleSource<Boolean> checkSkuUpdate() {
        return isSkuUpdateRequired();
    }

    /**
     * Counts SKUs across all languages in the status map; for example, 3 SKUs under en and 2 under
     * fr give 5. A not-found error from the server counts as 0, and other failures fail the
     * Single.
     */
    Single<Integer> countSkuDownloads() {
        ConsultationModeUnit.log("Test_Log", "start create consultation sku get download count single");
        return getSkuStatusSingle().map(new Function<SkuResult<Map<String, Collection<SkuMetadata>>>, Collection<SkuMetadata>>() {
            @Override
            public Collection<SkuMetadata> apply(SkuResult<Map<String, Collection<SkuMetadata>>> result) throws Exception {
                return extractSkuMetadata(result);
            }
        }).map(new Function<Collection<SkuMetadata>, Integer>() {
            @Override
            public Integer apply(Collection<SkuMetadata> skuMetadatas) throws Exception {
                return skuMetadatas.size();
            }
        });
    }

    /**
     * Flattens the language map into one list. A SKU listed under two languages is added twice, so
     * the count is per language entry.
     */
    private static Collection<SkuMetadata> extractSkuMetadata(SkuResult<Map<String, Collection<SkuMetadata>>> result) throws Exception {
        ConsultationModeUnit.log("Test_Log", "finish get sku metadata");
        if (result.isSuccess()) {
            ConsultationModeUnit.log("Test_Log", "finish get sku metadata, success");
            Collection<SkuMetadata> metadatas = new ArrayList<>();
            for (Collection<SkuMetadata> skus : result.getResult().values()) {
                metadatas.addAll(skus);
            }
            return metadatas;
        } else if (result.getError() instanceof YMKNetworkAPI.TemplateNotFoundException) {
            ConsultationModeUnit.log("Test_Log", "No sku in server, return empty list");
            return Collections.emptyList();
        } else {
            ConsultationModeUnit.log("Test_Log", "finish get sku metadata, failed");
            // Converts the stored error into an Exception so the calling map step fails with it.
            throw ExceptionUtils.toException(result.getError());
        }
    }

    /**
     * Completes at once when there are no languages. The queue is created per call, so two
     * downloads never share it.
     */
    Completable downloadSku(final Activity activity, final ConsultationModeUnit.ActionCallback callback) {
        final Collection<String> languages = ConsultationModeUnit.getLanguages();
        final Queue<String> languageQueue = new ConcurrentLinkedQueue<>(languages);
        ConsultationModeUnit.log("Test_Log", "start download sku");
        if (CollectionUtils.isEmpty(languages)) {
            return Completable.complete();
        } else {
            // Downloads one language per round until the queue is drained
            return Single.fromCallable(new Callable<Queue<String>>() {
                @Override
                public Queue<String> call() throws Exception {
                    return languageQueue;
                }
            }).flatMap(new Function<Queue<String>, SingleSource<?>>() {
                @Override
                public SingleSource<?> apply(Queue<String> strings) throws Exception {
                    return downloadSkuQueue(activity, callback, strings);
                }
            })
                    .repeatUntil(languageQueue::isEmpty)
                    .toList()
                    .ignoreElement()
                    .subscribeOn(Schedulers.io())
                    .doOnError(SkuDownloader::onDownloadSkuError)
                    .doFinally(SkuDownloader::onDownloadSkuEnd);
        }
    }

    /**
     * Emits the queue after the language download completes, so each round yields a value that
     * repeatUntil can count as a success.
     */
    private SingleSource<?> downloadSkuQueue(Activity activity, ConsultationModeUnit.ActionCallback callback, Queue<String> languageQueue) throws Exception {
        return downloadNextLanguage(activity, callback, languageQueue).toSingleDefault(languageQueue);
    }

    private static void onDownloadSkuError(Throwable error) throws Exception {
        ConsultationModeUnit.logError("Test_Log", "download sku failed", error);
    }

    private static void onDownloadSkuEnd() throws Exception {
        ConsultationModeUnit.log("Test_Log", "download sku end");
    }

    private Completable downloadNextLanguage(final Activity activity, final ConsultationModeUnit.ActionCallback callback, Queue<String> languageQueue) {
        // poll removes the language before its download starts, so it leaves the queue whether or
        // not the download later succeeds. A null or empty entry makes a no-op round.
        final String nextLanguage = languageQueue.poll();
        if (StringUtils.isEmpty(nextLanguage)) {
            return Completable.complete();
        } else {
            return getSkuStatusSingle().flatMapCompletable(new Function<SkuResult<Map<String, Collection<SkuMetadata>>>, CompletableSource>() {
                @Override
                public CompletableSource apply(SkuResult<Map<String, Collection<SkuMetadata>>> result) throws Exception {
                    return downloadSkuLanguage(nextLanguage, activity, callback, result);
                }
            });
        }
    }

    /**
     * Languages that have no SKUs in the status map complete without any download.
     */
    private static CompletableSource downloadSkuLanguage(String nextLanguage, Activity activity, ConsultationModeUnit.ActionCallback callback, SkuResult<Map<String, Collection<SkuMetadata>>> result) throws Exception {
        final Collection<SkuMetadata> skuList = result.getResult().get(nextLanguage);
        if (CollectionUtils.isEmpty(skuList)) {
            return Completable.complete();
        } else {
            final perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader.LanguageSkuDownloader languageSkuDownloader =
                    new perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SkuDownloader.LanguageSkuDownloader(activity, nextLanguage, skuList);
            ConsultationModeUnit.log("Test_Log", "start download sku in language " + nextLanguage);
            // Completable.fromFuture waits on the downloader's future on the subscribing io thread
            // and fails if that future fails.
            return Completable.fromFuture(languageSkuDownloader.download(false, callback));
        }
    }

    /**
     * Nothing needs downloading: the SKUs stored for the consultation languages are loaded from
     * the local cache.
     */
    static Completable initLocalCache() {
        // The local load runs when the completable is subscribed, not when this method is called.
        return Completable.fromRunnable(() -> SkuManager2.getInstance().initLocalSkus(ConsultationModeUnit.getLanguages()));
    }

    static Completable refreshSkuData() {
        // Asks SkuManager2 to update the consultation languages for the current country code.
        return SkuManager2.getInstance().updateSkus(ConsultationModeUnit.getLanguages(), CommonParams.getCountryCode());
    }

    // The first status request is kept and shared by later callers
    private Single<SkuResult<Map<String, Collection<SkuMetadata>>>> getSkuStatusSingle() {
        // A new chain is built on every call, but compareAndSet keeps only the first one stored.
        // Concurrent first callers therefore still share one Single.
        statusCache.compareAndSet(null, fetchSkuStatus());
        return statusCache.get();
    }

    /**
     * Chains the category list fetch, a count fetch for that response's SKU update time, and
     * SkuManager2's consultation init. cache() makes every subscriber share one run and its
     * outcome.
     */
    private static Single<SkuResult<Map<String, Collection<SkuMetadata>>>> fetchSkuStatus() {
        ConsultationModeUnit.log("Test_Log", "get status for checking sku status");
        return new FetchAllTask().fetch().flatMap(new Function<CategoryListResponse, SingleSource<SkuResult<Map<String, Collection<SkuMetadata>>>>>() {
            @Override
            public SingleSource<SkuResult<Map<String, Collection<SkuMetadata>>>> apply(CategoryListResponse categoryListResponse) throws Exception {
                return requestSkuUpdate(categoryListResponse);
            }
        }).cache();
    }

    private static SingleSource<SkuResult<Map<String, Collection<SkuMetadata>>>> requestSkuUpdate(final CategoryListResponse response) throws Exception {
        ConsultationModeUnit.log("Test_Log", "finish get status from server, call  initConsultationSku to check sku update data");
        // The count fetch must finish before the consultation init is built from the category
        // response.
        return new FetchCountTask(response.getSkuUpdateTime()).fetch().flatMap(new Function<LuxuryStatusResponse, SingleSource<SkuResult<Map<String, Collection<SkuMetadata>>>>>() {
            @Override
            public SingleSource<SkuResult<Map<String, Collection<SkuMetadata>>>> apply(LuxuryStatusResponse countResponse) throws Exception {
                return updateSkuMetadata(response, countResponse);
            }
        });
    }

    private static SingleSource<SkuResult<Map<String, Collection<SkuMetadata>>>> updateSkuMetadata(CategoryListResponse response, LuxuryStatusResponse countResponse) throws Exception {
        return SkuManager2.getInstance().initConsultationSku(response, ConsultationModeUnit.getLanguages());
    }

    /**
     * Waits for the shared status request and fails if it failed. An update is needed when the
     * stored SKU status isn't ready or any consultation language has no cached SKUs.
     */
    private SingleSource<Boolean> isSkuUpdateRequired() {
        return getSkuStatusSingle().map(new Function<SkuResult<Map<String, Collection<SkuMetadata>>>, Boolean>() {
            @Override
            public Boolean apply(SkuResult<Map<String, Collection<SkuMetadata>>> result) throws Exception {
                return !SkuSettings.Status.isReady(AppContextHolder.getReadableDatabase()) || hasChangedLanguage();
            }

            // Returns true at the first language with an empty cache. For example, languages [en,
            // ja] with SKUs cached only for en give true.
            boolean hasChangedLanguage() {
                for (String language : ConsultationModeUnit.getLanguages()) {
                    Collection<SkuMetadata> skuList = SkuCache.getSkus(SkuManager2.getStorage(), language);
                    if (CollectionUtils.isEmpty(skuList)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
