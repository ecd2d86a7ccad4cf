// Stands in for com.pf.common.permission.PermissionUtils of the vendor common library: asks Android for runtime
// permissions from an activity (through a headless fragment) and, when required ones are denied, offers the app's
// settings in a dialog.
package com.pf.common.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.pf.common.AppContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.functions.Consumer;

public class PermissionUtils implements PermissionRequest, com.pf.common.h.a_2 {
    private static final String FRAGMENT_TAG = "com.pf.common.permission.PermissionUtils";

    /** The outcome of a request. */
    public static final class Result {
        /** True when every required permission is granted. */
        public final boolean granted;
        public final Set<String> grantedPermissions;

        Result(boolean granted, Set<String> grantedPermissions) {
            this.granted = granted;
            this.grantedPermissions = grantedPermissions;
        }
    }

    /** A permission request builder, as built by {@link AppSettingsDialog.Builder}. */
    public interface Builder {
        PermissionUtils build();

        /** When required permissions are denied, the user is sent to this activity. */
        Builder setDeniedTarget(Class<?> activityClass);

        /** When required permissions are denied, the user stays where they are. */
        Builder clearDeniedTarget();
    }

    public interface Request {
        PermissionUtils create();

        /** Same as {@link #create()}. */
        PermissionUtils build();

        /** The request goes ahead with no activity to send the user to when permissions are denied. */
        Request start();

        /** The request goes ahead; when required permissions are denied the user is sent to this activity. */
        Request startWithFallback(Class<?> activityClass);
    }

    public interface PermissionRequest {
        PermissionUtils build();

        /** Leaving the settings dialog goes to this activity. */
        PermissionRequest redirectTo(Class<?> activityClass);

        /** Leaving the settings dialog goes to no other activity. */
        PermissionRequest runWithoutRedirect();
    }

    /** The permissions granted so far (filled in by the request). */
    public final Set<String> permissions = Collections.synchronizedSet(new LinkedHashSet<>());

    private final Activity activity;
    private final AppSettingsDialog.Builder settings;

    PermissionUtils(Activity activity, AppSettingsDialog.Builder settings) {
        this.activity = activity;
        this.settings = settings;
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, Collection<String> permissions) {
        for (String p : permissions) {
            if (!hasPermission(context, p)) {
                return false;
            }
        }
        return true;
    }

    /** Asks for the required and optional permissions not granted yet; emits on the main thread. */
    @Override
    public Single<Result> request() {
        return Single.create(emitter -> AppContext.runOnMainThread(() -> start(emitter)));
    }

    public Single<Result> requestPermissions() {
        return request();
    }

    public Single<Result> observe() {
        return request();
    }

    /** Shrunk name of {@link #request()}. */
    @Override
    public Single<Result> a() {
        return request();
    }

    private void start(SingleEmitter<Result> emitter) {
        List<String> missing = new ArrayList<>();
        for (String p : all()) {
            if (hasPermission(activity, p)) {
                permissions.add(p);
            } else {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            finish(emitter);
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        RequestFragment f = new RequestFragment();
        f.owner = this;
        f.emitter = emitter;
        f.missing = missing.toArray(new String[0]);
        fm.beginTransaction().add(f, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    private Set<String> all() {
        Set<String> all = new LinkedHashSet<>(settings.required);
        all.addAll(settings.optional);
        return all;
    }

    void finish(SingleEmitter<Result> emitter) {
        boolean granted = permissions.containsAll(settings.required);
        if (granted) {
            if (settings.onGranted != null) {
                settings.onGranted.run();
            }
        } else {
            if (settings.onDenied != null) {
                settings.onDenied.run();
            }
            showSettingsDialog();
        }
        emitter.onSuccess(new Result(granted, new LinkedHashSet<>(permissions)));
    }

    /** Offers the app's settings page; leaving goes to the fallback activity (if any) and finishes. */
    private void showSettingsDialog() {
        if (settings.message == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(settings.message)
                .setCancelable(false)
                .setPositiveButton(settings.positiveButton, (d, w) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(settings.negativeButton, (d, w) -> {
                    if (settings.fallbackActivity != null) {
                        activity.startActivity(new Intent(activity, settings.fallbackActivity));
                    }
                    activity.finish();
                })
                .show();
    }

    /** Asks Android and hands the answer back. */
    public static final class RequestFragment extends Fragment {
        PermissionUtils owner;
        SingleEmitter<Result> emitter;
        String[] missing;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (owner == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(missing, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            for (int i = 0; i < names.length && i < results.length; i++) {
                if (results[i] == PackageManager.PERMISSION_GRANTED) {
                    owner.permissions.add(names[i]);
                }
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            owner.finish(emitter);
        }
    }

    /** Consumes a request's result: {@link #onGranted()} or {@link #onDenied()}, then {@link #onResult()}. */
    public abstract static class Callback implements Consumer<Result> {
        protected final PermissionUtils request;
        protected final int requestCode;

        public Callback(PermissionUtils request) {
            this(request, 0);
        }

        public Callback(PermissionUtils request, int requestCode) {
            this.request = request;
            this.requestCode = requestCode;
        }

        @Override
        public void accept(Result result) {
            if (result.granted) {
                onGranted();
                onPermissionGranted();
            } else {
                onDenied();
            }
            onResult();
        }

        public void onGranted() {
        }

        public void onPermissionGranted() {
        }

        public void onDenied() {
        }

        public void onResult() {
        }
    }

    public abstract static class GrantedCallback extends Callback {
        public GrantedCallback(PermissionUtils request) {
            super(request);
        }

        public GrantedCallback(PermissionUtils request, int requestCode) {
            super(request, requestCode);
        }
    }

    public abstract static class PermissionCallback extends Callback {
        public PermissionCallback(PermissionUtils request) {
            super(request);
        }
    }

    public abstract static class RequestCallback extends Callback {
        public RequestCallback(PermissionUtils request) {
            super(request);
        }

        public RequestCallback(PermissionUtils request, int requestCode) {
            super(request, requestCode);
        }
    }

    public abstract static class ResultCallback extends Callback {
        public ResultCallback(PermissionUtils request) {
            super(request);
        }
    }

    public abstract static class Task extends Callback {
        public Task(PermissionUtils request) {
            super(request);
        }
    }
}
