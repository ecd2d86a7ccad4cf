// Stands in for com.pf.common.android.ActivityLifecycleObserver of the vendor common library: hears one activity's
// lifecycle until released.
package com.pf.common.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifecycleObserver implements Application.ActivityLifecycleCallbacks {
    private final Activity activity;
    private boolean released;

    public ActivityLifecycleObserver(Activity activity) {
        this.activity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /** Stops hearing the activity. */
    public void release() {
        if (!released) {
            released = true;
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    @Override
    public final void onActivityResumed(Activity a) {
        if (a == activity) {
            onResume();
        }
    }

    @Override
    public final void onActivityPaused(Activity a) {
        if (a == activity) {
            onPause();
        }
    }

    @Override
    public final void onActivityDestroyed(Activity a) {
        if (a == activity) {
            release();
        }
    }

    @Override public final void onActivityCreated(Activity a, Bundle b) { }
    @Override public final void onActivityStarted(Activity a) { }
    @Override public final void onActivityStopped(Activity a) { }
    @Override public final void onActivitySaveInstanceState(Activity a, Bundle b) { }
}
