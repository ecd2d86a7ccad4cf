/*
 * Immutable set of SKU query options, built with the nested builder; its fields are
 * package-private and read directly by code in this package. The builder starts from defaults: an
 * empty type, empty sub-type, white-list and mode sets, includeNonDeletedSkus true, and
 * useOnlyWhiteListSkus and includeHidden false. Each setter returns the builder for chaining, and
 * build copies the current values into a new instance.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku;

import com.pf.ymk.model.ItemSubType;

import java.util.Collection;
import java.util.Collections;

public class SkuFilterSetting {
    final  String type;
    final  Collection<ItemSubType> subTypes;
    final  Collection<String> whiteList;
    final  Collection<SupportedMode> skuSupportedMode;
    final  boolean includeNonDeletedSkus;
    final  boolean useOnlyWhiteListSkus;
    final  boolean includeHidden;

    /**
     * Copies field references, not the collections themselves, so a collection passed to a builder
     * setter is shared with the built setting and later changes to it show through.
     */
    private SkuFilterSetting(SkuFilterSettingBuilder builder)
    {
        this.type = builder.type;
        this.subTypes = builder.subTypes;
        this.whiteList = builder.whiteList;
        this.skuSupportedMode = builder.skuSupportedMode;
        this.includeNonDeletedSkus = builder.includeNonDeletedSkus;
        this.useOnlyWhiteListSkus = builder.useOnlyWhiteListSkus;
        this.includeHidden = builder.includeHidden;
    }

    @Override
    public String toString() {
        return "SkuFilterSetting type " + type + " subtypes " + subTypes +
                " whiteList " + whiteList + " skuSupportedMode " + skuSupportedMode +
                " includeNonDeletedSkus " + includeNonDeletedSkus +
                " useOnlyWhiteListSkus " + useOnlyWhiteListSkus;
    }

    /**
     * The builder can be reused: build does not reset it, so each later build carries every value
     * set so far.
     */
    public static final class SkuFilterSettingBuilder
    {
        private boolean useOnlyWhiteListSkus;
        private String type = "";
        private Collection<String> whiteList = Collections.emptySet();
        private Collection<ItemSubType> subTypes = Collections.emptySet();
        private Collection<SupportedMode> skuSupportedMode = Collections.emptySet();
        private boolean includeNonDeletedSkus = true;
        private boolean includeHidden;

        /**
         * A null argument leaves the previous value, initially the default, in place rather than
         * clearing it, and the three collection setters below behave the same way. For example,
         * setType("x").setType(null) keeps "x".
         */
        public SkuFilterSettingBuilder setType(String type) {
            this.type = type != null ? type : this.type;
            return this;
        }

        public SkuFilterSettingBuilder setSubTypes(Collection<ItemSubType> subTypes) {
            this.subTypes = subTypes != null ? subTypes : this.subTypes;
            return this;
        }

        public SkuFilterSettingBuilder setWhiteList(Collection<String> whiteList) {
            this.whiteList = whiteList != null ? whiteList : this.whiteList;
            return this;
        }

        public SkuFilterSettingBuilder setSkuSupportedMode(Collection<SupportedMode> skuSupportedMode) {
            this.skuSupportedMode = skuSupportedMode != null ? skuSupportedMode : this.skuSupportedMode;
            return this;
        }

        public SkuFilterSettingBuilder setIncludeNonDeletedSkus(boolean includeNonDeletedSkus) {
            this.includeNonDeletedSkus = includeNonDeletedSkus;
            return this;
        }

        public SkuFilterSettingBuilder setUseOnlyWhiteListSkus(boolean useOnlyWhiteListSkus) {
            this.useOnlyWhiteListSkus = useOnlyWhiteListSkus;
            return this;
        }

        public SkuFilterSettingBuilder setIncludeHidden(boolean includeHidden) {
            this.includeHidden = includeHidden;
            return this;
        }

        /**
         * Each call returns a new instance that reads the builder's values at that moment.
         */
        public SkuFilterSetting build() {
            return new SkuFilterSetting(this);
        }
    }
}
