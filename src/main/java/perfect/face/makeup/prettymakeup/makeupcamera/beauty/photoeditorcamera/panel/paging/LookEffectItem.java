/*
 * Defines the entries of a look picker grid built on FlexibleAdapter: a shared LookItem base that
 * resolves a look's id, metadata, look data and favorite flag, plus subclasses for shop,
 * downloaded, premium, placeholder, original, divider and collection entries. Look data comes from
 * PanelDataCenter either synchronously or through an Observable, and is cached in the item unless
 * it is the default look, which items share through DEFAULT_LOOK. bindViewHolder, called by a
 * LookEffectAdapter, fills a LookViewHolder and derives an InPlaceDownloadState from the item type
 * and cache. It also attaches to any running download task and routes touches and clicks back to
 * the adapter. Subclasses change thumbnail loading, layout and look data to suit their kind.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter.LookType;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pf.common.base.StringNormalizer;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadRegistry;
import com.pf.common.network.NetworkTask;
import com.pf.common.network.download.NetworkDownloadProgress;
import com.pf.common.network.download.NetworkDownloadResult;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.event.EventTemplateDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.eventtemplate.EventTemplate;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.makeup.MakeupItemMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.shop.CloudLookUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.MakeupImageLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.CollectionDownloader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPWebStoreHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.unit.DefaultPlaceholder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationLookHowToUnit;

/**
 * Contract the look panel relies on for each entry: identity, metadata, look data as a cache check
 * and as a stream, display name, shop and favorite flags, and thumbnail loading.
 */
public interface LookEffectItem
{
    String getGuid();

    MakeupItemMetadata getMetadata();

    /**
     * Emits the look's data; the implementations here emit from the item cache or DEFAULT_LOOK
     * when they can, otherwise from PanelDataCenter.
     */
    @Nonnull
    Observable<YMKPrimitiveData.Look> getLookDataAsync();

    boolean isLookDataCached();

    @Nonnull
    String getDisplayName();

    boolean isShopItem();

    boolean isFavorite();

    void setFavorite(boolean isFavorite);

    void loadThumbnail(ImageView thumbnail);

    /**
     * Entry for a look sold in the shop; its SHOP type makes isShopItem true, so needsUpgrade
     * reports it until its download state reaches DOWNLOAD_COMPLETED.
     */
    final class ShopLookItem extends LookItem
    {
        ShopLookItem(@Nonnull MakeupItemMetadata metadata)
        {
            super(metadata, LookType.SHOP);
            // This runs in the constructor so isLookDataCached is true from the start, unless the
            // lookup returned the default look, which getLookData does not store.
            getLookData();    // cache ymk data locally
        }

        @Override
        public boolean isNew()
        {
            // Shop entries show no new marker, even when the cached look data is flagged new.
            return false;
        }

        @Override
        public void loadThumbnail(ImageView view)
        {
            // The EMPTY sentinel is compared by identity; such metadata has nothing to load, so
            // the view is left as it is.
            if (getMetadata() == MakeupItemMetadata.EMPTY) {
                return;
            }
            MakeupImageLoader.loadMakeupImage(getMetadata(),
                                              view,
                                              PanelDataCenter.ImageType.INPLACE,
                                              R.drawable.store_natural_default);
        }
    }   // ShopLookItem

    /**
     * Entry built from a stored look guid; the base constructor reclassifies it as BUILT_IN when
     * PanelDataCenter reports the look as built in, so its type is not always DOWNLOADED.
     */
    class DownloadedLookItem extends LookItem
    {
        public DownloadedLookItem(String databaseItemId)
        {
            super(databaseItemId, LookType.DOWNLOADED);
        }

        @Override
        public void loadThumbnail(ImageView thumbnail)
        {
            // With cached data the thumbnail loads at once; otherwise a placeholder is shown first
            // and the real thumbnail follows when the async lookup emits.
            if (isLookDataCached()) {
                loadLookThumbnail(thumbnail, getLookData());
            }
            else {
                final Context context = thumbnail.getContext();
                // The permission check runs only for Activity contexts; for any other context no
                // placeholder is set here.
                if (context instanceof Activity) {
                    final PermissionChecker checker = PermissionChecker.of((Activity)context);
                    if (checker.pass()) {
                        thumbnail.setImageResource(R.drawable.store_natural_default);
                    }
                }

                // Switches to the main thread before touching the view; getLookDataAsync also
                // stores the data in this item, so later calls take the cached branch. Errors go
                // to the shared RxUtils handler.
                getLookDataAsync().observeOn(AndroidSchedulers.mainThread()).subscribe(x -> onLookLoaded(thumbnail, x), RxUtils.ERROR_HANDLER);
            }
        }

        private void onLookLoaded(ImageView thumbnail, YMKPrimitiveData.Look data) throws Exception
        {
            loadLookThumbnail(thumbnail, data);
        }

        /**
         * Loads the thumbnail file named by the look data with Glide, returning without loading
         * when an Activity context fails the permission check.
         */
        private void loadLookThumbnail(ImageView thumbnail, YMKPrimitiveData.Look data)
        {
            final Context context = thumbnail.getContext();
            final String path = data.getThumbnailPath();
            if (context instanceof Activity) {
                final PermissionChecker checker = PermissionChecker.of((Activity)context);
                if (!checker.pass()) {
                    return;
                }
            }
            // Asset paths are turned into an asset Uri and any other path is read as a File; both
            // requests use the natural default drawable as placeholder.
            final com.bumptech.glide.RequestManager glide = Glide.with(context);
            (AssetUtils.isAssetPath(path) ? glide.load(Uri.parse(AssetUtils.toAssetUri(path)))
                                          : glide.load(new File(path)))
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default)).into(thumbnail);
        }
    }   // DownloadedLookItem

    /**
     * Base item holding the look's guid, type, metadata, cached look data, favorite flag and
     * download state, plus the binding logic shared by the list entries.
     */
    abstract class LookItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<LookViewHolder> implements LookEffectItem
    {
        /**
         * Key for PanelDataCenter lookups and for equals and hashCode; it is empty when the item
         * was built from null metadata.
         */
        @Nonnull    private final String id;
        /**
         * Drives binding, badges and shop checks; the guid constructor can set it to BUILT_IN
         * instead of the DOWNLOADED that was passed in.
         */
        @Nonnull    final LookType type;

                    /**
                     * Set during bindViewHolder and changed by clicks and download callbacks; it
                     * stays UNKNOWN until the first bind.
                     */
                    InPlaceDownloadState downloadState = InPlaceDownloadState.UNKNOWN;

        @Nullable   private final MakeupItemMetadata metadata;

        /**
         * Loaded once, blocking, during class initialization; it is returned wherever a look has
         * no data of its own and is never stored in lookData.
         */
        @Nonnull    static final YMKPrimitiveData.Look DEFAULT_LOOK =
                                            PanelDataCenter.getLookAsync("default_original_looks")
                                                           .blockingFirst();

                    /**
                     * Null until a lookup returns something other than the default look;
                     * isLookDataCached is just a null check on this field.
                     */
                    @Nullable private YMKPrimitiveData.Look lookData;

            /**
             * Read from PanelDataCenter in the constructor and afterwards changed only in memory
             * by setFavorite.
             */
            private boolean favorite;

        /**
         * Takes id from the metadata's guid, or an empty string when metadata is null, then loads
         * the favorite state, which can block for up to five seconds.
         */
        LookItem(@Nonnull final MakeupItemMetadata theMetadata, LookType type)
        {
            metadata = theMetadata;
            id = metadata != null ? metadata.getGuid() : "";
            this.type = StringNormalizer.requireNonNull(type);
            loadFavorite();
        }

        /**
         * Builds an item from a guid. Placeholder and original items return before any database
         * work, leaving metadata null and skipping loadFavorite, so their favorite flag stays
         * false.
         */
        LookItem(@Nonnull final String guid, LookType type)
        {
            id = guid;
            switch (StringNormalizer.requireNonNull(type)) {
                case PLACEHOLDER:
                case ORIGINAL:
                    metadata = null;
                    this.type = type;
                    return;
                case DOWNLOADED:
                    // getLookData relies on id, which is already set above, and caches the look as
                    // a side effect, so downloaded items built this way start cached unless the
                    // look resolves to the default.
                    this.type = PanelDataCenter.isBuiltIn(getLookData()) ? LookType.BUILT_IN :
                                                                           LookType.DOWNLOADED;
                    break;
                default:
                    this.type = type;
                    break;
            }
            // Metadata is found in two steps: the event template for the guid, then the makeup
            // item with that template's row id. Without a template, metadata stays null.
            final EventTemplate entity =
                        EventTemplateDao.query(AppContextHolder.getReadableDatabase(),
                                                    guid);
            if (entity != null) {
                long entityId = entity.getId();
                metadata = MakeupItemDao.findById(AppContextHolder.getReadableDatabase(),
                                                  entityId);
            }
            else {
                metadata = null;
            }
            // Reached by every type except PLACEHOLDER and ORIGINAL.
            loadFavorite();
        }

        /**
         * Get the GUID of current look {@link LookEffectItem}
         *
         * @return GUID of current look, empty (not null) string if none
         */
        @Nonnull
        @Override
        public final String getGuid()
        {
            return !TextUtils.isEmpty(id) ? id :
                                            "";
        }

        /**
         * Get the metadata of this look item
         *
         * @return Metadata of this look
         */
        @Nullable
        @Override
        public MakeupItemMetadata getMetadata()
        {
            return metadata;
        }

        /**
         * This method returns the look data, caching it unless it is the
         * default look.
         *
         * @return {@link YMKPrimitiveData.Look} data for this look
         */
        @Nonnull
        public YMKPrimitiveData.Look getLookData()
        {
            // Once data is cached this branch returns it, so repeated calls do not reach
            // PanelDataCenter.
            if (isLookDataCached()) {
                return StringNormalizer.requireNonNull(lookData);
            }
            // If the lookup returns the default look, nothing is stored and the shared
            // DEFAULT_LOOK is returned, so the next call repeats the lookup.
            final YMKPrimitiveData.Look data = PanelDataCenter.getLook(id);
            if (!"default_original_looks".equals(data.getGuid())) {
                lookData = data;
                return lookData;
            }
            return DEFAULT_LOOK;
        }

        /**
         * This method returns {@link n} that fetches the current
         * look's data
         *
         * @return {@link n} that processes and waits for
         * Look data
         */
        @Nonnull
        @Override
        public Observable<YMKPrimitiveData.Look> getLookDataAsync()
        {
            // Cached data is emitted at once without touching PanelDataCenter.
            if (isLookDataCached()) {
                final YMKPrimitiveData.Look data = StringNormalizer.requireNonNull(lookData);
                return Observable.just(data);
            }
            // doOnNext stores each emitted look through storeLookData, which skips the default
            // look, so a subscriber warms the cache that getLookData and isLookDataCached read.
            // Nothing is stored until something subscribes.
            final LookItem self = this;
            return PanelDataCenter.getLookAsync(id)
                                  .doOnNext(data -> self.storeLookData(data));
        }

        private void storeLookData(YMKPrimitiveData.Look lookData)
            throws Exception
        {
            if (!"default_original_looks".equals(lookData.getGuid())) {
                this.lookData = lookData;
            }
        }

        /**
         * Verify if the look data is cached
         *
         * @return True if look data is cached, false otherwise
         */
        @Override
        public boolean isLookDataCached()
        {
            // Several subclasses override this: DefaultOriginalLookItem and LookCollection return
            // true, DividerItem returns false, and DownloadedCollection returns its constructor
            // flag.
            return lookData != null;
        }

        /**
         * Get display name of a look item.
         *
         * @return Name of current look
         */
        @Nonnull
        @Override
        public String getDisplayName()
        {
            // Order of preference: the localized metadata name, then the plain metadata name, then
            // the name PanelDataCenter derives from the look data. When nothing is cached
            // DEFAULT_LOOK is used, so this method never starts a lookup for uncached items.
            final MakeupItemMetadata metadata;
            if ((metadata = this.metadata) != null) {
                String displayName = metadata.getLocalizedName();
                if (!TextUtils.isEmpty(displayName)) {
                    return displayName;
                }
                displayName = metadata.getName();
                if (!TextUtils.isEmpty(displayName)) {
                    return displayName;
                }
            }
            final String displayName =
                    PanelDataCenter.getLookName(isLookDataCached() ? getLookData() :
                                                                     DEFAULT_LOOK);
            return displayName;
        }

        /**
         * Verify if a look is downloaded, i.e. its data is cached and comes
         * from a download, custom or premium source.
         *
         * @return True if downloaded, false otherwise
         */
        public boolean isDownloaded()
        {
            // An uncached look never counts as downloaded, because the source type is read only
            // from cached data.
            if (!isLookDataCached()) {
                return false;
            }
            final YMKPrimitiveData.SourceType type = getLookData().getSourceType();
            return type == YMKPrimitiveData.SourceType.DOWNLOAD ||
                   type == YMKPrimitiveData.SourceType.CUSTOM ||
                   type == YMKPrimitiveData.SourceType.MAKEUP_PREMIUM;
        }

        /**
         * Verify if a look is marked as new
         *
         * @return True if the look is new, false otherwise
         */
        public boolean isNew()
        {
            return isLookDataCached() &&
                   getLookData().isNew();
        }

        /**
         * Sets the new flag both on the cached look object and through PanelDataCenter, but only
         * for cached looks whose source is DOWNLOAD; other looks are left alone.
         */
        public void setNew(final boolean isNew)
        {
            if (!isLookDataCached()) {
                // Only processes looks that have been downloaded/cached locally
                return;
            }
            final YMKPrimitiveData.Look data = getLookData();
            if (data.getSourceType() != YMKPrimitiveData.SourceType.DOWNLOAD) {
                return;
            }
            data.setNew(isNew);
            PanelDataCenter.setLookNew(data, isNew);
        }

        /**
         * Get the thumbnail path of a look.
         *
         * @return Path if found, empty (not null) string otherwise
         */
        @Nonnull
        public String getThumbnailPath()
        {
            // Goes through getLookData, which can run a synchronous lookup when nothing is cached.
            final String path = getLookData().getThumbnailPath();
            return !TextUtils.isEmpty(path) ? path :
                                              "";
        }

        /**
         * Verify if the type of current look item is <b>ShopLookItem</b>
         *
         * @return True if the type of current look item is
         * <b>ShopLookItem</b>
         */
        @Override
        public final boolean isShopItem()
        {
            return type == LookType.SHOP;
        }

        /**
         * Verify if a look is favorite
         *
         * @return True if favorite, false otherwise
         */
        @Override
        public boolean isFavorite()
        {
            return favorite;
        }

        /**
         * Mark this look to favorite or not
         *
         * @param isFavorite Mark this look to favorite (true) or not (false)
         */
        @Override
        public void setFavorite(boolean isFavorite)
        {
            // Only the in-memory flag changes; nothing in this method writes it back to
            // PanelDataCenter.
            favorite = isFavorite;
        }

        @Override
        public final boolean equals(Object object)
        {
            // Two items are equal when both have non-empty ids and the ids match, whatever their
            // subclass or type; for example, a ShopLookItem and a DownloadedLookItem that share
            // one guid are equal. If either id is empty, only the same instance is equal.
            if (object instanceof LookItem && !TextUtils.isEmpty(id)) {
                final LookItem other = (LookItem)object;
                if (!TextUtils.isEmpty(other.id)) {
                    return id.equals(other.id);
                }
            }
            return this == object;
        }

        @Override
        public final int hashCode()
        {
            // Hashes only the id, so items that are equal by id share a hash.
            return id.hashCode();
        }

        @Override
        public String toString()
        {
            return "type=" + type + " id=" + id;
        }

        /**
         * The base returns true, so bindViewHolder picks LOCKED only for a subclass that overrides
         * this.
         */
        public boolean isUnlocked()
        {
            return true;
        }

        boolean isDownloading()
        {
            return InPlaceDownloadState.DOWNLOADING == downloadState;
        }

        boolean needsUpgrade()
        {
            // For shop items, any state other than DOWNLOAD_COMPLETED counts as needing an
            // upgrade, including UNKNOWN before the first bind; LookCollection replaces this rule.
            return isShopItem() && downloadState != InPlaceDownloadState.DOWNLOAD_COMPLETED;
        }

        @Override
        public int getLayoutRes() {
            // Uses the consultation grid layout when the quick launch preference is in
            // consultation mode, otherwise the normal grid item.
            return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? R.layout.camera_effect_grid_item_consultation
                    : R.layout.camera_effect_grid_item;
        }

        @Override
        public LookViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter) {
            return new LookViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, LookViewHolder holder,
                int position, List<Object> payloads) {
            // Only LookEffectAdapter has the settings, download list, listeners and selection this
            // method reads, so any other adapter is rejected with an IllegalArgumentException.
            if (!(adapter instanceof LookEffectAdapter)) {
                throw new IllegalArgumentException("Incompatible adapter! Need " + LookEffectAdapter.class
                        .getSimpleName() + " but get " + adapter.getClass().getSimpleName());
            }
            final LookEffectAdapter effectAdapter = (LookEffectAdapter) adapter;
            // The touch listener captures the position at bind time and passes it to the adapter's
            // touch listener.
            holder.itemView.setOnTouchListener((v, event) -> onTouch(effectAdapter, position, v, event));
            if (effectAdapter.settings.isCompactMode()) {
                holder.applyCompactMode();
            } else {
                holder.applyNormalMode();
            }
            holder.setItemKey(Long.valueOf(position));
            // In consultation mode the first-item flag is not touched at all, so a recycled holder
            // keeps whatever flag it had.
            if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                holder.setFirstItem(position == 0);
            }
            holder.setItem(this);
            holder.setName(getDisplayName());
            holder.setNew(isNew());

            // Placeholder, original and built-in items are shown as complete without a download
            // state; the other listed types compute theirs below. Unlisted types such as
            // MAKEUP_COLLECTION leave downloadState unchanged.
            switch (type) {
                case PLACEHOLDER:
                case ORIGINAL:
                case BUILT_IN:
                    holder.setDownloadCompleted();
                    break;
                case DOWNLOADED:
                case SHOP:
                case VIDEO_CONSULTATION:
                case PREMIUM:    // fall through
                    // A look counts as present when its data is cached or the adapter state is
                    // ready. For example, an unlocked SHOP item with no cached data on an adapter
                    // that is not ready gets CAN_DOWNLOAD.
                    final boolean downloaded = isLookDataCached() || effectAdapter.getState().isReady();
                    downloadState =
                            !isUnlocked() ? InPlaceDownloadState.LOCKED :
                                    downloaded ? InPlaceDownloadState.DOWNLOAD_COMPLETED :
                                            InPlaceDownloadState.CAN_DOWNLOAD;

                    holder.setDownloadState(downloadState);

                    // Position 0 and items without metadata never attach to a download task, so
                    // they keep the state computed above.
                    if (position == 0 ||
                           getMetadata() == null) {
                        break;
                    }
                    NetworkTask task;
                    // Premium looks are found through CollectionDownloader and other types through
                    // DownloadRegistry keyed by guid; with no task, the computed state stays.
                    if (type == LookType.PREMIUM) {
                        task = CollectionDownloader.getDownloadTask(getGuid());
                    } else {
                        task = DownloadRegistry.getTask(DownloadKey.Factory.create(getGuid()));
                    }

                    if (task == null) {
                        break;
                    }
                    // A running task overrides the computed state with DOWNLOADING and shows the
                    // progress view starting from zero.
                    holder.resetProgress();
                    downloadState = InPlaceDownloadState.DOWNLOADING;
                    holder.showDownloading();
                    // downloadingGuids stops a rebind from subscribing twice to the same task;
                    // addDownload registers the new subscription under the guid. Progress arrives
                    // on the main thread and is scaled to a percent, so 0.42 becomes 42.
                    if (!effectAdapter.downloadingGuids.contains(getGuid())) {
                        final DownloadCallbacks.WeakDownloadCallback callback = new DownloadCallbacks.WeakDownloadCallback(effectAdapter);
                        final LookItem self = this;
                        effectAdapter.addDownload(task.observe(progress -> updateProgress(holder, progress),
                                        AndroidSchedulers.mainThread())
                                        .subscribe(result -> self.onDownloaded(callback, holder, result),
                                                        error -> self.onDownloadError(callback, error)),
                                getGuid());
                    } else {
                        // On a rebind with an existing subscription, a Double payload carries the
                        // latest progress fraction; for example, 0.5 is shown as 50.
                        if (!CollectionUtils.isEmpty(payloads) && payloads.get(0) instanceof Double) {
                            holder.setProgress((int) (((Double) payloads.get(0)).doubleValue() * 100));
                        }
                    }
                    break;
                default:
                    // do nothing
                    break;
            }

            final LookItem self = this;
            // Set after the switch so that items which broke out early also get a click handler.
            holder.itemView.setOnClickListener(v -> self.onClick(effectAdapter, position, holder, v));
            // Favorites show the favorite mark and no badge; other items show a badge only when
            // needsUpgrade holds, using CloudLookUnit's badge for the guid when it has one.
            if (isFavorite()) {
                holder.showFavorite(true);
                holder.clearBadge();
                holder.setBadgeVisible(false);
            } else {
                holder.showFavorite(false);
                if (needsUpgrade()) {
                    holder.setBadge(CloudLookUnit.contains(getGuid()) ? CloudLookUnit.getBadge(getGuid()) : null);
                    // A MAKEUP_COLLECTION keeps the badge visible even without a CloudLookUnit
                    // entry, in which case the badge set above is null.
                    holder.setBadgeVisible(CloudLookUnit.contains(getGuid()) || type == LookType.MAKEUP_COLLECTION);
                } else {
                    holder.clearBadge();
                    holder.setBadgeVisible(false);
                }
            }

            // Updates the how-to views on each bind, hiding them unless this is the selected
            // consultation look.
            applyHowTo(effectAdapter, holder, position);
        }

        private static boolean onTouch(LookEffectAdapter adapter, int position, View v, MotionEvent event) {
            return adapter.touchListener.onTouch(v, event, position);
        }

        /**
         * The fraction is turned into a whole percent by truncation, so 0.999 shows as 99.
         */
        private static void updateProgress(LookViewHolder holder, NetworkDownloadProgress progress) throws Exception {
            holder.setProgress((int)(progress.getProgress() * 100));
        }

        /**
         * Tells the adapter through the weak callback first, then marks this item and the holder
         * captured at bind time as complete.
         */
        private void onDownloaded(DownloadCallbacks.WeakDownloadCallback callback, LookViewHolder holder, com.pf.common.network.download.NetworkDownloadReport result) throws Exception {
            callback.onDownloadCompleted(getMetadata());
            downloadState = InPlaceDownloadState.DOWNLOAD_COMPLETED;
            holder.setDownloadCompleted();
        }

        /**
         * Only reports the failure; downloadState stays as it was and the holder is not reset
         * here.
         */
        private void onDownloadError(DownloadCallbacks.WeakDownloadCallback callback, Throwable error) throws Exception {
            callback.onDownloadFailed(getMetadata());
        }

        private void onClick(LookEffectAdapter adapter, int position, LookViewHolder holder, View v) {
            if (adapter.itemClickListener != null) {
                adapter.itemClickListener.onItemClick(v, position);
            }
            // After the item click listener runs, a click toggles between DOWNLOADING and
            // CAN_DOWNLOAD and updates the holder to match; the complete, locked and unknown
            // states only log. This method starts and cancels no task.
            switch (downloadState) {
                case DOWNLOAD_COMPLETED:
                    Log.debug("BaseItem", "from StateDownloadCompleted to StateDownloadCompleted");
                    break;
                case DOWNLOADING:
                    downloadState = InPlaceDownloadState.CAN_DOWNLOAD;
                    holder.showCanDownload();
                    break;
                case CAN_DOWNLOAD:
                    downloadState = InPlaceDownloadState.DOWNLOADING;
                    holder.showDownloading();
                    break;
                case LOCKED:
                    Log.debug("BaseItem", "from StateLocked to StateLocked");
                    break;
                case UNKNOWN:
                    Log.debug("BaseItem", "state "+ downloadState);
                    break;
                default:
                    break;
            }
        }
        /**
         * A look counts as a consultation look only while consultation mode is on and
         * ConsultationLookHowToUnit has a how-to for the id.
         */
        private static boolean isConsultationLook (final String lookId)
        {
            return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && ConsultationLookHowToUnit.hasHowTo(lookId);
        }

        /**
         * Shows the how-to for the selected consultation look and returns; in every other case the
         * icon, text and border are hidden, so a recycled holder loses any earlier how-to views.
         */
        private void applyHowTo(LookEffectAdapter adapter, LookViewHolder holder, int position) {
            if (isConsultationLook(getGuid())) {
                if (isHowToTarget(adapter, this, position)) {
                    holder.showHowTo(ConsultationLookHowToUnit.getHowTo(getGuid()));
                    return;
                }
            }
            holder.showHowToIcon(false);
            holder.showHowToText(false);
            holder.showHowToBorder(false);
        }

        private boolean isHowToTarget(LookEffectAdapter adapter, LookEffectItem item, int position) {
            return adapter.getSelectedPosition() == position && ConsultationLookHowToUnit.hasHowTo(item.getGuid());
        }

        /**
         * checked is a selection flag held only in memory; dataVersion holds the first version
         * fetched by getDataVersion.
         */
        private boolean checked;
        @Nullable private String dataVersion;

        public boolean isChecked()
        {
            return checked;
        }

        public void setChecked(boolean checked)
        {
            this.checked = checked;
        }

        /** The guid of the look data this item shows. */
        public String getLookId()
        {
            // Can differ from getGuid: when the look is not cached and the lookup gives the
            // default look, this returns the default look's guid.
            return getLookData().getGuid();
        }

        public YMKPrimitiveData.SourceType getSourceType()
        {
            return getLookData().getSourceType();
        }

        public LookType getLookType()
        {
            return type;
        }

        /** Shop looks leave the shop list when they are deleted. */
        public boolean isRemovable()
        {
            return isShopItem();
        }

        /**
         * The data version of the look when this item first asked for it; a newer version in the
         * database means the look changed since.
         */
        public io.reactivex.Single<String> getDataVersion()
        {
            // The Single stores the version on success; a failed fetch leaves the field null, so
            // the next call fetches again.
            if (dataVersion != null) {
                return io.reactivex.Single.just(dataVersion);
            }
            return PanelDataCenter.getDataVersion(id).doOnSuccess(version -> dataVersion = version);
        }

        /** Looks held here can be favorites, so their menu asks for the favorite state first. */
        boolean needsStateCheck()
        {
            // Only cached looks of type DOWNLOADED, BUILT_IN or SHOP qualify.
            return isLookDataCached() && (type == LookType.DOWNLOADED || type == LookType.BUILT_IN || type == LookType.SHOP);
        }

        boolean isRestricted()
        {
            return !isUnlocked();
        }

        boolean supportsLongPress()
        {
            // Long press needs cached data and excludes original, placeholder and divider entries.
            return isLookDataCached() && type != LookType.ORIGINAL && type != LookType.PLACEHOLDER && type != LookType.DIVIDER;
        }

        private void loadFavorite()
        {
            // Blocks the calling thread for at most five seconds; on a timeout or error the
            // failure is logged and favorite keeps its earlier value, which is false during
            // construction.
            try {
                favorite = PanelDataCenter.isFavoriteAsync(id)
                                          .timeout(5L,
                                             TimeUnit.SECONDS)
                                          .blockingGet();
            }
            catch (Throwable e) {
                Log.error("BaseItem", this.toString(), e);
            }
            Log.debug("BaseItem", this.toString() + " isFavorite=" + favorite);
        }
    }   // LookItem

    /**
     * A downloaded look shown with the premium grid layout; everything else comes from
     * DownloadedLookItem.
     */
    class DownloadedPremiumItem extends DownloadedLookItem {
        public DownloadedPremiumItem(String id) {
            super(id);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.camera_premium_grid_item;
        }
    }

    /**
     * The fixed original entry: guid default_original_looks and type ORIGINAL, with the shared
     * DEFAULT_LOOK as data. It reports itself as cached, so naming and binding read that data
     * without a lookup.
     */
    final class DefaultOriginalLookItem extends LookItem
    {
        DefaultOriginalLookItem()
        {
            super("default_original_looks", LookType.ORIGINAL);
        }

        /** Get {@link YMKPrimitiveData.Look} data for this look item */
        @Nonnull
        @Override
        public YMKPrimitiveData.Look getLookData()
        {
            return DEFAULT_LOOK;
        }

        /**
         * Get {@link n} for look data of current look
         *
         * @return {@link n} to handle look data
         */
        @Nonnull
        @Override
        public Observable<YMKPrimitiveData.Look> getLookDataAsync()
        {
            return Observable.just(DEFAULT_LOOK);
        }

        @Override
        public void loadThumbnail(ImageView view) {
            final Context context = view.getContext();
            if (context instanceof Activity) {
                final PermissionChecker checker = PermissionChecker.of((Activity)context);
                if (!checker.pass()) {
                    return;
                }
            }
            // Shows the drawable DefaultPlaceholder picks instead of a look thumbnail; the load is
            // skipped when the permission check fails.
            Glide.with(context).load(Integer.valueOf(DefaultPlaceholder.getDrawableRes())).apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default)).into(view);
        }

        @Override
        public boolean isLookDataCached() {
            return true;
        }

        @Override
        public boolean isNew() {
            return false;
        }
    }   // DefaultOriginalLookItem

    /**
     * Placeholder entry for a given id, with PLACEHOLDER type, an empty name and DEFAULT_LOOK as
     * data. Its overrides never set lookData, so isLookDataCached is false and isNew,
     * needsStateCheck and supportsLongPress are false as well.
     */
    final class OriginalLookItem extends LookItem
    {
        OriginalLookItem(String id)
        {
            super(id, LookType.PLACEHOLDER);
        }

        @Nonnull
        @Override
        public String getDisplayName()
        {
            return "";
        }

        @Nonnull
        @Override
        public YMKPrimitiveData.Look getLookData()
        {
            return DEFAULT_LOOK;
        }

        @Nonnull
        @Override
        public Observable<YMKPrimitiveData.Look> getLookDataAsync()
        {
            return Observable.just(DEFAULT_LOOK);
        }

        @Override
        public void loadThumbnail(ImageView view) {
            final Context context = view.getContext();
            if (context instanceof Activity) {
                final PermissionChecker checker = PermissionChecker.of((Activity)context);
                // Sets the placeholder only when the permission check passes and loads nothing
                // else; a non-Activity context leaves the view unchanged.
                if (checker.pass()) {
                    view.setImageResource(R.drawable.store_natural_default);
                }
            }
        }
    }   // OriginalLookItem

    /**
     * Separator row between sections: no thumbnail, no name and never cached. Its bind only flags
     * the holder as a divider and skips the base binding, including click and touch handlers.
     */
    final class DividerItem extends LookItem {
        DividerItem() {
            super("collection_divider", LookType.DIVIDER);
        }

        @Nonnull
        @Override
        public YMKPrimitiveData.Look getLookData() {
            return DEFAULT_LOOK;
        }

        @Nonnull
        @Override
        public Observable<YMKPrimitiveData.Look> getLookDataAsync() {
            return Observable.just(DEFAULT_LOOK);
        }

        @Override
        public void loadThumbnail(ImageView v) {
        }

        @Nonnull
        @Override
        public String getDisplayName() {
            return "";
        }

        @Override
        public boolean isLookDataCached() {
            return false;
        }

        @Override
        public boolean isNew() {
            return false;
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, LookViewHolder holder,
                int position, List<Object> payloads) {
            holder.setDivider(true);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.camera_divider_grid_item;
        }
    }

    /**
     * Premium look carrying a tag; the base bind finds its download task through
     * CollectionDownloader. It uses the premium layout and shows a shop button on the selected row
     * until a purchase exists.
     */
    class PremiumLookItem extends LookItem
    {
        private final String tag;

        PremiumLookItem(@Nonnull final MakeupItemMetadata metadata, @Nonnull String tag)
        {
            super(metadata, LookType.PREMIUM);
            getLookData();    // force to cache look locally
            this.tag = tag;
        }

        PremiumLookItem(@Nonnull final String guid, @Nonnull String tag)
        {
            super(guid, LookType.PREMIUM);
            getLookData();    // force to cache look locally
            this.tag = tag;
        }

        @Override
        public void loadThumbnail(final ImageView thumbnail)
        {
            // Without usable metadata the thumbnail comes from the look data, either cached or
            // fetched asynchronously as in DownloadedLookItem; with metadata it is loaded as a
            // makeup image.
            if (getMetadata() == MakeupItemMetadata.EMPTY ||
                getMetadata() == null) {
                if (isLookDataCached()) {
                    loadLookThumbnail(thumbnail,
                                      getLookData());
                }
                else {
                    final Context context = thumbnail.getContext();
                    if (context instanceof Activity) {
                        final PermissionChecker checker = PermissionChecker.of((Activity)context);
                        if (checker.pass()) {
                            thumbnail.setImageResource(R.drawable.store_natural_default);
                        }
                    }

                    getLookDataAsync().observeOn(AndroidSchedulers.mainThread())
                              .subscribe(x -> onLookLoaded(
                                              thumbnail,
                                              x),
                                 RxUtils.ERROR_HANDLER);
                }
            }
            else {
                MakeupImageLoader.loadMakeupImage(getMetadata(),
                                                  thumbnail,
                                                  PanelDataCenter.ImageType.INPLACE,
                                                  R.drawable.store_natural_default);
            }
        }

        private void onLookLoaded(ImageView thumbnail, YMKPrimitiveData.Look data) throws Exception
        {
            loadLookThumbnail(thumbnail, data);
        }

        private void loadLookThumbnail(ImageView thumbnail, YMKPrimitiveData.Look data)
        {
            final Context context = thumbnail.getContext();
            final String path = data.getThumbnailPath();
            if (context instanceof Activity) {
                final PermissionChecker checker = PermissionChecker.of((Activity)context);
                if (!checker.pass()) {
                    return;
                }
            }
            final com.bumptech.glide.RequestManager glide = Glide.with(context);
            (AssetUtils.isAssetPath(path) ? glide.load(Uri.parse(AssetUtils.toAssetUri(path)))
                                          : glide.load(new File(path)))
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default)).into(thumbnail);
        }

        @Override
        public boolean isDownloaded()
        {
            // Requires a purchase in addition to the base check for a cached download, custom or
            // premium source.
            return IAPInfo.getInstance().isPurchased() &&
                   super.isDownloaded();
        }

        @Override
        public boolean isNew() {
            return false;
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, LookViewHolder holder,
                int position, List<Object> payloads) {
            // The base bind runs first; the shop button is looked up in the bound view and exists
            // only in layouts that contain it.
            super.bindViewHolder(adapter, holder, position, payloads);
            View shopButton = holder.itemView.findViewById(R.id.shopButton);
            LookEffectAdapter effectAdapter = (LookEffectAdapter) adapter;
            if (shopButton != null) {
                shopButton.setVisibility(position == effectAdapter.getSelectedPosition() && !IAPInfo.getInstance().isPurchased() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public int getLayoutRes() {
            return R.layout.camera_premium_grid_item;
        }

        String getTag() {
            return tag;
        }
    }   // PremiumLookItem

    /**
     * Expandable group keyed by the payload's collection guid and holding child look items. It
     * acts as cached with DEFAULT_LOOK as data, takes its name from its first child and decides
     * its badge from purchase and expansion state.
     */
    class LookCollection extends LookItem
            implements eu.davidea.flexibleadapter.items.IExpandable<LookViewHolder, LookItem>
    {
        private boolean expanded;

        private final IAPWebStoreHelper.Payload payload;

        protected final List<LookItem> children = new ArrayList<>();

        LookCollection(IAPWebStoreHelper.Payload payload) {
            super(payload.collectionGUID, LookType.MAKEUP_COLLECTION);
            this.payload = payload;
        }

        @Override
        public boolean isExpanded() {
            return expanded;
        }

        @Override
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        @Override
        public List<LookItem> getSubItems() {
            return this.children;
        }

        @Override
        public int getExpansionLevel() {
            // Collections sit at the top expansion level.
            return 0;
        }

        @Override
        boolean needsUpgrade()
        {
            // Reports an upgrade only while there is no purchase and the collection is collapsed.
            return !IAPInfo.getInstance().isPurchased() &&
                   !isExpanded();
        }

        @Override
        public void loadThumbnail(ImageView thumbnail)
        {
            // Uses the first child's metadata when the payload's first sub item has a guid; that
            // branch reads children.get(0), so a child must already have been added. EMPTY
            // metadata means nothing is loaded.
            MakeupItemMetadata metadata = (!CollectionUtils.isEmpty(payload.subItems) ? payload.subItems.get(0).guid : null) == null
                    ? MakeupItemMetadata.EMPTY
                    : children.get(0).metadata;
            if (metadata == MakeupItemMetadata.EMPTY) {
                return;
            }
            MakeupImageLoader.loadMakeupImage(metadata,
                                              thumbnail,
                                              PanelDataCenter.ImageType.INPLACE,
                                              R.drawable.store_natural_default);
        }

        @Override
        public boolean isNew()
        {
            return false;
        }

        @Override
        public int getLayoutRes()
        {
            return R.layout.camera_collection_grid_item;
        }

        void addChild(LookItem child) {
            children.add(child);
        }

        @Override
        public boolean isLookDataCached()
        {
            return true;
        }

        @Override
        public YMKPrimitiveData.Look getLookData()
        {
            return DEFAULT_LOOK;
        }

        @Nonnull
        @Override
        public Observable<YMKPrimitiveData.Look> getLookDataAsync()
        {
            return Observable.just(DEFAULT_LOOK);
        }

        @Nonnull
        @Override
        public String getDisplayName()
        {
            // Empty string until a child has been added.
            return !CollectionUtils.isEmpty(children) ? children.get(0).getDisplayName() : "";
        }

        /** The rows the collection's children take in the list: none while collapsed. */
        int getDisplayCount() {
            return getExpandedChildCount();
        }

        int getExpandedChildCount() {
            // A collapsed or childless collection counts zero; an expanded one counts all its
            // children, so three children give 3.
            return isExpanded() && !CollectionUtils.isEmpty(this.getSubItems()) ? this.getSubItems().size() : 0;
        }

        public IAPWebStoreHelper.Payload getPayload() {
            return this.payload;
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, LookViewHolder holder,
                int position, List<Object> payloads)
        {
            // After the base bind, an expanded collection shows the back control and hides its
            // content; a collapsed one does the reverse.
            super.bindViewHolder(adapter, holder, position, payloads);
            holder.itemView.findViewById(R.id.backCollection).setVisibility(this.isExpanded() ? View.VISIBLE : View.GONE);
            holder.setContentVisibility(this.isExpanded() ? View.GONE : View.VISIBLE);
        }
    }   // LookCollection

    /**
     * Collection whose new flag is held locally and whose cached state is fixed by the
     * constructor's downloaded flag; it reports EMPTY metadata.
     */
    class DownloadedCollection extends LookCollection {

        /**
         * Look data of the first child added, used for the thumbnail; it is separate from the base
         * class's private cache.
         */
        private YMKPrimitiveData.Look lookData;
        private final boolean downloaded;
        private boolean notNew;

        DownloadedCollection(IAPWebStoreHelper.Payload payload, boolean downloaded, boolean notNew) {
            super(payload);
            this.downloaded = downloaded;
            this.notNew = notNew;
        }

        @Override
        public boolean isNew()
        {
            return !notNew;
        }

        @Override
        public void setNew(boolean isNew)
        {
            notNew = !isNew;
        }

        @Override
        public boolean isLookDataCached() {
            return downloaded;
        }

        @Override
        public MakeupItemMetadata getMetadata() {
            // Returns EMPTY whatever metadata the base constructor found for the collection guid.
            return MakeupItemMetadata.EMPTY;
        }

        @Override
        void addChild(LookItem child) {
            // Only the first child's look is fetched, synchronously, when the first child is
            // added.
            if (lookData == null) {
                lookData = PanelDataCenter.getLook(child.id);
            }
            children.add(child);
        }

        @Override
        public void loadThumbnail(ImageView thumbnail) {
            // Falls back to the collection's metadata thumbnail when no child look is known, when
            // PanelDataCenter says the look uses the collection thumbnail, or when the Activity is
            // no longer usable.
            if (lookData == null || PanelDataCenter.usesCollectionThumbnail(lookData.getGuid())) {
                super.loadThumbnail(thumbnail);
                return;
            }
            final Context context = thumbnail.getContext();
            final String path = lookData.getThumbnailPath();
            if (context instanceof Activity && !PromisedTaskUtils.isActivityUsable((Activity)context)) {
                super.loadThumbnail(thumbnail);
                return;
            }
            final com.bumptech.glide.RequestManager glide = Glide.with(context);
            (AssetUtils.isAssetPath(path) ? glide.load(Uri.parse(AssetUtils.toAssetUri(path)))
                                          : glide.load(new File(path)))
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.store_natural_default)).into(thumbnail);
        }
    }   // DownloadedCollection

    /**
     * Item download states: LOCKED when not unlocked, CAN_DOWNLOAD when the data is missing,
     * DOWNLOADING while a task runs or after a click, DOWNLOAD_COMPLETED once the data is present,
     * and UNKNOWN before the first bind.
     */
    enum InPlaceDownloadState {
        UNKNOWN, LOCKED, CAN_DOWNLOAD, DOWNLOADING, DOWNLOAD_COMPLETED
    }
}
