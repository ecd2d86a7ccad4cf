// Stands in for com.pf.common.utility.ToastUtils of the vendor common library: shows toasts on the main thread.
package com.pf.common.utility;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Toast;

import com.pf.common.AppContext;

public final class ToastUtils {
    private static volatile Integer backgroundColor;

    private ToastUtils() {
    }

    /** The background colour of the toasts shown from now on (where the toast has a view to colour). */
    public static void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    private static void show(Toast toast) {
        Integer color = backgroundColor;
        View v = toast.getView();
        if (color != null && v != null && v.getBackground() != null) {
            v.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        toast.show();
    }

    public static void show(final CharSequence text) {
        AppContext.runOnMainThread(() -> show(Toast.makeText(AppContext.get(), text, Toast.LENGTH_SHORT)));
    }

    public static void show(int resId) {
        show(AppContext.get().getText(resId));
    }

    public static void showText(CharSequence text) {
        show(text);
    }

    public static void showMessage(CharSequence text) {
        show(text);
    }

    public static void showMessage(int resId) {
        show(resId);
    }

    public static void showToast(CharSequence text) {
        show(text);
    }

    public static void showString(int resId) {
        show(resId);
    }

    /** Shrunk name of {@link #show(int)}. */
    public static void b(int resId) {
        show(resId);
    }

    /** Shows a toast whose view is the given layout; the same as {@link #a(Activity, int)}. */
    public static void show(final Activity activity, final int layoutId) {
        a(activity, layoutId);
    }

    /** Shows a toast whose view is the given layout. */
    public static void a(final Activity activity, final int layoutId) {
        AppContext.runOnMainThread(() -> {
            Toast toast = new Toast(activity.getApplicationContext());
            toast.setView(activity.getLayoutInflater().inflate(layoutId, null));
            toast.setDuration(Toast.LENGTH_SHORT);
            show(toast);
        });
    }

    /** Builds a toast step by step. */
    public static class ToastBuilder {
        private CharSequence text = "";
        private int duration = Toast.LENGTH_SHORT;
        private boolean debugOnly;

        public ToastBuilder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public ToastBuilder text(CharSequence text) {
            return setText(text);
        }

        public ToastBuilder setMessage(CharSequence text) {
            return setText(text);
        }

        public ToastBuilder message(CharSequence text) {
            return setText(text);
        }

        public ToastBuilder setShortDuration() {
            duration = Toast.LENGTH_SHORT;
            return this;
        }

        public ToastBuilder duration() {
            return setShortDuration();
        }

        public ToastBuilder longDuration() {
            duration = Toast.LENGTH_LONG;
            return this;
        }

        public ToastBuilder useLongDuration() {
            return longDuration();
        }

        /** The default style: a short toast. */
        public ToastBuilder setDefaultStyle() {
            return setShortDuration();
        }

        public ToastBuilder withDefaultStyle() {
            return setDefaultStyle();
        }

        public ToastBuilder withDefaults() {
            return setDefaultStyle();
        }

        public ToastBuilder defaults() {
            return setDefaultStyle();
        }

        public ToastBuilder applyDefaults() {
            return setDefaultStyle();
        }

        /** Shows the toast only in a debuggable build. */
        public ToastBuilder debugOnly() {
            debugOnly = true;
            return this;
        }

        public ToastBuilder build() {
            return this;
        }

        public void show() {
            if (debugOnly && !AppContext.isDebuggable()) {
                return;
            }
            final CharSequence t = text;
            final int d = duration;
            AppContext.runOnMainThread(() -> ToastUtils.show(Toast.makeText(AppContext.get(), t, d)));
        }
    }

    public static class Builder extends ToastBuilder {
    }
}
