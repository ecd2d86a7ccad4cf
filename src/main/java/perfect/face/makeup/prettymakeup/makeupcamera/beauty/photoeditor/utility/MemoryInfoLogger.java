/*
 * Formats memory and account figures into short text for debugging. The enable flag is read once
 * when the class loads, so logMemoryUsage shows its toast only if the memory watcher was on at
 * that time. buildDebugInfo joins the Java, account, native and total memory blocks with newlines,
 * and all byte counts go through formatMegabytes.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.common.utility.ToastUtils;

import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.push.PushListener;

public final class MemoryInfoLogger {
    private final static boolean memoryLogEnabled = TestConfigHelper.getInstance().isEnableMemoryWatcher();

    public static void logMemoryUsage() {
        if (!memoryLogEnabled) {
            return;
        }

        ToastUtils.show(buildJvmMemoryMessage());
    }

    private static CharSequence buildJvmMemoryMessage() {
        return "JVM InUsed:" + formatMegabytes(getUsedJavaMemory()) + " MB";
    }

    public static String buildDebugInfo() {
        return buildJavaMemoryInfo() + "\n" + buildAccountInfo() + "\n" + buildNativeMemoryInfo() + "\n" + buildTotalMemoryInfo();
    }

    private static String buildJavaMemoryInfo() {
        return "JU:" + formatMegabytes(getUsedJavaMemory()) + " MB" + "\n" + "JM:" + formatMegabytes(getMaxJavaMemory()) + "MB";
    }

    public static String buildAccountInfo() {
        return "C:" + AccountManager.getCountryCode() + "\nPQ:" + PreferenceHelper.getPqSetting() + "\nPushID: " + PushListener.getPushId();
    }

    public static String buildNativeMemoryInfo() {
        return "NA:" + formatMegabytes(Debug.getNativeHeapAllocatedSize()) + "MB" + "\n" + "NS:" + formatMegabytes(Debug.getNativeHeapSize()) + "MB";
    }

    private static String buildTotalMemoryInfo() {
        return "TM:" + getTotalMemoryText() + " MB";
    }

    public static String getTotalMemoryText() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Throws NullPointerException rather than continuing when the system returns no
        // ActivityManager.
        ActivityManager activityManager = Objects.requireNonNull((ActivityManager) Globals.getInstance().getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.getMemoryInfo(mi);
        return formatMegabytes(mi.totalMem);
    }

    /**
     * Truncates to two decimals rather than rounding. For example, 123,456,789 bytes is 117.737
     * MB; times 100 that is 11773.7, which is cast to 11773 and divided back to 117.73.
     */
    private static String formatMegabytes(long bytes) {
        return String.valueOf((int) (bytesToMegabytes(bytes) * 100f) / 100f);
    }

    private static float bytesToMegabytes(long bytes) {
        // Divides by 1024 squared in double precision, so 1,048,576 bytes gives exactly 1.0,
        // before narrowing to float.
        return (float) (bytes / Math.pow(1024, 2));
    }

    /**
     * The heap the JVM has claimed minus the free part of it, which is the bytes in use now, not
     * the heap limit that getMaxJavaMemory reports.
     */
    private static long getUsedJavaMemory() {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    private static long getMaxJavaMemory(){
        return Runtime.getRuntime().maxMemory();
    }
}
