package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;

/** Crops bitmaps to a region, such as the face of a photo. */
public final class CropUtils {
    private CropUtils() {
    }

    /**
     * The part of the bitmap inside the rectangle (clipped to the bitmap; an empty rectangle takes
     * the whole bitmap), turned as the orientation says and mirrored when asked.
     *
     * @param recycleSource whether the source bitmap is recycled once it has been copied
     */
    public static Bitmap cropBitmap(Bitmap source, Rect rect, UIImageOrientation orientation, boolean recycleSource, boolean mirror) {
        Rect bounds = new Rect(0, 0, source.getWidth(), source.getHeight());
        Rect crop = new Rect(rect);
        // intersect clips crop to the bitmap in place, e.g. (-10, -10, 50, 50) on 100×100 becomes
        // (0, 0, 50, 50). An empty rectangle, or one wholly outside the bitmap, takes the whole
        // bitmap.
        if (crop.isEmpty() || !crop.intersect(bounds)) {
            crop = bounds;
        }
        Matrix matrix = new Matrix();
        // The rotation comes before the mirror, so the mirror flips the already turned image
        // horizontally.
        matrix.postRotate(degreesOf(orientation));
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        Bitmap result = Bitmap.createBitmap(source, crop.left, crop.top, crop.width(), crop.height(), matrix, true);
        // createBitmap can answer the source itself, and recycling it then would recycle the
        // result.
        if (recycleSource && result != source) {
            source.recycle();
        }
        return result;
    }

    private static int degreesOf(UIImageOrientation orientation) {
        switch (orientation) {
            case ImageRotate0:
            default:
                return 0;
        }
    }
}
