package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.pf.common.gl.GLInfo;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;

/** The GPU texture limits of the device. */
public final class TextureUtility {
    private TextureUtility() {
    }

    /**
     * The largest texture side the GPU takes: the value the launcher stored ("TEXTURE_MAX_SIZE"),
     * else the one GLInfo reads.
     */
    public static int getDeviceTextureSize() {
        // 0 means nothing is stored. Any other stored value wins over what GLInfo reads.
        int cached = PreferenceHelper.getInt("TEXTURE_MAX_SIZE", 0);
        return cached != 0 ? cached : GLInfo.MAX_TEXTURE_SIZE;
    }
}
