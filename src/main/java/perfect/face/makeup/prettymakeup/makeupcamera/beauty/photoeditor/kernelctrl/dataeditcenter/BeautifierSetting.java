package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter;

import com.cyberlink.youcammakeup.jniproxy.MakeupSetter;

/**
 * What one beautifier run applies: the engine's makeup parameters and the layers drawn over the
 * result.
 */
public class BeautifierSetting {

    /**
     * Both fields are final, but the objects they hold are not. Changing one changes every setting
     * that shares it.
     */
    public final MakeupSetter venusSetter;
    public final AccessorySetting accessorySetting;

    public BeautifierSetting(MakeupSetter venusSetter, AccessorySetting accessorySetting) {
        this.venusSetter = venusSetter;
        this.accessorySetting = accessorySetting;
    }

    /** A copy whose engine parameters can change without touching the source's; the layers are shared. */
    public BeautifierSetting(BeautifierSetting other) {
        this(new MakeupSetter(other.venusSetter), other.accessorySetting);
    }
}
