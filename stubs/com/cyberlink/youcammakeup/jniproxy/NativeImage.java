// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/** An image of the engine: a bitmap here. It is also an image buffer over that bitmap. */
public class NativeImage extends UIImageBuffer {

    private Bitmap bitmap;

    public NativeImage(Bitmap bitmap) {
        super(bitmap);
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    /** Reads the image from the file; false when it can't be decoded. */
    public boolean loadFromFile(String path) {
        final Bitmap decoded = android.graphics.BitmapFactory.decodeFile(path);
        if (decoded == null) {
            return false;
        }
        bitmap = decoded;
        return true;
    }

    /** Writes the image as PNG; false when there is none or the file can't be written. */
    public boolean saveToFile(String path) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    public void release() {
        bitmap = null;
    }

    public void destroy() {
        release();
    }
}
