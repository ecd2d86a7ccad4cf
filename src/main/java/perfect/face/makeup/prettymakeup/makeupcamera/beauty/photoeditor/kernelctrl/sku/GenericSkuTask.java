/*
 * Runs one SkuRequest for a category list and then downloads what it found. The observable is
 * assembled in the constructor. The request runs on SkuManager2.scheduler, and each result first
 * updates the category status cache and the SKU preference for the display name. A failed result
 * or a blocked generic download then becomes an error SkuResult. Otherwise the series logos are
 * downloaded, with their errors ignored, before scheduler.downloadSkuByMetadata takes over. cancel
 * sets a flag and cancels the request, and isCancelled exposes that flag as a Cancellable.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pf.common.utility.Log;

import io.reactivex.CompletableSource;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CancellationException;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.ProductItemInfoUnit;

final class GenericSkuTask implements Cancellable {
    private final SkuManager2 scheduler;
    private final SkuRequest skuRequest;
    final io.reactivex.Observable<SkuResult<String>> observable;
    private final SkuTaskParams taskParams;
    private final CategoryListResponse categoryListResponse;
    /**
     * Volatile, so a cancel from one thread is seen by isCancelled calls on another.
     */
    private volatile boolean cancelled = false;
    /**
     * Stays empty until a successful result reaches downloadSeriesLogos and calls setSkuNames.
     */
    private Collection<String> skuNames = Collections.emptyList();

    GenericSkuTask(final SkuManager2 scheduler,
                   final CategoryListResponse categoryListResponse,
                   final SkuTaskParams taskParams,
                   final boolean showUnreleased) {
        this.scheduler = scheduler;
        this.skuRequest = createRequest(categoryListResponse, taskParams, showUnreleased);
        // Assigned before taskParams and categoryListResponse. The chain's steps read those fields
        // only when a result arrives, so both must be set before anything is emitted.
        this.observable = createObservable();
        this.taskParams = taskParams;
        this.categoryListResponse=categoryListResponse;
    }

    /**
     * Stores a lazy view mapping each metadata to its guid, not a copied list.
     */
    void setSkuNames(Collection<SkuMetadata> skuMetadatas) {
        skuNames = Collections2.transform(skuMetadatas, new Function<SkuMetadata, String>() {
            @Override
            public String apply(SkuMetadata skuMetadata) {
                return skuMetadata.getGuid();
            }
        });
    }

    /**
     * The flag check means the request is cancelled only on the first call; later calls do
     * nothing.
     */
    public void cancel() {
        if (!cancelled) {
            cancelled = true;
            skuRequest.cancel();
        }
    }

    Collection<String> getSkuNames() {
        return skuNames;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    private static SkuRequest createRequest(final CategoryListResponse categoryListResponse, final SkuTaskParams taskParams, final boolean showUnreleased) {
        return SkuRequest.create(categoryListResponse, taskParams.displayName, showUnreleased, taskParams.source);
    }

    private io.reactivex.Observable<SkuResult<String>> createObservable() {
        return buildDownloadObservable(skuRequest);
    }

    private io.reactivex.Observable<SkuResult<String>> buildDownloadObservable(SkuRequest request) {
        Log.debug("SkuManager", " create download generic sku observable");
        return request.execute(SkuManager2.scheduler)
                .map(__ -> checkQueryResult(__))
                .toObservable()
                .flatMap(__ -> downloadSeriesLogos(request, __));
    }

    /**
     * Runs for every result, successful or not, before downloadSeriesLogos looks at isSuccess.
     */
    private SkuResult checkQueryResult(SkuResult result) throws Exception {
        FunctionAction.updateStatusCache(categoryListResponse);
        SkuCache.setSkuPreference(new SkuStatusUpdate(Collections.singleton(taskParams.displayName)));
        return result;
    }

    /**
     * Three outcomes: the query error is passed on; a blocked generic download becomes a
     * CancellationException result; otherwise the logo and SKU downloads follow.
     */
    private io.reactivex.ObservableSource downloadSeriesLogos(SkuRequest request, SkuResult result) throws Exception {
        if (!result.isSuccess()) {
            Log.debug("SkuManager", " query skumetadata failed, return error");
            return io.reactivex.Observable.just(new SkuResult(result.getError()));
        }

        if (scheduler.genericDownloadBlocked.get()) {
            Log.debug("SkuManager", " query skumetadata failed, return error");
            return io.reactivex.Observable.just(new SkuResult(new CancellationException()));
        }

        SkuRequest.SkuRequestData data = (SkuRequest.SkuRequestData) result.getResult();
        setSkuNames(data.skuIds);
        Log.debug("SkuManager", "begin download sku series logo");
        // The downloadSkuByMetadata call is evaluated while the chain is built, but andThen
        // subscribes to its source only after the logo Completable ends.
        return ProductItemInfoUnit.downloadSkuSeriesLogos(data.skuIds)
                .onErrorResumeNext((Throwable e) -> onLogoError(e))
                .doOnComplete(() -> logoDownloadFinished())
                .andThen(scheduler.downloadSkuByMetadata(
                        data.skuIds,
                        SkuTaskParams.withDisplayName(taskParams, request.params.language),
                        true));
    }

    /**
     * Turns any logo failure into completion, so the SKU download still runs.
     */
    private static CompletableSource onLogoError(final Throwable __) throws Exception {
        return io.reactivex.Completable.complete();
    }

    private static void logoDownloadFinished() throws Exception {
        Log.debug("SkuManager", "download sku series logo finish");
    }
}
