/*
 * Feeds a RecyclerView with an album's photos, optionally preceded by one header row that hosts a
 * native ad. resetPhotoList starts a LoadAlbumTask that reads media ids from the database off the
 * UI thread. Back on the main thread it rebuilds photoList, putting the PhotoItem.NULL_ITEM marker
 * at index 0 when hasHeaderAd allows, then notifies and scrolls. Binding a photo row reapplies
 * selection, select-icon and zoom state, and starts a MediaItem load on the shared pool unless the
 * view already holds that item loaded or loading. destroy releases the ad and unregisters the
 * scroll listener added by the constructor.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ClickThrottle;
import com.pfAD.AdData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSelectPhotoEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.MediaItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.libraryview.ItemViewTag;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.DoServerLogger;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdInitParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad.AdListener2;

@SuppressWarnings({"ResultOfObjectAllocationIgnored", "unchecked", "UseSparseArrays"})
public final class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdInitParams.AdRequest2 {
    private static final String TAG = "PhotoViewAdapter";
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    // A single worker runs album loads one at a time in submission order, so a later
    // resetPhotoList result is posted after an earlier one.
    public static final ExecutorService LOADER_EXECUTOR = Executors.newFixedThreadPool(1);

    private final Activity activity;
    private final PhotoView photoView;
    // Shared pool taken from Globals that runs the per-row MediaItem loads.
    private final ThreadPoolExecutor itemExecutor;
    private boolean selectIconVisible;
    private boolean zoomEnabled;

    // Every adapter position indexes this list directly, including the NULL_ITEM header marker at
    // index 0 when present.
    private final List<PhotoItem> photoList;
    // Holds media ids, not PhotoItem ids, because applySelected compares against getMediaId;
    // addSelectedId keeps it free of duplicates.
    private final ArrayList<Long> selectedIds;
    private boolean adLoaded;
    private boolean adAllowed;
    private final FrameLayout headerView;
    private AdController adController;
    // While true, the scroll listener sends one tile ad-show event as soon as position 0 is
    // visible, then clears it.
    private boolean tileImpressionPending;

    private PhotoAdapter.OnPhotoLongClickListener longClickListener;
    private PhotoAdapter.OnPhotoClickListener clickListener;

    // The scroll listener registered here must be removed by destroy. The header is inflated once
    // with attachToRoot false, so the same view can back the header holder. The ad controller is
    // created here only in test mode; otherwise setupAd must run before a header row is bound.
    PhotoAdapter(Activity activity, PhotoView photoView, boolean adAllowed) {
        this.activity = activity;
        this.photoView = photoView;
        this.itemExecutor = Globals.getInstance().getThreadPoolExecutor();
        this.photoList = new ArrayList<>();
        this.selectedIds = new ArrayList<>();
        this.adAllowed = adAllowed;
        this.photoView.addOnScrollListener(scrollListener);
        headerView = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.library_photo_banner_header, photoView, false);
        if (AdController.isTestMode()) {
            setupAd();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createPhotoViewHolder(viewGroup, viewType);
    }

    // Every header holder wraps the single shared headerView, so a second header holder made while
    // the first is still attached finds a parent and logs an error.
    public PhotoViewHolder createPhotoViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_HEADER) {
            if (headerView.getParent() != null) {
                Log.e("fabric " + TAG, "", new Throwable("TYPE_HEADER, headerView's parent is not null."));
            }
            return new PhotoViewHolder(headerView);
        } else {
            PhotoItemView photoItemView = new PhotoItemView(photoView.getContext(), null);
            if (photoItemView.getParent() != null) {
                Log.e("fabric " + TAG, "", new Throwable("photoItemView's parent is not null."));
            }
            return new PhotoViewHolder(photoItemView);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Header rows attach the ad into its container only while the controller has no content
        // view, so rebinding the header does not attach it again.
        if (holder.getItemViewType() != TYPE_HEADER) {
            final PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
            bind(photoViewHolder.photoItemView, getPhotoItem(position));
            // Listeners are replaced on every bind, so they always capture the current holder, and
            // ClickThrottle wraps each one.
            photoViewHolder.photoItemView.setOnClickListener(new ClickThrottle().wrap(v -> {
                onItemClick(photoViewHolder, v);
            }));
            photoViewHolder.photoItemView.setOnLongClickListener(new ClickThrottle().wrap(v -> {
                return onItemLongClick(photoViewHolder, v);
            }));
        } else {
            if (adController.getContentView() == null) {
                adController.attachAd(headerView, R.id.library_photo_ad_container);
                adController.setAdListener(adListener);
            }
        }
    }

    private void onItemClick(PhotoViewHolder holder, View v) {
        // getAdapterPosition is negative (NO_POSITION) when the holder has been removed or a data
        // change is still pending layout; such clicks are dropped.
        if (holder.getAdapterPosition() < 0) {
            return;
        }

        if (clickListener != null) {
            clickListener.onPhotoClick(holder.getAdapterPosition());
        }
    }

    private boolean onItemLongClick(PhotoViewHolder holder, View v) {
        if (longClickListener != null) {
            longClickListener.onPhotoLongClick(holder.getAdapterPosition());
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The header is recognised by identity with the NULL_ITEM sentinel, and positions out of
        // range fall back to TYPE_ITEM.
        if (isValidPosition(photoList, position) && photoList.get(position) == PhotoItem.NULL_ITEM) {
            return TYPE_HEADER;
        }

        return TYPE_ITEM;
    }

    boolean isAdPosition(int position) {
        return isValidPosition(photoList, position) && photoList.get(position) == PhotoItem.NULL_ITEM;
    }

    // False for an empty list or a position outside 0..size-1; for size 5, position 5 gives false.
    private static boolean isValidPosition(Collection<PhotoItem> c, int position) {
        return !CollectionUtils.isEmpty(c) && position >= 0 && position < c.size();
    }

    void setOnPhotoClickListener(PhotoAdapter.OnPhotoClickListener clickListener) {
        this.clickListener = clickListener;
    }

    void setOnPhotoLongClickListener(PhotoAdapter.OnPhotoLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    void setupAd() {
        adController = new AdController();
        adController.initAd(this.activity, this, AdInitParams.getNativeParams(), true);
        adController.removeAdListener(adListener);
        adController.playAnimation(AdController.AnimationType.FADE_IN);
        adLoaded = true;
    }

    // Empties the list, header marker included, before refreshing the ad.
    void clear() {
        photoList.clear();
        notifyDataSetChanged();
        refreshAdVisibility();
    }

    // Acts only when an ad view exists and reports itself loaded: the ad is made visible,
    // refreshed and shown.
    private void refreshAdVisibility() {
        if (adController == null) {
            return;
        }

        AdData adData = adController.getAdView();
        if (adData != null) {
            if (adData.isLoaded()) {
                // AD加载好了, 更新一次.
                adLoaded = false;
                adController.setVisible(true);
                adController.refresh();
                adController.removeAdListener(adListener);
                adController.show();
            }
        }
    }

    void setAdAllowed(boolean adAllowed) {
        this.adAllowed = adAllowed;
    }

    void hideAd() {
        if (adController != null) {
            adController.hide();
        }
    }

    public void destroy() {
        if (adController != null) {
            adController.destroy(activity);
        }
        if (photoView != null) {
            photoView.removeOnScrollListener(this.scrollListener);
        }
    }

    // scrollPos is applied only after the load finishes, as an adapter position that counts the
    // header row.
    void resetPhotoList(long albumId, int scrollPos) {
        DoServerLogger.log(TAG, "resetPhotoList albumId:" + albumId);
        final LoadAlbumTask task = new LoadAlbumTask(this, albumId, scrollPos);
        task.executeOnExecutor(LOADER_EXECUTOR);
    }

    // An empty list yields PhotoItem.EMPTY instead of throwing, but on a non-empty list an
    // out-of-range index still throws from ArrayList.get.
    public PhotoItem getPhotoItem(int posotion) {
        if (photoList.isEmpty()) {
            return PhotoItem.EMPTY;
        }

        return photoList.get(posotion);
    }

    @Override
    public long getItemId(int position) {
        return getPhotoItem(position).getId();
    }

    private void bindItemView(PhotoItemView itemView, PhotoItem photoItem) {
        PhotoItem boundItem = itemView.getItem();
        applySelectIcon(itemView);
        applySelected(itemView, photoItem);
        applyZoom(itemView);
        // Skips reloading when the view already shows the same id in state Loaded or Loading, so a
        // rebind after notifyDataSetChanged keeps the image. The select, selected and zoom state
        // above is reapplied even then.
        if (boundItem.getId() == photoItem.getId()
                && (boundItem.getState() == ItemViewTag.ItemState.Loaded || boundItem.getState() == ItemViewTag.ItemState.Loading)) {
            return;
        }

        // The earlier task is cancelled before the view is reused for a different item.
        cancelLoad(itemView);
        itemView.setItem(photoItem);
        MediaItem loadTask = new MediaItem(itemView, photoItem);
        loadTask.executeOnExecutor(itemExecutor);
        // Keeping the task on the view lets the next bind or cancelLoad cancel it.
        itemView.itemInfo = loadTask;
    }

    // cancel(true) may interrupt the running task, and itemInfo is cleared so it is not cancelled
    // twice.
    private static void cancelLoad(PhotoItemView itemView) {
        if (itemView == null) {
            return;
        }

        if (itemView.itemInfo != null) {
            itemView.itemInfo.cancel(true);
            itemView.itemInfo = null;
        }
    }

    // A header needs adAllowed, a controller and an ad view; then either the global ad switch or
    // the ad view's own availability is enough.
    private boolean hasHeaderAd() {
        if (!adAllowed) {
            return false;
        }
        if (adController == null) {
            return false;
        }

        if (adController.getAdView() != null) {
            if (AdController.isAdEnabled() || adController.getAdView().isAvailable()) {
                return true;
            }
        }
        return false;
    }

    private void bind(PhotoItemView photoItemView, PhotoItem photoItem) {
        // On a fresh view the incoming item is set to Init and attached. bindItemView then sees
        // the same id in Init state, which is neither Loaded nor Loading, and starts a load.
        if (photoItemView.getItem() == null) {
            photoItem.setState(ItemViewTag.ItemState.Init);
            photoItemView.setItem(photoItem);
        }
        bindItemView(photoItemView, photoItem);
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            //如果Tile show没有记录
            if (tileImpressionPending) {
                // Position 0 is the header when one exists, otherwise the first photo.
                if (photoView.getFirstVisiblePosition() == 0) {
                    //只要第一个位置可见，就记录tile show
                    new YMKSelectPhotoEvent.EventBuilder(YMKSelectPhotoEvent.Operation.AD_SHOW,
                            YMKSelectPhotoEvent.Page.NONE).setAdType("tile").send();
                    Log.b("AdImpression", "send tile show in onScroll");
                    tileImpressionPending = false;
                }
            }
        }
    };

    // The zoom button shows only when zoom is enabled and select icons are hidden; with both flags
    // true it stays hidden.
    private void applyZoom(PhotoItemView photoView) {
        if (!zoomEnabled) {
            photoView.setZoomButtonVisible(false);
        } else {
            photoView.setZoomButtonVisible(!selectIconVisible);
        }
    }

    private void applySelectIcon(PhotoItemView photoItemView) {
        photoItemView.setSelectIconVisible(selectIconVisible);
    }

    private void applySelected(PhotoItemView photoItemView, PhotoItem photoItem) {
        // With no selection every row is unselected, skipping the list search.
        if (!selectedIds.isEmpty()) {
            photoItemView.setSelected(selectedIds.contains(photoItem.getMediaId()));
        } else {
            photoItemView.setSelected(false);
        }
    }

    public ArrayList<Long> getSelectedIds() {
        return selectedIds;
    }

    public void addSelectedId(long id) {
        if (!selectedIds.contains(id)) {
            selectedIds.add(id);
        }
    }

    void removeSelectedId(long id) {
        // Removes by value: a long cannot convert to an int index, so Java picks remove(Object)
        // with a boxed Long.
        selectedIds.remove(id);
    }

    // Entering or leaving select mode discards the selection; views pick up the change only on
    // their next bind.
    void setSelectMode(boolean selectIconVisible) {
        this.selectIconVisible = selectIconVisible;
        selectedIds.clear();
    }

    void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    // photoItemView stays null for the header holder, which uses the view-only constructor.
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private PhotoItemView photoItemView;

        PhotoItemView getPhotoItemView() {
            return photoItemView;
        }

        public PhotoViewHolder(View itemView) {
            super(itemView);
        }

        public PhotoViewHolder(PhotoItemView photoItemView) {
            super(photoItemView);
            this.photoItemView = photoItemView;
        }
    }

    // The weak reference keeps a pending load from holding the adapter alive; the result is
    // dropped if it has been collected.
    private static final class LoadAlbumTask extends AsyncTask<Void, Void, ArrayList<PhotoItem>> {
        final WeakReference<PhotoAdapter> adapterRef;
        final long albumId;
        final int position;

        private LoadAlbumTask(PhotoAdapter adapter, long albumId, int position) {
            this.adapterRef = new WeakReference<>(adapter);
            this.albumId = albumId;
            this.position = position;
        }

        @Override
        protected ArrayList<PhotoItem> doInBackground(Void... params) {
            DoServerLogger.log(TAG, "doInBackground albumId:" + albumId);
            ArrayList<PhotoItem> photoList = new ArrayList<>();
            for (long mediaId : DatabaseManager.getDataAccessor().getMediaIds(albumId)) {
                // Each photo's id is the project the app keeps on it (-1 when the photo has no file).
                PhotoItem photoItem = new PhotoItem(DatabaseManager.getDataAccessor().getProjectId(mediaId), mediaId);
                photoList.add(photoItem);
            }
            return photoList;
        }

        @Override
        protected void onPostExecute(ArrayList<PhotoItem> photoItems) {
            final PhotoAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // Runs on the main thread and replaces the whole list, so the header marker is
                // re-decided on every load.
                adapter.photoList.clear();
                if (adapter.hasHeaderAd()) {
                    adapter.photoList.add(PhotoItem.NULL_ITEM);
                }
                adapter.photoList.addAll(photoItems);
                DoServerLogger.log(TAG, "mPhotoList size:" + adapter.photoList.size());

                adapter.notifyDataSetChanged();
                // The saved position is restored after the notify, so it counts the new header row
                // if one was added.
                adapter.photoView.getLayoutManager().scrollToPosition(position);
            }
        }
    }

    @FunctionalInterface
    public interface OnPhotoClickListener {
        /**
         * pos is the adapter position, so it includes the header row when one exists.
         */
        void onPhotoClick(int pos);
    }

    @FunctionalInterface
    public interface OnPhotoLongClickListener {
        void onPhotoLongClick(int pos);
    }

    private final AdListener2 adListener = new AdListener2() {

    };
}
