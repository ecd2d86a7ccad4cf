// Stand-in for the makeup camera library (not available here): the one place that says where the camera frames come from.
package com.pf.makeupcam.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** No camera device here: frames come from the picture file that the system property "makeupcam.picture" names. */
public final class FramePicture {

    public static final String PROPERTY = "makeupcam.picture";

    private FramePicture() {
    }

    /** The picture as a bitmap, or null when the property is unset or the file can't be read. */
    public static Bitmap load() {
        String path = System.getProperty(PROPERTY);
        return path == null || path.isEmpty() ? null : BitmapFactory.decodeFile(path);
    }

    /** The picture, or a black frame of the given size when there is none. */
    public static Bitmap loadOrBlank(int width, int height) {
        Bitmap bitmap = load();
        return bitmap != null ? bitmap : Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
    }
}
