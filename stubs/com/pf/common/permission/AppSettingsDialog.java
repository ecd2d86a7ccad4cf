// Stands in for com.pf.common.permission.AppSettingsDialog of the vendor common library: builds a runtime permission
// request together with the dialog that offers the app's settings when required permissions are denied.
package com.pf.common.permission;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class AppSettingsDialog {
    private AppSettingsDialog() {
    }

    public static Builder builder(Activity activity) {
        return new Builder(activity);
    }

    public static final class Builder implements PermissionUtils.Builder, PermissionUtils.Request,
            PermissionUtils.PermissionRequest, com.pf.common.h.a_2.b_2 {
        final Activity activity;
        final List<String> required = new ArrayList<>();
        final List<String> optional = new ArrayList<>();
        String message;
        String positiveButton;
        String negativeButton;
        Class<?> fallbackActivity;
        Runnable onGranted;
        Runnable onDenied;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder positiveButton(String text) {
            this.positiveButton = text;
            return this;
        }

        public Builder negativeButton(String text) {
            this.negativeButton = text;
            return this;
        }

        /** Permissions the request needs. */
        public Builder setPermissions(Collection<String> permissions) {
            required.addAll(permissions);
            return this;
        }

        public Builder permissions(Collection<String> permissions) { return setPermissions(permissions); }
        public Builder setRequiredPermissions(Collection<String> permissions) { return setPermissions(permissions); }
        public Builder requiredPermissions(Collection<String> permissions) { return setPermissions(permissions); }
        public Builder withPermissions(Collection<String> permissions) { return setPermissions(permissions); }
        /** Shrunk name of {@link #setPermissions}. */
        public Builder a(Collection<String> permissions) { return setPermissions(permissions); }

        /** Permissions asked for too, that the request can do without. */
        public Builder setOptionalPermissions(Collection<String> permissions) {
            optional.addAll(permissions);
            return this;
        }

        public Builder optionalPermissions(Collection<String> permissions) { return setOptionalPermissions(permissions); }
        public Builder withRationale(Collection<String> permissions) { return setOptionalPermissions(permissions); }
        /** Shrunk name of {@link #setOptionalPermissions}. */
        public Builder b(Collection<String> permissions) { return setOptionalPermissions(permissions); }

        /** The activity started when the user leaves the settings dialog. */
        public Builder setFallbackActivity(Class<?> activityClass) {
            this.fallbackActivity = activityClass;
            return this;
        }

        public Builder fallbackActivity(Class<?> activityClass) { return setFallbackActivity(activityClass); }
        public Builder activityClass(Class<?> activityClass) { return setFallbackActivity(activityClass); }
        public Builder setRedirectActivity(Class<?> activityClass) { return setFallbackActivity(activityClass); }
        @Override
        public Builder redirectTo(Class<?> activityClass) { return setFallbackActivity(activityClass); }
        @Override
        public Builder runWithoutRedirect() { return setFallbackActivity(null); }

        @Override
        public Builder setDeniedTarget(Class<?> activityClass) { return setFallbackActivity(activityClass); }

        @Override
        public Builder clearDeniedTarget() { return setFallbackActivity(null); }
        /** Shrunk name of {@link #setFallbackActivity}. */
        public Builder a(Class<?> activityClass) { return setFallbackActivity(activityClass); }

        @Override
        public Builder start() { return setFallbackActivity(null); }

        @Override
        public Builder startWithFallback(Class<?> activityClass) { return setFallbackActivity(activityClass); }

        public Builder onGranted(Runnable r) {
            this.onGranted = r;
            return this;
        }

        public Builder onDenied(Runnable r) {
            this.onDenied = r;
            return this;
        }

        @Override
        public PermissionUtils build() {
            return new PermissionUtils(activity, this);
        }

        @Override
        public PermissionUtils create() {
            return build();
        }

        @Override
        public PermissionUtils c() {
            return build();
        }
    }
}
