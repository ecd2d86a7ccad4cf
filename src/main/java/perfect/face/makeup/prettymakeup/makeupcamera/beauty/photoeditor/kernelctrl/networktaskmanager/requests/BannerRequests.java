/*
 * Builds banner fetch requests and decodes their JSON reply into ItemListResponse2 with one shared
 * Gson instance. fetchBanner pairs the lazy URL provider with that converter in a task builder
 * from NetworkApi. Each URL build for the generic launcher banner uses up one value of a
 * process-wide sequence counter. The counter goes back to zero when more than a day has passed
 * since the previous such build. The counter and the last-request time are static state shared by
 * every caller.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pf.common.AppContext;
import com.pf.common.network.RequestTask;
import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.UrlBuilder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemListResponse2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.banner.BannerUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.networkcache.NetworkApi;

public final class BannerRequests {
    public static final Gson gson = new GsonBuilder().create();
    /**
     * This is the next sequence number to send for the launcher banner; it is public, so other
     * code can read or reset it.
     */
    public static AtomicInteger sequenceCounter = new AtomicInteger(0);
    private final static long oneDayMillis = TimeUnit.DAYS.toMillis(1);
    /**
     * Holds the time of the last launcher-banner URL build, in milliseconds. Zero means no such
     * build has happened yet in this process, which skips the reset on the first build.
     */
    private static long lastRequestTime = 0;

    static ResponseConverter<ItemListResponse2> bannerResponse() {
        return new ResponseConverter.GsonConverter<>(gson, new TypeToken<ItemListResponse2>() {
        });
    }

    public static RequestTask.Builder<ItemListResponse2> fetchBanner(BannerUtils.BannerAdUnitType adUnitType) {
        // An empty item id and an empty brand id make buildBannerParams leave out both of those
        // parameters.
        return NetworkApi.newTask(bannerRequest(adUnitType, "", ""), BannerRequests.bannerResponse());
    }

    static UrlProvider bannerRequest(final BannerUtils.BannerAdUnitType adUnitType,
                                     final String adUnitItemID,
                                     final String brandId) {
        // The lambda defers the build, so the sequence number is taken when the task asks for its
        // URL, not when the provider is created.
        return () -> buildBannerParams(adUnitType, adUnitItemID, brandId);
    }

    private static UrlBuilder buildBannerParams(BannerUtils.BannerAdUnitType adUnitType,
                                                String adUnitItemID,
                                                String brandId) {
        final UrlBuilder u = new UrlBuilder(YMKNetworkAPI.bannerUrl());
        YMKNetworkAPI.addCommonParams(u);

        for (String id : adUnitType.getAdUnitIds()) {
            u.addParameter("adUnitIDs", id);
        }

        if (!TextUtils.isEmpty(adUnitItemID)) {
            u.addParameter("adUnitItemID", adUnitItemID);
        }
        if (!TextUtils.isEmpty(brandId)) {
            u.addParameter("brandId", brandId);
        }
        u.addParameter("contentVer", "7.0");
        u.addParameter("appVersion", Value.getAppVersion());

        if (adUnitType == BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER) {
            // Example: a build at time T and another at T plus 25 hours resets the counter, so the
            // second sends sequence 0; a build at T plus 2 hours sends the next number instead.
            if (0 != lastRequestTime && System.currentTimeMillis() - lastRequestTime >= oneDayMillis) {
                // The interval from last request to present >= 1 day, and we want to reset the sequence
                sequenceCounter.set(0);
            }
            // getAndIncrement sends the current value and then advances it, so successive builds
            // send 0, 1, 2 and so on.
            final Integer sequenceNumber = sequenceCounter.getAndIncrement();
            Log.debug("GetBanner", "GENERIC_LAUNCHER_BANNER, sequenceNumber:" + sequenceNumber);
            u.addParameter("sequence", sequenceNumber);
            // This is updated after every launcher build, so the one-day window is measured from
            // the latest request, not from the last reset.
            lastRequestTime = System.currentTimeMillis();
        }

        u.addParameter("umaId", UMAUniqueID.getId(AppContext.get()));
        CommonParams.addCountry(u, "country");
        return u;
    }
}
