// Stands in for com.pf.common.utility.ScreenOnHelper of the vendor common library: keeps the screen on for an activity,
// or while a view is attached.
package com.pf.common.utility;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import java.util.Map;
import java.util.WeakHashMap;

public class ScreenOnHelper {
    private static final Map<Activity, Boolean> KEEP_ON = new WeakHashMap<>();

    private final Activity activity;
    private View attached;

    public ScreenOnHelper(Activity activity) {
        this.activity = activity;
    }

    /** Keeps (or stops keeping) the activity's screen on. */
    public static synchronized void setKeepScreenOn(Activity activity, boolean on) {
        KEEP_ON.put(activity, on);
        refresh(activity);
    }

    /** Applies the activity's keep-screen-on setting to its window again. */
    public static synchronized void refresh(Activity activity) {
        if (Boolean.TRUE.equals(KEEP_ON.get(activity))) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Keeps the screen on while the view is shown. */
    public void attach(View view) {
        detach();
        attached = view;
        view.setKeepScreenOn(true);
    }

    public void detach() {
        if (attached != null) {
            attached.setKeepScreenOn(false);
            attached = null;
        }
    }
}
