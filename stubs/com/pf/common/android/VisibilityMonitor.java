// Stands in for com.pf.common.android.VisibilityMonitor of the vendor common library: tells when an activity becomes
// visible (resumed) or invisible (paused), until stopped.
package com.pf.common.android;

import android.app.Activity;

public class VisibilityMonitor {
    private final ActivityLifecycleObserver observer;

    public VisibilityMonitor(Activity activity) {
        observer = new ActivityLifecycleObserver(activity) {
            @Override
            protected void onResume() {
                onVisible();
            }

            @Override
            protected void onPause() {
                onInvisible();
            }
        };
    }

    protected void onVisible() {
    }

    protected void onInvisible() {
    }

    public void stop() {
        observer.release();
    }
}
