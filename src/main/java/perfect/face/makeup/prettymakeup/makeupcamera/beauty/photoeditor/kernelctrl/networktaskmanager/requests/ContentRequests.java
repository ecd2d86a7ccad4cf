/*
 * Builds the GUID-list request with the common parameters and the country. It parses the JSON
 * reply into GuidListResponse2 through a Gson instance that this class shares publicly. Neither
 * method takes input, and every call makes a new provider or converter.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.GuidListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

public final class ContentRequests
{
    /**
     * A Gson with default settings, created once when the class loads and reused by every
     * converter from contentConverter.
     */
    public static final Gson gson = new GsonBuilder().create();


    static UrlProvider contentRequest()
    {
        return new UrlProvider() {
            @Override
            public UrlBuilder get()
            {
                UrlBuilder builder = new UrlBuilder( YMKNetworkAPI.getGuidListUrl() );
                YMKNetworkAPI.addCommonParams( builder );
                // The country goes under the key "country", after the common parameters.
                CommonParams.addCountry( builder, "country" );
                return builder;
            }
        };
    }

    static ResponseConverter<GuidListResponse2> contentConverter()
    {
        return new ResponseConverter.GsonConverter<>( gson, new TypeToken<GuidListResponse2>() {
        } );
    }
}
