/*
 * Builds the app-info request URL right away on each call, not through a provider. It holds the
 * endpoint, the common parameters, the app version, a device unique id taken from the application
 * context, and the caller's last-modified timestamp.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.UMAUniqueID;

import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class AppInfoRequests
{
    public static UrlBuilder appInfoRequest(long timestamp)
    {
        UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getAppInfoUrl());
        YMKNetworkAPI.addCommonParams(builder);
        builder.addParameter("appversion", Value.getAppVersion());
        builder.addParameter("umaID", UMAUniqueID.getUniqueId(Globals.getInstance().getApplicationContext()));
        // The timestamp is sent as a plain decimal string, so 1500 becomes "1500".
        builder.addParameter("lastModified", Long.toString(timestamp));

        return builder;
    }
}
