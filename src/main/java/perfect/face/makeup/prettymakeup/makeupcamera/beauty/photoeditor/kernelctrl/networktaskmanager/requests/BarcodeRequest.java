/*
 * Builds the barcode lookup request and the Gson converter for its BarcodeListResponse reply.
 * createBarcodeRequest captures the barcode ids and customer id and defers building to get(), so
 * the language is read when the request is sent.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.IdListUtils;
import java.util.Collection;

import com.google.gson.reflect.TypeToken;
import com.pf.common.network.RequestBuilder;
import com.pf.common.network.ResponseConverter;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BaseResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BarcodeListResponse;

public final class BarcodeRequest
{
    public static RequestBuilder createBarcodeRequest(final Collection<String> guids, final String customerId)
    {
        return new RequestBuilder() {
            @Override
            public UrlBuilder get() {
                return buildBarcodeRequest(guids, customerId);
            }
        };
    }

    /**
     * All ids are joined into a single barcodes parameter by IdListUtils.join. platform, product,
     * version and versiontype are fixed values. customerid is added without any emptiness check.
     */
    private static UrlBuilder buildBarcodeRequest(Collection guids, String customerId)
    {
        UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.getBarcodeUrl());
        urlBuilder.addParam("barcodes", IdListUtils.join(guids));
        urlBuilder.addParam("lang", Value.getLanguage());
        urlBuilder.addParam("platform", "all");
        urlBuilder.addParam("product", "Barcode");
        urlBuilder.addParam("version", "1.0");
        urlBuilder.addParam("versiontype", "all");
        urlBuilder.addParam("customerid", customerId);
        return urlBuilder;
    }

    public static ResponseConverter<BarcodeListResponse> barcodeConverter()
    {
        // The reply is parsed by the shared BaseResponse.GSON, and the TypeToken keeps the target
        // type at run time.
        return new ResponseConverter.GsonConverter<>(BaseResponse.GSON, new TypeToken<BarcodeListResponse>() {});
    }
}
