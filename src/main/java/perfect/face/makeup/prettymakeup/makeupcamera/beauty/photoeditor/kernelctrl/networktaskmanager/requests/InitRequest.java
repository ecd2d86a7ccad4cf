/*
 * Builds the init call against a caller-chosen base URL and parses the reply into an InitResponse.
 * The request carries device, locale and app details plus two values kept in quick-launch
 * preferences. get() first fills the common and device parameters, then adds status, which
 * compares the URL built so far with the one saved last time and saves the new one. It finally
 * adds the country code if one is stored. Since the status step writes a preference, each get()
 * call changes what the next call reports.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlBuilderSupplier;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.UrlBuilder;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Key;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.InitResponse;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;

/**
 * API for init
 */
final class InitRequest {

    static UrlBuilderSupplier createInitBuilderSupplier(final String baseUrl) {
        return new UrlBuilderSupplier() {
            @Override
            public UrlBuilder get() {
                // The path is joined by plain string concatenation, so a baseUrl ending in a slash
                // yields a double slash.
                UrlBuilder urlBuilder = new UrlBuilder(baseUrl + "/service/V2/init");
                YMKNetworkAPI.addCommonParams(urlBuilder);

                urlBuilder.addParameter("phoneid", Value.getPhoneId());
                urlBuilder.addParameter("timezone", Value.getTimezone());
                urlBuilder.addParameter("sr", Value.getSr(Globals.getContext()));
                urlBuilder.addParameter("lang", Value.getLanguage());
                urlBuilder.addParameter("model", Value.MODEL);
                urlBuilder.addParameter("vendor", Value.VENDOR);
                urlBuilder.addParameter("resolution", Value.getResolution(Globals.getContext()));
                urlBuilder.addParameter("hwid", Value.getHwId(Globals.getContext()));
                urlBuilder.addParameter("appversion", Value.getAppVersion());
                urlBuilder.addParameter("umaId", UMAUniqueID.getId(Globals.getContext()));

                // This order matters: the status comparison sees the URL before status and
                // countryCode are added, so a change in the stored country code alone does not
                // turn SAME into UPDATE.
                addStatusParam(urlBuilder);
                addCountryCodeParam(urlBuilder);

                return urlBuilder;
            }

            // Compares the stored init URL with the current one, then stores the current one
            private void addStatusParam(UrlBuilder urlBuilder) {
                final String statusPrevious = QuickLaunchPreferenceHelper.getInitUrl();
                final String statusNew = urlBuilder.getUrl();
                Key.Init.Parameter.Status status = Key.Init.Parameter.Status.NEW;

                // With nothing stored the status stays NEW. Otherwise an identical URL gives SAME,
                // and any difference, such as a new appversion, gives UPDATE.
                if (!TextUtils.isEmpty(statusPrevious)) {
                    status = statusPrevious.equals(statusNew) ? Key.Init.Parameter.Status.SAME : Key.Init.Parameter.Status.UPDATE;
                }

                // The URL is stored even when unchanged, so NEW is reported only until a URL has
                // been stored once.
                QuickLaunchPreferenceHelper.setInitUrl(statusNew);
                urlBuilder.addParameter("status", status.toString());
            }

            private void addCountryCodeParam(UrlBuilder urlBuilder) {
                String countryCode = QuickLaunchPreferenceHelper.getCountryCode();

                // TextUtils.isEmpty treats null and empty alike, so either leaves the parameter
                // out entirely.
                if (!TextUtils.isEmpty(countryCode)) {
                    urlBuilder.addParameter("countryCode", countryCode);
                }
            }
        };
    }

    static ResponseConverter<InitResponse> createInitConverter() {
        return new ResponseConverter() {
            @Override
            public InitResponse convert(String rawData) {
                return parseResponse(rawData);
            }

            public InitResponse parseResponse(final String rawData) {
                try {
                    return new InitResponse(rawData);
                } catch (Throwable t) {
                    // Any failure while building the InitResponse is rethrown as an unchecked
                    // exception, so convert declares no checked exceptions.
                    throw ExceptionUtils.unchecked(t);
                }
            }
        };
    }

}
