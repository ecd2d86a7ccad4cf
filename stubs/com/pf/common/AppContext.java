// Stands in for com.pf.common.AppContext of the vendor common library: the app's context and main-thread helpers.
package com.pf.common;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public final class AppContext {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile Context context;

    private AppContext() {
    }

    /**
     * Hands in the application's context; the app's Application calls this first thing. From O on
     * it also makes the app's notification channel, which {@link #getNotificationChannel()} gives.
     */
    public static void init(Context c) {
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(new NotificationChannel("app", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    public static Context get() {
        if (context == null) {
            throw new IllegalStateException("AppContext.init was not called");
        }
        return context;
    }

    public static Context getContext() {
        return get();
    }

    /** Shrunk name of {@link #get()}. */
    public static Context c() {
        return get();
    }

    public static Application getApplication() {
        return (Application) get().getApplicationContext();
    }

    /** The activity that a (possibly wrapped) context belongs to, or null. */
    public static Activity getActivity(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    public static boolean isDebuggable() {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebugMode() {
        return isDebuggable();
    }

    public static boolean isDebug() {
        return isDebuggable();
    }

    /** The app's first notification channel, or null when none is registered (or before O). */
    public static NotificationChannel getNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        NotificationManager nm = (NotificationManager) get().getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> channels = nm == null ? null : nm.getNotificationChannels();
        return channels == null || channels.isEmpty() ? null : channels.get(0);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        MAIN.postDelayed(r, delayMillis);
    }

    public static void removeCallbacks(Runnable r) {
        MAIN.removeCallbacks(r);
    }

    /** Runs at once when on the main thread, else posts to it. */
    public static void runOnMainThread(Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    public static void runOnUiThread(Runnable r) {
        runOnMainThread(r);
    }

    public static void postToMainThread(Runnable r) {
        MAIN.post(r);
    }

    /** Shrunk name of {@link #runOnMainThread(Runnable)}. */
    public static void b(Runnable r) {
        runOnMainThread(r);
    }
}
