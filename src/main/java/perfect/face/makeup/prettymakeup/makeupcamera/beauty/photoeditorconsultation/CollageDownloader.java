/*
 * Supplies the collage templates for the consultation setting's brand: it triggers their download,
 * checks for newer versions, counts how many a brand offers and loads them with optional id
 * filters. Every entry point reads the brand id from ConsultationModeUnit.getSetting(), and most
 * fail with an error when it is empty. downloadCollages adapts the callback-style
 * CollageTemplateRequest to RxJava through a subject that CollageDownloadListener terminates.
 * CollageQueryBuilder reads the already stored templates through CollageTemplateSource and filters
 * them by the setting's primary or secondary collage ids.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.pf.common.utility.CollectionUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.template.TemplateMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuInfo3;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.collageBasicView.CollageTemplateSource;

public final class CollageDownloader {

    public static Completable downloadCollages(final ConsultationModeUnit.SimpleListener listener) {
        String brandId = ConsultationModeUnit.getSetting().getBrandId();
        // An empty brand id yields an error Completable without starting any request.
        if (TextUtils.isEmpty(brandId)) {
            ConsultationModeUnit.log("Test_Log","download collage error, brand id is empty");
            return Completable.error(new RuntimeException("brand id should not be empty"));
        }

        // The subject bridges the request callback and the returned Completable; only its terminal
        // event matters, as Completable.fromObservable ignores the brand id emitted by onNext.
        final Subject<Object> subject = PublishSubject.create();
        ConsultationModeUnit.log("Test_Log","start download collage page");
        // The request starts here, when downloadCollages is called, not when the returned
        // Completable is subscribed; a PublishSubject that has already terminated still passes its
        // completion or error to later subscribers.
        CollageTemplateRequest.requestCollages(SkuInfo3.DEFAULT.getOrder(),
                "", brandId, new CollageDownloadListener(subject, brandId), listener);

        return Completable.fromObservable(subject)
                .doOnError(CollageDownloader::logDownloadError)
                .doFinally(() -> logDownloadFinish());
    }

    private static void logDownloadError(final Throwable t) throws Exception {
        ConsultationModeUnit.logError("Test_Log","download collage page failed",t);
    }

    private static void logDownloadFinish() throws Exception {
        ConsultationModeUnit.log("Test_Log","download collage page finish");
    }

    /**
     * Wraps a lookup of already stored templates; the lookup runs when the Single is subscribed,
     * and an empty result becomes an error rather than an empty list.
     */
    public static Single<List<CollageTemplateSource.CollageTemplate>> getCollages(final List<String> ids) {
        return Single.just(ids)
                .map(new Function<List<String>, List<CollageTemplateSource.CollageTemplate>>() {
                    @Override
                    public List<CollageTemplateSource.CollageTemplate> apply(final List<String> ids) throws Exception {
                        List<CollageTemplateSource.CollageTemplate> result = CollageTemplateSource.getInstance().getCollagesByIds(ids);
                        if (CollectionUtils.isEmpty(result)) {
                            throw new RuntimeException("collages doesn't exists");
                        }

                        return result;
                    }
                });
    }

    /**
     * Delegates the download to CollageTemplateSource for the default SKU order and the setting's
     * brand, failing early on an empty brand id.
     */
    public static Completable ensureCollagesDownloaded() {
        String brandId = ConsultationModeUnit.getSetting().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            return Completable.error(new RuntimeException("brand id should not be empty"));
        }

        return CollageTemplateSource.getInstance()
                .downloadCollages(SkuInfo3.DEFAULT.getOrder(), brandId);
    }

    public static SingleSource<Boolean> hasCollageUpdates() {
        final long skuId = SkuInfo3.DEFAULT.getOrder();
        final String brandId = ConsultationModeUnit.getSetting().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            ConsultationModeUnit.log("Test_Log","no brand id, return error in checkCollageUpdates");
            return Single.error(new RuntimeException("brand id should not be empty"));
        }

        ConsultationModeUnit.log("Test_Log","start check for collage update");
        // The comparison is deferred until subscription, so the stored last-modified value is read
        // when the check actually runs.
        return Single.fromCallable(new Callable<Boolean>(){
            @Override
            public Boolean call() throws Exception {
                ConsultationModeUnit.log("Test_Log","start check collage last modified");
                // True only when the setting's timestamp is strictly newer: setting 200 against
                // stored 150 gives true, while equal values give false.
                return ConsultationModeUnit.getSetting().getCollageLastModified() > CollageTemplateRequest.CollageLastModifiedDateHelper.getLastModified(skuId, "", brandId);
            }
        });
    }

    /**
     * Counts collages by fetching their metadata and taking the size of the collection, so the
     * fetch is repeated on each subscription.
     */
    static Single<Integer> countCollageDownloads() {
        ConsultationModeUnit.log("Test_Log","Start create collage download count single");
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ConsultationModeUnit.log("Test_Log","Start check if brand has collages");
                // The setting's own id list is used only when the preference allows it and the
                // list is non-empty; otherwise the brand-wide request below decides the count.
                return QuickLaunchPreferenceHelper.QuickLaunchDefaults.useSettingCollageIds() &&
                        !CollectionUtils.isEmpty(ConsultationModeUnit.getSetting().getCollageIds());
            }
        }).flatMap(new Function<Boolean, SingleSource<Collection<TemplateMetadata>>>() {
            @Override
            public SingleSource<Collection<TemplateMetadata>> apply(final Boolean own) throws Exception {
                String brandId = ConsultationModeUnit.getSetting().getBrandId();
                if (own) {
                    ConsultationModeUnit.log("Test_Log","Start get collage metadata from collage id in setting");
                    return new CollageTemplateRequest.GuidsRequest(ConsultationModeUnit.getSetting().getCollageIds(), brandId).fetch();
                } else {
                    ConsultationModeUnit.log("Test_Log","Start get collage metadata from brand Id");
                    return new CollageTemplateRequest.BrandRequest(0,
                            SkuInfo3.DEFAULT.getOrder(), "", brandId).fetch();
                }
            }
        }).flatMap(new Function<Collection<TemplateMetadata>, SingleSource<Integer>>() {
            @Override
            public SingleSource<Integer> apply(final Collection<TemplateMetadata> e) throws Exception {
                ConsultationModeUnit.log("Test_Log","Return collage download count");
                // For example, three metadata entries returned for the ids give a count of 3.
                return Single.just(e.size());
            }
        });
    }

    /**
     * Translates the request callback into subject events: success emits the brand id and
     * completes the subject, failure errors it, so the Completable in downloadCollages terminates
     * on the first callback.
     */
    private static final class CollageDownloadListener implements CollageTemplateRequest.Callback {
        private final Subject<Object> subject;
        private final String brandId;

        private CollageDownloadListener(final Subject<Object> subject,
                                        final String brandId) {
            this.subject = Objects.requireNonNull(subject);
            this.brandId = Objects.requireNonNull(brandId);
        }

        @Override
        public void onResult(final long requestId, final String cacheKey, final CollageTemplateRequest.Result result) {
            if (result.isSuccess()) {
                subject.onNext(brandId);
                subject.onComplete();
            } else {
                subject.onError(new RuntimeException("download collage failed"));
            }
        }
    }

    /**
     * Each filterBy method replaces the previous filter instead of combining with it, so calling
     * filterByPrimaryIds then filterBySecondaryIds keeps only the secondary filter; an empty id
     * list in the setting sets the filter back to null.
     */
    public static final class CollageQueryBuilder {
        // No filter means every collage of the brand is kept.
        private io.reactivex.functions.Predicate<CollageTemplateSource.CollageTemplate> filter;

        public CollageQueryBuilder filterByPrimaryIds() {
            filter = !CollectionUtils.isEmpty(ConsultationModeUnit.getSetting().getPrimaryCollageIds()) ? new CollageIdFilter(ConsultationModeUnit.getSetting().getPrimaryCollageIds()) : null;
            return this;
        }

        public CollageQueryBuilder filterBySecondaryIds() {
            filter = !CollectionUtils.isEmpty(ConsultationModeUnit.getSetting().getSecondaryCollageIds()) ? new CollageIdFilter(ConsultationModeUnit.getSetting().getSecondaryCollageIds()) : null;
            return this;
        }

        public Single<List<CollageTemplateSource.CollageTemplate>> build() {
            final CollageQueryBuilder builder = this;
            // The brand id is read when build() is called, but loading and filtering run at
            // subscription; the filter is read through the builder at that point, so a filterBy
            // call made after build() but before subscribing still applies.
            return Observable.just(ConsultationModeUnit.getSetting().getBrandId())
                    .flatMap(CollageQueryBuilder::loadForBrand)
                    .filter(new io.reactivex.functions.Predicate<CollageTemplateSource.CollageTemplate>() {
                        @Override
                        public boolean test(final CollageTemplateSource.CollageTemplate collageTemplate) throws Exception {
                            return builder.matchesFilter(collageTemplate);
                        }
                    })
                    .toList();
        }

        /**
         * Throws when the brand has no stored templates, which makes the built Single fail instead
         * of emitting an empty list.
         */
        private static ObservableSource loadForBrand(final String brandId) throws Exception {
            List<CollageTemplateSource.CollageTemplate> list = CollageTemplateSource.getInstance()
                    .getCollagesForBrand(Long.valueOf(SkuInfo3.DEFAULT.getOrder()), brandId);
            if (CollectionUtils.isEmpty(list)) {
                throw new RuntimeException("collages doesn't exists");
            }

            return Observable.fromIterable(list);
        }

        private boolean matchesFilter(final CollageTemplateSource.CollageTemplate collageTemplate) throws Exception {
            return filter == null || filter.test(collageTemplate);
        }
    }

    /**
     * Adapts a Guava membership predicate to RxJava's Predicate so templates can be kept by id.
     */
    private static final class CollageIdFilter implements io.reactivex.functions.Predicate<CollageTemplateSource.CollageTemplate> {
        private final Predicate<String> ids;

        private CollageIdFilter(Collection<String> ids) {
            // Predicates.in tests membership with the collection's contains, so a template is kept
            // when its id is one of the given ids.
            this.ids = Predicates.in(ids);
        }

        @Override
        public boolean test(final CollageTemplateSource.CollageTemplate collageTemplate) throws Exception {
            return this.ids.apply(collageTemplate.id);
        }
    }
}
