/*
 * Decodes an image file into a bitmap by delegating to the common library's decoder. An
 * out-of-memory failure is logged and turned into an app restart with a low-memory message. A null
 * path or a failed decode yields null.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pf.common.restart.RestartService;
import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;

// A wrapper of {@link perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.BitmapUtils}.
public class BitmapUtils {
    public static Bitmap decodeBitmap(Context context, String path) {
        // Uses the library's default decode options.
        return decodeBitmap(context, path, com.pf.common.utility.BitmapUtils.DEFAULT_OPTIONS);
    }

    public static Bitmap decodeBitmap(Context context, String path, BitmapFactory.Options options) {
        if (path == null) {
            return null;
        } else {
            Bitmap out = null;

            try {
                out = com.pf.common.utility.BitmapUtils.decode(context, path, options);
            } catch (OutOfMemoryError e) {
                Log.e("BitmapUtilsWrapper", "", e);
                // The method still returns null after asking for the restart, so callers must
                // handle a null bitmap.
                RestartService.restartWithMessage(Globals.getContext(), R.string.memory_low_cannot_apply);
            }

            return out;
        }
    }
}
