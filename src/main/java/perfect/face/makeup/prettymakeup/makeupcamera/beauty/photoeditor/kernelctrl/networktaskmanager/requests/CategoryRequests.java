/*
 * Builds the category request for a collection of numeric category ids and parses its reply into
 * MakeupCategoryResponse. The UrlProvider reads the id collection and the language only inside
 * get(), so a later change to either shows up in the next URL built. The converter turns any parse
 * error into a thrown exception.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupCategoryResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.IdListUtils;

import com.cyberlink.uma.internal.Throwables;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

final class CategoryRequests
{
    static UrlProvider categoryRequest( final Collection<Long> categoryIds )
    {
        return new UrlProvider() {
            @Override
            public UrlBuilder get()
            {
                UrlBuilder builder = new UrlBuilder( YMKNetworkAPI.getCategoryUrl() );
                // Language is read on each get() rather than once, so a locale change between
                // calls is picked up.
                String lang = Value.getLanguage();

                // The whole collection goes into the single categoryIds parameter through
                // IdListUtils.join.
                builder.addParameter( "categoryIds", IdListUtils.join( categoryIds ) );
                builder.addParameter( "lang", lang );

                return builder;
            }
        };
    }

    static ResponseConverter<MakeupCategoryResponse> categoryConverter()
    {
        return new ResponseConverter<MakeupCategoryResponse>() {
            @Override
            public MakeupCategoryResponse convert( final String result )
            {
                try {
                    return new MakeupCategoryResponse( result );
                } catch ( Throwable e ) {
                    // Failures of any kind, checked or not, leave convert by an exception rather
                    // than a returned value.
                    throw Throwables.propagate( e );
                }
            }
        };
    }
}
