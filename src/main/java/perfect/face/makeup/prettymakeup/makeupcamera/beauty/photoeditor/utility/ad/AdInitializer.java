package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ad;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;

import com.pf.common.AppContext;
import com.pfAD.AdConfig;

public class AdInitializer extends AdConfig
{
    public static void initialize()
    {
        // Set when running under a package name other than the main app's
        isExternalPackage = !"perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor".equals(Globals.getInstance().getPackageName());
        // Reads the context after the package check and stores it in the inherited config.
        context = AppContext.get();
    }
}
