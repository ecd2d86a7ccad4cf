/*
 * Backs the photo grid of the picker dialog. loadPhotoList runs an AlbumLoader on
 * PhotoAdapter.LOADER_EXECUTOR to build the album's items from the database. Then, on the main
 * thread, it replaces the adapter's list and refreshes, and the dialog tracks and cancels the
 * returned future. Binding a cell starts a MediaItem thumbnail load on the shared Globals
 * executor, cancelling any load the reused view was still running. Taps report the holder's
 * current adapter position to the ItemClickListener.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.photopicker;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.controller.adapter.SimpleViewHolder;
import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.CursorUtil;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ImageTable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.PhotoRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.SavedLook;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.MediaItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage.PhotoAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage.PhotoItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.photopage.PhotoItemView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.libraryview.ItemViewTag;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.DoServerLogger;

final class PhotoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ThreadPoolExecutor executor;
    private final Activity activity;

    /**
     * Changed only by clearPhotos and by AlbumLoader.apply, which the transform in loadPhotoList
     * runs on CallingThread.MAIN.
     */
    private final List<PhotoPickerItem> photos;
    private ItemClickListener itemClickListener;

    final static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        SpacingDecoration(int dimenId) {
            spacing = ResourceUtils.dimenToPixels(dimenId);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Half the spacing on every side gives neighbouring cells the full gap between them
            // and half a gap at the grid edge. For example, 5px yields 2px per side by integer
            // division, so 4px between cells.
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;
            outRect.bottom = spacing / 2;
            outRect.top = spacing / 2;
        }
    }

    static class PhotoViewHolder extends SimpleViewHolder {
        private final PhotoItemView itemView;

        PhotoViewHolder(View view) {
            super(view);
            // The photo view is created in code and added into the inflated card. The holder keeps
            // a reference to it for binding.
            itemView = new PhotoItemView(view.getContext(), null);
            CardView cardView = (CardView) view.findViewById(R.id.photo_library_cardView);
            cardView.addView(itemView);
        }
    }

    @FunctionalInterface
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    // Loads the album's photos in the background, then publishes them to the adapter
    private final static class AlbumLoader implements Function<List<PhotoPickerItem>, List<PhotoPickerItem>>, Callable<List<PhotoPickerItem>> {
        /**
         * Weak, so a load still running does not keep a discarded adapter alive. If the adapter is
         * gone, apply returns the list without publishing it.
         */
        final WeakReference<PhotoViewAdapter> adapterRef;
        final long albumId;

        private AlbumLoader(PhotoViewAdapter adapter, long albumId) {
            this.adapterRef = new WeakReference<>(adapter);
            this.albumId = albumId;
        }

        @Override
        public List<PhotoPickerItem> call() {
            DoServerLogger.log("PhotoViewAdapter", "call albumId:" + albumId);

            final List<PhotoPickerItem> result = new ArrayList<>();
            final long[] photoIds = DatabaseManager.getDataAccessor().getPhotoIds(albumId);

            final ImageTable imageTable = DatabaseManager.getImageTable();
            // Ids whose project record or image entry is missing are skipped, so the result can be
            // shorter than photoIds.
            for (long photoId : photoIds) {
                PhotoRecord photoRecord = DatabaseManager.getProjectTable().getPhotoRecord(photoId);
                if (photoRecord != null) {
                    SavedLook savedLook = imageTable.getImage(photoRecord.getImageId());
                    if (savedLook != null) {
                        result.add(new PhotoPickerItem(photoRecord, savedLook));
                    }
                }
            }

            // Returned read-only. apply copies it into the adapter's own mutable list.
            return Collections.unmodifiableList(result);
        }

        @Override
        public List<PhotoPickerItem> apply(List<PhotoPickerItem> pickerItems) {
            PhotoViewAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // Runs on the main thread through the transform in loadPhotoList. It replaces the
                // whole list before a full refresh.
                adapter.photos.clear();
                adapter.photos.addAll(pickerItems);

                DoServerLogger.log("PhotoViewAdapter", "mPhotoList size:" + adapter.photos.size());
                adapter.notifyDataSetChanged();
            }
            return pickerItems;
        }
    }

    PhotoViewAdapter(Activity activity) {
        this.activity = activity;
        this.executor = Globals.getInstance().getThreadPoolExecutor();

        photos = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.library_photo_cardview, parent, false);
        return new PhotoViewAdapter.PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder dst, int position) {
        PhotoViewHolder hd = (PhotoViewHolder) dst;
        bindPhoto(hd.itemView, getPhoto(position));
        // The listener is replaced on every bind, so a recycled holder reports for its new
        // position.
        hd.itemView.setOnClickListener(new ClickThrottle().wrap((View.OnClickListener) view -> onPhotoViewClicked(view, hd)));
    }

    private void onPhotoViewClicked(View view, PhotoViewHolder hd) {
        // getAdapterPosition is negative when the holder no longer maps to an adapter item, for
        // example during a removal, and such taps are dropped. Reading the position at click time
        // keeps it current after the list changes.
        if (hd.getAdapterPosition() < 0) {
            return;
        }
        if (itemClickListener != null) {
            itemClickListener.onItemClick(hd.getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    void clearPhotos() {
        photos.clear();
        notifyDataSetChanged();
    }

    ListenableFuture<List<PhotoPickerItem>> loadPhotoList(long albumId) {
        DoServerLogger.log("PhotoViewAdapter", "loadPhotoList albumId:" + albumId);

        final AlbumLoader loader = new AlbumLoader(this, albumId);
        // The same loader acts as the Callable for the background query and as the Function
        // applied to its result afterwards.
        final ListenableFutureTask<List<PhotoPickerItem>> future = ListenableFutureTask.create(loader);
        PhotoAdapter.LOADER_EXECUTOR.execute(future);

        // AlbumLoader.apply runs on the main thread once the query completes. This transformed
        // future is the one the dialog stores and cancels.
        return Futures.transform(future, loader, CallingThread.MAIN);
    }

    public PhotoPickerItem getPhoto(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The photo id serves as the stable id that the dialog enables on this adapter.
        return getPhoto(position).getId();
    }

    private void startLoading(PhotoItemView imageView, PhotoPickerItem data) {
        PhotoItem item = imageView.getItem();
        boolean isLoadedOrLoading = (item.getState() == ItemViewTag.ItemState.Loaded) || (item.getState() == ItemViewTag.ItemState.Loading);
        // Reloads unless the view already holds this photo and is Loaded or Loading. For example,
        // a recycled view showing photo 7 that is bound to photo 12 cancels its load and starts a
        // new one. Rebinding photo 12 to a view already loading photo 12 does nothing.
        if (item.getId() != data.getId() || !isLoadedOrLoading) {
            cancelLoading(imageView);
            imageView.setItem(data);

            MediaItem command = new MediaItem(imageView, data);
            command.executeOnExecutor(executor);
            // Kept on the view so cancelLoading can stop it on the next rebind.
            imageView.itemInfo = command;
        }
    }

    private static void cancelLoading(PhotoItemView photoItemView) {
        if (photoItemView == null || photoItemView.itemInfo == null) {
            return;
        }
        photoItemView.itemInfo.cancel(true);
        photoItemView.itemInfo = null;
    }

    private void bindPhoto(PhotoItemView itemView, PhotoPickerItem item) {
        // A fresh view has no item yet. Installing this one in Init state lets startLoading read
        // it, and because Init is neither Loaded nor Loading, the load still starts.
        if (itemView.getItem() == null) {
            item.setState(ItemViewTag.ItemState.Init);
            itemView.setItem(item);
        }
        startLoading(itemView, item);
    }
}
