package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.librarypicker;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.pf.common.AppContext;

import java.lang.ref.WeakReference;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.libraryview.ItemViewTag;

/**
 * Loads the media store's thumbnail of an item's photo off the main thread and shows it in the
 * item's view. A cancelled load leaves the view alone, so a recycled view never gets the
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
        item.setState(ItemViewTag.ItemState.Loading);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        if (item.getMediaId() < 0 || isCancelled()) {
            return null;
        }
        return MediaStore.Images.Thumbnails.getThumbnail(AppContext.get().getContentResolver(),
                item.getMediaId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        item.setState(ItemViewTag.ItemState.Loaded);
        ItemView view = viewRef.get();
        if (view == null || view.getItem() != item) {
            return;
        }
        ImageView imageView = view.getImageView();
        if (imageView == null) {
            return;
        }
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
