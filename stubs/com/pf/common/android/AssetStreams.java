// Stands in for com.pf.common.android.AssetStreams of the vendor common library: copies assets to files.
package com.pf.common.android;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class AssetStreams {
    private AssetStreams() {
    }

    public static void copyAsset(Context context, String assetPath, File out) throws IOException {
        try (InputStream in = context.getAssets().open(assetPath)) {
            FileUtils.copyInputStreamToFile(in, out);
        }
    }

    public static void copyAsset(Context context, String assetPath, String outPath) throws IOException {
        copyAsset(context, assetPath, new File(outPath));
    }
}
