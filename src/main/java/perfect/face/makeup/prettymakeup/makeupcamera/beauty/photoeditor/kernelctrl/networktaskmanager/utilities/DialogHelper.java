package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities;

import com.pf.common.utility.Log;

/**
 * Hears of the dismissal of the sign-in dialog that PrivacyRedirector shows before it redirects.
 */
public final class DialogHelper {
    private DialogHelper() {
    }

    public static void onDismiss() {
        // This only logs. Dismissing the dialog changes no state here.
        Log.info("DialogHelper", "sign-in dialog dismissed");
    }
}
