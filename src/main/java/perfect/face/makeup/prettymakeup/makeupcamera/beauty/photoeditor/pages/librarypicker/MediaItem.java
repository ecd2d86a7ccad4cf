package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.pf.common.AppContext;
import com.pf.common.io.IO;
import com.pf.common.utility.BitmapUtils;

import java.lang.ref.WeakReference;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.libraryview.ItemViewTag;

/**
 * Loads the media store's thumbnail of an item's photo off the main thread and shows it in the
 * item's view; a photo the media store has no thumbnail of is read from its own file, scaled down to
 * a thumbnail's size. A cancelled load leaves the view alone, so a recycled view never gets the
 * thumbnail of the item it showed before.
 */
public class MediaItem extends AsyncTask<Void, Void, Bitmap> {
    private final WeakReference<ItemView> viewRef;
    private final BaseMediaItem item;

    public MediaItem(ItemView view, BaseMediaItem item) {
        this.viewRef = new WeakReference<>(view);
        this.item = item;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before the background work starts.
        item.setState(ItemViewTag.ItemState.Loading);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // A negative media id has no media-store photo to load. A load cancelled before starting
        // skips the query.
        if (item.getMediaId() < 0 || isCancelled()) {
            return null;
        }
        // This call can block while the media store creates the thumbnail, which is why it runs in
        // the background.
        Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(AppContext.get().getContentResolver(),
                item.getMediaId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
        return thumbnail != null ? thumbnail : decodeFile(item.getMediaId());
    }

    /** The photo's file, sampled down to no less than a mini thumbnail (512 x 384); null when it can't be read. */
    private static Bitmap decodeFile(long mediaId) {
        Cursor cursor = null;
        try {
            cursor = AppContext.get().getContentResolver().query(DatabaseManager.imageUri,
                    new String[] {MediaStore.Images.ImageColumns.DATA},
                    MediaStore.Images.ImageColumns._ID + "=?", new String[] {String.valueOf(mediaId)}, null);
            if (cursor == null || !cursor.moveToFirst() || cursor.getString(0) == null) {
                return null;
            }
            return BitmapUtils.decodeFile(cursor.getString(0), 512, 384, 1024 * 1024, false);
        } finally {
            // The cursor is closed on every path, including when the query gives none.
            IO.closeQuietly(cursor);
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The item is marked Loaded even when no bitmap came back or its view is gone.
        item.setState(ItemViewTag.ItemState.Loaded);
        ItemView view = viewRef.get();
        // An item with no media-store photo (the bundled sample album) keeps the image its view shows.
        if (view == null || view.getItem() != item || item.getMediaId() < 0) {
            return;
        }
        ImageView imageView = view.getImageView();
        if (imageView == null) {
            return;
        }
        // A photo that could not be read shows the bad-image drawable, if one is set.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (ItemView.badDrawable != null) {
            imageView.setImageDrawable(ItemView.badDrawable);
        }
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        // The next bind starts a new load.
        item.setState(ItemViewTag.ItemState.Init);
    }
}
