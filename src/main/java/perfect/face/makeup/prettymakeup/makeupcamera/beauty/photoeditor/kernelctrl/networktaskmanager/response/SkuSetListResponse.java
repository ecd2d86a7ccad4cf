/*
 * Gson model for a sku set list reply. Each element of result is a SkuSetEntry: the guid, type and
 * last-modified time inherited from SkuSet2, an expiry date string and, when sent, a SkuSet
 * payload with name, thumbnail, shopping URL, vendor, items and supported patterns. Callers see
 * the entries as read-only SkuSet2 views, as a list of payloads, or as a mutable copy through
 * convert. The no-argument constructors supply the defaults Gson keeps for omitted keys.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonKeep;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.skuset.SkuSetSupportedPattern;

@JsonKeep
public final class SkuSetListResponse extends BaseResponse {
    
    @JsonKeep
    public static class SkuSet2 {
        @SerializedName("guid")
        public final String skuSetId;
        public final String type;
        public final Long lastModified;

        /** Used by Gson */
        @SuppressWarnings("unused")
        SkuSet2() {
            skuSetId = "";
            type = "";
            lastModified = 0L;
        }
    }
    
    /**
     * Gson replaces this; if "result" is JSON null, getSkuSets will throw.
     * Defaults to an empty list so iteration works when the response has no result array; Gson can
     * still overwrite a final field reflectively.
     */
    private final List<SkuSetEntry> result = Collections.emptyList();

    public List<SkuSet2> getSkuSets() {
        // Returns a read-only view of the entries typed as their SkuSet2 base, without copying the
        // list.
        return Collections.<SkuSet2>unmodifiableList(result);
    }

    public List<SkuSet> getSkuSetPayloads() {
        List<SkuSet> list = new ArrayList<>();

        for (SkuSetEntry entry : result) {
            // An entry without a payload adds null, so the returned list has one element per entry
            // and may hold nulls.
            list.add(entry.payload);
        }

        return list;
    }

    @JsonKeep
    public static final class SkuItemRef {
        @SerializedName(value = "sku_guid")
        public final String skuGuid;

        @SerializedName(value = "item_guid")
        public final String itemGuid;

        SkuItemRef() {
            this.skuGuid = "";
            this.itemGuid = "";
        }

        public SkuItemRef(String skuGuid, String itemGuid) {
            this.skuGuid = skuGuid;
            this.itemGuid = itemGuid;
        }
    }

    @JsonKeep
    public static final class SupportedPattern {
        @SerializedName(value = "pattern_guid")
        public final String patternGuid;

        public final String thumbnail;

        @SerializedName(value = "color_references")
        private final List<SkuSetSupportedPattern.ColorReference> colorReferences;

        @SerializedName(value = "ombre_range")
        public final float ombreRange;

        @SerializedName(value = "ombre_line_offset")
        public final float ombreLineOffset;

        SupportedPattern() {
            this.patternGuid = "";
            this.thumbnail = "";
            this.colorReferences = Collections.emptyList();
            // When the reply omits ombre_range, Gson keeps this 0.4 default; a missing
            // ombre_line_offset stays 0.
            this.ombreRange = 0.4f;
            this.ombreLineOffset = 0.0f;
        }

        public SupportedPattern(String patternGuid,
                                String thumbnail,
                                float ombreRange,
                                float ombreLineOffset,
                                List<SkuSetSupportedPattern.ColorReference> colorReferences) {
            this.patternGuid = patternGuid;
            this.thumbnail = thumbnail;
            this.ombreRange = ombreRange;
            this.ombreLineOffset = ombreLineOffset;
            this.colorReferences = colorReferences;
        }

        /**
         * Returns a read-only view; the list must not be null, which the Gson default ensures and
         * the public constructor leaves to its caller.
         */
        public List<SkuSetSupportedPattern.ColorReference> getColorReferences() {
            return Collections.unmodifiableList(colorReferences);
        }

    }

    @JsonKeep
    public static final class SkuSetEntry extends SkuSet2 {
        public final SkuSet payload;
        public final String expiredDate;

        public SkuSetEntry() {
            this.payload = null;
            this.expiredDate = "";
        }
    }

    /**
     * The entries of a response as a new list, in response order; each entry holds the sku-set
     * id, type and last-modified time, and the payload when the server sent one.
     */
    public static List<SkuSetEntry> convert(SkuSetListResponse response) {
        // The copy lets callers add or remove entries without changing the response.
        return new ArrayList<>(response.result);
    }

    @JsonKeep
    public static final class SkuSet {
        @SerializedName(value = "skuset_id")
        public final String skuSetId;
        public final String type;
        public final String name;
        public final String thumbnail;

        @SerializedName(value = "shopping_url")
        public final String shoppingUrl;
        public final String vendor;

        @SerializedName(value = "customer_id")
        public final String customerId;

        @SerializedName(value = "makeup_version")
        public final int makeupVersion;
        public final long lastModified;
        private final List<SkuItemRef> items;

        @SerializedName(value = "supported_patterns")
        private final List<SupportedPattern> supportedPatterns;

        /**
         * Used by Gson: empty strings, zeros and empty lists stand in for fields the reply omits.
         */
        SkuSet() {
            this.skuSetId = "";
            this.type = "";
            this.name = "";
            this.thumbnail = "";
            this.shoppingUrl = "";
            this.vendor = "";
            this.customerId = "";
            this.makeupVersion = 0;
            this.lastModified = 0L;
            this.items = Collections.emptyList();
            this.supportedPatterns = Collections.emptyList();
        }

        /**
         * Builds a sku set directly; items and supportedPatterns are stored as given, and the
         * getters need them to be non-null.
         */
        public SkuSet(String skuSetId,
                      String type,
                      String name,
                      String thumbnail,
                      String shoppingUrl,
                      String vendor,
                      String customerId,
                      int makeupVersion,
                      long lastModified,
                      List<SkuItemRef> items,
                      List<SupportedPattern> supportedPatterns) {
            this.skuSetId = skuSetId;
            this.type = type;
            this.name = name;
            this.thumbnail = thumbnail;
            this.shoppingUrl = shoppingUrl;
            this.vendor = vendor;
            this.customerId = customerId;
            this.makeupVersion = makeupVersion;
            this.lastModified = lastModified;
            this.items = items;
            this.supportedPatterns = supportedPatterns;
        }

        /**
         * Both getters wrap the stored list read-only on each call, so callers cannot change the
         * set's items or patterns through the result.
         */
        public List<SkuItemRef> getItems() {
            return Collections.unmodifiableList(items);
        }

        public List<SupportedPattern> getSupportedPatterns() {
            return Collections.unmodifiableList(supportedPatterns);
        }

    }
}
