/*
 * Defines the app's persistent response caches and the helpers that move network responses into
 * and out of them. The JSONCacheProviders enum singleton builds every cache provider in its
 * constructor and records each one in a list, so refreshAll can refresh them all in one pass;
 * prefetchAll runs that pass on a background pool. invalidateAll refreshes only the status entry
 * and the three tree entries. Each CacheHelper pairs a provider with a way to rebuild a result
 * from what is stored: JSON helpers rebuild response objects from a JSONObject, Gson helpers
 * serialize with a type captured from a TypeToken, and the keyed variants keep many entries in one
 * provider under a caller-supplied key. Provider subclasses choose storage names, primary keys,
 * expiry periods and staleness validators; two of those validators tie freshness to the account's
 * country or to the skincare status's last-modified time.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache;

import android.os.AsyncTask;
import android.text.TextUtils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.cache.CachePolicy;
import com.pf.common.cache.provider.CacheStore;
import com.pf.common.cache.provider.CancelToken;
import com.pf.common.cache.provider.EarringsPanel;
import com.pf.common.cache.provider.EditViewMode;
import com.pf.common.cache.provider.PrioritizedTask;
import com.pf.common.cache.provider.SkuIdGroup;
import com.pf.common.cache.provider.SkuRequest;
import com.pf.common.utility.DatabaseSharedPreferences;
import com.pf.common.utility.TagLogger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.category.CategoryDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.eventtemplate.TemplateEntry;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.NetworkManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.BrandPayload;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skincare.SkinCareListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.AdUnitResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CategoryListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CollectionResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ColorCodeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.CustomerInfoResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GuidListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GuidListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupTreeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.NoticeListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UrlListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.MoreMakeupActivity;

public final class CacheProviders {
	/**
	 * Returns at once, and the future completes with true once refreshAll returns, or fails with
	 * whatever it threw. If this is the first use of JSONCacheProviders, its constructor also runs
	 * on the pool thread, and that constructor builds every provider.
	 */
	@NonNull
	public static ListenableFuture<Boolean> prefetchAll() {
		// ListenableFutureTask is both the Runnable handed to the executor and the future given
		// back, so the caller observes completion through the same object that was scheduled.
		final ListenableFutureTask<Boolean> task = ListenableFutureTask.create(CacheProviders::prefetch);
		// Runs on AsyncTask's shared pool, so the refresh happens off the caller's thread and
		// competes with other AsyncTask work for threads.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
		return task;
	}

	/**
	 * Callable body for prefetchAll. The true value only marks normal completion; a failure
	 * reaches the caller as an exception on the future instead.
	 */
	@NonNull
	private static Boolean prefetch() throws Exception {
		JSONCacheProviders.INSTANCE.refreshAll();
		return true;
	}

	/** The holder of every cache. */
	public static JSONCacheProviders getInstance() {
		return JSONCacheProviders.INSTANCE;
	}

	/**
	 * Refreshes only four caches (the status entry and the full, edit and live tree providers),
	 * synchronously on the calling thread. Every other cache in the registry is left as it is.
	 */
	public static void invalidateAll() {
		JSONCacheProviders.INSTANCE.statusHelper.getCache().refresh();
		JSONCacheProviders.INSTANCE.fullTree.refresh();
		JSONCacheProviders.INSTANCE.editTree.refresh();
		JSONCacheProviders.INSTANCE.liveTree.refresh();
	}

	/**
	 * Contract for every helper below: store takes a fresh network response, writes it to the
	 * helper's cache and returns the result callers should use; load rebuilds a result from what
	 * the cache already holds.
	 */
	public interface CacheHelper<Result, NetworkResponse> {
		/**
		 * Either method may return null. In the JSON helpers, a failed parse yields null rather
		 * than an exception.
		 */
		@Nullable
		Result store(@NonNull NetworkResponse r);

		@Nullable
		Result load();
	}

	/**
	 * Single-element enum that serves as the singleton. The JVM runs its constructor once, the
	 * first time the enum is used, so every provider below is created exactly once.
	 */
	public enum JSONCacheProviders {
		INSTANCE;

		/**
		 * Fields are typed by the provider base classes, so helpers in this class can reach one
		 * specific store through INSTANCE; for example, MakeupItemListCacheHelper takes
		 * getMakeupItemListCache.
		 */
		final EarringsPanel fullTree;
		final EarringsPanel editTree;
		final EarringsPanel liveTree;
		final SkuIdGroup downloadItemCache;
		final SkuIdGroup noticeCache;
		final SkuIdGroup getMakeupItemListCache;
		public final SkuIdGroup promotionPageCache;
		final EarringsPanel getBuiltInColorCache;
		public final EarringsPanel getLauncherFeedCache;
		public final SkuRequest getCustomerInfoCache;
		public final StatusCacheHelper statusHelper;
		final SkincareStatusCacheHelper skincareStatusCacheHelper;
		final SkincareDataListCacheHelper skincareDataListCacheHelper;
		final PrioritizedTask skincareBrandCache;
		final PrioritizedTask skincareProductCache;
		final PrioritizedTask skincareConfigCache;
		final ProductsForPerfectColorCacheHelper productsForPerfectColorCacheHelper;
		final SkuBrandOrderCacheHelper skuBrandOrderCacheHelper;
		final BannerCacheHelper bannerCacheHelper;
		final RacingModeCacheHelper racingModeHelper;
		final SkuIdGroup filterCacheProvider;
		final PrioritizedTask makeupCollectionProvider;
		final SkuSetIdListCacheHelper skuSetIDListHelper;
		final TopNCollectionCacheHelper topNMakeupCollectionHelper;
		/**
		 * Registry of everything refreshAll touches, filled in the constructor in construction
		 * order. For helpers, the registry holds the provider returned by getCache() rather than
		 * the helper itself.
		 */
		private final List<CancelToken> all = new ArrayList<>();

		/**
		 * Nothing built here may read JSONCacheProviders.INSTANCE, which is still null until this
		 * constructor returns. The create() factories build fresh providers and never touch
		 * INSTANCE. Constructors such as MakeupItemListCacheHelper's do read INSTANCE, so they
		 * must only run after this constructor finishes.
		 */
		JSONCacheProviders() {
			// Status is built and registered first, so refreshAll reaches it before the tree
			// providers. MakeupTreeCacheHelper.store reads this status through loadCached when it
			// rebuilds a tree.
			statusHelper = new StatusCacheHelper(new StatusCacheProvider());
			all.add(statusHelper.getCache());

			fullTree = new FullTreeCacheProvider();
			all.add(fullTree);

			editTree = new EditTreeCacheProvider();
			all.add(editTree);

			liveTree = new LiveTreeCacheProvider();
			all.add(liveTree);

			downloadItemCache = new DownloadItemCacheProvider();
			all.add(downloadItemCache);

			noticeCache = new NoticeCacheProvider();
			all.add(noticeCache);

			getMakeupItemListCache = new MakeupItemListCacheProvider();
			all.add(getMakeupItemListCache);

			promotionPageCache = new PromotionPageCacheProvider();
			all.add(promotionPageCache);

			getBuiltInColorCache = new BuiltInColorCacheProvider();
			all.add(getBuiltInColorCache);

			getLauncherFeedCache = new LauncherFeedPreferenceCacheProvider();
			all.add(getLauncherFeedCache);

			getCustomerInfoCache = new CustomerInfoCacheProvider();
			all.add(getCustomerInfoCache);

			// Registered ahead of the skincare data list. The data list's validator reads this
			// status through load() to get the last-modified time it compares against.
			skincareStatusCacheHelper = SkincareStatusCacheHelper.create();
			all.add(skincareStatusCacheHelper.getCache());

			skincareDataListCacheHelper = SkincareDataListCacheHelper.create();
			all.add(skincareDataListCacheHelper.getCache());

			skincareBrandCache = new SkincareBrandCacheProvider();
			all.add(skincareBrandCache);

			skincareProductCache = new SkincareProductCacheProvider();
			all.add(skincareProductCache);

			skincareConfigCache = new SkincareConfigCacheProvider();
			all.add(skincareConfigCache);

			productsForPerfectColorCacheHelper = ProductsForPerfectColorCacheHelper.create();
			all.add(productsForPerfectColorCacheHelper.getCache());

			skuBrandOrderCacheHelper = SkuBrandOrderCacheHelper.create();
			all.add(skuBrandOrderCacheHelper.getCache());

			bannerCacheHelper = BannerCacheHelper.create();
			all.add(bannerCacheHelper.getCache());

			racingModeHelper = RacingModeCacheHelper.create();
			all.add(racingModeHelper.getCache());

			filterCacheProvider = new FilterCacheProvider();
			all.add(filterCacheProvider);

			makeupCollectionProvider = new MakeupCollectionCacheProvider();
			all.add(makeupCollectionProvider);

			skuSetIDListHelper = SkuSetIdListCacheHelper.create();
			all.add(skuSetIDListHelper.getCache());

			topNMakeupCollectionHelper = TopNCollectionCacheHelper.create();
			all.add(topNMakeupCollectionHelper.getCache());
		}

		/**
		 * Refreshes each registered cache in registration order on the calling thread. An
		 * exception from one refresh leaves the loop, so the caches after it are not refreshed in
		 * that pass.
		 */
		void refreshAll() {
			for (final CancelToken cache : all) {
				cache.refresh();
			}
		}
	}

	/**
	 * The one-hour expiry here is the only period under a day in this class; every other
	 * expireAfter or setPeriod call uses one day.
	 */
	private static class StatusCacheProvider extends YMKJSONPreferenceCacheProvider {

		private StatusCacheProvider() {
		}

		/**
		 * Couples a TagLogger built from a class-path string with the STATUS primary key. The same
		 * builder pattern recurs in every createPolicy below, varying only the name, key, expiry
		 * and validators.
		 */
		@Override
		@NonNull
		protected CachePolicy createPolicy() {
			return new CachePolicy.Builder(
					new TagLogger("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.StatusCacheProvider"),
					PrimaryKey.STATUS.key)
					.expireAfter(1L, TimeUnit.HOURS)
					.build();
		}
	}

	/**
	 * The full, edit and live tree providers share a one-day expiry. Besides status, they are the
	 * only caches that invalidateAll refreshes.
	 */
	private static class FullTreeCacheProvider extends YMKJSONPreferenceCacheProvider {
		private FullTreeCacheProvider() {
		}

		@Override
		@NonNull
		protected CachePolicy createPolicy() {
			return new CachePolicy.Builder(
					new TagLogger("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.StatusCacheProvider"),
					PrimaryKey.FULL_TREE.key)
					.expireAfter(1L, TimeUnit.DAYS)
					.build();
		}
	}

	/**
	 * Same shape as the full-tree provider, under the EDIT_TREE key.
	 */
	private static class EditTreeCacheProvider extends YMKJSONPreferenceCacheProvider {
		private EditTreeCacheProvider() {
		}

		@Override
		@NonNull
		protected CachePolicy createPolicy() {
			return new CachePolicy.Builder(
					new TagLogger("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.EditTreeCacheProvider"),
					PrimaryKey.EDIT_TREE.key)
					.expireAfter(1L, TimeUnit.DAYS)
					.build();
		}
	}

	/**
	 * Same shape again, under the LIVE_TREE key.
	 */
	private static class LiveTreeCacheProvider extends YMKJSONPreferenceCacheProvider {
		private LiveTreeCacheProvider() {
		}

		@Override
		@NonNull
		protected CachePolicy createPolicy() {
			return new CachePolicy.Builder(
					new TagLogger("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.LiveTreeCacheProvider"),
					PrimaryKey.LIVE_TREE.key)
					.expireAfter(1L, TimeUnit.DAYS)
					.build();
		}
	}

	/**
	 * Backing store for BuiltInColorCacheHelper, which writes a ColorCodeResponse's JSON here as a
	 * single unkeyed entry.
	 */
	private static class BuiltInColorCacheProvider extends YMKJSONPreferenceCacheProvider {
		private BuiltInColorCacheProvider() {
		}

		@Override
		@NonNull
		protected CachePolicy createPolicy() {
			return new CachePolicy.Builder(
					new TagLogger("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.GetBuiltInColorCacheProvider"),
					PrimaryKey.BUILT_IN_COLOR.key)
					.expireAfter(1L, TimeUnit.DAYS)
					.build();
		}
	}

	/**
	 * Instead of a CachePolicy, this provider registers its period through setPeriod inside
	 * createStorage. That call sets a one-day period for the GET_CUSTOMER_INFO key as a side
	 * effect, before the storage is returned.
	 */
	private static class CustomerInfoCacheProvider extends YMKPeriodicNetworkCacheProvider {

		private CustomerInfoCacheProvider() {
		}

		@Override
		@NonNull
		protected TagLogger createStorage() {
			setPeriod(PrimaryKey.GET_CUSTOMER_INFO.key, 1L, TimeUnit.DAYS);
			return new TagLogger(
					"perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.GetCustomerInfoCacheProvider");
		}
	}

	/**
	 * Keyed SkuIdGroup store. Only its storage name is chosen here; it carries no expiry or
	 * validator of its own in this class.
	 */
	private static class PromotionPageCacheProvider extends SkuIdGroup {
		@Override
		@NonNull
		protected TagLogger createStorage() {
			return new TagLogger(
					"perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.PromotionPageCacheProvider");
		}
	}

	/**
	 * Storage for NoticeCacheHelper, which keeps one entry per key given to its constructor.
	 */
	private static class NoticeCacheProvider extends SkuIdGroup {
		@Override
		@NonNull
		protected TagLogger createStorage() {
			return new TagLogger(
					"perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NoticeCacheProvider");
		}
	}

	/**
	 * Storage for MakeupItemListCacheHelper, one MakeupItemListResponse JSON entry per key.
	 */
	private static class MakeupItemListCacheProvider extends SkuIdGroup {
		@Override
		@NonNull
		protected TagLogger createStorage() {
			return new TagLogger(
					"perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.GetMakeupItemListCacheProvider");
		}
	}

	/**
	 * Storage for DownloadItemCacheHelper's UrlListResponse entries, one per key.
	 */
	private static class DownloadItemCacheProvider extends SkuIdGroup {
		@Override
		@NonNull
		protected TagLogger createStorage() {
			return new TagLogger(
					"perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.DownloadItemCacheProvider");
		}
	}

	/**
	 * This entry ages out after a day. Through the country validator it also goes stale as soon as
	 * AccountManager reports a country code different from the one that validator last saved.
	 */
	private static class LauncherFeedPreferenceCacheProvider extends YMKJSONPreferenceCacheProvider {
		private LauncherFeedPreferenceCacheProvider() {
		}

		@Override
		@NonNull
		protected CachePolicy createPolicy() {
			return new CachePolicy.Builder(
					new TagLogger("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.GetLauncherFeedCacheProvider"),
					PrimaryKey.GET_LAUNCHER_FEED.key)
					.expireAfter(1L, TimeUnit.DAYS)
					.addValidator(new CachePolicy.ValidatorFactory() {
						// The factory receives the policy's TagLogger and primary key and passes
						// both on; CountryCacheEntry derives its own key by appending _COUNTRY to
						// that key.
						@NonNull
						@Override
						public CachePolicy.Validator create(@NonNull TagLogger l, @NonNull String k) {
							return new CountryCacheEntry(l, k);
						}
					})
					.build();
		}
	}

	/**
	 * Unlike the other helpers, this one spans many keys at once. Each id in the collection is
	 * read as its own entry of the shared filter store, and store writes each TemplateEntry under
	 * its own guid.
	 */
	public static final class FilterListCacheHelper implements CacheHelper<List<TemplateEntry>,
			GuidListResponse> {

		@NonNull
		private final SkuIdGroup filterCache;
		@NonNull
		private final Collection<String> ids;

		FilterListCacheHelper(@NonNull final Collection<String> ids) {
			this.filterCache = JSONCacheProviders.INSTANCE.filterCacheProvider;
			this.ids = ids;
		}

		@Override
		@Nullable
		public List<TemplateEntry> load() {
			// Has the same all-or-nothing result as loadAll.
			return loadAll();
		}

		// Returns null unless every requested id is present in the cache.
		@Nullable
		public List<TemplateEntry> loadAll() {
			// Walks the ids in iteration order. The first get or TemplateEntry construction that
			// throws ends the walk with null and discards the entries already built. For example,
			// ids [a, b, c] where reading b throws give null, not [a].
			List<TemplateEntry> entries = Lists.newArrayList();
			for (String id : ids) {
				try {
					entries.add(new TemplateEntry(filterCache.get(id)));
				} catch (Exception e) {
					return null;
				}
			}
			// An empty ids collection passes this check as 0 == 0 and yields an empty list, not
			// null.
			if (entries.size() == ids.size()) {
				return entries;
			} else {
				return null;
			}

		}

		/**
		 * Puts each entry under its guid in list order. If a guid repeats, the later entry's put
		 * is the last one made; an empty list writes nothing.
		 */
		public void saveAll(@NonNull final List<TemplateEntry> result) {
			for (TemplateEntry entry : result) {
				filterCache.put(entry.getGuid(), entry.getJson());
			}
		}

		/**
		 * Returns the response's items directly rather than reading them back from the store.
		 */
		@Override
		@NonNull
		public List<TemplateEntry> store(@NonNull GuidListResponse guidListResponse) {
			saveAll(guidListResponse.getItems());
			return guidListResponse.getItems();
		}

		/**
		 * Exposes the filter provider's CacheStore rather than the provider itself.
		 */
		@NonNull
		public CacheStore getCache() {
			return filterCache.getStore();
		}
	}

	/**
	 * Base for helpers that keep one JSON entry per key inside a shared SkuIdGroup store.
	 * Subclasses supply only the store, through their constructor, and parse.
	 */
	public static abstract class KeyedJsonCacheHelper<Result extends BaseResponse2, NetworkResponse extends BaseResponse2> implements
			CacheHelper<Result, NetworkResponse> {

		@NonNull
		protected final SkuIdGroup cache;

		@NonNull
		public final String key;

		KeyedJsonCacheHelper(@NonNull final String key, @NonNull final SkuIdGroup cache) {
			this.cache = cache;
			this.key = key;
		}

		@NonNull
		public SkuIdGroup getCache() {
			return cache;
		}

		@Override
		@Nullable
		public Result load() {
			return loadCached();
		}

		@Nullable
		@Override
		public Result store(@NonNull final NetworkResponse response) {
			// The raw JSON is written first and then parsed again, so the caller gets the same
			// kind of object load would build later. A parse failure returns null even though the
			// entry was already stored.
			cache.put(key, response.getJson());
			return parse(response.getJson());
		}

		@Nullable
		public Result loadCached() {
			// Parses whatever get returns for this helper's key. Every parse in this class catches
			// each Throwable and returns null.
			return parse(cache.get(key));
		}

		@Nullable
		protected abstract Result parse(@NonNull JSONObject j);
	}

	/**
	 * Unkeyed counterpart of KeyedJsonCacheHelper: one EarringsPanel holds a single entry. store
	 * is left to subclasses, and each of them returns the response object passed in rather than
	 * re-parsing it.
	 */
	public static abstract class JsonCacheHelper<Result extends BaseResponse2, NetworkResponse extends BaseResponse2> implements
			CacheHelper<Result, NetworkResponse> {

		@NonNull
		protected final EarringsPanel cache;

		@Override
		@Nullable
		public Result load() {
			return loadCached();
		}

		protected JsonCacheHelper(@NonNull final EarringsPanel cache) {
			this.cache = cache;
		}

		@NonNull
		public EarringsPanel getCache() {
			return cache;
		}

		/**
		 * Parses the provider's single entry; a null here comes from parse failing.
		 */
		@Nullable
		public Result loadCached() {
			return parse(cache.get());
		}

		@Nullable
		protected abstract Result parse(@NonNull JSONObject j);
	}

	/**
	 * Keeps results as Gson-serialized strings in an EditViewMode provider. The Type is taken from
	 * a TypeToken at construction because Java erases generic arguments at runtime. The create()
	 * factories pass anonymous TypeToken subclasses so that the concrete response class survives.
	 */
	public abstract static class GsonCacheHelper<Result, NetworkResponse> implements
			CacheHelper<Result, NetworkResponse> {

		private final Gson gson;
		@NonNull
		protected final EditViewMode cache;
		private final Type type;

		protected GsonCacheHelper(
				@NonNull final Gson gson1,
				@NonNull final TypeToken<NetworkResponse> typeToken,
				@NonNull final EditViewMode cache1) {
			this.gson = gson1;
			this.cache = cache1;
			// Captured once here and reused by every load.
			this.type = typeToken.getType();
		}

		@NonNull
		public EditViewMode getCache() {
			return cache;
		}

		@Override
		@Nullable
		public Result load() {
			// Deserializes with the type captured from the NetworkResponse token. Every subclass
			// here uses the same class for Result and NetworkResponse, so the value matches
			// Result. If get returns null, Gson returns null.
			return gson.fromJson(cache.get(), type);
		}

		/**
		 * Serializes with the same Gson instance that load uses, so a saved value reads back
		 * through load.
		 */
		public void save(@NonNull final Result response) {
			cache.put(gson.toJson(response));
		}
	}

	/**
	 * Keyed form of GsonCacheHelper: many results share one PrioritizedTask store, each under the
	 * key given at construction.
	 */
	public abstract static class KeyedGsonCacheHelper<Result, NetworkResponse> implements
			CacheHelper<Result, NetworkResponse> {

		@NonNull
		public final String key;
		@NonNull
		protected final PrioritizedTask cache;
		private final Gson gson;
		private final Type type;

		protected KeyedGsonCacheHelper(
				@NonNull final String key,
				@NonNull final Gson gson1,
				@NonNull final TypeToken<NetworkResponse> typeToken,
				@NonNull final PrioritizedTask cache1) {
			this.gson = gson1;
			this.cache = cache1;
			this.type = typeToken.getType();
			this.key = key;
		}

		@NonNull
		public PrioritizedTask getCache() {
			return cache;
		}

		@Override
		@Nullable
		public Result load() {
			// Uses the same type capture as GsonCacheHelper.load but reads only this helper's key.
			// Both subclasses below use one class for Result and NetworkResponse.
			return gson.fromJson(cache.get(key), type);
		}

		public void save(@NonNull final Result response) {
			// Overwrites only this helper's key; other keys in the shared store are not written.
			cache.put(key, gson.toJson(response));
		}
	}

	/**
	 * Wraps the status provider. MakeupTreeCacheHelper.store reads it through loadCached to get
	 * the category status it passes to updateTree.
	 */
	public static class StatusCacheHelper extends JsonCacheHelper<CategoryListResponse, CategoryListResponse> {

		StatusCacheHelper(@NonNull final EarringsPanel cache) {
			super(cache);
		}

		@NonNull
		public CategoryListResponse store(@NonNull final CategoryListResponse response) {
			cache.put(response.getJson());
			return response;
		}

		@Nullable
		@Override
		public CategoryListResponse parse(@NonNull JSONObject j) {
			try {
				return new CategoryListResponse(j.toString());
			} catch (final Throwable e) {
				return null;
			}
		}
	}

	/**
	 * One helper per display type. The display type supplies both the cache, through getCache, and
	 * the argument MakeupItemTreeManager.updateTree receives.
	 */
	static class MakeupTreeCacheHelper extends JsonCacheHelper<MakeupTreeResponse, MakeupTreeResponse> {
		private final MakeupItemTreeManager.DisplayMakeupType displayType;

		MakeupTreeCacheHelper(@NonNull final MakeupItemTreeManager.DisplayMakeupType displayType) {
			super(displayType.getCache());
			this.displayType = displayType;
		}

		@NonNull
		public MakeupTreeResponse store(@NonNull final MakeupTreeResponse response) {
			try {
				// Kept in the form parse reads: the response under "tree".
				cache.put(new JSONObject().put("tree", response.getJson()));
				// The steps after the write run in order, and a throw at any of them skips the
				// rest. For example, if updateTree fails, neither the version preference nor the
				// badge states are written, but the cache already holds the new tree.
				MakeupItemTreeManager mgr = MakeupItemTreeManager.INSTANCE;
				StatusCacheHelper statusHelper = CacheProviders.JSONCacheProviders.INSTANCE.statusHelper;
				// Can be null when the status entry fails to parse; it is passed to updateTree as
				// is.
				final CategoryListResponse st = statusHelper.loadCached();
				// Both DAO inits run on every store call, before updateTree.
				MakeupItemDao.init(AppContextHolder.getReadableDatabase());
				CategoryDao.init(AppContextHolder.getReadableDatabase());
				mgr.updateTree(displayType, st, response.getTree());
				// Written only after updateTree has returned without throwing.
				PreferenceHelper.put("MAKEUP_TREE_VERSION", TemplateUtils.VERSION);
				// Read from the manager after updateTree and then pushed to the network manager
				// under MoreMakeupActivity.BADGE_TYPE.
				final Map<Long, Long> newBadgeStates = mgr.getNewBadgeStates();
				NetworkManager.getInstance().getNewBadgeState()
						.update(MoreMakeupActivity.BADGE_TYPE, newBadgeStates);
			} catch (final Throwable e) {
				// Failures while rebuilding the tree are ignored; the response is returned either way.
			}
			return response;
		}

		@Nullable
		@Override
		public MakeupTreeResponse parse(@NonNull JSONObject j) {
			// Expects the wrapper that store writes. A missing "tree" key makes JSONObject.get
			// throw, and a value that is not an object fails the cast; both end in null.
			try {
				return new MakeupTreeResponse(new MakeupTreeResponse.MakeupTree((JSONObject) j.get("tree")));
			} catch (final Throwable e) {
				return null;
			}
		}
	}

	/**
	 * Reads INSTANCE in its constructor, like every keyed helper here, so it must not be created
	 * while JSONCacheProviders is still being constructed.
	 */
	static class MakeupItemListCacheHelper extends KeyedJsonCacheHelper<MakeupItemListResponse, MakeupItemListResponse> {

		MakeupItemListCacheHelper(@NonNull final String key) {
			super(key, JSONCacheProviders.INSTANCE.getMakeupItemListCache);
		}

		@Nullable
		protected MakeupItemListResponse parse(@NonNull final JSONObject j) {
			try {
				return new MakeupItemListResponse(j.toString());
			} catch (final Throwable e) {
				return null;
			}
		}
	}

	/**
	 * On each load, parse passes a new empty list as the second constructor argument.
	 */
	static class NoticeCacheHelper extends KeyedJsonCacheHelper<NoticeListResponse, NoticeListResponse> {

		NoticeCacheHelper(@NonNull final String key) {
			super(key, JSONCacheProviders.INSTANCE.noticeCache);
		}

		@Nullable
		protected NoticeListResponse parse(@NonNull final JSONObject j) {
			try {
				return new NoticeListResponse(j.toString(), new ArrayList<>());
			} catch (final Throwable e) {
				return null;
			}
		}
	}

	/**
	 * Keeps one UrlListResponse per key in the download-item store.
	 */
	static class DownloadItemCacheHelper extends KeyedJsonCacheHelper<UrlListResponse, UrlListResponse> {

		DownloadItemCacheHelper(@NonNull final String key) {
			super(key, JSONCacheProviders.INSTANCE.downloadItemCache);
		}

		@Nullable
		protected UrlListResponse parse(@NonNull final JSONObject j) {
			try {
				return new UrlListResponse(j.toString());
			} catch (final Throwable e) {
				return null;
			}
		}
	}

	/**
	 * Unkeyed, so every instance reads and writes the same built-in colour entry.
	 */
	static class BuiltInColorCacheHelper extends JsonCacheHelper<ColorCodeResponse, ColorCodeResponse> {

		protected BuiltInColorCacheHelper() {
			super(JSONCacheProviders.INSTANCE.getBuiltInColorCache);
		}

		@NonNull
		public ColorCodeResponse store(@NonNull final ColorCodeResponse response) {
			cache.put(response.getJson());
			return response;
		}

		@Nullable
		public ColorCodeResponse parse(@NonNull JSONObject j) {
			try {
				return new ColorCodeResponse(j.toString());
			} catch (final Throwable e) {
				return null;
			}
		}
	}

	/**
	 * Sits on the launcher-feed provider, whose policy adds the country validator on top of the
	 * one-day expiry.
	 */
	static final class LauncherFeedCacheHelper extends JsonCacheHelper<GetLauncherFeedResponse, GetLauncherFeedResponse> {

		LauncherFeedCacheHelper() {
			super(JSONCacheProviders.INSTANCE.getLauncherFeedCache);
		}

		@NonNull
		public GetLauncherFeedResponse store(@NonNull final GetLauncherFeedResponse response) {
			cache.put(response.getJson());
			return response;
		}

		@Nullable
		protected GetLauncherFeedResponse parse(@NonNull final JSONObject j) {
			try {
				return new GetLauncherFeedResponse(j.toString());
			} catch (final Throwable e) {
				return null;
			}
		}
	}

	/**
	 * Keeps one CustomerInfoResponse per key in the provider that has the one-day period.
	 */
	static class CustomerInfoCacheHelper extends KeyedJsonCacheHelper<CustomerInfoResponse, CustomerInfoResponse> {

		protected CustomerInfoCacheHelper(@NonNull final String key) {
			super(key, JSONCacheProviders.INSTANCE.getCustomerInfoCache);
		}

		@Nullable
		protected CustomerInfoResponse parse(@NonNull final JSONObject j) {
			try {
				return new CustomerInfoResponse(j.toString());
			} catch (final Throwable e) {
				return null;
			}
		}
	}

	/**
	 * The status stored here is what the skincare data-list validator reads when it decides
	 * staleness.
	 */
	public static class SkincareStatusCacheHelper extends GsonCacheHelper<SkinCareListResponse,
			SkinCareListResponse> {

		SkincareStatusCacheHelper(
				@NonNull final Gson gson,
				@NonNull final TypeToken<SkinCareListResponse> typeToken,
				@NonNull final EditViewMode cache) {
			super(gson, typeToken, cache);
		}

		@NonNull
		public SkinCareListResponse store(@NonNull final SkinCareListResponse response) {
			save(response);
			return response;
		}

		/**
		 * Builds its own provider instead of reading INSTANCE, which lets JSONCacheProviders call
		 * it from its constructor. The same holds for every create() below.
		 */
		static SkincareStatusCacheHelper create() {
			return new SkincareStatusCacheHelper(
					BaseResponse.GSON,
					new TypeToken<SkinCareListResponse>() {
					},
					new SkincareStatusPreferenceCacheProvider());
		}

	}

	/**
	 * Stores the BrandPayload whose freshness depends on the status held by
	 * SkincareStatusCacheHelper.
	 */
	public static class SkincareDataListCacheHelper extends GsonCacheHelper<BrandPayload,
			BrandPayload> {

		SkincareDataListCacheHelper(
				@NonNull final Gson gson,
				@NonNull final TypeToken<BrandPayload> typeToken,
				@NonNull final EditViewMode cache) {
			super(gson, typeToken, cache);
		}

		@NonNull
		public BrandPayload store(@NonNull final BrandPayload response) {
			save(response);
			return response;
		}

		static SkincareDataListCacheHelper create() {
			return new SkincareDataListCacheHelper(
					BaseResponse.GSON,
					new TypeToken<BrandPayload>() {
					},
					new SkincareDataListPreferenceCacheProvider());
		}

	}

	/**
	 * One-day string store for the skincare status.
	 */
	private static class SkincareStatusPreferenceCacheProvider extends YMKStringPreferenceCacheProvider {

		private SkincareStatusPreferenceCacheProvider() {
		}

		@Override
		@NonNull
		protected CachePolicy createPolicy() {
			// This TagLogger wraps a DatabaseSharedPreferences opened under a class-path name,
			// whereas the JSON providers above pass the name string directly.
			return new CachePolicy.Builder(
					new TagLogger(DatabaseSharedPreferences.open("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.SkincareStatusCacheProvider")),
					PrimaryKey.SKINCARE_STATUS.key)
					.expireAfter(1L, TimeUnit.DAYS)
					.build();
		}
	}

	private static class SkincareDataListPreferenceCacheProvider extends YMKStringPreferenceCacheProvider {

		private SkincareDataListPreferenceCacheProvider() {
		}

		@Override
		@NonNull
		protected CachePolicy createPolicy() {
			// Sets no expiry period; the only thing added is the last-modified validator below.
			return new CachePolicy.Builder(
					new TagLogger(DatabaseSharedPreferences.open("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.SkincareStatusCacheProvider")),
					PrimaryKey.SKINCARE_DATA_LIST.key)
					.addValidator(this::lastModifiedCache).build();
		}

		// The data list is stale once the skincare status reports a newer last-modified time.
		@NonNull
		private CachePolicy.Validator lastModifiedCache(@NonNull final TagLogger logger, @NonNull final String prefix) {
			// Keeps the last-modified time it saw under the given prefix plus _last_modified.
			return new CachePolicy.Validator(logger, prefix + "_last_modified") {
				@Override
				protected boolean isStale() {
					// -1 is the fallback passed to getLong, so an entry whose time was never saved
					// is stale against any current version of 0 or more. For example, cached -1
					// and current 0 give -1 < 0, so the entry is stale.
					final long cached = storage.getLong(key, -1L);
					final long current = currentVersion();
					// The comparison is strict: equal times keep the entry, and a status older
					// than the saved time does not mark it stale either.
					return cached < current;
				}

				@Override
				protected void save() {
					// Records the version seen now, so the next isStale compares against it.
					storage.put(key, currentVersion());
				}

				private long currentVersion() {
					// If load yields null, the getter call throws. That and any other Throwable
					// give 0, which marks the entry stale only when no time was saved yet (-1 <
					// 0).
					try {
						final SkinCareListResponse status = CacheProviders.JSONCacheProviders.INSTANCE.skincareStatusCacheHelper.load();
						return status.getSkincareListLastModified();
					} catch (final Throwable e) {
						return 0L;
					}
				}
			};
		}

	}

	/**
	 * PrioritizedTask store named after the skincare brand provider. It is registered for
	 * refreshAll, though no helper in this class reads it.
	 */
	private static class SkincareBrandCacheProvider extends PrioritizedTask {
		@Override
		@NonNull
		protected TagLogger createStorage() {
			return new TagLogger(DatabaseSharedPreferences.open(
					"perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.SkincareBrandCacheProvider"));
		}
	}

	/**
	 * Keyed store behind SkincareConfigCacheHelper.
	 */
	private static class SkincareConfigCacheProvider extends PrioritizedTask {
		@Override
		@NonNull
		protected TagLogger createStorage() {
			return new TagLogger(DatabaseSharedPreferences.open(
					"perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.SkincareConfigCacheProvider"));
		}
	}

	/** A brand's skincare configuration, stored under the brand id. */
	static class SkincareConfigCacheHelper extends KeyedGsonCacheHelper<BrandItem, BrandItem> {
		/**
		 * The id becomes the key, and INSTANCE supplies the shared config store, so this helper
		 * must be created only after JSONCacheProviders exists.
		 */
		SkincareConfigCacheHelper(@NonNull final String id) {
			super(id, BaseResponse.GSON, new TypeToken<BrandItem>() {
			}, JSONCacheProviders.INSTANCE.skincareConfigCache);
		}

		@NonNull
		@Override
		public BrandItem store(@NonNull final BrandItem item) {
			// Serialized through save, then returned as passed.
			save(item);
			return item;
		}
	}

	/**
	 * PrioritizedTask store opened under the skincare product name and registered for refreshAll.
	 */
	private static class SkincareProductCacheProvider extends PrioritizedTask {
		@Override
		@NonNull
		protected TagLogger createStorage() {
			return new TagLogger(DatabaseSharedPreferences.open(
					"perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.SkincareProductCacheProvider"));
		}
	}

	/**
	 * Keeps one GuidListResponse2 as a Gson string, with the same store-and-return pattern as the
	 * other Gson helpers.
	 */
	public static class ProductsForPerfectColorCacheHelper extends GsonCacheHelper<GuidListResponse2, GuidListResponse2> {

		ProductsForPerfectColorCacheHelper(
				@NonNull final Gson gson,
				@NonNull final TypeToken<GuidListResponse2> typeToken,
				@NonNull final EditViewMode cache) {
			super(gson, typeToken, cache);
		}

		@NonNull
		public GuidListResponse2 store(@NonNull final GuidListResponse2 response) {
			save(response);
			return response;
		}

		static ProductsForPerfectColorCacheHelper create() {
			return new ProductsForPerfectColorCacheHelper(
					BaseResponse.GSON,
					new TypeToken<GuidListResponse2>() {
					},
					new ProductsForPerfectColorPreferenceCacheProvider());
		}

	}

	/**
	 * One-day string store under GET_PRODUCTS_FOR_PERFECT_COLOR.
	 */
	private static class ProductsForPerfectColorPreferenceCacheProvider extends YMKStringPreferenceCacheProvider {

		private ProductsForPerfectColorPreferenceCacheProvider() {
		}

		@Override
		@NonNull
		protected CachePolicy createPolicy() {
			return new CachePolicy.Builder(
					new TagLogger(DatabaseSharedPreferences.open("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.GetProductsForPerfectColorCacheProvider")),
					PrimaryKey.GET_PRODUCTS_FOR_PERFECT_COLOR.key)
					.expireAfter(1L, TimeUnit.DAYS)
					.build();
		}
	}

	/**
	 * Keeps one BrandListResponse as a Gson string, returning the response passed to store.
	 */
	public static class SkuBrandOrderCacheHelper extends GsonCacheHelper<BrandListResponse, BrandListResponse> {

		SkuBrandOrderCacheHelper(
				@NonNull final Gson g,
				@NonNull final TypeToken<BrandListResponse> t,
				@NonNull final EditViewMode c) {
			super(g, t, c);
		}

		@NonNull
		public BrandListResponse store(@NonNull final BrandListResponse s) {
			save(s);
			return s;
		}

		static SkuBrandOrderCacheHelper create() {
			return new SkuBrandOrderCacheHelper(
					BaseResponse.GSON,
					new TypeToken<BrandListResponse>() {
					},
					new SkuBrandOrderPreferenceCacheProvider());
		}

	}

	/**
	 * One-day string store under GET_SKU_BRAND_ORDER.
	 */
	private static class SkuBrandOrderPreferenceCacheProvider extends YMKStringPreferenceCacheProvider {

		private SkuBrandOrderPreferenceCacheProvider() {
		}

		@Override
		@NonNull
		protected CachePolicy createPolicy() {
			return new CachePolicy.Builder(
					new TagLogger(DatabaseSharedPreferences.open("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.GetSkuBrandOrderCacheProvider")),
					PrimaryKey.GET_SKU_BRAND_ORDER.key)
					.expireAfter(1L, TimeUnit.DAYS)
					.build();
		}
	}

	/**
	 * Keeps one ItemListResponse2 as a Gson string.
	 */
	public static class BannerCacheHelper extends GsonCacheHelper<ItemListResponse2, ItemListResponse2> {

		BannerCacheHelper(
				@NonNull final Gson g,
				@NonNull final TypeToken<ItemListResponse2> t,
				@NonNull final EditViewMode c) {
			super(g, t, c);
		}

		@NonNull
		public ItemListResponse2 store(@NonNull final ItemListResponse2 s) {
			save(s);
			return s;
		}

		static BannerCacheHelper create() {
			return new BannerCacheHelper(
					BaseResponse.GSON,
					new TypeToken<ItemListResponse2>() {
					},
					new BannerPreferenceCacheProvider());
		}

	}

	/**
	 * One-day string store under this base's GET_BANNER key.
	 */
	private static class BannerPreferenceCacheProvider extends YMKStringPreferenceCacheProvider {

		private BannerPreferenceCacheProvider() {
		}

		@Override
		@NonNull
		protected CachePolicy createPolicy() {
			return new CachePolicy.Builder(
					new TagLogger(DatabaseSharedPreferences.open("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.GetBannerCacheProvider")),
					PrimaryKey.GET_BANNER.key)
					.expireAfter(1L, TimeUnit.DAYS)
					.build();
		}
	}

	/**
	 * Keeps one AdUnitResponse as a Gson string.
	 */
	public static class RacingModeCacheHelper extends GsonCacheHelper<AdUnitResponse, AdUnitResponse> {

		RacingModeCacheHelper(
				@NonNull final Gson g,
				@NonNull final TypeToken<AdUnitResponse> t,
				@NonNull final EditViewMode c) {
			super(g, t, c);
		}

		@NonNull
		public AdUnitResponse store(@NonNull final AdUnitResponse s) {
			save(s);
			return s;
		}

		static RacingModeCacheHelper create() {
			return new RacingModeCacheHelper(
					BaseResponse.GSON,
					new TypeToken<AdUnitResponse>() {
					},
					new RacingModePreferenceCacheProvider());
		}

	}

	/**
	 * One-day string store under GET_RACING_MODE.
	 */
	private static class RacingModePreferenceCacheProvider extends YMKStringPreferenceCacheProvider {

		private RacingModePreferenceCacheProvider() {
		}

		@Override
		@NonNull
		protected CachePolicy createPolicy() {
			return new CachePolicy.Builder(
					new TagLogger(DatabaseSharedPreferences.open("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.GetRacingModeProvider")),
					PrimaryKey.GET_RACING_MODE.key)
					.expireAfter(1L, TimeUnit.DAYS)
					.build();
		}
	}

	/**
	 * Keeps one SkuSetListResponse as a Gson string.
	 */
	public static class SkuSetIdListCacheHelper extends GsonCacheHelper<SkuSetListResponse, SkuSetListResponse> {

		SkuSetIdListCacheHelper(
				@NonNull final Gson g,
				@NonNull final TypeToken<SkuSetListResponse> t,
				@NonNull final EditViewMode c) {
			super(g, t, c);
		}

		@NonNull
		public SkuSetListResponse store(@NonNull final SkuSetListResponse s) {
			save(s);
			return s;
		}

		static SkuSetIdListCacheHelper create() {
			return new SkuSetIdListCacheHelper(
					BaseResponse.GSON,
					new TypeToken<SkuSetListResponse>() {
					},
					new SkuSetIdListPreferenceCacheProvider());
		}

	}

	/**
	 * One-day string store under GET_SKU_SET_ID_LIST.
	 */
	private static class SkuSetIdListPreferenceCacheProvider extends YMKStringPreferenceCacheProvider {

		private SkuSetIdListPreferenceCacheProvider() {
		}

		@Override
		@NonNull
		protected CachePolicy createPolicy() {
			return new CachePolicy.Builder(
					new TagLogger(DatabaseSharedPreferences.open("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.GetRacingModeProvider")),
					PrimaryKey.GET_SKU_SET_ID_LIST.key)
					.expireAfter(1L, TimeUnit.DAYS)
					.build();
		}
	}

	/**
	 * Keeps one CollectionResponse as a Gson string.
	 */
	static class TopNCollectionCacheHelper extends GsonCacheHelper<CollectionResponse, CollectionResponse> {

		TopNCollectionCacheHelper(
				@NonNull final Gson g,
				@NonNull final TypeToken<CollectionResponse> t,
				@NonNull final EditViewMode c) {
			super(g, t, c);
		}

		@NonNull
		public CollectionResponse store(@NonNull final CollectionResponse s) {
			save(s);
			return s;
		}

		static TopNCollectionCacheHelper create() {
			return new TopNCollectionCacheHelper(
					BaseResponse.GSON,
					new TypeToken<CollectionResponse>() {
					},
					new TopNCollectionPreferenceCacheProvider());
		}

	}

	/**
	 * One-day string store under TOP_N_COLLECTION.
	 */
	private static class TopNCollectionPreferenceCacheProvider extends YMKStringPreferenceCacheProvider {

		private TopNCollectionPreferenceCacheProvider() {
		}

		@Override
		@NonNull
		protected CachePolicy createPolicy() {
			return new CachePolicy.Builder(
					new TagLogger(DatabaseSharedPreferences.open("perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.TopNMakeupCollectionCacheProvider")),
					PrimaryKey.TOP_N_COLLECTION.key)
					.expireAfter(1L, TimeUnit.DAYS)
					.build();
		}
	}

	/**
	 * The store that FilterListCacheHelper reads and writes, with one entry per template guid.
	 */
	private static class FilterCacheProvider extends SkuIdGroup {
		@Override
		@NonNull
		protected TagLogger createStorage() {
			return new TagLogger(
					"perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.FilterCacheProvider");
		}
	}

	/**
	 * Keyed Gson helper: each key holds its own MakeupCollectionResponse in the shared collection
	 * store.
	 */
	static class MakeupCollectionCacheHelper extends KeyedGsonCacheHelper<MakeupCollectionResponse, MakeupCollectionResponse> {

		protected MakeupCollectionCacheHelper(@NonNull final String key) {
			super(key,
					BaseResponse.GSON,
					new TypeToken<MakeupCollectionResponse>() {
					},
					JSONCacheProviders.INSTANCE.makeupCollectionProvider);
		}

		@NonNull
		public MakeupCollectionResponse store(@NonNull final MakeupCollectionResponse s) {
			save(s);
			return s;
		}
	}

	/**
	 * PrioritizedTask store behind MakeupCollectionCacheHelper, opened through
	 * DatabaseSharedPreferences.
	 */
	private static class MakeupCollectionCacheProvider extends PrioritizedTask {

		@NonNull
		@Override
		protected TagLogger createStorage() {
			return new TagLogger(DatabaseSharedPreferences.open(
					"perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.MakeupCollectionCacheProvider"));

		}
	}

	// Invalidates the cached entry when the account's country changes.
	private static final class CountryCacheEntry extends CachePolicy.Validator {
		/**
		 * Records the country under the given prefix plus _COUNTRY, a key separate from the prefix
		 * itself.
		 */
		CountryCacheEntry(@NonNull final TagLogger logger, @NonNull final String prefix) {
			super(logger, prefix + "_COUNTRY");
		}

		@Override
		protected boolean isStale() {
			// TextUtils.equals treats two nulls as equal and otherwise compares the strings, so a
			// null country code against a saved non-null code marks the entry stale.
			final String cc = storage.getString(key, "");
			final String current = AccountManager.getCountryCode();
			return !TextUtils.equals(cc, current);
		}

		@Override
		protected void save() {
			// Records the current code; later checks report stale only once AccountManager returns
			// a different one.
			storage.put(key, AccountManager.getCountryCode());
		}
	}

	/**
	 * Base for SkuRequest-backed providers; its PrimaryKey holds the single customer-info key.
	 */
	private abstract static class YMKPeriodicNetworkCacheProvider extends SkuRequest {
		protected enum PrimaryKey {
			GET_CUSTOMER_INFO("GET_CUSTOMER_INFO");

			@NonNull
			public final String key;

			PrimaryKey(@NonNull final String key) {
				this.key = key;
			}
		}
	}

	/**
	 * Base for the Gson-backed string providers. Each PrimaryKey constant's key string equals the
	 * constant's name.
	 */
	private abstract static class YMKStringPreferenceCacheProvider extends EditViewMode {

		protected enum PrimaryKey {

			SKINCARE_STATUS("SKINCARE_STATUS"),
			SKINCARE_DATA_LIST("SKINCARE_DATA_LIST"),
			GET_PRODUCTS_FOR_PERFECT_COLOR("GET_PRODUCTS_FOR_PERFECT_COLOR"),
			GET_SKU_BRAND_ORDER("GET_SKU_BRAND_ORDER"),
			GET_BANNER("GET_BANNER"),
			GET_RACING_MODE("GET_RACING_MODE"),
			GET_SKU_SET_ID_LIST("GET_SKU_SET_ID_LIST"),
			TOP_N_COLLECTION("TOP_N_COLLECTION");

			@NonNull
			public final String key;

			PrimaryKey(@NonNull final String key) {
				this.key = key;
			}
		}
	}

	/**
	 * Base for the providers of unkeyed JSON entries. This PrimaryKey is a separate enum from the
	 * other two, so same-named constants in them are distinct values.
	 */
	private abstract static class YMKJSONPreferenceCacheProvider extends EarringsPanel {
		protected enum PrimaryKey {
			STATUS("STATUS"),
			FULL_TREE("FULL_TREE"),
			EDIT_TREE("EDIT_TREE"),
			LIVE_TREE("LIVE_TREE"),
			BUILT_IN_COLOR("BUILT_IN_COLOR"),
			GET_LAUNCHER_FEED("GET_LAUNCHER_FEED"),
			GET_BANNER("GET_BANNER");


			@NonNull
			public final String key;

			PrimaryKey(@NonNull final String key) {
				this.key = key;
			}
		}
	}
}
