// Stand-in for ExoPlayer's Util (com.google.android.exoplayer2:exoplayer-core), not served here: only the members the project calls.
package com.google.android.exoplayer2.util;

import android.os.Build;

import java.util.Locale;

public final class Util {

    /** The device's API level. */
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    /** Content types, as ExoPlayer numbers them. */
    private static final int TYPE_DASH = 0;
    private static final int TYPE_SS = 1;
    private static final int TYPE_HLS = 2;
    private static final int TYPE_OTHER = 3;

    private Util() {
    }

    /**
     * The type of the stream a file name stands for, from its extension: DASH (.mpd), Smooth
     * Streaming (.ism, .isml), HLS (.m3u8), or other.
     */
    public static int inferContentType(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mpd")) {
            return TYPE_DASH;
        } else if (name.endsWith(".m3u8")) {
            return TYPE_HLS;
        } else if (name.endsWith(".ism") || name.endsWith(".isml")
                || name.endsWith(".ism/manifest") || name.endsWith(".isml/manifest")) {
            return TYPE_SS;
        }
        return TYPE_OTHER;
    }
}
