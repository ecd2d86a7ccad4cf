package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;
import com.pf.common.utility.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.DataAccessor;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;

/** Helpers of the media files on the device. */
public final class MediaUtils {
    private static final String TAG = "MediaUtils";

    private MediaUtils() {
    }

    /** The MD5 of the file's content in lower-case hex, or null when it cannot be read. */
    public static String getMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // read gives -1 at the end of the stream. It can only give 0 for an empty buffer,
            // which this one never is.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two hex digits, and Locale.US keeps the digits ASCII whatever
                // the device's locale. The 16 bytes of an MD5 give 32 characters.
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, "getMd5 " + path, e);
            return null;
        }
    }

    /** The bundled sample photos, by file name. */
    private static final String[] SAMPLE_NAMES = {"face_makeup_sample_1.jpg"};
    /**
     * Paired with SAMPLE_NAMES by index, so the two arrays must keep the same length and order.
     */
    private static final int[] SAMPLE_RESOURCES = {R.drawable.sample_thumbnail};

    /** What a sample photo download tells its caller. */
    public interface DownloadCallback {
        void onDownloadComplete();

        void onDownloadFailed(String message);

        void onDownloadCanceled();

        void onProgressUpdate(int progress);

        void onItemCompleted(int index);
    }

    /** The folder of the sample photos: the media store shows it as the sample album. */
    private static File getSampleFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                DataAccessor.SAMPLE_ALBUM_NAME);
    }

    /** The name of the sample photo that the picker shows first. */
    public static String getPreferredSampleName() {
        return SAMPLE_NAMES[0];
    }

    /** Whether the app has sample photos to offer (they can be written to the device). */
    public static boolean isSampleAvailable() {
        // Only mounted external storage can be written. This says nothing of whether the photos
        // are there yet.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether some sample photo is not on the device yet. */
    public static boolean needsSampleDownload() {
        for (String name : SAMPLE_NAMES) {
            if (!new File(getSampleFolder(), name).exists()) {
                return true;
            }
        }
        return false;
    }

    /** Media helpers need no set-up: the future is done at once. */
    public static ListenableFuture<Boolean> getReadyFuture() {
        return Futures.immediateFuture(Boolean.TRUE);
    }

    /** Writes the missing sample photos to the sample folder and lets the media store know them. */
    public static synchronized void prepareSample() {
        final File folder = getSampleFolder();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.e(TAG, "cannot create " + folder);
            return;
        }
        final List<String> written = new ArrayList<>();
        for (int i = 0; i < SAMPLE_NAMES.length; i++) {
            final File file = new File(folder, SAMPLE_NAMES[i]);
            // Existing files are not rewritten; only missing ones are decoded and written.
            if (file.exists()) {
                continue;
            }
            final Bitmap bitmap = BitmapFactory.decodeResource(AppContext.get().getResources(), SAMPLE_RESOURCES[i]);
            if (bitmap == null) {
                // A resource that does not decode is skipped, and needsSampleDownload then stays
                // true.
                continue;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                written.add(file.getAbsolutePath());
            } catch (IOException e) {
                Log.e(TAG, "cannot write " + file, e);
                // A half-written file is deleted, since otherwise exists() would count it as done
                // on the next run.
                StreamUtils.delete(file);
            } finally {
                // Recycled on every path, because the bitmap serves only this one file.
                bitmap.recycle();
            }
        }
        if (!written.isEmpty()) {
            // Only the newly written files are scanned, and nothing is scanned when all of them
            // were already there.
            MediaScannerConnection.scanFile(AppContext.get(), written.toArray(new String[0]), null, null);
        }
    }

    /** Lets the media store know the sample photos that are on the device, so the albums list them. */
    public static void syncMedia() {
        final File[] files = getSampleFolder().listFiles();
        // listFiles gives null when the folder is missing or cannot be read.
        if (files == null || files.length == 0) {
            return;
        }
        final String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        MediaScannerConnection.scanFile(AppContext.get(), paths, null, null);
    }

    /** Puts the sample photos on the device in the background, telling the callback how it went. */
    public static void downloadSamples(final DownloadCallback callback) {
        // The callback is called on a pool thread, not the main thread, so callers that touch
        // views must post back.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            prepareSample();
            // Checked again after writing. Any missing file fails the whole download, and then no
            // per-item calls are made.
            if (needsSampleDownload()) {
                callback.onDownloadFailed("cannot write the sample photos");
                return;
            }
            for (int i = 0; i < SAMPLE_NAMES.length; i++) {
                callback.onItemCompleted(i);
            }
            // There is no partial progress: 100 is reported once, after all the items.
            callback.onProgressUpdate(100);
            callback.onDownloadComplete();
        });
    }

    /** Deletes the thumbnails the app made of the device's photos. */
    public static void clearMediaCache() {
        final File[] files = new File(Globals.getThumbnailFolderPath()).listFiles();
        // Null when the thumbnail folder is missing. The folder itself is kept; only its contents
        // are deleted.
        if (files != null) {
            for (File file : files) {
                StreamUtils.deleteRecursively(file);
            }
        }
    }

    /** The path of the preferred sample photo, on which looks are previewed and exported. */
    public static String getSampleImagePath() {
        return new File(getSampleFolder(), getPreferredSampleName()).getAbsolutePath();
    }

    /**
     * The face found in the image file, or null when the file cannot be decoded or shows no face.
     * The image is scaled by scale before the detection, so the face is in the scaled image's
     * pixels; with largest the largest face found is taken, else the first.
     */
    public static com.pf.ymk.engine.FaceData loadFaceData(String path, float scale, boolean largest) {
        final EditDocument source = loadImageBuffer(path);
        if (source == null) {
            return null;
        }
        Bitmap bitmap = source.getBitmap();
        // A scale of 0, below 0 or exactly 1 keeps the decoded bitmap as it is.
        if (scale > 0f && scale != 1.0f) {
            // Each side is rounded and kept at 1 pixel or more. For example, 4000x3000 at 0.25
            // gives 1000x750, and a 2-pixel side at 0.1 still gives 1.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        final List<com.pf.ymk.engine.FaceData> faces = perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper
                .getInstance().detectFaces(new EditDocument(bitmap), com.cyberlink.youcammakeup.jniproxy.UIImageOrientation.ImageRotate0);
        com.pf.ymk.engine.FaceData found = null;
        long foundArea = -1;
        for (com.pf.ymk.engine.FaceData face : faces) {
            final com.cyberlink.youcammakeup.jniproxy.FaceRect r = face.getRect();
            // The product is taken in long, so a large rectangle's area does not wrap around.
            final long area = (long) (r.getRight() - r.getLeft()) * (r.getBottom() - r.getTop());
            // Without largest, the first face always stays. With largest, a later face replaces it
            // only when strictly larger, so a tie keeps the earlier one.
            if (found == null || (largest && area > foundArea)) {
                found = face;
                foundArea = area;
            }
        }
        return found;
    }

    /** The image file decoded into an edit buffer (ARGB_8888), or null when it cannot be decoded. */
    public static EditDocument loadImageBuffer(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks the decoder for 4 bytes per pixel, whatever format the file would decode to by
        // default.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // A null path gives null without trying to decode.
        final Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path, options);
        return bitmap == null ? null : new EditDocument(bitmap);
    }
}
