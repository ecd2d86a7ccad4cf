/*
 * Builds the brand info submission from an immutable parameter object and returns the reply as a
 * raw string. Callers create a BrandInfoBuilder with the three required values, set the optional
 * ones, and call build to get a BrandInfoParams. brandInfoRequest reads that object when the
 * provider's get() runs. The required fields always go into the URL. Optional strings are sent
 * only when non-empty, and the sku array only when it is non-null and has at least one element.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests;

import android.text.TextUtils;

import com.pf.common.network.ResponseConverter;
import com.pf.common.network.UrlProvider;
import com.pf.common.utility.UrlBuilder;

import java.util.Objects;

import org.json.JSONArray;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

public final class BrandInfoRequests {
    static UrlProvider brandInfoRequest(final BrandInfoParams params) {
        return new UrlProvider() {
            @Override
            public UrlBuilder get() {
                final UrlBuilder urlBuilder = new UrlBuilder(YMKNetworkAPI.brandInfoUrl());
                YMKNetworkAPI.addCommonParams(urlBuilder);

                // brandId, email and photoURL are sent every time; the builder's constructor has
                // already rejected null for each of them.
                urlBuilder.addParameter("brandId", params.brandId);
                urlBuilder.addParameter("email", params.email);
                urlBuilder.addParameter("photoURL", params.photoUrl);

                if (!TextUtils.isEmpty(params.userName)) {
                    urlBuilder.addParameter("userName", params.userName);
                }
                // receiveFlag is a primitive that stays false if setReceiveFlag was never called,
                // so it is always sent.
                urlBuilder.addParameter("receiveFlag", params.receiveFlag);

                if (!TextUtils.isEmpty(params.type)) {
                    urlBuilder.addParameter("type", params.type);
                }

                // A null array and an empty array both leave "skus" out.
                if (params.skus != null && params.skus.length() > 0) {
                    urlBuilder.addParameter("skus", params.skus);
                }

                if (!TextUtils.isEmpty(params.smtpServer)) {
                    urlBuilder.addParameter("smtpServer", params.smtpServer);
                }
                return urlBuilder;
            }
        };
    }

    static ResponseConverter<String> stringConverter() {
        return new ResponseConverter.StringConverter();
    }

    public static final class BrandInfoBuilder {
        private final String email;
        private final String brandId;
        private final String photoUrl;
        private boolean receiveFlag;
        private String userName;
        private String type;
        private JSONArray skus;
        private String smtpServer;

        public BrandInfoBuilder setReceiveFlag(boolean receiveFlag) {
            this.receiveFlag = receiveFlag;
            return this;
        }

        public BrandInfoBuilder setSkus(JSONArray skus) {
            this.skus = skus;
            return this;
        }

        public BrandInfoBuilder setSmtpServer(String smtpServer) {
            this.smtpServer = smtpServer;
            return this;
        }

        public BrandInfoParams build() {
            return new BrandInfoParams(this);
        }

        /**
         * Each required argument is checked for null here, so build never returns params that lack
         * these three.
         */
        public BrandInfoBuilder(String email, String brandId, String photoUrl) {
            this.email = Objects.requireNonNull(email);
            this.brandId = Objects.requireNonNull(brandId);
            this.photoUrl = Objects.requireNonNull(photoUrl);
        }


    }

    /**
     * Holds an immutable snapshot copied from the builder. Later setter calls on the builder do
     * not change an instance already built, but the JSONArray is shared by reference, not copied.
     */
    public static final class BrandInfoParams {
        public final boolean receiveFlag;
        public final String email;
        public final String brandId;
        public final String photoUrl;
        public final String userName;
        public final String type;
        /**
         * This field is package-private, unlike the others, so only code in this package can read
         * it.
         */
        final JSONArray skus;
        public final String smtpServer;

        private BrandInfoParams(BrandInfoBuilder b) {
            email = b.email;
            brandId = b.brandId;
            photoUrl = b.photoUrl;
            userName = b.userName;
            type = b.type;
            receiveFlag = b.receiveFlag;
            skus = b.skus;
            smtpServer = b.smtpServer;
        }
    }
}
