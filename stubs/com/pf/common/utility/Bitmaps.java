// Stands in for com.pf.common.utility.Bitmaps of the vendor common library: bitmap checks, creation and saving.
package com.pf.common.utility;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Bitmaps {
    private Bitmaps() {
    }

    /** Not null and not recycled. */
    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    /** Writes a bitmap to a file in a format. */
    public enum Writer {
        /** JPEG at full quality. */
        DEFAULT(Bitmap.CompressFormat.JPEG, 100),
        PNG(Bitmap.CompressFormat.PNG, 100);

        private final Bitmap.CompressFormat format;
        private final int quality;

        Writer(Bitmap.CompressFormat format, int quality) {
            this.format = format;
            this.quality = quality;
        }

        /** A failure (no folder, no space, an unencodable bitmap) is thrown as an unchecked exception. */
        public void write(Bitmap bitmap, File file) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IllegalStateException("Cannot create " + parent);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(format, quality, out)) {
                    throw new IllegalStateException("Cannot encode bitmap to " + file);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + file, e);
            }
        }
    }

    public enum Encoder {
        DEFAULT;

        public void encode(Bitmap bitmap, File file) throws IOException {
            Writer.DEFAULT.write(bitmap, file);
        }
    }

    public enum Saver {
        JPEG(Writer.DEFAULT), PNG(Writer.PNG);

        private final Writer writer;

        Saver(Writer writer) {
            this.writer = writer;
        }

        public void save(Bitmap bitmap, File file) throws IOException {
            writer.write(bitmap, file);
        }

        public void save(Bitmap bitmap, String path) throws IOException {
            writer.write(bitmap, new File(path));
        }
    }
}
