package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.net.Uri;

import com.pf.common.utility.UriUtils;

import java.io.File;

/**
 * The photo editor opened for an outside app (through {@link LibraryPickerActivityForIntent}): it
 * edits the photo chosen for the app, hands the saved photo back to it, and leaves back to that app
 * rather than to the launcher.
 */
public final class EditViewActivityForIntent extends EditViewActivity {

    /** The saved photo is the app's answer: the editor closes, and the app gets it as the result. */
    void handBack(File photo) {
        // The read grant lets the calling app open the returned uri. The result is set before
        // finish() so that it is delivered when the editor closes.
        setResult(RESULT_OK, new Intent().setData(UriUtils.toShareableUri(Uri.fromFile(photo)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        finish();
    }

    @Override
    public void navigateBack() {
        // The outside app's task is kept: the editor only finishes.
        finish();
    }
}
