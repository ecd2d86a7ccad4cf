/*
 * Maps a deep-link mode string to a MakeupMode. "Look" in any letter case gives LOOKS, and every
 * other string is resolved through BeautyMode.valueOfDeepLinkType; mode must not be null.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

public class MakeupModeParser {

    public static MakeupMode parseMakeupMode(String mode) {
        MakeupMode makeupMode;
        if (mode.equalsIgnoreCase("Look")) {
            makeupMode = MakeupMode.LOOKS;
        } else {
            makeupMode = BeautyMode.valueOfDeepLinkType(mode).getMakeupMode();
        }
        return makeupMode;
    }
}
