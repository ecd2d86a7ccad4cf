package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;

/**
 * The values about the device and the app that the server's calls carry.
 */
public final class Value {
    /**
     * These are read once, when the class loads, and are fixed for the process.
     */
    public static final String MODEL = Build.MODEL;
    public static final String VENDOR = Build.MANUFACTURER;

    private Value() {
    }

    /** The kind of content a call asks for; each has its own content version. */
    public enum VersionType {
        /**
         * Each kind is sent as the contentVer parameter. Both kinds now send 7.0, so changing one
         * does not change the other.
         */
        DEFAULT("7.0"),
        MAKEUP_COLLECTION("7.0");

        private final String contentVersion;

        VersionType(String contentVersion) {
            this.contentVersion = contentVersion;
        }

        public String getContentVersion() {
            return contentVersion;
        }
    }

    /** The app's version name, or "" when it can't be read. */
    public static String getAppVersion() {
        Context context = Globals.getContext();
        if (context == null) {
            return "";
        }
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName may be null in the package info, so null is mapped to "" like a missing
            // package.
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The user's language, as language_COUNTRY (e.g. en_US), or the language alone when no country is set. */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        // A locale with no country gives only the language, e.g. "en" rather than "en_".
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    /** The country of the user's locale (e.g. US). */
    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /** The id of the time zone (e.g. Asia/Taipei). */
    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /** The device's id (Settings.Secure.ANDROID_ID), or "" when it can't be read. */
    public static String getPhoneId() {
        Context context = Globals.getContext();
        if (context == null) {
            return "";
        }
        // The secure setting can come back null, and callers get "" rather than null.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /** An id of the hardware: a name-based UUID of the maker, the model, the board and the device's id. */
    public static String getHwId(Context context) {
        // Without a context the seed ends in an empty id. The UUID then depends only on the maker,
        // the model and the board, so it differs from the one built with a context.
        String androidId = context == null ? "" : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BOARD + "|" + (androidId != null ? androidId : "");
        // A name-based UUID is fixed by its bytes. The same maker, model, board and id always give
        // the same string, e.g. seed "M|X|B|" always maps to one UUID.
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The screen's resolution in pixels, as WIDTHxHEIGHT (the shorter side first). */
    public static String getSr(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The order does not follow rotation: 1920 by 1080 in either orientation gives
        // "1080x1920".
        return Math.min(dm.widthPixels, dm.heightPixels) + "x" + Math.max(dm.widthPixels, dm.heightPixels);
    }

    /** The screen's density bucket (ldpi, mdpi, hdpi, xhdpi, xxhdpi or xxxhdpi). */
    public static String getResolution(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // Each bound is inclusive, so a density on a bound falls in the lower bucket. 160 gives
        // mdpi, 200 gives hdpi, 420 gives xxhdpi, and anything above 480 gives xxxhdpi.
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }
}
