// Stands in for com.pf.common.utility.BitmapUtils of the vendor common library: bitmap decoding, conversion and saving.
package com.pf.common.utility;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public final class BitmapUtils {
    /** Decoding options of a full-size ARGB image. */
    public static final BitmapFactory.Options DEFAULT_OPTIONS = new BitmapFactory.Options();

    private BitmapUtils() {
    }

    /** Decodes the image of the path (a file path or a content: or file: address); null when it can't. */
    public static Bitmap decode(android.content.Context context, String path, BitmapFactory.Options options) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("content:") || path.startsWith("file:")) {
            try (java.io.InputStream in = context.getContentResolver().openInputStream(android.net.Uri.parse(path))) {
                return in != null ? BitmapFactory.decodeStream(in, null, options) : null;
            } catch (IOException e) {
                return null;
            }
        }
        return BitmapFactory.decodeFile(path, options);
    }

    public static boolean isValid(Bitmap bitmap) {
        return Bitmaps.isValid(bitmap);
    }

    /** A paint that smooths edges and filters when scaling. */
    public static Paint createPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    public static Bitmap createBitmap(int[] argb, int width, int height) {
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap decodeResource(Resources res, int id) {
        return BitmapFactory.decodeResource(res, id);
    }

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap b = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
        drawable.draw(c);
        return b;
    }

    /** PNG bytes of the bitmap, which is recycled afterwards if asked. */
    public static byte[] toByteArray(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /**
     * Decodes the file sampled down to no less than width x height and no more than maxPixels; when exact, the
     * result is then scaled to width x height.
     */
    public static Bitmap decodeFile(String path, int width, int height, int maxPixels, boolean exact) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (o.outWidth / (sample * 2) >= width && o.outHeight / (sample * 2) >= height
                || (long) (o.outWidth / sample) * (o.outHeight / sample) > maxPixels) {
            sample *= 2;
        }
        BitmapFactory.Options d = new BitmapFactory.Options();
        d.inSampleSize = sample;
        Bitmap b = BitmapFactory.decodeFile(path, d);
        return exact && b != null ? Bitmap.createScaledBitmap(b, width, height, true) : b;
    }

    /** Saves into the file at the path or, when the path is a folder, into a new file in it. */
    public static File save(Bitmap bitmap, Bitmap.CompressFormat format, String path) throws IOException {
        File f = new File(path);
        if (f.isDirectory()) {
            f = new File(f, System.currentTimeMillis() + (format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg"));
        }
        (format == Bitmap.CompressFormat.PNG ? Bitmaps.Writer.PNG : Bitmaps.Writer.DEFAULT).write(bitmap, f);
        return f;
    }

    public static File saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, String path) throws IOException {
        return save(bitmap, format, path);
    }
}
