/*
 * Holds a recommendation body read with Gson into the private fields of this class and its nested
 * classes. Those fields mirror the body's "products", "misc" and "countlyEvent" objects. The
 * getters hide absent parts: lists come back empty, misc and events come back as new empty
 * objects, and the session id comes back as "". Error code, error type and the item's string
 * fields are passed through unchanged and may be null. The status is taken from the base class.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonKeep;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;

/**
 * The products the server recommends for a photo (the AI recommendation), with the looks' misc
 * settings and the event to report; read with Gson.
 */
@JsonKeep
public class ProductResponse extends BaseResponse {
    /**
     * Null when the body has no "products" key; getProducts turns that into an empty list.
     */
    private List<ProductItem> products;
    private ResponseMisc misc;
    private ResponseEvents countlyEvent;
    private String errorCode;
    private String errorType;
    private String sessionId;

    /**
     * Same value as the base class's getResponseStatus, under the name callers of this type use.
     */
    public YMKNetworkAPI.ResponseStatus getStatus() {
        return getResponseStatus();
    }

    public List<ProductItem> getProducts() {
        return products != null ? products : Collections.<ProductItem>emptyList();
    }

    public ResponseMisc getMisc() {
        // When misc is absent, each call builds a new ResponseMisc. Changes made to one returned
        // object are therefore not seen by the next call.
        return misc != null ? misc : new ResponseMisc();
    }

    public ResponseEvents getCountlyEvent() {
        // Like getMisc, this returns a new empty object on each call when the body had no events.
        return countlyEvent != null ? countlyEvent : new ResponseEvents();
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    /**
     * A missing session id reads as "" here, but toString prints the raw field, which shows
     * "null".
     */
    public String getSessionId() {
        return sessionId != null ? sessionId : "";
    }

    @Override
    public String toString() {
        // Prints only the product count, which is 0 when the list is absent, to keep log lines
        // short.
        return "ProductResponse{status=" + getResponseStatus() + ", products=" + getProducts().size()
                + ", errorCode=" + errorCode + ", sessionId=" + sessionId + "}";
    }

    /** A recommended product: the SKU and its item, how it looks and what it costs. */
    @JsonKeep
    public static class ProductItem {
        private String guid;
        private String featureType;
        private String name;
        private String photoUrl;
        private String price;
        private String originalPrice;
        private String description;
        private String salePrice;
        private String skuId;
        private String productUrl;
        private List<String> skuIds;
        private String extra;
        private String imageUrl;
        private String skuName;
        private String skuType;
        private String skuVariantType;
        private List<String> colorCodes;

        /**
         * Lets Gson and callers build an empty item whose fields are then filled in.
         */
        public ProductItem() {
        }

        /**
         * The twelve arguments leave imageUrl, skuName, skuType, skuVariantType and colorCodes
         * null. getColorCodes still returns an empty list for such an item, while the other
         * getters return null.
         */
        public ProductItem(String guid, String featureType, String name, String photoUrl, String price,
                           String originalPrice, String description, String salePrice, String skuId,
                           String productUrl, List<String> skuIds, String extra) {
            this.guid = guid;
            this.featureType = featureType;
            this.name = name;
            this.photoUrl = photoUrl;
            this.price = price;
            this.originalPrice = originalPrice;
            this.description = description;
            this.salePrice = salePrice;
            this.skuId = skuId;
            this.productUrl = productUrl;
            // The list is kept as given, not copied.
            this.skuIds = skuIds;
            this.extra = extra;
        }

        /** The guid of the SKU item (shade). */
        public String getGuid() {
            return guid;
        }

        public String getFeatureType() {
            return featureType;
        }

        public String getName() {
            return name;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        public String getPrice() {
            return price;
        }

        public String getOriginalPrice() {
            return originalPrice;
        }

        public String getDescription() {
            return description;
        }

        public String getSalePrice() {
            return salePrice;
        }

        /** The guid of the SKU. */
        public String getSkuId() {
            return skuId;
        }

        public String getProductUrl() {
            return productUrl;
        }

        public List<String> getSkuIds() {
            // Gives an empty list when the body had no "skuIds" key.
            return skuIds != null ? skuIds : Collections.<String>emptyList();
        }

        public String getExtra() {
            return extra;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getSkuName() {
            return skuName;
        }

        public String getSkuType() {
            return skuType;
        }

        public String getSkuVariantType() {
            return skuVariantType;
        }

        public List<String> getColorCodes() {
            return colorCodes != null ? colorCodes : Collections.<String>emptyList();
        }
    }

    /** The settings that go with the recommendation: the SKU ids and patterns per makeup. */
    @JsonKeep
    public static class ResponseMisc {
        private List<String> lipstickPatterns;
        private List<String> blushIds;
        private List<String> blushFallbackIds;
        private List<String> lipstickIds;
        private List<String> lipstickFallbackIds;
        private List<String> eyeShadowIds;
        private List<String> eyeShadowFallbackIds;

        public ResponseMisc() {
        }

        /**
         * Returns the shared immutable empty list for a missing key. Adding to the result then
         * throws UnsupportedOperationException instead of changing this object.
         */
        private static List<String> orEmpty(List<String> list) {
            return list != null ? list : Collections.<String>emptyList();
        }

        public List<String> getLipstickPatterns() {
            return orEmpty(lipstickPatterns);
        }

        public List<String> getBlushIds() {
            return orEmpty(blushIds);
        }

        public List<String> getBlushFallbackIds() {
            return orEmpty(blushFallbackIds);
        }

        public List<String> getLipstickIds() {
            return orEmpty(lipstickIds);
        }

        public List<String> getLipstickFallbackIds() {
            return orEmpty(lipstickFallbackIds);
        }

        public List<String> getEyeShadowIds() {
            return orEmpty(eyeShadowIds);
        }

        public List<String> getEyeShadowFallbackIds() {
            return orEmpty(eyeShadowFallbackIds);
        }
    }

    /** The events the server asks the app to report. */
    @JsonKeep
    public static class ResponseEvents {
        /**
         * Each event is one map of string keys to string values, in the order the body lists them.
         */
        private List<Map<String, String>> events;

        public List<Map<String, String>> getEvents() {
            return events != null ? events : Collections.<Map<String, String>>emptyList();
        }
    }
}
