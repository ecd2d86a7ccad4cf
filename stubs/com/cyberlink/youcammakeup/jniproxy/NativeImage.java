// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/** An image of the engine: a bitmap here. */
public class NativeImage {

    private Bitmap bitmap;

    public NativeImage(Bitmap bitmap) {
        this.bitmap = bitmap;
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
