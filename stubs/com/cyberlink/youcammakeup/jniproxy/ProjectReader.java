// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Reads project files: here, an image file's size and bytes. */
public class ProjectReader {

    /** Fills info from the file; false when it can't be read as an image. */
    public static boolean readInfo(String path, ProjectInfo info) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        try {
            info.data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return false;
        }
        info.width = options.outWidth;
        info.height = options.outHeight;
        return true;
    }
}
