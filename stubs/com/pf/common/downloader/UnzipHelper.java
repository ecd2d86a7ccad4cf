// Stands in for com.pf.common.downloader.UnzipHelper of the vendor common library: extracts zip files.
package com.pf.common.downloader;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class UnzipHelper {
    private UnzipHelper() {
    }

    /** Extracts the zip into the folder (made if missing) and returns the folder. */
    public static File unzip(File zip, File folder) throws IOException {
        String root = folder.getCanonicalPath() + File.separator;
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        try (InputStream fin = new FileInputStream(zip); ZipInputStream in = new ZipInputStream(fin)) {
            byte[] buffer = new byte[16 * 1024];
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                File out = new File(folder, e.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside the folder: " + e.getName());
                }
                if (e.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) {
                        throw new IOException("Cannot create " + out);
                    }
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create " + parent);
                }
                try (OutputStream o = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        o.write(buffer, 0, n);
                    }
                }
            }
        }
        return folder;
    }

    /** Extracts the zip the future gives, on the executor. */
    public static ListenableFuture<File> unzip(ListenableFuture<File> zip, final File folder, Executor executor) {
        return Futures.transform(zip, f -> {
            try {
                return unzip(f, folder);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }
}
