// Stands in for com.pf.common.utility.PermissionChecker of the vendor common library: tokens that let work
// (clicks, runnables, future callbacks) go on only while an activity, fragment or view is still alive.
package com.pf.common.utility;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.utility.PromisedTaskUtils.TokenTask;

public final class PermissionChecker implements TokenTask {
    private final com.pf.common.utility.check.TokenTask token;

    private PermissionChecker(com.pf.common.utility.check.TokenTask token) {
        this.token = token;
    }

    @Override
    public boolean pass() {
        return token.pass();
    }

    // tokens for activities and fragments
    public static PermissionChecker of(Activity a) { return new PermissionChecker(PromisedTaskUtils.forActivity(a)); }
    public static PermissionChecker of(Fragment f) { return new PermissionChecker(PromisedTaskUtils.forFragment(f)); }
    public static PermissionChecker check(Activity a) { return new PermissionChecker(PromisedTaskUtils.forActivity(a)); }
    public static PermissionChecker check(Fragment f) { return new PermissionChecker(PromisedTaskUtils.forFragment(f)); }
    public static PermissionChecker forActivity(Activity a) { return new PermissionChecker(PromisedTaskUtils.forActivity(a)); }
    public static PermissionChecker forFragment(Fragment f) { return new PermissionChecker(PromisedTaskUtils.forFragment(f)); }
    public static PermissionChecker filter(Activity a) { return new PermissionChecker(PromisedTaskUtils.forActivity(a)); }
    public static PermissionChecker filter(Fragment f) { return new PermissionChecker(PromisedTaskUtils.forFragment(f)); }
    public static PermissionChecker from(Activity a) { return new PermissionChecker(PromisedTaskUtils.forActivity(a)); }
    public static PermissionChecker get(Activity a) { return new PermissionChecker(PromisedTaskUtils.forActivity(a)); }
    public static PermissionChecker create(Activity a) { return new PermissionChecker(PromisedTaskUtils.forActivity(a)); }
    public static PermissionChecker create(Fragment f) { return new PermissionChecker(PromisedTaskUtils.forFragment(f)); }
    public static PermissionChecker tokenFor(Fragment f) { return new PermissionChecker(PromisedTaskUtils.forFragment(f)); }
    public static PermissionChecker createToken(Fragment f) { return new PermissionChecker(PromisedTaskUtils.forFragment(f)); }
    public static PermissionChecker newToken(Activity a) { return new PermissionChecker(PromisedTaskUtils.forActivity(a)); }
    /** Shrunk names of {@link #of}. */
    public static PermissionChecker a(Activity a) { return new PermissionChecker(PromisedTaskUtils.forActivity(a)); }
    public static PermissionChecker a(Fragment f) { return new PermissionChecker(PromisedTaskUtils.forFragment(f)); }
    public static PermissionChecker b(Fragment f) { return new PermissionChecker(PromisedTaskUtils.forFragment(f)); }

    public static boolean isActivityAlive(Activity a) {
        return PromisedTaskUtils.isActivityAlive(a);
    }

    /** Passes while the view is attached to a window. */
    public static PermissionChecker forView(final View view) {
        return new PermissionChecker(() -> view != null && view.isAttachedToWindow());
    }

    // combining tokens: all must pass
    public static PermissionChecker combine(com.pf.common.utility.check.TokenTask... t) { return new PermissionChecker(PromisedTaskUtils.combine(t)); }
    public static PermissionChecker and(com.pf.common.utility.check.TokenTask... t) { return new PermissionChecker(PromisedTaskUtils.combine(t)); }
    public static PermissionChecker all(com.pf.common.utility.check.TokenTask... t) { return new PermissionChecker(PromisedTaskUtils.combine(t)); }
    public static PermissionChecker allOf(com.pf.common.utility.check.TokenTask... t) { return new PermissionChecker(PromisedTaskUtils.combine(t)); }
    public static PermissionChecker both(com.pf.common.utility.check.TokenTask a, com.pf.common.utility.check.TokenTask b) { return new PermissionChecker(PromisedTaskUtils.combine(a, b)); }
    public static PermissionChecker check(com.pf.common.utility.check.TokenTask a, com.pf.common.utility.check.TokenTask b) { return new PermissionChecker(PromisedTaskUtils.combine(a, b)); }
    public static PermissionChecker guard(com.pf.common.utility.check.TokenTask a, com.pf.common.utility.check.TokenTask b) { return new PermissionChecker(PromisedTaskUtils.combine(a, b)); }

    // guarded work: runs only while the token passes
    public static Runnable wrap(final com.pf.common.utility.check.TokenTask token, final Runnable r) {
        return () -> {
            if (token.pass()) {
                r.run();
            }
        };
    }

    public static Runnable guard(com.pf.common.utility.check.TokenTask token, Runnable r) { return wrap(token, r); }
    public static View.OnClickListener guard(com.pf.common.utility.check.TokenTask token, View.OnClickListener l) { return wrap(token, l); }
    public static Runnable wrapRunnable(com.pf.common.utility.check.TokenTask token, Runnable r) { return wrap(token, r); }

    public static View.OnClickListener wrap(final com.pf.common.utility.check.TokenTask token, final View.OnClickListener l) {
        return v -> {
            if (token.pass()) {
                l.onClick(v);
            }
        };
    }

    public static DialogInterface.OnClickListener wrap(final com.pf.common.utility.check.TokenTask token,
                                                       final DialogInterface.OnClickListener l) {
        return (dialog, which) -> {
            if (token.pass()) {
                l.onClick(dialog, which);
            }
        };
    }

    public static DialogInterface.OnDismissListener wrapDismissListener(final com.pf.common.utility.check.TokenTask token,
                                                                        final DialogInterface.OnDismissListener l) {
        return dialog -> {
            if (token.pass()) {
                l.onDismiss(dialog);
            }
        };
    }

    public static <T> FutureCallback<T> wrap(final com.pf.common.utility.check.TokenTask token, final FutureCallback<T> callback) {
        // A CallbackAdapter keeps its completion hooks (onComplete ...) when guarded.
        final FutureCallback<T> cb = callback instanceof com.pf.common.futures.CallbackAdapter
                ? ((com.pf.common.futures.CallbackAdapter<T>) callback).toCallback() : callback;
        return new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                if (token.pass()) {
                    cb.onSuccess(result);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (token.pass()) {
                    cb.onFailure(t);
                }
            }
        };
    }

    public static <T> FutureCallback<T> guard(com.pf.common.utility.check.TokenTask token, FutureCallback<T> cb) { return wrap(token, cb); }
    public static <T> FutureCallback<T> guardCallback(com.pf.common.utility.check.TokenTask token, FutureCallback<T> cb) { return wrap(token, cb); }
    public static <T> FutureCallback<T> wrapCallback(com.pf.common.utility.check.TokenTask token, FutureCallback<T> cb) { return wrap(token, cb); }
    public static <T> FutureCallback<T> withCallback(com.pf.common.utility.check.TokenTask token, FutureCallback<T> cb) { return wrap(token, cb); }
    public static <T> FutureCallback<T> bind(com.pf.common.utility.check.TokenTask token, FutureCallback<T> cb) { return wrap(token, cb); }
}
