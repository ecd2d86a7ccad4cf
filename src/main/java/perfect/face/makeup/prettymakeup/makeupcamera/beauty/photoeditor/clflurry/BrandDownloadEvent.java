/*
 * Reports a brand download to analytics as a YMK_download_brand event carrying ver=2, the brand
 * id, the feature key and the app country. The constructor is private, so callers build a
 * BrandRequest and call its send, which creates and sends a fresh event on each call.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;

public class BrandDownloadEvent extends AnalyticsEvent {

    public static final class BrandRequest {
        public BrandRequest(YMKFeatures.EventFeature feature, int  brandId) {
            this.feature = feature;
            this.brandId = brandId;
        }

        public void send() {
            new BrandDownloadEvent(this).send();
        }

        private final int brandId;
        private final YMKFeatures.EventFeature feature;

    }

    private BrandDownloadEvent(final BrandRequest request) {
        super("YMK_download_brand");
        final Map<String, String> params = new HashMap<>();
        params.put("ver", "2");
        params.put("brand", String.valueOf(request.brandId));
        params.put("feature", request.feature.getFeatureKey());
        params.put("app_country", CommonParams.getCountry());
        setParams(params);
    }
}
