// Stands in for com.pf.common.utility.PromisedTaskUtils of the vendor common library: liveness checks of activities
// and fragments, and tokens built on them.
package com.pf.common.utility;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

public final class PromisedTaskUtils {
    private PromisedTaskUtils() {
    }

    /** A condition asked before work runs; it is every token type the project names. */
    public interface TokenTask extends com.pf.common.utility.guard.TokenTask, com.pf.common.utility.task.TokenTask,
            Checkers.TokenTask, Conditions.Condition {
        TokenTask ALWAYS = () -> true;
    }

    /** True when the activity is there and neither finishing nor destroyed. */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isActivityValid(Activity activity) {
        return isActivityAlive(activity);
    }

    public static boolean isActivityUsable(Activity activity) {
        return isActivityAlive(activity);
    }

    public static boolean isAlive(Activity activity) {
        return isActivityAlive(activity);
    }

    public static boolean isValid(Activity activity) {
        return isActivityAlive(activity);
    }

    public static boolean isAvailable(Activity activity) {
        return isActivityAlive(activity);
    }

    /** Shrunk name of {@link #isActivityAlive(Activity)}. */
    public static boolean b(Activity activity) {
        return isActivityAlive(activity);
    }

    /** True when the fragment is added, not removing, and its activity is alive. */
    public static boolean isFragmentAlive(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isRemoving() && !fragment.isDetached()
                && isActivityAlive(fragment.getActivity());
    }

    public static boolean isFragmentValid(Fragment fragment) {
        return isFragmentAlive(fragment);
    }

    public static TokenTask forActivity(final Activity activity) {
        return () -> isActivityAlive(activity);
    }

    public static TokenTask forFragment(final Fragment fragment) {
        return () -> isFragmentAlive(fragment);
    }

    /** A token for the activity a context belongs to (or always passing when it is no activity). */
    public static TokenTask check(final Context context) {
        return context instanceof Activity ? forActivity((Activity) context) : TokenTask.ALWAYS;
    }

    public static TokenTask checkActivity(Activity activity) {
        return forActivity(activity);
    }

    public static TokenTask lifecycleOf(Activity activity) {
        return forActivity(activity);
    }

    public static TokenTask aliveCondition(Activity activity) {
        return forActivity(activity);
    }

    /** Passes only while all the tokens pass. */
    public static TokenTask combine(final com.pf.common.utility.check.TokenTask... tokens) {
        return () -> {
            for (com.pf.common.utility.check.TokenTask t : tokens) {
                if (!t.pass()) {
                    return false;
                }
            }
            return true;
        };
    }
}
