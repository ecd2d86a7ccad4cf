package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.os.Build;

import com.pf.common.android.DeviceUtils;
import com.pf.makeupcam.utility.CameraUtils;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchDefaults;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper.QuickLaunchPreferenceAccess;

/**
 * Static device checks that decide camera quality paths, based on CPU frequency, API level and
 * quick-launch settings.
 */
public final class DeviceCapability2 {
    private static boolean lowEndFlag;

    /**
     * Returns true when the camera is enabled and unrestricted and the CPU max frequency is at
     * least 1000000. An unknown frequency gives false.
     */
    public static boolean isLowEndDevice() {
        Integer cpuMaxFreq = Globals.getCpuMaxFreq();
        boolean hasEnoughProcessingPower = cpuMaxFreq != null && cpuMaxFreq >= 1000000;
        return CameraUtils.enabled && !CameraUtils.isRestricted() && hasEnoughProcessingPower;
    }

    // API level >= 23, camera neither restricted nor legacy, enough CPU frequency and not skipped
    public static boolean isFastPathEnabled() {
        Integer cpuMaxFreq = Globals.getCpuMaxFreq();
        boolean hasEnoughProcessingPower = cpuMaxFreq != null && cpuMaxFreq >= 1000000;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !CameraUtils.isRestricted() &&
                !CameraUtils.isLegacy() && hasEnoughProcessingPower && !QuickLaunchDefaults.isSkipped();
    }

    /**
     * Without quick launch the flag comes from CPU frequency, where at most 1500000 counts as low
     * end and an unknown value does not. With quick launch it comes from the zoom for the stored
     * facing, where for example a zoom of 9.5 gives true.
     */
    public static void updateLowEndFlag() {
        boolean quickLaunch = QuickLaunchPreferenceAccess.isEnabled();
        // The zoom is read even when quick launch is off, but it is used only in the quick-launch
        // branch.
        float zoom = PreferenceHelper.getBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", false) ?
                QuickLaunchPreferenceAccess.getBackZoomValue() :
                QuickLaunchPreferenceAccess.getFrontZoomValue();
        if (!quickLaunch) {
            Integer freq = DeviceUtils.getCpuMaxFreqHertz();
            lowEndFlag = freq != null && freq <= 1500000;
        } else {
            lowEndFlag = zoom < 10f;
        }
    }

    /**
     * Returns the last computed value, which is false until updateLowEndFlag() runs.
     */
    public static boolean getLowEndFlag() {
        return lowEndFlag;
    }

    /**
     * Works the low-end flag out again from the current settings, as updateLowEndFlag() does.
     */
    public static void refresh() {
        updateLowEndFlag();
    }

    /**
     * Whether live makeup is expected to run slowly here: the low-end flag from the last refresh.
     */
    public static boolean isLowPerformance() {
        return getLowEndFlag();
    }

    /**
     * Whether video content (such as video banners) should be played here: Android 4.3 or later,
     * and not a low-end device by the last computed flag.
     */
    public static boolean isVideoSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !getLowEndFlag();
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; // 5.0
    }
}
