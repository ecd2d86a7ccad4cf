package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pf.common.AppContext;

/**
 * Version of the installed app, read from the package manager.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The version name, or empty when the package can't be read.
     */
    public static String getVersionName() {
        final PackageInfo info = getPackageInfo();
        // versionName can be null in the package info; that also gives empty.
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /**
     * The version code, or 0 when the package can't be read.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        // versionCode is deprecated in favour of a long code; the int field is still read.
        final PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo() {
        final Context context = AppContext.get();
        try {
            // Flags 0 ask for no extra information. The checked exception has to be caught even
            // for the app's own package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
