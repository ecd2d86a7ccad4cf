/*
 * Decides which launcher features to turn off on devices with little memory. Each check compares
 * the device's total memory with a per-feature bound and disables the feature when the memory is
 * at or below it. Four of the six feature checks also disable their feature for any model on a
 * fixed restricted list.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.google.common.collect.ImmutableSet;
import com.pf.common.android.DeviceUtils;

import java.util.Set;

public final class LowMemoryRestriction {
    private static final Set<DeviceModels.Model> RESTRICTED_DEVICES = ImmutableSet.of(new DeviceModels.Model("samsung", "SM-J250G"));

    public LowMemoryRestriction() {
    }

    public static boolean isRestrictedDevice() {
        return RESTRICTED_DEVICES.contains(DeviceModels.Model.CURRENT);
    }

    /**
     * Unlike the card, horoscope, back-key ad and trending checks, this one ignores the restricted
     * device list and looks at memory alone; isBcPageDisabled does the same.
     */
    public static boolean isBannerDisabled() {
        return LowMemoryRestriction.DisableItem.LAUNCHER_BANNER.isMemoryBelowBound();
    }

    public static boolean isCardsDisabled() {
        return isRestrictedDevice() || LowMemoryRestriction.DisableItem.LAUNCHER_CARDS.isMemoryBelowBound();
    }

    public static boolean isHoroscopeDisabled() {
        return isRestrictedDevice() || LowMemoryRestriction.DisableItem.LAUNCHER_HOROSCOPE.isMemoryBelowBound();
    }

    public static boolean isBackKeyAdDisabled() {
        return isRestrictedDevice() || LowMemoryRestriction.DisableItem.LAUNCHER_BACKKEY_AD.isMemoryBelowBound();
    }

    public static boolean isBcPageDisabled() {
        return LowMemoryRestriction.DisableItem.LAUNCHER_BC_PAGE.isMemoryBelowBound();
    }

    public static boolean isTrendingDisabled() {
        return isRestrictedDevice() || LowMemoryRestriction.DisableItem.LAUNCHER_TRENDING.isMemoryBelowBound();
    }

    /**
     * A device with little memory: on the restricted list, or with total memory at most the
     * common bound of the items below (819200, the units of DeviceUtils.getTotalMemory).
     */
    public static boolean isLowMemory() {
        final Integer memory = DeviceUtils.getTotalMemory();
        return isRestrictedDevice() || (memory != null && memory.longValue() <= 819200L);
    }

    private static enum DisableItem {
        LAUNCHER_BANNER(819200L),
        /**
         * This bound is higher than the others, so cards are turned off on devices with more
         * memory as well. For example, a total of 1000000 disables cards but not the banner.
         */
        LAUNCHER_CARDS(1153433L),
        LAUNCHER_HOROSCOPE(819200L),
        LAUNCHER_BACKKEY_AD(819200L),
        LAUNCHER_BC_PAGE(819200L),
        LAUNCHER_TRENDING(819200L),
        DFP_AD(819200L);

        private final long memoryBound;

        private DisableItem(long memoryBound) {
            this.memoryBound = memoryBound;
        }

        public boolean isMemoryBelowBound() {
            Integer totalMemory = DeviceUtils.getTotalMemory();
            // When the total memory is unknown (null), the feature stays enabled. The bound is
            // inclusive, so a total of exactly 819200 counts as below it.
            return totalMemory == null ? false : (long)totalMemory.intValue() <= this.memoryBound;
        }
    }
}
