// Stand-in for the makeup engine's native proxy (not available here): only what this project calls.
package com.cyberlink.youcammakeup.jniproxy;

import android.graphics.Bitmap;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Encodes image buffers to files (JPEG). */
public class UIImageCodec {

    /** Opens the stream a file is written to. */
    public interface OutputStreamProvider {
        OutputStream openStream(String file) throws FileNotFoundException;
    }

    private OutputStreamProvider outputStreamProvider;

    public void setOutputStreamProvider(OutputStreamProvider provider) {
        this.outputStreamProvider = provider;
    }

    /** Writes the image as JPEG; the EXIF data is not written here. */
    public UIImageCodecErrorCode encodeToFile(String path, UIImageBuffer image, UIImageEncodeParam param, Object exif) {
        Bitmap bitmap = image == null ? null : image.getBitmap();
        if (bitmap == null) {
            return UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND;
        }
        try (OutputStream out = outputStreamProvider != null ? outputStreamProvider.openStream(path) : new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, param.getQuality(), out)
                    ? UIImageCodecErrorCode.UIIMGCODEC_NOERROR : UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL;
        } catch (FileNotFoundException e) {
            return UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND;
        } catch (IOException e) {
            return UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL;
        }
    }
}
