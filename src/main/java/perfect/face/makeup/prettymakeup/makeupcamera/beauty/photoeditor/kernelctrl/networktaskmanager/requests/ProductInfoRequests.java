/*
 * Builds the product-settings request and parses its reply into IbonSettingResponse. Every
 * parameter is a fixed string except the language and the country, which are read on each get().
 * Repeated calls therefore differ only by locale.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.Throwables;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.IbonSettingResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

public class ProductInfoRequests
{
    static UrlProvider productInfoRequest()
    {
        return new UrlProvider() {
            @Override
            public UrlBuilder get()
            {
                UrlBuilder builder = new UrlBuilder( YMKNetworkAPI.getIbonSettingUrl() );

                // These four values are sent exactly as written, including the space at the end of
                // the product name.
                builder.addParameter( "product", "Face Makeup " );
                builder.addParameter( "version", "1.0");
                builder.addParameter("versiontype", "for Android");
                builder.addParameter("platform", "Android");
                builder.addParameter("lang", Value.getLanguage());
                CommonParams.addCountry(builder, "country");

                return builder;
            }
        };
    }

    static ResponseConverter<IbonSettingResponse> productInfoConverter()
    {
        return new ResponseConverter<IbonSettingResponse>() {
            @Override
            public IbonSettingResponse convert( final String result )
            {
                try {
                    // The constructor does the parsing. Any Throwable from it is rethrown, so the
                    // caller gets an exception instead of a partial object.
                    return new IbonSettingResponse( result );
                } catch ( Throwable e ) {
                    throw Throwables.propagate( e );
                }
            }
        };
    }
}
