package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Puts a shared or printed picture together: the image, with the stamp (e.g. the look details)
 * below it (portrait) or beside it (landscape), over an optional padding picture that fills the
 * whole output. The output has the given print size, or else the size of image and stamp
 * together; a maximum dimension scales it down.
 */
public final class BitmapCombiner {

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    private final Builder builder;

    private BitmapCombiner(Builder builder) {
        this.builder = builder;
    }

    /** Draws the combined picture off the main thread. */
    public Single<Bitmap> combine() {
        // Because draw runs inside fromCallable, a missing image arrives as onError on
        // subscription, not as an exception from this call.
        return Single.fromCallable(this::draw).subscribeOn(Schedulers.computation());
    }

    private Bitmap draw() {
        final Bitmap image = builder.image;
        if (image == null) {
            throw new IllegalArgumentException("no image to combine");
        }
        final Bitmap stamp = builder.stamp;
        final boolean portrait = builder.orientation == Orientation.PORTRAIT;

        // The content: the image, and the stamp scaled to the image's width (portrait) or height.
        float contentWidth = image.getWidth();
        float contentHeight = image.getHeight();
        float stampWidth = 0;
        float stampHeight = 0;
        // A null stamp, or one with a zero side, is left out, which also avoids dividing by zero
        // below.
        if (stamp != null && stamp.getWidth() > 0 && stamp.getHeight() > 0) {
            if (portrait) {
                stampWidth = image.getWidth();
                // For example, a 1000-wide image with a 500×100 stamp draws the stamp at 1000×200,
                // and the content grows 200 taller.
                stampHeight = stamp.getHeight() * stampWidth / stamp.getWidth();
                contentHeight += stampHeight;
            } else {
                stampHeight = image.getHeight();
                stampWidth = stamp.getWidth() * stampHeight / stamp.getHeight();
                contentWidth += stampWidth;
            }
        }

        // A builder size of 0 or less means the output takes the content's size.
        int width = builder.width > 0 ? builder.width : Math.round(contentWidth);
        int height = builder.height > 0 ? builder.height : Math.round(contentHeight);
        if (builder.maxDimension > 0 && Math.max(width, height) > builder.maxDimension) {
            // For example, 3000×2000 with a maximum of 1500 gives a shrink of 0.5, so the output
            // is 1500×1000. Math.max(1, …) keeps a very thin side from rounding to zero.
            final float shrink = (float) builder.maxDimension / Math.max(width, height);
            width = Math.max(1, Math.round(width * shrink));
            height = Math.max(1, Math.round(height * shrink));
        }

        final Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(out);
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (builder.padding != null) {
            canvas.drawBitmap(builder.padding, null, new Rect(0, 0, width, height), paint);
        }

        // The content is fitted into the output, centred.
        final float scale = Math.min(width / contentWidth, height / contentHeight);
        final float left = (width - contentWidth * scale) / 2;
        final float top = (height - contentHeight * scale) / 2;
        final RectF imageRect = new RectF(left, top, left + image.getWidth() * scale, top + image.getHeight() * scale);
        canvas.drawBitmap(image, null, imageRect, paint);
        if (stampWidth > 0) {
            // The stamp uses the same scale and sits flush against the image's bottom or right
            // edge.
            final RectF stampRect = portrait
                    ? new RectF(left, imageRect.bottom, left + stampWidth * scale, imageRect.bottom + stampHeight * scale)
                    : new RectF(imageRect.right, top, imageRect.right + stampWidth * scale, top + stampHeight * scale);
            canvas.drawBitmap(stamp, null, stampRect, paint);
        }
        return out;
    }

    public static final class Builder {
        private final Bitmap image;
        private final int width;
        private final int height;
        private Orientation orientation = Orientation.PORTRAIT;
        private int maxDimension;
        private Bitmap padding;
        private Bitmap stamp;

        /** The output takes the size of the image and the stamp together. */
        public Builder(Bitmap image) {
            this(image, 0, 0);
        }

        /** The output has this (print) size; the content is fitted into it. */
        public Builder(Bitmap image, int width, int height) {
            this.image = image;
            this.width = width;
            this.height = height;
        }

        public Builder setOrientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        /** The longest side of the output at most (0 or less: no limit). */
        public Builder setMaxDimension(int maxDimension) {
            this.maxDimension = maxDimension;
            return this;
        }

        /** The picture drawn under everything, stretched to the whole output. */
        public Builder setPadding(Bitmap padding) {
            this.padding = padding;
            return this;
        }

        /** The picture put below (portrait) or beside (landscape) the image. */
        public Builder setStamp(Bitmap stamp) {
            this.stamp = stamp;
            return this;
        }

        public BitmapCombiner build() {
            return new BitmapCombiner(this);
        }
    }
}
