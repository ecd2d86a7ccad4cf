package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.render;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;

/**
 * How the live camera kernel renders, from the camera settings: mirrored preview, the beauty
 * filter and the high frame rate.
 */
public final class RenderSettings {

    final boolean mirror;
    final boolean beauty;
    final boolean highFps;

    private RenderSettings(boolean mirror, boolean beauty, boolean highFps) {
        this.mirror = mirror;
        this.beauty = beauty;
        this.highFps = highFps;
    }

    /** The settings as the user set them now. */
    public static RenderSettings getDefault() {
        // The preferences are read on each call, so a later change shows only in settings built
        // after it. Any nonzero high-fps setting counts as on.
        return new RenderSettings(PreferenceHelper.isMirrorEnabled(), PreferenceHelper.isBeautyEnabled(),
                PreferenceHelper.getHighFpsSetting() != 0);
    }

    @Override
    public String toString() {
        return "mirror=" + mirror + ", beauty=" + beauty + ", highFps=" + highFps;
    }
}
