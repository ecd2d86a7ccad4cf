package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows images in image views through the app's image loader, which loads off the main thread
 * and caches.
 */
public final class ImageHelper {

    private ImageHelper() {
    }

    /**
     * Loads the image into the view: a file path, a Uri, a File, a URL or a drawable resource id.
     * A null source clears the view.
     */
    public static void display(ImageView view, Object source) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        if (source == null) {
            // Cancels a load still running for the view, so an earlier request cannot fill it
            // after it was cleared.
            Glide.with(view).clear(view);
            view.setImageDrawable(null);
            return;
        }
        Glide.with(view).load(source).into(view);
    }
}
