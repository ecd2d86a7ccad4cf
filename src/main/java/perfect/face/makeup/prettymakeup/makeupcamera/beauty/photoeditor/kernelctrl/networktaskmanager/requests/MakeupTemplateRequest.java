/*
 * Requests the makeup template tree for one brand and category and parses it into a
 * MakeupTreeResponse. The supplier captures brandId, categoryId and the display type. At get()
 * time it adds common parameters, the language, the template and category content versions, the
 * ids, optional edit or live flags and the country. The converter passes the body to the
 * MakeupTreeResponse constructor and rethrows anything it throws.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import java.util.Objects;

import com.cyberlink.uma.internal.ThrowableHelper;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlBuilderSupplier;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.MakeupTreeResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.MakeupItemTreeManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.MoreMakeupActivity;

/**
 * API for Makeup template APIs
 */
final class MakeupTemplateRequest {

    static UrlBuilderSupplier createMakeupTemplateBuilder(final String brandId, final long categoryId,
            final MakeupItemTreeManager.DisplayMakeupType displayType) {
        return new UrlBuilderSupplier() {
            @Override
            public UrlBuilder get() {
                UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getMakeupTreeUrl());
                YMKNetworkAPI.addCommonParams(urlBuilder);
                urlBuilder.addParameter("lang", Value.getLanguage());
                // Both content versions come from constants defined elsewhere, so changing
                // TemplateUtils.VERSION or MoreMakeupActivity.CATEGORY_CONTENT_VERSION changes
                // what this request sends.
                urlBuilder.addParameter("contentVer", String.valueOf(TemplateUtils.VERSION));
                urlBuilder.addParameter("categoryContentVer", String.valueOf(MoreMakeupActivity.CATEGORY_CONTENT_VERSION));
                urlBuilder.addParameter("categoryId", String.valueOf(categoryId));
                urlBuilder.addParameter("brandId", brandId);
                // The flags are sent only for Edit or Live, and then exactly one of them is true.
                // Edit gives editMode=true and liveMode=false, and Live gives the reverse. Any
                // other display type, or null, sends neither.
                if (displayType == MakeupItemTreeManager.DisplayMakeupType.Edit
                        || displayType == MakeupItemTreeManager.DisplayMakeupType.Live) {
                    urlBuilder.addParameter("editMode", String.valueOf(displayType == MakeupItemTreeManager.DisplayMakeupType.Edit));
                    urlBuilder.addParameter("liveMode", String.valueOf(displayType == MakeupItemTreeManager.DisplayMakeupType.Live));
                }
                CommonParams.addCountry(urlBuilder, "country");
                return urlBuilder;
            }
        };
    }

    static ResponseConverter<MakeupTreeResponse> createMakeupTemplateConverter() {
        return new ResponseConverter() {
            @Override
            public MakeupTreeResponse convert(String rawData) {
                return parseResponse(rawData);
            }

            public MakeupTreeResponse parseResponse(String rawData) {
                try {
                    return new MakeupTreeResponse(rawData);
                } catch (Throwable t) {
                    // requireNonNull gives the throw statement a non-null Throwable; should
                    // propagate return null, a NullPointerException is thrown in its place.
                    throw Objects.requireNonNull(ThrowableHelper.propagate(t));
                }
            }
        };
    }

}
