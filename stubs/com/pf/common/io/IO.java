// Stands in for com.pf.common.io.IO of the vendor common library: stream copying and quiet closing.
package com.pf.common.io;

import org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IO {
    private IO() {
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        return IOUtils.copyLarge(in, out);
    }

    /** Closes each, ignoring nulls and failures. */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException | RuntimeException ignored) {
                    // closing quietly
                }
            }
        }
    }

    /** The path with a file separator at its end. */
    public static String ensureTrailingSeparator(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
