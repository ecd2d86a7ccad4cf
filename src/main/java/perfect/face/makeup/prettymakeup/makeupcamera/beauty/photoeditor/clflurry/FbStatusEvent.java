/*
 * Sends an All_FB_Status event with ver=1 and fb set to 1 or 0, depending on whether the
 * com.facebook.katana package is installed. The package check runs once, when the event is
 * constructed, with Globals.getInstance() as the context.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.common.android.PackageUtils;

import java.util.HashMap;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;

public final class FbStatusEvent extends AnalyticsEvent {
    public FbStatusEvent() {
        super("All_FB_Status");
        final Map<String, String> params = new HashMap<>();
        params.put("fb", String.valueOf(PackageUtils.isPackageInstalled(Globals.getInstance(), "com.facebook.katana") ? 1 : 0));
        params.put("ver", "1");
        setParams(params);
    }
}
