/*
 * Decides whether an incoming intent names a category. The intent must have extras or a data URI.
 * It must also carry the KEY_EXTRA_DOWNLOAD_CATEGORY_ID extra, or a data URI that ActionUrlHelper
 * accepts as a category URL. The tag only labels the debug logs.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit;

import android.content.Intent;
import android.net.Uri;

import com.pf.common.utility.Log;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ActionUrlHelper;

public class IntentChecker {

    public static boolean isValidIntent(Intent intent, String tag) {
        // An intent with a data URI but no extras passes this check.
        if ((intent == null) || ((intent.getExtras() == null) && (intent.getData() == null))) {
            Log.debug(tag, "[onNewIntent] intent is null or intent extras is null, not valid");
            return false;
        }
        if ((!intent.hasExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID")) && (!hasCategoryUri(intent))) {
            Log.debug(tag, "[onNewIntent] intent didn't contain CategoryID");
            return false;
        }
        return true;
    }

    private static boolean hasCategoryUri(Intent intent) {
        Uri data = intent.getData();
        // A missing URI counts as no category URI.
        return (data != null) && (ActionUrlHelper.isCategoryUrl(data.toString()));
    }

}
