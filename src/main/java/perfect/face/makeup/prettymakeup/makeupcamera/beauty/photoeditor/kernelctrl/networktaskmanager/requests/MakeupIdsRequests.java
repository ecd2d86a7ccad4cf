/*
 * Builds the makeup-item-list request for numeric makeup ids, with language, content version and
 * country, and parses the reply into MakeupItemListResponse. The provider computes everything in
 * get(), so each call reflects the current ids, language and country. The converter builds the
 * response object from the raw text and turns any failure into a thrown exception.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupItemListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.IdListUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

import com.cyberlink.uma.internal.Throwables;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

final class MakeupIdsRequests
{
    /**
     * The Long ids go through the same IdListUtils.join used for string ids elsewhere, giving one
     * mkIds value.
     */
    static UrlProvider mkIdsRequest( final Collection< Long > mkIds )
    {
        return new UrlProvider() {
            @Override
            public UrlBuilder get()
            {
                UrlBuilder builder = new UrlBuilder( YMKNetworkAPI.getMakeupItemListUrl() );
                builder.addParameter( "mkIds", IdListUtils.join( mkIds ) );
                builder.addParameter( "lang", Value.getLanguage() );
                // The content version comes from TemplateUtils.VERSION and is turned into
                // a string, so it always matches the template code.
                builder.addParameter( "contentVer", String.valueOf( TemplateUtils.VERSION ) );
                // Country is added after contentVer, under the key "country".
                CommonParams.addCountry(builder, "country");
                return builder;
            }
        };
    }

    static ResponseConverter<MakeupItemListResponse> mkIdsConverter()
    {
        return new ResponseConverter<MakeupItemListResponse>() {
            @Override
            public MakeupItemListResponse convert( final String result )
            {
                try {
                    return new MakeupItemListResponse( result );
                } catch ( Throwable e ) {
                    // A parse failure never yields null; convert leaves only by an exception.
                    throw Throwables.propagate( e );
                }
            }
        };
    }

}
