package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity;

import android.content.Intent;
import android.net.Uri;

import com.pf.common.utility.Log;

/**
 * The extra downloads of a category opened from an action URL ("...://extra?categoryId=N") or
 * from a panel with the category extras of {@link ExtraDownloadActivity}.
 */
public class ExtraDownloadCategoryActivity extends ExtraDownloadActivity {
    private static final String TAG = "ExtraDownloadCategory";
    private static final String PARAM_CATEGORY_ID = "categoryId";

    @Override
    protected long readCategoryId(Intent intent) {
        final long fromExtras = super.readCategoryId(intent);
        final Uri uri = intent.getData();
        // Extras win over the URL. A URL without the parameter leaves the -1.
        if (fromExtras >= 0 || uri == null || uri.getQueryParameter(PARAM_CATEGORY_ID) == null) {
            return fromExtras;
        }
        try {
            return Long.parseLong(uri.getQueryParameter(PARAM_CATEGORY_ID));
        } catch (NumberFormatException e) {
            Log.e(TAG, "bad category id in " + uri, e);
            // An id that does not parse gives -1, and with no type extra onCreate then closes the
            // screen.
            return -1;
        }
    }
}
