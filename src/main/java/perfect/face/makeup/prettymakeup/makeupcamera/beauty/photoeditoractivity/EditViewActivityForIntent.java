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

    /** The saved photo becomes the result that the app gets when the editor closes. */
    void handBack(File photo) {
        setResult(RESULT_OK, new Intent().setData(UriUtils.toShareableUri(Uri.fromFile(photo)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    @Override
    public void navigateBack() {
        // The outside app's task is kept: the editor only finishes.
        finish();
    }
}
