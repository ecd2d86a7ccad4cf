/*
 * Builds the makeup-collection request for a set of makeup GUIDs and parses the JSON reply into
 * MakeupCollectionResponse with the shared BaseResponse.GSON. Building waits for the provider's
 * get(), so the version parameters, language, consultation-mode check and country are all read at
 * that moment. In consultation mode the query also carries the current brand id.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import java.util.Collection;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.IdListUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

public final class MakeupCollectionRequests
{

    public static UrlProvider makeupCollectionRequest(final Collection<String> makeupIds)
    {
        return () -> buildMakeupCollectionParams(makeupIds);
    }

    /**
     * The parameter is a raw Collection, so elements of any type reach IdListUtils.join without a
     * compile-time check.
     */
    private static UrlBuilder buildMakeupCollectionParams(Collection makeupIds)
    {
        UrlBuilder builder = new UrlBuilder(YMKNetworkAPI.getMakeupCollectionUrl());
        // Version parameters come from YMKNetworkAPI, keyed by the MAKEUP_COLLECTION type.
        YMKNetworkAPI.addVersionParams(builder, Value.VersionType.MAKEUP_COLLECTION);
        builder.addParameter("lang", Value.getLanguage());

        // brandId is added only while consultation mode is on; outside it the key is absent from
        // the query.
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            builder.addParameter( "brandId", ConsultationModeUnit.getBrandId());
        }

        // The content version here is the fixed text "4.0", not TemplateUtils.VERSION as
        // in the makeup id request.
        builder.addParameter("contentver", "4.0");
        builder.addParameter("type", "MakeupCollection");
        builder.addParameter("guids", IdListUtils.join(makeupIds));
        // Country is added last, under the key "country".
        CommonParams.addCountry(builder, "country");
        return builder;
    }

    public static ResponseConverter<MakeupCollectionResponse> makeupCollectionConverter()
    {
        // As with the store settings, the TypeToken subclass carries the full response type for
        // Gson.
        return new ResponseConverter.GsonConverter<>(BaseResponse.GSON, new TypeToken<MakeupCollectionResponse>()
        {
        });
    }
}
