// Stand-in for the social (beauty circle) SDK DialogUtils (not rebuilt): the service's dialogs; the sign-in dialogs are not here.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public final class DialogUtils {
    private DialogUtils() {
    }

    /** Shows the toast view for a moment. */
    public static void showCustomToast(TextView toast) {
        if (toast == null) {
            return;
        }
        toast.setVisibility(View.VISIBLE);
        toast.postDelayed(() -> toast.setVisibility(View.GONE), 2000L);
    }

    /** The more-sign-in-options dialog; there is no sign-in service. */
    public static void b(Activity activity) {
        Log.d("DialogUtils", "no sign-in service");
    }

    public static void showMoreLoginDialog(Activity activity, boolean oneToOne) {
        Log.d("DialogUtils", "no sign-in service");
    }
}
