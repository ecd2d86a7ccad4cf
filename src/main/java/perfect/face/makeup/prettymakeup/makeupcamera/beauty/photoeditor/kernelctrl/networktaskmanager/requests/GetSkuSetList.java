/*
 * Builds the request for SKU sets identified by guids and the Gson converter for its
 * SkuSetListResponse reply. The Mode chosen by the caller decides which parameter set opens the
 * URL: either the shared common parameters or a fixed platform/product/version block. Consultation
 * mode, country and the cross-country filter are then applied the same way for every mode. URL
 * assembly happens in get(), so preferences and test settings are read at send time.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import java.util.Collection;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.SkuSetListResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.IdListUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

public final class GetSkuSetList
{
    /**
     * DEFAULT's empty strings are never sent, because DEFAULT takes the common-parameters branch
     * instead. EXCLUSIVE and PREVIEW differ only in product.
     */
    public enum Mode {
        DEFAULT("", "", "", ""),
        EXCLUSIVE("all", "Exclusive", "1.0", "all"),
        PREVIEW("all", "Preview", "1.0", "all");

        final String platform;
        final String product;
        final String version;
        final String versionType;

        private Mode(String platform, String product, String version, String versionType) {
            this.platform = platform;
            this.product = product;
            this.version = version;
            this.versionType = versionType;
        }
    };

    public static RequestBuilder createSkuSetListRequest(final Collection<String> guids, final boolean crossCountry, final Mode mode)
    {
        return new RequestBuilder() {
            @Override
            public UrlBuilder get() {
                return buildSkuSetListRequest(mode, guids, crossCountry);
            }
        };
    }

    /**
     * For every mode, the content version, type, joined guids and country follow the mode-specific
     * block. For example, crossCountry true adds filterType=crossCountry, and false leaves it out.
     */
    private static UrlBuilder buildSkuSetListRequest(GetSkuSetList.Mode mode, Collection<String> guids, boolean crossCountry)
    {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getSkuSetListUrl());
        switch (mode) {
            case DEFAULT:
                YMKNetworkAPI.addCommonParams(urlBuilder);
                break;
            case EXCLUSIVE:
            case PREVIEW:
                applyModeParams(urlBuilder, mode);
                break;
        }
        // The brand id is sent only while consultation mode is on.
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            urlBuilder.addParam("brandId", ConsultationModeUnit.getBrandId());
        }
        urlBuilder.addParam("contentver", Float.valueOf(2.0F));
        urlBuilder.addParam("type", "SkuSet");
        urlBuilder.addParam("guids", IdListUtils.join(guids));
        CommonParams.addCountry(urlBuilder, "country");
        if (crossCountry) {
            urlBuilder.addParam("filterType", "crossCountry");
        }
        return urlBuilder;
    }

    /**
     * Sends the mode's four values plus the device SDK level and language. forceIPCountry comes
     * from the test configuration and is sent only when non-empty.
     */
    private static void applyModeParams(UrlBuilder urlBuilder, GetSkuSetList.Mode mode)
    {
        urlBuilder.addParam("platform", mode.platform);
        urlBuilder.addParam("product", mode.product);
        urlBuilder.addParam("version", mode.version);
        urlBuilder.addParam("versiontype", mode.versionType);
        urlBuilder.addParam("osversion", String.valueOf(Build.VERSION.SDK_INT));
        String forceIpCountry = TestConfigHelper.getInstance().getForceIpCountry();
        if (!TextUtils.isEmpty(forceIpCountry)) {
            urlBuilder.addParam("forceIPCountry", forceIpCountry);
        }
        urlBuilder.addParam("lang", Value.getLanguage());
    }

    public static ResponseConverter<SkuSetListResponse> skuSetListConverter()
    {
        return new ResponseConverter.GsonConverter<>(BaseResponse.GSON, new TypeToken<SkuSetListResponse>() {});
    }
}
