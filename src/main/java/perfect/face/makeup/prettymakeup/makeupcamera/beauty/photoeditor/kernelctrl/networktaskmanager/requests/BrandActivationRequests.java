/*
 * Builds the brand activation request and parses its reply into a BrandActivationResponse. The URL
 * is assembled only when the provider's get() runs, and it carries no common parameters. It sends
 * the brand id, the device id, the advertising id after it passes through Encryptor, and the
 * device maker and model taken from Build.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import android.os.Build;

import com.cyberlink.uma.internal.ExceptionWrapper;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.Encryptor;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.BrandActivationResponse;

public final class BrandActivationRequests {
    public static UrlProvider brandActivationRequest(final String brandId, final String deviceId, final String advertisingId) {
        return () -> buildBrandActivationParams(brandId, deviceId, advertisingId);
    }

    private static UrlBuilder buildBrandActivationParams(String brandId, String deviceId, String advertisingId) {
        final UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.brandActivationUrl());

        urlBuilder.addParameter("brandId", brandId);
        urlBuilder.addParameter("deviceId", deviceId);
        urlBuilder.addParameter("advertisingid", Encryptor.encrypt(advertisingId));
        urlBuilder.addParameter("vendorName", Build.MANUFACTURER);
        urlBuilder.addParameter("modelName", Build.MODEL);
        // This is sent as a constant true next to the encrypted advertising id.
        urlBuilder.addParameter("decrypt", true);

        return urlBuilder;
    }

    public static ResponseConverter<BrandActivationResponse> brandActivationResponse() {
        // Any Throwable from parsing is rethrown through ExceptionWrapper.wrap, and requireNonNull
        // guards against a null result from wrap.
        return response -> parseBrandActivationResponse(response);
    }

    private static BrandActivationResponse parseBrandActivationResponse(String response) {
        try {
            return new BrandActivationResponse(response);
        } catch (Throwable e) {
            throw Objects.requireNonNull(ExceptionWrapper.wrap(e));
        }
    }
}
