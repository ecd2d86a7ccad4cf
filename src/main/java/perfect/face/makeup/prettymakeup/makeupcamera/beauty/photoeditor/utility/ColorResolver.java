/*
 * Reads a color resource from the global context, using the two-argument getColor with a null
 * theme on API 23 and newer and the one-argument form below that; getColor just delegates to
 * getColor2.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility;

import android.annotation.TargetApi;
import android.os.Build;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;

public class ColorResolver {
    @TargetApi(23)
    public static int getColor2(int colorId) {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                Globals.getContext().getResources().getColor(colorId, null):
                Globals.getContext().getResources().getColor(colorId);
    }

    public static int getColor(int colorId) {
        return getColor2(colorId);
    }
}
