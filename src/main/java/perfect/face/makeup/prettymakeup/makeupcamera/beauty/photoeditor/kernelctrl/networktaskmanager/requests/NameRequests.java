/*
 * Builds the URL-list request, which looks up entries by name in the current language, and parses
 * its reply into UrlListResponse. The provider is public while the converter is package-private.
 * Outside callers can therefore build the request, but only code in this package can get the
 * parser.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

import com.cyberlink.uma.internal.Throwables;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.UrlListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.IdListUtils;

public final class NameRequests
{
    public static UrlProvider nameRequest( final Collection< String > names )
    {
        return new UrlProvider() {
            @Override
            public UrlBuilder get()
            {
                UrlBuilder builder = new UrlBuilder( YMKNetworkAPI.getUrlListUrl() );
                // The names go into one parameter through IdListUtils.join and are read at get()
                // time.
                builder.addParameter( "names", IdListUtils.join( names ) );
                builder.addParameter( "lang", Value.getLanguage() );
                return builder;
            }
        };
    }

    static ResponseConverter<UrlListResponse> nameConverter()
    {
        return new ResponseConverter<UrlListResponse>() {
            @Override
            public UrlListResponse convert( final String result )
            {
                try {
                    return new UrlListResponse( result );
                } catch ( Throwable e ) {
                    // Any error from the UrlListResponse constructor, checked or unchecked, ends
                    // convert with an exception.
                    throw Throwables.propagate( e );
                }
            }
        };
    }
}
