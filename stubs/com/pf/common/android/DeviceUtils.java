// Stands in for com.pf.common.android.DeviceUtils of the vendor common library: facts about the device's hardware.
package com.pf.common.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;

import com.pf.common.AppContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    private static long totalRamBytes() {
        ActivityManager am = (ActivityManager) AppContext.get().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    public static Integer getTotalRamKb() {
        return (int) (totalRamBytes() / 1024);
    }

    /** The device's RAM in kB. */
    public static Integer getTotalMemory() {
        return getTotalRamKb();
    }

    public static Integer getSystemRamMb() {
        return (int) (totalRamBytes() / (1024 * 1024));
    }

    /** The first CPU's highest clock in kHz, as the kernel reports it; null when unreadable. */
    public static Integer getCpuMaxFreqHertz() {
        try (BufferedReader r = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            return Integer.valueOf(r.readLine().trim());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A screen of at least 600dp in its smaller dimension. */
    public static boolean isTablet() {
        Configuration c = AppContext.get().getResources().getConfiguration();
        return c.smallestScreenWidthDp >= 600;
    }

    /** Not a low-RAM device, with at least 3 GB of RAM and 4 cores. */
    public static boolean isHighEndDevice() {
        ActivityManager am = (ActivityManager) AppContext.get().getSystemService(Context.ACTIVITY_SERVICE);
        return !am.isLowRamDevice() && totalRamBytes() >= 3L * 1024 * 1024 * 1024
                && Runtime.getRuntime().availableProcessors() >= 4;
    }

    /** The Wi-Fi interface's hardware address, or null when the system doesn't give it. */
    public static String getMacAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(ni.getName()) || ni.getHardwareAddress() == null) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : ni.getHardwareAddress()) {
                    sb.append(String.format("%02X:", b));
                }
                return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : null;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
