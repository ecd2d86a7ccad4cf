// Stands in for com.pf.common.android.ActivityWatcher of the vendor common library: fires when the watched activity is
// paused or destroyed (e.g. another screen comes over it), until stopped.
package com.pf.common.android;

import android.app.Activity;

public class ActivityWatcher {
    private final ActivityLifecycleObserver observer;

    public ActivityWatcher(final Activity activity) {
        observer = new ActivityLifecycleObserver(activity) {
            @Override
            protected void onPause() {
                fire();
            }
        };
    }

    private void fire() {
        onActivityEvent();
        onTriggered();
    }

    /** Called on the activity's event; override this or {@link #onTriggered()}. */
    protected void onActivityEvent() {
    }

    protected void onTriggered() {
    }

    public void stopWatching() {
        observer.release();
    }
}
