/*
 * Builds and keeps the list of beauty categories for a category page from three sources: a
 * built-in seed set, the local database and a network fetch. The constructor starts a cached
 * background task that writes the built-in categories into the database once per app version. Both
 * the local read and the network fetch are chained after that task, so neither runs before seeding
 * ends. Local results fill three parallel structures (ordered ids, entities by id and layout info
 * by id) unless network data has already been applied, and network results replace them
 * completely. Listeners are told after each fill, and getCategoryItem builds row views on demand.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pf.common.rx.RxObservers;
import com.pf.common.rx.RxUtils;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.CategoryBase;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.Category;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.CategoryDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.CategoryEntity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryPageResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

public class BeautyCategoryManager
{
    /**
     * Maps each built-in cover address to a bundled drawable so those covers need no download. It
     * then creates the seed task and subscribes once with a no-op observer, so seeding starts at
     * once. Because the task is cached, the later chains that start from seedCompletable reuse
     * that single run instead of seeding again.
     */
    public BeautyCategoryManager(
            final Activity activity,
            final View.OnClickListener clickListener)
    {
        this.activity = activity;
        this.clickListener = clickListener;
        this.thumbnailResIds.put(
                URI.create("https://static.banners.example/ymk/banner_hot.jpg"),
                R.drawable.banner_hot);
        this.thumbnailResIds.put(
                URI.create("https://static.banners.example/ymk/banner_new.jpg"),
                R.drawable.banner_new);
        this.thumbnailResIds.put(
                URI.create("https://static.banners.example/ymk/banner_summer.jpg"),
                R.drawable.banner_summer);
        this.thumbnailResIds.put(
                URI.create("https://static.banners.example/ymk/banner_celebrity.jpg"),
                R.drawable.banner_celebrity);
        this.thumbnailResIds.put(
                URI.create("https://static.banners.example/ymk/banner_work.jpg"),
                R.drawable.banner_work);
        this.thumbnailResIds.put(
                URI.create("https://static.banners.example/ymk/banner_date.jpg"),
                R.drawable.banner_date);
        this.thumbnailResIds.put(
                URI.create("https://static.banners.example/ymk/banner_party.jpg"),
                R.drawable.banner_party);
        this.seedCompletable = createSeedTask();
        this.seedCompletable.subscribe(
                RxObservers.completableObserver()
        );
    }

    /**
     * cache() makes the seeding work run at most once and replays its completion or error to every
     * later subscriber, on the background scheduler.
     */
    private Completable createSeedTask() {
        return Completable.fromAction(() -> seedDefaultCategories())
                     .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER).cache();
    }

    /**
     * Compares the stored category version, read with a default argument of 0, with the installed
     * package's versionCode. The new version is recorded before parsing and inserting, so if an
     * insert throws, the next launch of the same build will not seed again. For example, a first
     * launch reads 0, which differs from any real versionCode, so it seeds; a second launch of the
     * same build finds equal values and skips.
     */
    private void seedDefaultCategories() throws Exception {
        final int currentDatasetVersion = PreferenceHelper.getCategoryVersion(0);
        final int packageVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        if (currentDatasetVersion != packageVersion) {
            // The built-in categories are written once per app version
            PreferenceHelper.setCategoryVersion(packageVersion);
            // Seven categories, each with an id, short and long names, a cover address, and pixel
            // boxes for the image (x, y, w, h) and for its caption (textX, textY, textW, textH).
            // The cover addresses are the same keys put into thumbnailResIds, so these covers bind
            // from drawables.
            final String _contentJson = "{\"status\":\"OK\",\"categoryList\":[{\"categoryId\":20003,\"name\":\"Hot Makeups\",\"longName\":\"Hot Makeups\",\"coverImgURL\":\"https://static.banners.example/ymk/banner_hot.jpg\",\"x\":37,\"y\":37,\"w\":1006,\"h\":540,\"textX\":62,\"textY\":62,\"textW\":955,\"textH\":93},{\"categoryId\":20004,\"name\":\"New\",\"longName\":\"New Makeups\",\"coverImgURL\":\"https://static.banners.example/ymk/banner_new.jpg\",\"x\":37,\"y\":603,\"w\":488,\"h\":360,\"textX\":62,\"textY\":628,\"textW\":437,\"textH\":76},{\"categoryId\":20005,\"name\":\"Summer\",\"longName\":\"Summer Makeups\",\"coverImgURL\":\"https://static.banners.example/ymk/banner_summer.jpg\",\"x\":555,\"y\":603,\"w\":488,\"h\":360,\"textX\":580,\"textY\":628,\"textW\":437,\"textH\":76},{\"categoryId\":20006,\"name\":\"Celebrity\",\"longName\":\"Celebrity Makeups\",\"coverImgURL\":\"https://static.banners.example/ymk/banner_celebrity.jpg\",\"x\":37,\"y\":998,\"w\":488,\"h\":360,\"textX\":62,\"textY\":1023,\"textW\":437,\"textH\":76},{\"categoryId\":20007,\"name\":\"Work\",\"longName\":\"Makeups for Work\",\"coverImgURL\":\"https://static.banners.example/ymk/banner_work.jpg\",\"x\":555,\"y\":998,\"w\":488,\"h\":360,\"textX\":580,\"textY\":1023,\"textW\":437,\"textH\":76},{\"categoryId\":20008,\"name\":\"Dating\",\"longName\":\"Makeups for Dating\",\"coverImgURL\":\"https://static.banners.example/ymk/banner_date.jpg\",\"x\":37,\"y\":1391,\"w\":488,\"h\":360,\"textX\":62,\"textY\":1416,\"textW\":437,\"textH\":76},{\"categoryId\":20009,\"name\":\"Party\",\"longName\":\"Makeups for Party\",\"coverImgURL\":\"https://static.banners.example/ymk/banner_party.jpg\",\"x\":555,\"y\":1391,\"w\":488,\"h\":360,\"textX\":580,\"textY\":1416,\"textW\":437,\"textH\":76}],\"totalCount\":7}";
            final JSONObject json = new JSONObject(_contentJson);
            final JSONArray categoryArray = json.getJSONArray("categoryList");
            final int count = categoryArray.length();
            for (int i = 0; i < count; ++i) {
                final JSONObject categoryInfo = (JSONObject)categoryArray.get(i);
                final CategoryEntity category = new CategoryEntity(categoryInfo);
                // The second argument is i + 1, so the seven entries get 1 through 7 in array
                // order.
                CategoryDao.insert(AppContextHolder.getWritableDatabase(), i +1, category);
            }
        }
    }

    /**
     * Empties the cached structures and cancels both pending subscriptions. It also works before
     * loadData, because both subscription fields start as already-disposed placeholders.
     */
    public void dispose() {
        categoryById.clear();
        categoryIds.clear();
        itemInfos.clear();
        loadSubscription.dispose();
        refreshSubscription.dispose();
    }

    /**
     * Starts the local read and the network fetch together. Their results can arrive in either
     * order, so onLocalCategories checks remoteLoaded to drop local data that arrives late.
     */
    public void loadData() {
        loadLocalData();
        fetchRemoteData();
    }

    private void loadLocalData() {
        // Waits for seeding, reads the database on the background scheduler, and then delivers on
        // the main thread, where the maps and listeners are used.
        loadSubscription =
        seedCompletable.observeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .andThen(
                    Single.fromCallable(() -> {
                        return (Collection)queryLocalCategories();
                    })
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((items) -> {
                    onLocalCategories((Collection<CategoryEntity>)items);
                }, RxUtils.ERROR_CONSUMER);
    }

    /**
     * When hiding, it leaves the waiting cursor alone if a network error is shown. In
     * fetchRemoteData, doFinally runs after onLoadError, so this check keeps the error view from
     * being hidden by the spinner cleanup.
     */
    private static void showLoading(final boolean loading) {
        if (loading) {
            MoreViewHelper.showWaitingCursor(Globals.ActivityType.BeautyTipCategory,
                    R.id.beautyCategoryWaitingCursor);
        } else {
            if (!Boolean.valueOf(MoreViewHelper.isErrorShown(Globals.ActivityType.BeautyTipCategory))) {
                MoreViewHelper.hideWaitingCursor(Globals.ActivityType.BeautyTipCategory);
            }
        }
    }

    private static Collection<CategoryEntity> queryLocalCategories() throws Exception {
        return CategoryDao.queryAll(AppContextHolder.getReadableDatabase());
    }

    /**
     * Copies each non-null entity into the three structures, keeping categoryIds in database order
     * and free of duplicates. A repeated id overwrites its map entries but keeps its first
     * position. Listeners are notified even when nothing was added.
     */
    private void onLocalCategories(Collection<CategoryEntity> items)
            throws Exception
    {
        // Data from the network takes precedence over local storage
        if (remoteLoaded) {
            return;
        }

        for (final CategoryEntity newCategory : items)
        {
            if (newCategory == null) {
                continue;
            }
            this.categoryById.put(newCategory.getId(), newCategory);
            this.itemInfos.put(newCategory.getId(), toItemInfo(newCategory));
            if (!this.categoryIds.contains(newCategory.getId())) {
                this.categoryIds.add(newCategory.getId());
            }
        }
        notifyListeners();
    }

    /**
     * When offline, it returns before showing the spinner, leaving local data as the only source.
     * Otherwise the chain waits for seeding, fetches the full category list, caches its details,
     * and then requests the category page sized to that list. The result is delivered on the main
     * thread, and the spinner is hidden whether the chain succeeds or fails.
     */
    private void fetchRemoteData() {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            return;
        }
        showLoading(true);
        refreshSubscription =
        seedCompletable.andThen(
                new NetworkApi.FetchAllTask()
                        .fetch()
        )
        .map((result) -> {
           return cacheCategories(result);
        })
        .flatMap((result) -> {
            return fetchCategoryPage(result);
        })
        .compose(RxHangUpSingle.create(PromisedTaskUtils.lifecycleOf(activity)))
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally(() -> {
            hideLoading();
        }).subscribe((response) -> {
            onRemoteCategories(response);
        }, (error) -> {
            onLoadError(error);
        });
    }

    /**
     * A null or empty category list throws IllegalArgumentException, which ends the chain in
     * onLoadError. Otherwise it fills a new detailMap keyed by category id, where a later
     * duplicate id overwrites an earlier one. The list size is stored in categoryCount for the
     * page request; for example, a list of 12 categories makes fetchCategoryPage ask for 12.
     */
    private CategoryListResponse cacheCategories(CategoryListResponse response) throws Exception {
        final Collection<Category> categories = response.getCategories();
        final boolean categoryListEmpty = CollectionUtils.isEmpty(categories);
        final int categorySize = categoryListEmpty ? 0 : categories.size();
        if (categorySize <= 0) {
            throw new IllegalArgumentException();
        }
        this.detailMap = new ConcurrentHashMap<>(categorySize);
        for (final Category category : categories) {
            this.detailMap.put(category.getCategoryId(), category);
        }
        this.categoryCount = categorySize;
        return response;
    }

    private static void hideLoading() throws Exception {
        showLoading(false);
    }

    /**
     * Sets remoteLoaded before anything else, so any local result that arrives later is dropped.
     * It then rebuilds the three structures in response order. If the response has no categories,
     * the structures stay empty and listeners are not told, unlike the local path, which always
     * notifies.
     */
    private void onRemoteCategories(CategoryPageResponse response)
            throws Exception
    {
        this.remoteLoaded = true;
        this.categoryById.clear();
        this.itemInfos.clear();
        this.categoryIds.clear();
        final Collection<CategoryEntity> metaCategories = response.getCategories();
        for (final CategoryEntity meta : metaCategories)
        {
            final Long categoryId = meta.getId();
            this.categoryById.put(categoryId, meta);
            this.itemInfos.put(categoryId, toItemInfo(meta));
            if (this.categoryIds.contains(categoryId)) {
                continue;
            }
            this.categoryIds.add(categoryId);
        }
        if (categoryById.isEmpty()) {
            return;
        }
        notifyListeners();
    }

    private void onLoadError(Throwable error)
            throws Exception
    {
        showError(
                YMKNetworkAPI.getErrorMessage(error)
        );
    }

    /**
     * Passes 1 and categoryCount to the paged task. This relies on cacheCategories having set
     * categoryCount, which the map-before-flatMap order in fetchRemoteData ensures.
     */
    private SingleSource<CategoryPageResponse> fetchCategoryPage(final CategoryListResponse allCategoriesResponse)
    {
        return new NetworkApi.FetchPagedTask(
                        allCategoriesResponse,
                        1,
                categoryCount
                )
                .build(activity)
                .toSingle();
    }

    /**
     * Counts entities by id, which equals the size of categoryIds because every fill path updates
     * both together.
     */
    public int getCategoryCount() {
        return this.categoryById.size();
    }

    /**
     * Returns the live map rather than a copy, so callers see later reloads.
     */
    public Map<Long, CategoryItemInfo> getItemInfos()
    {
        return itemInfos;
    }

    public Collection<Long> getCategoryIds()
    {
        return categoryIds;
    }

    /**
     * Returns null for an index at or past the end, or for an id with no entity. Otherwise it
     * builds a new item on each call, clears it, and binds its id and cover.
     */
    public BeautyCategoryItem getCategoryItem(int index)
    {
        if (categoryIds.size() <= index) {
            return null;
        }
        // The cast holds because categoryIds is initialised as an ArrayList, which gives
        // positional access in insertion order.
        final Long uid = ((ArrayList<Long>)categoryIds).get(index);
        if (!categoryById.containsKey(uid)) {
            return null;
        }
        final BeautyCategoryItem categoryItem = new BeautyCategoryItem(activity);
        final CategoryEntity currentEntity = categoryById.get(uid);
        clearItem(categoryItem);
        if (currentEntity != null) {
            categoryItem.setCategoryItemId(currentEntity.getId());
            bindThumbnail(currentEntity, categoryItem);
        }
        return categoryItem;
    }

    private static void clearItem(final BeautyCategoryItem categoryItem) {
        categoryItem.reset();
        categoryItem.setCategoryName("");
    }

    /**
     * Uses a bundled drawable when the cover address is a built-in one, and fills the item at
     * once. Otherwise it loads the cover with Glide and fills the item when the bitmap arrives,
     * provided the permission check passes. The id captured at the start is compared again in the
     * callback, so an item whose id has changed meanwhile keeps its content. The name and shadow
     * are set only together with the image, so an item shows an empty name until its cover is
     * ready.
     */
    private void bindThumbnail(final CategoryEntity entity, final BeautyCategoryItem categoryItem)
    {
        final long requestId = categoryItem.getCategoryItemId();
        final URI coverImageURI = entity.getCoverImageUri();
        final Integer fallbackResId = thumbnailResIds.get(coverImageURI);
        if (fallbackResId != null && categoryItem.getCategoryItemId() == requestId) {
            categoryItem.setThumbnail(fallbackResId);
            categoryItem.setCategoryName(entity.getName());
            categoryItem.setNameShadow(-1728053248,
                    1.0f,
                    2.0f,
                    5.0f
            );
            return;
        }
        Glide.with(activity)
                .asBitmap()
                .load(coverImageURI.toString())
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap resource, final Transition<? super Bitmap> transition) {
                        if (!PermissionChecker.check(activity)
                                .pass()) {
                            return;
                        }
                        if (categoryItem.getCategoryItemId() == requestId) {
                            categoryItem.setThumbnail(resource);
                            categoryItem.setCategoryName(entity.getName());
                            categoryItem.setNameShadow(-1728053248,
                                    1.0f,
                                    2.0f,
                                    5.0f
                            );
                        }
                    }
                });
    }

    private void showError(final String errorText)
    {
        MoreViewHelper.showNetworkError(Globals.ActivityType.BeautyTipCategory,
                clickListener,
                errorText);
    }

    /**
     * Reads the detail cached from the latest successful network list. It returns null before any
     * such fetch or for an unknown id.
     */
    public CategoryBase getCategory(long categoryId) {
        if (detailMap != null && detailMap.containsKey(categoryId)) {
            return detailMap.get(categoryId);
        }
        return null;
    }

    private static CategoryItemInfo toItemInfo(final CategoryEntity entity) {
        return new CategoryItemInfo(
                entity.getImageBounds(),
                entity.getTextBounds(),
                entity.getName(),
                entity.getLongName()
        );
    }

    /**
     * The same listener can be added more than once, and it is then notified once per
     * registration. removeListener takes out one registration per call.
     */
    public void addListener(final CategoryChangeListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(final CategoryChangeListener listener) {
        if (this.listeners.contains(listener))
            this.listeners.remove(listener);
    }

    /**
     * Calls listeners in registration order on the caller's thread. If a listener adds or removes
     * listeners during this loop, the ArrayList iterator throws ConcurrentModificationException.
     */
    public void notifyListeners() {
        for (final CategoryChangeListener listener : listeners) {
            listener.onChanged();
        }
    }

    private final Activity activity;
    private final View.OnClickListener clickListener;

    public static float defaultScale = 1f;

    /**
     * Size of the last network category list, used as the size of the page request.
     */
    private int categoryCount;

    /**
     * Built-in cover address to bundled drawable, filled only in the constructor.
     */
    private final Map<URI, Integer> thumbnailResIds = new HashMap<>();
    /**
     * Category ids in display order, without duplicates; getCategoryItem indexes into it by
     * position.
     */
    private final Collection<Long> categoryIds = new ArrayList<>();
    private final Map<Long, CategoryEntity> categoryById = new HashMap<>();
    private final Map<Long, CategoryItemInfo> itemInfos = new HashMap<>();
    /**
     * Null until a network list succeeds, and replaced on each success.
     */
    private Map<Long, Category> detailMap;
    private final Completable seedCompletable;

    /**
     * Set once network categories are applied and never cleared here, so local results are ignored
     * from then on.
     */
    private boolean remoteLoaded;
    private Disposable loadSubscription = Disposables.disposed();
    private Disposable refreshSubscription = Disposables.disposed();

    private final Collection<CategoryChangeListener> listeners = new ArrayList<>();

    // Observer Pattern Interface
    @FunctionalInterface
    public interface CategoryChangeListener
    {
        void onChanged();
    }
}
