/*
 * Supplies the brand-settings request and its parser. A UrlProvider builds the query for a string
 * of brand ids in the current language, and a converter turns the reply text into a
 * ConsultationModeListResponse. The two are separate objects that the caller pairs. The URL is
 * built only when get() runs.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.cyberlink.uma.internal.Throwables;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ConsultationModeListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

final class BrandSettingsRequests
{
    static UrlProvider brandSettingsRequest( final String brandIds )
    {
        return new UrlProvider() {
            @Override
            public UrlBuilder get()
            {
                UrlBuilder builder = new UrlBuilder( YMKNetworkAPI.getBrandSettingsUrl() );
                // brandIds is a single string and is added unchanged, with no joining or checks
                // here.
                builder.addParameter( "brandIds", brandIds );
                builder.addParameter( "lang", Value.getLanguage() );

                // Logs the full URL each time get() is called, after both parameters are added, so
                // the log shows the exact query sent.
                ConsultationModeUnit.log( "GetBrandSettings", "get brand setting url=" + builder.buildUrl() );
                return builder;
            }
        };
    }

    static ResponseConverter<ConsultationModeListResponse> brandSettingsConverter()
    {
        return new ResponseConverter<ConsultationModeListResponse>() {
            @Override
            public ConsultationModeListResponse convert( final String result )
            {
                try {
                    return new ConsultationModeListResponse( result );
                } catch ( Throwable e ) {
                    // Any failure in parsing leaves convert by an exception, never by a null
                    // result.
                    throw Throwables.propagate( e );
                }
            }
        };
    }
}
