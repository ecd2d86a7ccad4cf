// Stands in for com.pf.common.android.PackageUtils of the vendor common library: questions about installed packages
// and this app's build, and opening store pages.
package com.pf.common.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.pf.common.AppContext;

import java.util.List;

public final class PackageUtils {
    private PackageUtils() {
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return isInstalled(context, packageName);
    }

    /** The package's activity that handles the action (and category and mime type, when given), or null. */
    public static ActivityInfo findActivity(PackageManager pm, String packageName, String action, String category,
                                            String mimeType) {
        Intent intent = new Intent(action).setPackage(packageName);
        if (category != null) {
            intent.addCategory(category);
        }
        if (mimeType != null) {
            intent.setType(mimeType);
        }
        List<ResolveInfo> found = pm.queryIntentActivities(intent, 0);
        return found == null || found.isEmpty() ? null : found.get(0).activityInfo;
    }

    public static ActivityInfo findActivity(PackageManager pm, String packageName, String action, String category) {
        return findActivity(pm, packageName, action, category, null);
    }

    public static ActivityInfo findActionActivity(PackageManager pm, String packageName, String action, String category) {
        return findActivity(pm, packageName, action, category, null);
    }

    private static String packageName() {
        return AppContext.get().getPackageName();
    }

    /** Builds are told apart by the app's package name. */
    public static boolean isBusinessPackage() {
        return packageName().contains(".business");
    }

    public static boolean isConsumerPackage() {
        return !isBusinessPackage();
    }

    public static boolean isShopBuild() {
        return packageName().contains(".shop");
    }

    public static boolean isFaceMakeupPackage() {
        return packageName().replace(".", "").contains("facemakeup");
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** A version name with "beta" in it. */
    public static boolean isBetaVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null && info.versionName.toLowerCase().contains("beta");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the app that replaces this one is installed. This build names no such app (the callers hide its
     * package), so none is found.
     */
    public static boolean isMigrationAppInstalled() {
        return false;
    }

    /**
     * Opens the package's store page (the market app, else the web page); a non-empty source and campaign go into
     * the referrer.
     */
    public static void openPlayStore(Activity activity, String packageName, String source, String campaign) {
        String query = "id=" + Uri.encode(packageName);
        if (source != null && !source.isEmpty() || campaign != null && !campaign.isEmpty()) {
            query += "&referrer=" + Uri.encode("utm_source=" + (source == null ? "" : source)
                    + "&utm_campaign=" + (campaign == null ? "" : campaign));
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + query)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?" + query)));
        }
    }

    public static void launchStorePage(Activity activity, String packageName, String source, String campaign) {
        openPlayStore(activity, packageName, source, campaign);
    }
}
