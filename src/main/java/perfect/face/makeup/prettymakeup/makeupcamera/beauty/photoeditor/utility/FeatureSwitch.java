package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.DeviceCapability2;

/**
 * Switches between two ways the camera panels do the same work.
 */
public final class FeatureSwitch {
    private FeatureSwitch() {
    }

    /**
     * How a panel loads the colors of its picked palette when it opens: off the main thread, or at
     * once on it. Devices that are not low-end load in the background, so the panel opens without
     * waiting; a low-end device loads at once and saves the extra thread hop.
     */
    public static final class PanelSwitch {
        private PanelSwitch() {
        }

        public static boolean isOn() {
            // True on every device that is not low-end. A panel then loads its palette colors off
            // the main thread; a low-end device loads them at once on it.
            return !DeviceCapability2.isLowEndDevice();
        }
    }
}
