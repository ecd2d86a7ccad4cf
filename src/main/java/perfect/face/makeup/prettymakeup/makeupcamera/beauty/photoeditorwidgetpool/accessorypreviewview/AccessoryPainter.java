package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.accessorypreviewview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.AccessorySetting;

/**
 * Draws an accessory layer's bitmap over the photo: scaled (keeping its aspect) so that its
 * longer side is the layer's size, in the middle of the photo.
 */
public final class AccessoryPainter {
    private AccessoryPainter() {
    }

    public static void draw(Bitmap target, Bitmap layerBitmap, AccessorySetting.Layer layer) {
        // A zero width or height would divide by zero in the scale, so nothing is drawn.
        if (target == null || layerBitmap == null || layer == null || layer.sizeInfo == null
                || layerBitmap.getWidth() <= 0 || layerBitmap.getHeight() <= 0) {
            return;
        }
        final float size = layer.sizeInfo.getSize();
        // Example: a 400x200 bitmap with size 100 gives scale 0.25, so 100x50. On a 1000x800
        // target it lands at left 450, top 375.
        final float scale = size / Math.max(layerBitmap.getWidth(), layerBitmap.getHeight());
        final float width = layerBitmap.getWidth() * scale;
        final float height = layerBitmap.getHeight() * scale;
        final float left = (target.getWidth() - width) / 2F;
        final float top = (target.getHeight() - height) / 2F;
        // A null source rect draws the whole bitmap. The filter flag smooths the scaling. Canvas
        // needs a mutable target bitmap and throws on an immutable one.
        new Canvas(target).drawBitmap(layerBitmap, null, new RectF(left, top, left + width, top + height),
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }
}
