// Stands in for com.pf.common.utility.AssetUtils of the vendor common library: paths of the form "assets://..." that name
// files in the app's assets.
package com.pf.common.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pf.common.AppContext;

import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {
    private static final String PREFIX = "assets://";

    protected AssetUtils() {
    }

    public static boolean isAssetPath(String path) {
        return path != null && path.startsWith(PREFIX);
    }

    public static boolean isAssetsPath(String path) {
        return isAssetPath(path);
    }

    /** The asset's path inside the assets folder. */
    private static String assetName(String path) {
        return isAssetPath(path) ? path.substring(PREFIX.length()) : path;
    }

    /** The file:///android_asset/ uri of the asset. */
    public static String toAssetUri(String path) {
        return "file:///android_asset/" + assetName(path);
    }

    public static String assetsToFileScheme(String path) {
        return toAssetUri(path);
    }

    public static InputStream open(Context context, String path) throws IOException {
        return context.getAssets().open(assetName(path));
    }

    public static InputStream openStream(String path) throws IOException {
        return open(AppContext.get(), path);
    }

    /** The bitmap of the asset, or null when it can't be read. */
    public static Bitmap loadBitmap(String path) {
        try (InputStream in = openStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** The bitmap of the asset, else of the file of that path (the copied templates' thumbnails); null when neither reads. */
    public static Bitmap decodeBitmap(String path) {
        final Bitmap bitmap = loadBitmap(path);
        return bitmap != null || isAssetPath(path) ? bitmap : BitmapFactory.decodeFile(path);
    }
}
