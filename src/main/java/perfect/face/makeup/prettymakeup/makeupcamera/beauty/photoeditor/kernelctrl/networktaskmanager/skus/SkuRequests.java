/*
 * Builds three SKU queries (by guid, by guid v2, and the SKU tree) and the converters for the
 * by-guid and tree replies. Each create method returns a RequestBuilder whose get() assembles the
 * URL from the captured arguments at send time. Consultation mode, brand id, country and the
 * global ignore-status setting are therefore read then. The by-guid reply is parsed by
 * GetSkusResponse using the params' country; the tree reply is parsed by Gson into
 * SkuTreeResponse.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.skus;

import com.cyberlink.uma.internal.ExceptionUtils;
import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;
import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.IdListUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuRequest.SkuRequestParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

public final class SkuRequests
{
    public static RequestBuilder createSkuByGuidRequest(final SkuRequestParams param)
    {
        return new RequestBuilder() {
            @Override
            public UrlBuilder get() {
                return buildSkuByGuidRequest(param);
            }
        };
    }

    private static UrlBuilder buildSkuByGuidRequest(final SkuRequestParams param)
    {
        // mainBody picks the main-body endpoint and also adds mainBody=1 below. Both endpoints
        // take param.apiType.
        final UrlBuilder urlBuilder = (param.mainBody ? new UrlBuilder(YMKNetworkAPI.getSkuByGuidsMainBodyUrl(param.apiType)) : new UrlBuilder(YMKNetworkAPI.getSkuByGuidsUrl(param.apiType)));
        YMKNetworkAPI.addVersionParams(urlBuilder, param.makeupCollection ? Value.VersionType.MAKEUP_COLLECTION : Value.VersionType.DEFAULT);
        urlBuilder.addParam("lang", param.language);
        urlBuilder.addParam("makeupVer", String.valueOf(TemplateUtils.VERSION));
        // The float 4.0 is sent as the string "4.0".
        urlBuilder.addParam("skuFormatVer", String.valueOf(4.0F));
        urlBuilder.addParam("guids", IdListUtils.join(param.skuIds));
        // Status is ignored when the params ask for it or when SkuManager2.isIgnoreStatusEnabled()
        // returns true.
        urlBuilder.addParam("ignoreStatus", Boolean.valueOf(param.ignoreStatus || SkuManager2.isIgnoreStatusEnabled()));
        if (param.mainBody) {
            urlBuilder.addParam("mainBody", String.valueOf(1));
        }
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            urlBuilder.addParam("brandId", ConsultationModeUnit.getBrandId());
        }
        CommonParams.addCountry(urlBuilder, "country");
        ConsultationModeUnit.log("GetSkus", "get sku by guid url=" + urlBuilder.getUrl());
        return urlBuilder;
    }

    /**
     * requestParams is captured so that parsing uses its country field.
     */
    public static ResponseConverter<GetSkusResponse> skuByGuidConverter(final SkuRequestParams requestParams)
    {
        return new ResponseConverter<GetSkusResponse>() {
            @Override
            public GetSkusResponse convert(String json) {
                return parseSkuByGuidResponse(requestParams, json);
            }
        };
    }

    /**
     * Any failure, including JSONException or IOException, is rethrown as a runtime exception.
     */
    private static GetSkusResponse parseSkuByGuidResponse (SkuRequestParams requestParams, String json)
    {
        try {
            return new GetSkusResponse(json, requestParams.country);
        }
        catch (Throwable e) {
            throw Objects.requireNonNull(ExceptionUtils.toRuntimeException(e));
        }
    }

    public static RequestBuilder createSkuTreeRequest(final String skuType, final SkuRequestParams requestParams)
    {
        return new RequestBuilder() {
            @Override
            public UrlBuilder get() {
                return buildSkuTreeRequest(requestParams, skuType);
            }
        };
    }

    /**
     * Unlike the by-guid query, brandId is always taken from requestParams, and the secret ids are
     * joined into a single parameter.
     */
    private static UrlBuilder buildSkuTreeRequest(SkuRequestParams requestParams, String skuType)
    {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getSkuTreeUrl());
        YMKNetworkAPI.addCommonParams(urlBuilder);
        urlBuilder.addParam("lang", requestParams.language);
        urlBuilder.addParam("type", skuType);
        urlBuilder.addParam("makeupVer", String.valueOf(TemplateUtils.VERSION));
        urlBuilder.addParam("secretIds", IdListUtils.join(requestParams.secretIds));
        urlBuilder.addParam("skuFormatVer", String.valueOf(4.0F));
        urlBuilder.addParam("brandId", requestParams.brandId);
        CommonParams.addCountry(urlBuilder, "country");
        ConsultationModeUnit.log("GetSkus", "get sku tree url=" + urlBuilder.getUrl());
        return urlBuilder;
    }

    public static ResponseConverter<SkuTreeResponse> convert()
    {
        return new ResponseConverter.GsonConverter<>(BaseResponse.GSON, new TypeToken<SkuTreeResponse>() {});
    }

    public static RequestBuilder createSkuByGuidV2Request(final Collection<String> guids, final SkuRequestParams requestParams)
    {
        // The limit is checked when the builder is created, not at get(): 31 guids throw
        // IllegalArgumentException at once, and exactly 30 pass. guids must be non-null.
        if (guids.size() > 30) {
            throw new IllegalArgumentException("getSkuByGuidsV2 api only support 30 skus in one query");
        } else {
            return new RequestBuilder() {
                @Override
                public UrlBuilder get() {
                    return buildSkuByGuidV2Request(requestParams, guids);
                }
            };
        }
    }

    /**
     * Uses the common parameters and the guids passed in, not param.skuIds, and sends no brand id,
     * ignoreStatus or mainBody.
     */
    private static UrlBuilder buildSkuByGuidV2Request(SkuRequestParams requestParams, Collection<String> guids)
    {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getSkuByGuidsV2Url());
        YMKNetworkAPI.addCommonParams(urlBuilder);
        urlBuilder.addParam("lang", requestParams.language);
        urlBuilder.addParam("makeupVer", String.valueOf(TemplateUtils.VERSION));
        urlBuilder.addParam("skuFormatVer", String.valueOf(4.0F));
        urlBuilder.addParam("guids", IdListUtils.join(guids));
        CommonParams.addCountry(urlBuilder, "country");
        ConsultationModeUnit.log("GetSkus", "get sku by guid v2 url=" + urlBuilder.getUrl());
        return urlBuilder;
    }
}
