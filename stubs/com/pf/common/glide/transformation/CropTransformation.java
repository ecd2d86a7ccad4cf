// Stands in for com.pf.common.glide.transformation.CropTransformation of the vendor common library: crops the given
// fractions off the left, top, right and bottom of an image.
package com.pf.common.glide.transformation;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class CropTransformation extends BitmapTransformation {
    private final RectF fractions;

    public CropTransformation(RectF fractions) {
        this.fractions = new RectF(fractions);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        int w = source.getWidth();
        int h = source.getHeight();
        int left = Math.round(w * fractions.left);
        int top = Math.round(h * fractions.top);
        int width = Math.max(1, w - left - Math.round(w * fractions.right));
        int height = Math.max(1, h - top - Math.round(h * fractions.bottom));
        return Bitmap.createBitmap(source, left, top, Math.min(width, w - left), Math.min(height, h - top));
    }

    @Override
    public void updateDiskCacheKey(MessageDigest digest) {
        digest.update(("CropTransformation" + fractions).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CropTransformation && ((CropTransformation) o).fractions.equals(fractions);
    }

    @Override
    public int hashCode() {
        return fractions.hashCode();
    }
}
