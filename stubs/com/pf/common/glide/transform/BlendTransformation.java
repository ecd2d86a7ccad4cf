// Stands in for com.pf.common.glide.transform.BlendTransformation of the vendor common library: draws an image at the
// given intensity (0 = transparent, 1 = as is).
package com.pf.common.glide.transform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class BlendTransformation extends BitmapTransformation {
    private final float intensity;

    public BlendTransformation(double intensity) {
        this.intensity = (float) Math.max(0d, Math.min(1d, intensity));
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        Bitmap out = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        out.eraseColor(Color.TRANSPARENT);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setAlpha(Math.round(255 * intensity));
        new Canvas(out).drawBitmap(source, 0, 0, p);
        return out;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest digest) {
        digest.update(("BlendTransformation" + intensity).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlendTransformation && ((BlendTransformation) o).intensity == intensity;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(intensity);
    }
}
