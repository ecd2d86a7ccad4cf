/*
 * Reads a string extra with a fallback: a null bundle, a null intent, absent extras or a missing
 * key all yield the given default.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.app.Activity;
import android.os.Bundle;

public class IntentExtras
{
    public static String getStringOrDefault(Bundle bundle, String key, String keddofault)
    {
        if (bundle != null) {
            return bundle.getString(key, keddofault);
        } else {
            return keddofault;
        }
    }

    public static String getIntentStringOrDefault(Activity activity, String key, String keddofault)
    {
        if (activity.getIntent() != null) {
            return getStringOrDefault(activity.getIntent().getExtras(), key, keddofault);
        }

        return keddofault;
    }
}
