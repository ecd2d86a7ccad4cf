package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hair.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Two shade thumbnails side by side: the first fills the left half of the bounds, the second the
 * right half. The same bitmap twice shows one shade over the whole bounds.
 */
public final class ShadeBitmapPair extends Drawable {
    private final Bitmap left;
    private final Bitmap right;
    /**
     * Bitmap filtering smooths the scaling, since each half is stretched to fill its destination
     * rect.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Both rects are reused on every draw so draw() allocates nothing.
     */
    private final Rect src = new Rect();
    private final Rect dst = new Rect();

    public ShadeBitmapPair(final Bitmap left, final Bitmap right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public void draw(final Canvas canvas) {
        final Rect bounds = getBounds();
        // With an odd width the extra pixel goes to the right half: left 10 and width 101 give
        // middle 60, so 50 px on the left and 51 on the right.
        final int middle = bounds.left + bounds.width() / 2;
        drawHalf(canvas, left, bounds.left, middle, true);
        drawHalf(canvas, right, middle, bounds.right, false);
    }

    /**
     * Draws the matching half of the bitmap into [from, to) of the bounds.
     */
    private void drawHalf(final Canvas canvas, final Bitmap bitmap, final int from, final int to, final boolean leftHalf) {
        // A null or recycled bitmap leaves its half blank, since drawing a recycled bitmap throws.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // For an odd bitmap width the right half gets the extra column: width 9 gives source
        // columns 0..4 and 4..9.
        final int half = bitmap.getWidth() / 2;
        if (leftHalf) {
            src.set(0, 0, half, bitmap.getHeight());
        } else {
            src.set(half, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        final Rect bounds = getBounds();
        dst.set(from, bounds.top, to, bounds.bottom);
        canvas.drawBitmap(bitmap, src, dst, paint);
    }

    @Override
    public void setAlpha(final int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because either half may be blank and the alpha can be changed.
        return PixelFormat.TRANSLUCENT;
    }
}
