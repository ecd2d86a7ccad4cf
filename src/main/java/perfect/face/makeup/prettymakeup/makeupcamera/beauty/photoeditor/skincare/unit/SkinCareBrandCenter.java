/*
 * Loads skin-care brands and their products from the network once, caches them, and answers
 * product recommendation queries from that cache on the main thread. observe() starts a single
 * RxJava pipeline: a data request, then a tree request, then one brand at a time (premium brands
 * first), each fetching its brand info, its product pages and its image. Each finished brand goes
 * into ProductStore before it is emitted on a publish subject, and the subject ends with
 * onComplete or onError. Brands that fail are dropped as EMPTY bundles, so one bad brand does not
 * stop the rest. The query methods read only the store, so they return nothing for brands that
 * have not arrived yet.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit;

import android.util.Pair;

import com.bumptech.glide.Glide;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.pf.common.concurrent.ThreadUtils;
import com.pf.common.utility.ChunkIterator;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ListUtils;
import com.pf.common.utility.Log;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.BrandItemEnvelope;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.BrandPayload;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.ProductListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.SkinCareListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

import static java.util.Objects.requireNonNull;

public final class SkinCareBrandCenter {
    /**
     * Registry of centers by key. Weak references mean registering does not keep a center alive,
     * and find returns absent once it has been collected. The plain HashMap is only touched behind
     * the main-thread assertions.
     */
    private static final Map<String, WeakReference<SkinCareBrandCenter>> instances = new HashMap<String, WeakReference<SkinCareBrandCenter>>();
    private final ProductStore store = new ProductStore();

    /**
     * Moves from INIT to LOADING on the first observe() and to LOADED on completion or error. It
     * never goes back to INIT, so a failed load is not started again by later calls.
     */
    private State state = State.INIT;
    private io.reactivex.disposables.Disposable subscription = io.reactivex.disposables.Disposables.disposed();
    /**
     * A serialized publish subject. Subscribers see only the bundles emitted after they subscribe,
     * so a late caller has to read earlier brands from the store. Once terminated, new subscribers
     * get only the final onComplete or onError.
     */
    private final io.reactivex.subjects.Subject<Object> subject = PublishSubject.create().toSerialized();

    /**
     * Replaces any earlier center under the same key; a null key or instance throws
     * NullPointerException.
     */
    public static void register(String key, SkinCareBrandCenter instance) {
        ThreadUtils.assertMainThread();
        instances.put(requireNonNull(key), new WeakReference<SkinCareBrandCenter>(requireNonNull(instance)));
    }

    /**
     * Absent both for an unknown key and for a center that has already been garbage collected.
     */
    public static Optional<SkinCareBrandCenter> find(String key) {
        ThreadUtils.assertMainThread();
        WeakReference<SkinCareBrandCenter> weakRef = instances.get(requireNonNull(key));
        SkinCareBrandCenter center = weakRef != null ? weakRef.get() : null;
        return center != null ? Optional.of(center) : Optional.<SkinCareBrandCenter>absent();
    }

    /**
     * Only the call made in INIT starts the network work; later calls just return the same
     * subject. Results are delivered through the Android main-thread scheduler, which posts them
     * later, so a caller that subscribes right after this returns still sees the first bundle.
     * hide() keeps callers from casting the result back to a Subject and pushing events into it.
     */
    public Observable<Object> observe() {
        ThreadUtils.assertMainThread();

        if (state == State.INIT) {
            state = State.LOADING;
            final SkinCareBrandCenter enclosed = this;
            subscription = fetchBrands()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                    (Consumer<BrandBundle>) bundle -> {
                        enclosed.onBrandsLoaded(bundle);
                    }, (Consumer<Throwable>) error -> {
                        enclosed.onLoadFailed(error);
                    }, () -> {
                        enclosed.onLoadCompleted();
                    });
        }

        return subject.hide();
    }

    /** Starts loading the brands (the first time) and returns their updates; see {@link #observe()}. */
    public Observable<Object> load() {
        return observe();
    }

    /**
     * Stores before emitting, so an observer that reacts by calling filterBrands or getProducts
     * already finds this brand.
     */
    private void onBrandsLoaded(BrandBundle bundle) throws Exception {
        store.store(bundle);
        subject.onNext(bundle);
    }

    /**
     * Errors only reach here from the request and sorting stages. A failure inside one brand's
     * loading is turned into EMPTY in loadBrandProducts and never ends the stream.
     */
    private void onLoadFailed(Throwable error) throws Exception {
        state = State.LOADED;
        Log.e("SkinCareBrandCenter", "load", error);
        subject.onError(error);
    }

    private void onLoadCompleted() throws Exception {
        state = State.LOADED;
        subject.onComplete();
    }

    /**
     * The data request must finish before the tree request is made. The tree payload becomes a
     * list of (ordering, brand) pairs, concatMap loads the brands one after another in pair order,
     * and the filter drops the EMPTY placeholders left by brands that failed.
     */
    private static Observable<BrandBundle> fetchBrands() {
        return new NetworkApi.FetchDataTask().fetch()
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<SkinCareListResponse, SingleSource>) action -> fetchSummary(action)))
                .flattenAsObservable((io.reactivex.functions.Function) ((io.reactivex.functions.Function<BrandPayload, Iterable>) payload -> buildSortedPairs(payload)))
                .concatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<Pair, ObservableSource>) pair -> loadBrandProducts(pair)))
                .filter((io.reactivex.functions.Predicate<BrandBundle>) bundle -> isValidBundle(bundle));
    }

    /**
     * The first response is not used; this step only makes the tree request wait until the data
     * request has succeeded.
     */
    private static SingleSource
    fetchSummary(SkinCareListResponse ignore) throws Exception {
        return new NetworkApi.FetchTreeTask().fetch();
    }

    /**
     * zipWith waits for both the brand's info and all of its product pages, and the bundle then
     * waits for the brand image to download. A failure in any of these three becomes EMPTY, so
     * only this brand is skipped.
     */
    private static ObservableSource<BrandBundle> loadBrandProducts(final Pair<Ordering<SkinCareBrand>, BrandPayload.BrandStatus> pair) throws Exception {
        final BrandPayload.BrandStatus brand = pair.second;
        return new NetworkApi.FetchBrandItemsTask(Collections.singleton(brand))
                .fetch()
                .zipWith(
                        fetchProducts(brand),
                        (envelope, panels) -> createBrandBundle(pair, brand, envelope, panels))
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<BrandBundle, SingleSource>) bundle -> downloadBrandImage(bundle)))
                .onErrorReturn((io.reactivex.functions.Function<Throwable, BrandBundle>) error -> fallbackBrand(error))
                .toObservable();
    }

    /**
     * The brand-items request was made for a single brand, so the first returned id is used. An
     * empty list throws here, and onErrorReturn turns that into EMPTY.
     */
    private static BrandBundle
    createBrandBundle(Pair<Ordering<SkinCareBrand>, BrandPayload.BrandStatus> pair,
                      BrandPayload.BrandStatus brand, BrandItemEnvelope envelope,
                      List<ProductListResponse.ProductEnvelope> panels) throws Exception {
        return new BrandBundle(
                pair.first,
                brand,
                envelope.getBrandIds().get(0),
                panels);
    }

    /**
     * Single.fromFuture blocks the subscribing thread until Glide's download future finishes; a
     * failed download makes the whole brand fall back to EMPTY.
     */
    private static SingleSource downloadBrandImage(final BrandBundle bundle) throws Exception {
        return Single.fromFuture(Glide.with(Globals.getContext())
                .download(bundle.brandInfo.getImage().getUrl()).submit())
                .map(file -> keepBrand(bundle, file));
    }

    /**
     * Logs the failure and returns the shared sentinel that the filter in fetchBrands removes.
     */
    private static BrandBundle fallbackBrand(Throwable error) throws Exception {
        Log.e("SkinCareBrandCenter", "Download brand or products failed.", error);
        return BrandBundle.EMPTY;
    }

    /**
     * Compares by identity, so only the EMPTY instance itself is rejected.
     */
    private static boolean isValidBundle(BrandBundle bundle) throws Exception {
        return bundle != BrandBundle.EMPTY;
    }

    /**
     * Premium brands come first and the rest keep their payload order. For example, payload [A
     * free, B premium, C free] gives pairs B, A, C. Every pair carries the same ordering, which
     * lets the store re-sort the list back to A, B, C.
     */
    private static Iterable<Pair<Ordering<SkinCareBrand>, BrandPayload.BrandStatus>>
    buildSortedPairs(BrandPayload payload) {
        final List<BrandPayload.BrandStatus> brands = payload.getBrandIds();
        // The ordering is built from the full list before premium brands are removed, so it covers
        // every brand.
        final Ordering<SkinCareBrand> ordering = buildOrdering(brands);

        // Separate the brands to non-premium and premium groups.
        final Iterable<BrandPayload.BrandStatus>
                freeBrands = new ArrayList<BrandPayload.BrandStatus>(brands);
        final Collection<Pair<Ordering<SkinCareBrand>, BrandPayload.BrandStatus>>
                sortedPairs = new ArrayList<Pair<Ordering<SkinCareBrand>, BrandPayload.BrandStatus>>();

        // Add the premium brands in the head.
        for (Iterator<BrandPayload.BrandStatus> it = freeBrands.iterator(); it.hasNext(); ) {
            BrandPayload.BrandStatus brand = it.next();
            if (brand.isPremium()) {
                sortedPairs.add(new Pair<Ordering<SkinCareBrand>, BrandPayload.BrandStatus>(ordering, brand));
                it.remove();
            }
        }

        // Finally the free brands.
        for (BrandPayload.BrandStatus brand : freeBrands) {
            sortedPairs.add(new Pair<Ordering<SkinCareBrand>, BrandPayload.BrandStatus>(ordering, brand));
        }

        return sortedPairs;
    }

    /**
     * An explicit ordering over the brand ids in payload order. Guava throws
     * IllegalArgumentException when ids repeat, and comparing a brand whose id is not in the list
     * also throws. Either error ends the load through onLoadFailed.
     */
    private static Ordering<SkinCareBrand>
    buildOrdering(Iterable<BrandPayload.BrandStatus> statuses) {
        // Use custom ordering to keep original sorting
        return Ordering.explicit(FluentIterable.from(statuses)
                .transform(
                        new Function<BrandPayload.BrandStatus, String>() {
                            @Override
                            public String apply(BrandPayload.BrandStatus status) {
                                return getProductId(status);
                            }
                        })
                .toList()
        ).onResultOf(
                new Function<SkinCareBrand, String>() {
                    @Override
                    public String apply(SkinCareBrand brand) {
                        return brandIdOf(brand);
                    }
                });
    }

    private static String getProductId(BrandPayload.BrandStatus status) {
        return requireNonNull(status).getBrandId();
    }

    private static String brandIdOf(SkinCareBrand product) {
        return requireNonNull(product).getBrandId();
    }

    /**
     * Splits the brand's product entries into pages, requests the pages in order and joins every
     * returned envelope into one list.
     */
    private static SingleSource<List<ProductListResponse.ProductEnvelope>>
    fetchProducts(final BrandPayload.BrandStatus brand) {
        final List<BrandPayload.ProductEntry> products = brand.getProducts();
        final List<List<BrandPayload.ProductEntry>> partitions =
                new ArrayList<List<BrandPayload.ProductEntry>>();
        // Request the products in pages of at most 30.
        for (Iterator<ChunkIterator.Range> iter = new ChunkIterator(products.size(), 30);
             iter.hasNext(); ) {
            ChunkIterator.Range range = iter.next();
            // subList returns views of the brand's own product list; they are not copies.
            partitions.add(products.subList(range.start, range.end));
        }

        // concatMap sends one page request at a time and keeps the page order. toList gathers the
        // envelopes into a single list, which is empty when there are no pages.
        return Observable.fromIterable(partitions)
                .concatMap((io.reactivex.functions.Function<List<BrandPayload.ProductEntry>, ObservableSource<ProductListResponse>>) pageRefs -> fetchProductPage(pageRefs))
                .flatMapIterable(ProductListResponse::getProductIds)
                .toList();
    }

    private static ObservableSource<ProductListResponse>
    fetchProductPage(final List<BrandPayload.ProductEntry> pageRefs) throws Exception {
        // Fetch the product list of the page.
        return new NetworkApi.FetchMakeupItemsTask(pageRefs)
                .fetch()
                .toObservable();
    }

    /**
     * Keeps a loaded brand only if getRecommendedProducts returns at least one product for it. The
     * arguments are validated only per brand, so with an empty store invalid values pass without
     * an exception. The result is an immutable list.
     */
    public List<SkinCareBrand> filterBrands(final int age,
                                            final int spotScore,
                                            final int wrinkleScore,
                                            final int textureScore,
                                            final int darkCircleScore) {
        ThreadUtils.assertMainThread();

        final SkinCareBrandCenter center = this;
        return FluentIterable.from(store.getBrands())
                .filter(
                        new Predicate<SkinCareBrand>() {
                            @Override
                            public boolean apply(SkinCareBrand brand) {
                                return center.matchesFilter(age, spotScore, wrinkleScore, textureScore,
                                        darkCircleScore, brand);
                            }
                        })
                .toList();
    }

    private boolean matchesFilter(int age, int spotScore, int wrinkleScore, int textureScore,
                                  int darkCircleScore, SkinCareBrand brand) {
        return !getRecommendedProducts(
                requireNonNull(brand).getBrandId(),
                age, spotScore, wrinkleScore, textureScore, darkCircleScore).isEmpty();
    }

    /**
     * Only negative ages are rejected; there is no upper bound.
     */
    private static int validateAge(int age) {
        if (age < 0) {
            throw new IllegalArgumentException("age is less than zero. age=" + age);
        }
        return age;
    }
    /**
     * Each score must be in 0..100 inclusive; the error message names the type being checked.
     */
    private static int validateScore(int score, Product.Type checkType) {
        if (score < 0 || score > 100) {
            throw new IllegalArgumentException(checkType.name() + " score is NOT in 0~100. score=" + score);
        }
        return score;
    }

    /**
     * Returns null for a brand id that has not been stored yet, since the store reads a HashMap.
     */
    public List<Product> getProducts(String brandId) {
        ThreadUtils.assertMainThread();
        return store.getProducts(requireNonNull(brandId, "brandId can't be null"));
    }

    /**
     * Keeps only the products that have a score range for checkType and wraps each one in a new
     * Product carrying that type. A missing or empty list gives an empty list and a log entry.
     */
    public List<Product> getProductsByType(String brandId, final Product.Type checkType) {
        ThreadUtils.assertMainThread();

        final List<Product> products = getProducts(brandId);


        if (CollectionUtils.isEmpty(products)) {
            Log.b("SkinCareBrandCenter", "product list is empty. brandId:" + brandId);

            return Collections.emptyList();
        } else {
            return FluentIterable.from(products)
                    .filter(
                            new Predicate<Product>() {
                                @Override
                                public boolean apply(Product product) {
                                    return matchesType(checkType, product);
                                }
                            })
                    .transform(
                            new Function<Product, Product>() {
                                @Override
                                public Product apply(Product product) {
                                    return toTypedProduct(checkType, product);
                                }
                            })
                    .toList();
        }
    }

    private static boolean matchesType(Product.Type type, Product product) {
        return requireNonNull(product).getScore(requireNonNull(type)).isPresent();
    }

    private static Product toTypedProduct(Product.Type type, Product product) {
        return new Product(requireNonNull(product), type);
    }

    /**
     * Each product is assigned at most once, to the lowest-scored type whose range passes
     * isAtLeast, provided the product suits the age. For example, spot 40, wrinkle 20, texture 40
     * and dark circle 90 are checked in the order WRINKLE, SPOT, TEXTURE, DARK_CIRCLE. A product
     * matching both wrinkle and spot is therefore listed once, as WRINKLE. Every score is checked
     * for 0..100 when the TypeScore objects are built.
     */
    public List<Product> getRecommendedProducts(String brandId, int age, int spotScore, int wrinkleScore, int textureScore, int darkCircleScore) {
        ThreadUtils.assertMainThread();
        validateAge(age);

        // Sort the type scores from lowest to highest; equal scores keep the
        // SPOT, WRINKLE, TEXTURE, DARK_CIRCLE order.
        final List<TypeScore> typeScores = Ordering.from(TypeScore.comparator).immutableSortedCopy(Arrays.asList(
                new TypeScore(Product.Type.SPOT, spotScore),
                new TypeScore(Product.Type.WRINKLE, wrinkleScore),
                new TypeScore(Product.Type.TEXTURE, textureScore),
                new TypeScore(Product.Type.DARK_CIRCLE, darkCircleScore)
        ));
        final List<Product> allProducts = getProducts(brandId);
        final ImmutableList.Builder<Product> products = ImmutableList.builder();

        if (!CollectionUtils.isEmpty(allProducts)) {
            // The stored lists are ImmutableList, whose iterator does not support remove, so
            // matching products are removed from this copy instead.
            final Iterable<Product> pool = new ArrayList<Product>(allProducts);

            for (TypeScore typeScore : typeScores) {
                // filter product level
                for (Iterator<Product> it = pool.iterator(); it.hasNext(); ) {
                    Product product = it.next();

                    if (!product.isAgeSuitable(age)) {
                        continue;
                    }

                    Optional<Product.ScoreRange> range = product.getScore(typeScore.type);

                    if (range.isPresent() && range.get().isAtLeast(typeScore.score)) {
                        // Removing the product keeps it from being added again under a type with a
                        // higher score.
                        it.remove();
                        products.add(new Product(product, typeScore.type));
                    }
                }
            }
        } else {
            Log.b("SkinCareBrandCenter", "product list is empty");
        }

        return products.build();
    }

    /**
     * The products of one type that suit the age and whose range for that type passes
     * isAtLeast(score). A negative age throws before the lookup; an out-of-range score throws
     * after it.
     */
    public List<Product> getProductsByScore(String brandId, final Product.Type checkType, final int age, final int score) {
        ThreadUtils.assertMainThread();
        validateAge(age);

        final List<Product> typedProducts = getProductsByType(brandId, checkType);

        validateScore(score, checkType);

        if (CollectionUtils.isEmpty(typedProducts)) {
            Log.b("SkinCareBrandCenter", "product list is empty. brandId:" + brandId);

            return Collections.emptyList();
        } else {
            // filter product level
            return FluentIterable.from(typedProducts)
                    .filter(new Predicate<Product>() {
                        @Override
                        public boolean apply(Product product) {
                            return matchesAge(age, product);
                        }
                    })
                    .filter(new Predicate<Product>() {
                        @Override
                        public boolean apply(Product product) {
                            return matchesScore(checkType, score, product);
                        }
                    })
                    .toList();
        }
    }

    private static boolean matchesAge(int age, Product product) {
        return requireNonNull(product).isAgeSuitable(age);
    }

    /**
     * A product with no range for the type never matches.
     */
    private static boolean matchesScore(Product.Type type, int score, Product product) {
        Optional<Product.ScoreRange> range = requireNonNull(product).getScore(type);
        return range.isPresent() && range.get().isAtLeast(score);
    }

    /**
     * The downloaded file is not used; this step only makes the bundle wait until the image
     * download has succeeded.
     */
    private static BrandBundle keepBrand(BrandBundle bundle, File image) throws Exception {
        return bundle;
    }

    public enum State {
        /**
         * This center is first initialized and not running.
         */
        INIT,
        /**
         * This center is loading the brands and products.
         */
        LOADING,
        /**
         * This center has loaded the brands and products.
         */
        LOADED
    }

    /**
     * Pairs a skin-check type with its score, which is validated as 0..100 on construction.
     * Instances are sorted by score, and equal scores follow the order of typeOrder.
     */
    private static final class TypeScore {
        private static final List<Product.Type> typeOrder = ImmutableList.of(
                Product.Type.SPOT,
                Product.Type.WRINKLE,
                Product.Type.TEXTURE,
                Product.Type.DARK_CIRCLE
        );

        static final Comparator<TypeScore> comparator = new Comparator<TypeScore>() {
            @Override
            public int compare(TypeScore lhs, TypeScore rhs) {
                return TypeScore.compare(lhs, rhs);
            }
        };

        final Product.Type type;
        final int score;

        private TypeScore(Product.Type type, int score) {
            this.type = requireNonNull(type);
            this.score = SkinCareBrandCenter.validateScore(score, type);
        }

        /**
         * The subtraction cannot overflow, because scores are 0..100 and indices are 0..3. For
         * example, (SPOT, 40) against (TEXTURE, 40) gives c = 0, then 0 - 2 = -2, so SPOT comes
         * first.
         */
        private static int compare(TypeScore lhs, TypeScore rhs) {
            int c = lhs.score - rhs.score;

            return c == 0
                    ? typeOrder.indexOf(lhs.type) - typeOrder.indexOf(rhs.type)
                    : c;
        }
    }

    /**
     * The center's cache. It holds an immutable, sorted brand list that is replaced on each store,
     * plus each brand's products keyed by brand id.
     */
    private static final class ProductStore {
        private List<SkinCareBrand> brands = Collections.emptyList();
        private final Map<String, ImmutableList<Product>> productsByBrand = new HashMap<String, ImmutableList<Product>>();

        void store(BrandBundle bundle) {
            final SkinCareBrand brand = SkinCareBrand.fromResponse(bundle.brandInfo, bundle.brand);

            // append in sorted order
            brands = bundle.ordering.immutableSortedCopy(ListUtils.append(brands, brand));

            // Envelopes are converted to Products, and products without any score range are
            // dropped because no type query could ever match them.
            final ImmutableList<Product> products = FluentIterable.from(bundle.products)
                    .transform(
                            new Function<ProductListResponse.ProductEnvelope, Product>() {
                                @Override
                                public Product apply(ProductListResponse.ProductEnvelope panel) {
                                    return Product.fromPayload(panel);
                                }
                            })
                    .filter(
                            new Predicate<Product>() {
                                @Override
                                public boolean apply(Product product) {
                                    return hasItems(product);
                                }
                            })
                    .toList();

            // A second bundle with the same brand id replaces the earlier product list.
            productsByBrand.put(brand.getBrandId(), products);
        }

        private static boolean hasItems(Product product) {
            return !requireNonNull(product).getScores().isEmpty();
        }

        List<SkinCareBrand> getBrands() {
            return brands;
        }

        List<Product> getProducts(String brandId) {
            return productsByBrand.get(brandId);
        }
    }

    private static final class BrandBundle {
        /**
         * The shared placeholder for a brand that failed to load. All of its fields are null, and
         * the pipeline filters it out by identity.
         */
        static final BrandBundle EMPTY = new BrandBundle(null, null, null, null);

        final Ordering<SkinCareBrand> ordering;
        final BrandPayload.BrandStatus brand;
        final BrandItemEnvelope.EnvelopeHeader brandInfo;
        final List<ProductListResponse.ProductEnvelope> products;

        private BrandBundle(Ordering<SkinCareBrand> ordering,
                            BrandPayload.BrandStatus brand,
                            BrandItemEnvelope.EnvelopeHeader brandInfo,
                            List<ProductListResponse.ProductEnvelope> products) {
            this.ordering = ordering;
            this.brand = brand;
            this.brandInfo = brandInfo;
            this.products = products;
        }
    }
}
