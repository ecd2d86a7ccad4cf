// Stands in for com.pf.common.utility.UriUtils of the vendor common library: uris that other apps can read.
package com.pf.common.utility;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pf.common.AppContext;

public final class UriUtils {
    private UriUtils() {
    }

    /** The media store's content uri of a file: uri's file, or the uri itself when it has none. */
    public static Uri toContentUri(Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme())) {
            return uri;
        }
        Uri table = MediaStore.Files.getContentUri("external");
        try (Cursor c = AppContext.get().getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{uri.getPath()}, null)) {
            if (c != null && c.moveToFirst()) {
                return ContentUris.withAppendedId(table, c.getLong(0));
            }
        } catch (RuntimeException e) {
            Log.w("UriUtils", "no content uri for " + uri, e);
        }
        return uri;
    }

    public static Uri toShareableUri(Uri uri) {
        return toContentUri(uri);
    }
}
