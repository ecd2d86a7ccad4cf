// Stands in for com.pf.common.utility.StreamUtils of the vendor common library: file copy, delete and name helpers.
package com.pf.common.utility;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps Apache Commons IO to delete, copy and name files, and turns a uri into a path: a file: uri
 * gives its own path, and any other uri is looked up in the activity's content resolver for the
 * DATA column, giving null on no row, no such column or a RuntimeException.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /** Deletes the file or the directory with its contents; true when nothing is left. */
    public static boolean delete(File file) {
        return file == null || FileUtils.deleteQuietly(file) || !file.exists();
    }

    public static boolean deleteFile(File file) {
        return delete(file);
    }

    public static boolean deleteRecursively(File file) {
        return delete(file);
    }

    /** Empties the directory, keeping it. */
    public static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
    }

    public static void copy(File from, File to) throws IOException {
        FileUtils.copyFile(from, to);
    }

    public static void copyFile(File from, File to) throws IOException {
        FileUtils.copyFile(from, to);
    }

    public static void copyDirectory(File from, File to) throws IOException {
        FileUtils.copyDirectory(from, to);
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        return IOUtils.copyLarge(in, out);
    }

    public static String getNameWithoutExtension(String path) {
        return FilenameUtils.getBaseName(path);
    }

    public static String getBaseName(File file) {
        return FilenameUtils.getBaseName(file.getName());
    }

    /** The file path of a file: or content: uri, or null. */
    public static String getPath(Activity activity, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                return i < 0 ? null : c.getString(i);
            }
        } catch (RuntimeException e) {
            Log.w("StreamUtils", "getPath failed for " + uri, e);
        }
        return null;
    }

    public static String getFilePath(Activity activity, Uri uri) {
        return getPath(activity, uri);
    }
}
