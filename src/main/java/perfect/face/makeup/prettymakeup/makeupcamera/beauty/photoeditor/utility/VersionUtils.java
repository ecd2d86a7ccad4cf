/*
 * Parses, compares and stores app versions of the form major.minor.patch. The current version
 * starts as UNKNOWN and is read once from the last entry of the version history preference.
 * UNKNOWN, which is 0.0.0, marks a failed parse or a version that was never loaded.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.pf.common.utility.Log;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;

/**
 * 版本检测
 */
public class VersionUtils {

    public static final VersionUtils.Version DEFAULT_VERSION = new VersionUtils.Version(5, 30, 0);
    /**
     * Set once the preference read has been attempted, so later calls skip the read even if it
     * failed.
     */
    private static boolean loaded = false;
    private static VersionUtils.Version currentVersion;
    /**
     * Compares field by field, major first, and returns the first non-zero difference; for
     * example, 5.30.0 against 5.29.7 returns 1 from the minor step.
     */
    public static final Comparator<VersionUtils.Version> VERSION_COMPARATOR = new Comparator<VersionUtils.Version>() {
        public int compare(VersionUtils.Version o1, VersionUtils.Version o2) {
            if (Objects.equal(o1, o2)) {
                return 0;
            }
            int diff = o1.major - o2.major;
            if (diff != 0) {
                return diff;
            }

            diff = o1.minor - o2.minor;
            if (diff != 0) {
                return diff;
            }

            diff = o1.patch - o2.patch;
            return diff;
        }
    };

    static {
        currentVersion = VersionUtils.Version.UNKNOWN;
    }

    public static void loadFromPreferences() {
        if (!loaded) {

            // 取分号分隔列表中的最后一个版本，无论成功与否只读取一次
            try {
                String iV = QuickLaunchPreferenceHelper.getVersionHistory();
                if (!TextUtils.isEmpty(iV)) {
                    // Example: "1.0.0;2.1.3" gives lastIndex 5, so "2.1.3" is parsed; with no
                    // semicolon, lastIndex is -1 and the whole string is parsed.
                    int lastIndex = iV.lastIndexOf(";");
                    currentVersion = VersionUtils.parseVersion(iV.substring(lastIndex > 0 ? lastIndex + 1 : 0, iV.length()));
                }
            } finally {

                // Placed in finally so that an exception thrown while reading or parsing still
                // marks the load done; the exception itself still reaches the caller.
                loaded = true;
            }

        }
    }

    public static VersionUtils.Version getCurrentVersion() {
        return currentVersion;
    }

    public static VersionUtils.Version parseVersion(CharSequence input) {
        if (TextUtils.isEmpty(input)) {
            return VersionUtils.Version.UNKNOWN;
        } else {
            // Accepts three dot-separated digit groups followed by any suffix, with or without a
            // hyphen, so "5.30.0-beta" parses as 5.30.0 while "5.30" gives UNKNOWN.
            Pattern p = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)-?[\\w|\\W]*?$");
            Matcher m = p.matcher(input);
            if (!m.matches()) {
                return VersionUtils.Version.UNKNOWN;
            } else {
                int[] params = new int[3];

                for(int i = 0; i < params.length; ++i) {
                    int groupPos = i + 1;
                    params[i] = Integer.parseInt(m.group(groupPos));
                }

                return new VersionUtils.Version(params[0], params[1], params[2]);
            }
        }
    }

    /**
     * Returns true only when both strings parse and the build version is strictly lower than the
     * latest; for example, "1.2.3" against "1.3.0" gives true. An invalid string on either side is
     * logged and the result is false.
     */
    public static boolean isUpdateAvailable(CharSequence buildVer, CharSequence latest) {
        VersionUtils.Version ver1 = parseVersion(buildVer);
        if (ver1 == VersionUtils.Version.UNKNOWN) {
            Log.e("VersionUtils", "Build version \"" + buildVer + "\" is a invalid version.");
            return false;
        } else {
            VersionUtils.Version ver2 = parseVersion(latest);
            if (ver2 == VersionUtils.Version.UNKNOWN) {
                Log.e("VersionUtils", "Latest version \"" + latest + "\" is a invalid version.");
                return false;
            } else if (VERSION_COMPARATOR.compare(ver1, ver2) >= 0) {
                Log.info("VersionUtils", "Newest build!!");
                return false;
            } else {
                return true;
            }
        }
    }

    public static boolean isNewerThanCurrent(VersionUtils.Version newVer) {
        // When no current version has been loaded, the result is false whatever newVer is.
        return VersionUtils.Version.UNKNOWN == getCurrentVersion() ? false : newVer.isGreaterThan(getCurrentVersion());
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static final class Version {
        /**
         * Parsing returns this exact instance on failure and callers test for it with ==, so a
         * version of 0.0.0 actually parsed from text is a separate object and does not count as
         * unknown.
         */
        public static final VersionUtils.Version UNKNOWN = new VersionUtils.Version(0, 0, 0);
        public final int major;
        public final int minor;
        public final int patch;

        public Version(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (!(o instanceof VersionUtils.Version)) {
                return false;
            } else {
                VersionUtils.Version version = (VersionUtils.Version)o;
                return this.major != version.major ? false : (this.minor != version.minor ? false : this.patch == version.patch);
            }
        }

        public int hashCode() {
            return Objects.hashCode(new Object[]{Integer.valueOf(this.major), Integer.valueOf(this.minor), Integer.valueOf(this.patch)});
        }

        public String toString() {
            return this.major + "." + this.minor + "." + this.patch;
        }

        boolean isGreaterThan(VersionUtils.Version v) {
            return this.major > v.major || this.major == v.major && this.minor > v.minor || this.major == v.major && this.minor == v.minor && this.patch > v.patch;
        }
    }
}
