/*
 * Feeds album rows to a RecyclerView and keeps each row's thumbnail load in step with its album.
 * loadAlbums runs an AlbumLoadTask on one shared thread. The task syncs media, reads albums from
 * the database and may append a sample album, then on the main thread replaces albumList and
 * refreshes the list. On bind, a new MediaItem thumbnail task starts only when the row's album,
 * media or count changed or no load is under way, and any earlier task for that row is cancelled
 * first.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.albumpage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyberlink.beautycircle.controller.adapter.BaseViewHolder;
import com.pf.common.utility.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.AlbumRecord;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker.MediaItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.libraryview.ItemViewTag;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.DoServerLogger;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.MediaUtils;

final public class AlbumViewAdapter extends RecyclerView.Adapter<AlbumViewAdapter.AlbumViewHolder> {

    private final Context context;
    /**
     * The shared pool from Globals on which each row's MediaItem thumbnail task runs.
     */
    private final ThreadPoolExecutor thumbnailExecutor;
    private final List<AlbumItem> albumList;
    /**
     * This pool is static and single-threaded, so album loads from every adapter run one at a time
     * in the order they were asked for.
     */
    private static final ExecutorService loadExecutor = Executors.newFixedThreadPool(1);
    private final boolean showSampleAlbum;

    private OnItemClickListener itemClickListener = null;

    class AlbumViewHolder extends BaseViewHolder {
        private AlbumItemView thumbnailView;

        AlbumViewHolder(View itemView) {
            super(itemView);
            // The view is built with no album, so the first bind sees a null item and initialises
            // it.
            thumbnailView = new AlbumItemView(context, null);
            CardView cardView = ((CardView) itemView.findViewById(R.id.photo_library_cardView));
            cardView.addView(thumbnailView);
            cardView.setCardElevation(0f);
        }
    }


    @Override
    public int getItemCount() {
        return albumList.size();
    }

    @Override
    public long getItemId(int position) {
        return getAlbum(position).getId();
    }

    AlbumViewAdapter(Context context) {
        this(context, true);
    }

    public AlbumViewAdapter(Context context, boolean showSampleAlbum) {
        this.context = context;
        thumbnailExecutor = Globals.getInstance().getThreadPoolExecutor();
        albumList = new ArrayList<AlbumItem>();
        this.showSampleAlbum = showSampleAlbum;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.library_photo_cardview, parent, false);
        return new AlbumViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, int position) {
        AlbumItem item = getAlbum(position);
        bindAlbumItem(holder.thumbnailView, item);
        holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, since rows
                // move; a negative value means the row has left the adapter, so the click is
                // ignored.
                if (holder.getAdapterPosition() < 0) return;
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }


    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void loadAlbums() {
        new AlbumLoadTask(this).executeOnExecutor(loadExecutor, new Void[]{});
    }


    public AlbumItem getAlbum(int position) {
        return albumList.get(position);
    }


    private void bindAlbumItem(AlbumItemView view, AlbumItem item) {
        // On a first bind the row takes this album with state Init, so updateItemView has a
        // current item to compare and, seeing no load under way, starts one.
        if (view.getItem() == null) {
            item.setState(ItemViewTag.ItemState.Init);
            view.setAlbum(item);
        }
        updateItemView(view, item);
        if (item.isSample()) {
            view.getImageView().setImageResource(R.drawable.sample_thumbnail);
        }
    }

    private void updateItemView(AlbumItemView view, AlbumItem album) {
        AlbumItem curItem = view.getItem();
        DoServerLogger.log("AlbumViewAdapter", "updateView AlbumItem name" + album.albumName);
        // This skips the load when the row already shows this media with the same photo count and
        // its thumbnail is loaded or loading. A rebind after scrolling changes nothing, but a
        // count going from 10 to 11 restarts the load.
        if (curItem.getMediaId() == album.getMediaId() &&
                curItem.getPhotoCount() == album.getPhotoCount() &&
                (curItem.getState() == ItemViewTag.ItemState.Loaded || curItem.getState() == ItemViewTag.ItemState.Loading)) {
            return;
        }
        // The old task is cancelled before the album is swapped, so the view keeps a reference
        // only to the newest task.
        cancelPendingLoad(view);
        view.setAlbum(album);
        MediaItem mediaItem = new MediaItem(view, album);
        mediaItem.executeOnExecutor(thumbnailExecutor, new Void[]{});
        view.loadTask = mediaItem;
    }


    private void cancelPendingLoad(AlbumItemView view) {
        if (view == null || view.loadTask == null) {
            return;
        }
        // Passing true lets the task's thread be interrupted; the reference is dropped so the next
        // call finds nothing to cancel.
        view.loadTask.cancel(true);
        view.loadTask = null;
    }

    private static final class AlbumLoadTask extends AsyncTask<Void, Void, ArrayList<AlbumItem>> {
        /**
         * The reference is weak so a queued or running load doesn't keep the adapter alive; if the
         * adapter is gone by the end, the results are dropped.
         */
        final WeakReference<AlbumViewAdapter> adapterRef;
        final boolean showSampleAlbum;


        @Override
        protected ArrayList<AlbumItem> doInBackground(Void[] voids) {
            return queryAlbums(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<AlbumItem> albums) {
            applyAlbums(albums);
        }

        private AlbumLoadTask(AlbumViewAdapter adapter) {
            adapterRef = new WeakReference<AlbumViewAdapter>(adapter);
            // The flag is copied at construction so the background thread reads no adapter field.
            showSampleAlbum = adapter.showSampleAlbum;
        }

        protected ArrayList<AlbumItem> queryAlbums(Void... params) {
            DoServerLogger.log("AlbumViewAdapter", "doInBackground start");
            if (MediaUtils.isSampleAvailable()) {
                // The sample is prepared and media synced before the database query, so the query
                // runs after both.
                MediaUtils.prepareSample();
            }
            MediaUtils.syncMedia();
            ArrayList<AlbumItem> results = new ArrayList<AlbumItem>();

            List<AlbumRecord> albums = DatabaseManager.getDataAccessor().getAlbums(true);
            if (showSampleAlbum && MediaUtils.isSampleAvailable()) {
                // The sample album is appended after the real albums, so it shows last, with -1 as
                // its id.
                albums.add(new AlbumRecord(-1L, "Face Makeup  Sample", 0, -1L, -1L, null, 0L, true));
            }
            for (AlbumRecord record : albums) {
                AlbumItem item = new AlbumItem(record);
                DoServerLogger.log("AlbumViewAdapter", "album name:" + item.albumName + " album id:" + item.albumId);

                results.add(item);
            }
            DoServerLogger.log("AlbumViewAdapter", "doInBackground end");
            return results;
        }

        protected void applyAlbums(ArrayList<AlbumItem> results) {
            AlbumViewAdapter adapter = adapterRef.get();
            if (adapter != null) {
                // The list is replaced whole and the entire view refreshed, as no per-item
                // difference is computed.
                adapter.albumList.clear();
                adapter.albumList.addAll(results);
                DoServerLogger.log("AlbumViewAdapter", "mAlbumList size:" + adapter.albumList.size());
                adapter.notifyDataSetChanged();
            }
        }
    }

    public static final class AlbumDividerDecoration extends RecyclerView.ItemDecoration {
        private int dividerHeight;
        private Paint dividerPaint;

        public AlbumDividerDecoration(int dp) {
            // The argument is a dimension resource id, turned into pixels here; AlbumView passes
            // R.dimen.t1dp.
            this.dividerHeight = ResourceUtils.getDimensionPixelSize(dp);
            this.dividerPaint = new Paint();
            this.dividerPaint.setColor(ResourceUtils.getColor(R.color.main_top_divider_line_color));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only half the divider height is reserved below each row, by integer division, so a
            // height of 3 px leaves 1 px.
            outRect.bottom = dividerHeight / 2;
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            int childCount = parent.getChildCount();
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                int top = child.getBottom();
                // The band starts at the child's bottom and spans the list's width inside its
                // padding, filling the space reserved in getItemOffsets.
                canvas.drawRect(left, top, right, top + dividerHeight / 2, this.dividerPaint);
            }
        }
    }

}
