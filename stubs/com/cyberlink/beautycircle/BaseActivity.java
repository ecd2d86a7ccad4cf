// Stand-in for the social (beauty circle) SDK BaseActivity (not rebuilt): the base the app's own screens extend.
package com.cyberlink.beautycircle;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.cyberlink.beautycircle.controller.fragment.TopBarFragment;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.ThrottleHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity implements ThrottleHelper.Provider {
    private static final List<WeakReference<Activity>> ACTIVITIES = new ArrayList<>();
    private static String lastPageId = "";

    /** Whether the base handles the top bar's default actions. */
    protected boolean enableDefaultBehavior = true;
    private Dialog busyIndicator;
    private final ClickThrottle callbacks = new ClickThrottle();
    private final ThrottleHelper throttleHelper = new ThrottleHelper();
    private boolean stopped;

    /** Finishes every live activity built on this class. */
    public static void finishAllActivities() {
        List<WeakReference<Activity>> copy;
        synchronized (ACTIVITIES) {
            copy = new ArrayList<>(ACTIVITIES);
        }
        for (WeakReference<Activity> ref : copy) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public static void setLastPageId(String pageId) {
        lastPageId = pageId != null ? pageId : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (ACTIVITIES) {
            ACTIVITIES.add(new WeakReference<Activity>(this));
        }
    }

    @Override
    protected void onDestroy() {
        hideBusyIndicator();
        synchronized (ACTIVITIES) {
            for (int i = ACTIVITIES.size() - 1; i >= 0; i--) {
                Activity activity = ACTIVITIES.get(i).get();
                if (activity == null || activity == this) {
                    ACTIVITIES.remove(i);
                }
            }
        }
        super.onDestroy();
    }

    /** The seek bars of the screen thin out their progress events through this helper. */
    @Override
    public ThrottleHelper getThrottleHelper() {
        return throttleHelper;
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        stopped = true;
        super.onStop();
    }

    /** Whether the screen is stopped (not visible). */
    public boolean isStopped() {
        return stopped;
    }

    /** Throttles the screen's click callbacks. */
    public ClickThrottle getCallbacks() {
        return callbacks;
    }

    /** Goes back as the back key does. */
    public void goBack() {
        onBackPressed();
    }

    public void navigateBack() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPressed()) {
            super.onBackPressed();
        }
    }

    /** Opens the settings page from the top bar's settings button; false when the page has none. */
    public boolean openSettings() {
        return false;
    }

    /** Returns true when the back press was consumed; the base consumes nothing. */
    public boolean handleBackPressed() {
        return false;
    }

    /** The top bar fragment of this screen's layout, if it holds one. */
    public TopBarFragment getTopBarFragment() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TopBarFragment) {
                return (TopBarFragment) fragment;
            }
        }
        return null;
    }

    /** Shows a modal busy spinner; it is cancelable only when a cancel listener is given. */
    public Dialog showBusyIndicator(DialogInterface.OnCancelListener onCancel) {
        if (busyIndicator == null) {
            busyIndicator = new Dialog(this);
            busyIndicator.setContentView(new ProgressBar(this));
        }
        busyIndicator.setCancelable(onCancel != null);
        busyIndicator.setOnCancelListener(onCancel);
        if (!busyIndicator.isShowing() && !isFinishing()) {
            busyIndicator.show();
        }
        return busyIndicator;
    }

    public Dialog showBusyIndicator() {
        return showBusyIndicator(null);
    }

    public void hideBusyIndicator() {
        if (busyIndicator != null && busyIndicator.isShowing()) {
            busyIndicator.dismiss();
        }
    }

    public void dismissBusyIndicator() {
        hideBusyIndicator();
    }

    /** Closes this page. */
    public void finishPage() {
        finish();
    }

    public void setPageTitle(int titleResId) {
        setTopBarTitle(titleResId);
    }

    public void setHeaderTitle(int titleResId) {
        setTopBarTitle(titleResId);
    }

    protected void setTopBarTitle(int titleResId) {
        setTitle(titleResId);
        TopBarFragment topBar = getTopBarFragment();
        if (topBar != null) {
            topBar.setTitle(getString(titleResId));
        }
    }
}
