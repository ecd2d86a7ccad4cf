/*
 * Reports a foundation shade-finder result. A Builder chosen by operation gathers the match count,
 * the skin tone and up to five SKU item GUIDs, one per category. applyCategory routes a category's
 * GUID to the matching setter. send writes everything into the builder's map and then constructs
 * the event, whose init merges that map over createParams().
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry

import android.text.TextUtils
import com.pf.common.utility.Log
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ShadeFinderUtils.ShadeFinderCategory

class YMKShadeFinderMatchedEvent private constructor(builder: Builder) : AnalyticsEvent("YMK_ShadeFinder_Matched", "3") {
    /**
     * Each constant writes its fixed string under the "operation" key, so every sent map carries
     * an operation.
     */
    enum class Operation(private val value: String) {
        MATCHED_SHOW("matched_show"),
        NO_MATCHED_SHOW("no_matched_show");

        fun putInto(params: MutableMap<String, String>) {
            params["operation"] = value
        }
    }

    /**
     * The params map is filled only in send, so setters called after send do not change an event
     * already sent; a second send reuses and overwrites the same map.
     */
    class Builder(private val operation: Operation) {
        val params: MutableMap<String, String> = HashMap()
        private var shadeMatchedNum = 0
        private var skintoneColorCode = ""
        private var coolerItemGuid = ""
        private var lighterItemGuid = ""
        private var recommendedItemGuid = ""
        private var darkerItemGuid = ""
        private var warmerItemGuid = ""
        fun setShadeMatchedNum(shadeMatchedNum: Int): Builder {
            this.shadeMatchedNum = shadeMatchedNum
            return this
        }

        fun setSkintoneColorCode(skintoneColorCode: String): Builder {
            this.skintoneColorCode = skintoneColorCode
            return this
        }

        fun setCoolerItemGuid(coolerItemGuid: String): Builder {
            this.coolerItemGuid = coolerItemGuid
            return this
        }

        fun setLighterItemGuid(lighterItemGuid: String): Builder {
            this.lighterItemGuid = lighterItemGuid
            return this
        }

        fun setRecommendedItemGuid(recommendedItemGuid: String): Builder {
            this.recommendedItemGuid = recommendedItemGuid
            return this
        }

        fun setDarkerItemGuid(darkerItemGuid: String): Builder {
            this.darkerItemGuid = darkerItemGuid
            return this
        }

        fun setWarmerItemGuid(warmerItemGuid: String): Builder {
            this.warmerItemGuid = warmerItemGuid
            return this
        }

        fun send() {
            operation.putInto(params)
            params["feature"] = "foundation"
            // The operation, feature, match count and skin tone code are always written, even if
            // never set; the match count then defaults to "0".
            params["shade_matched_num"] = Integer.toString(shadeMatchedNum)
            params["skintone_color_code"] = skintoneColorCode
            // GUID keys are written only when non-empty, so a result with, say, only a best match
            // sends recommended_item_guid and none of the other four.
            if (!TextUtils.isEmpty(coolerItemGuid)) {
                params["cooler_item_guid"] = coolerItemGuid
            }
            if (!TextUtils.isEmpty(lighterItemGuid)) {
                params["lighter_item_guid"] = lighterItemGuid
            }
            if (!TextUtils.isEmpty(recommendedItemGuid)) {
                params["recommended_item_guid"] = recommendedItemGuid
            }
            if (!TextUtils.isEmpty(darkerItemGuid)) {
                params["darker_item_guid"] = darkerItemGuid
            }
            if (!TextUtils.isEmpty(warmerItemGuid)) {
                params["warmer_item_guid"] = warmerItemGuid
            }
            YMKShadeFinderMatchedEvent(this).send()
        }
    }

    companion object {
        /**
         * Routes one SKU item GUID to the setter for its category. A category outside these five
         * is only logged and leaves the builder unchanged. A second call for the same category
         * replaces the earlier GUID.
         */
        fun applyCategory(builder: Builder, category: ShadeFinderCategory, skuItemGuid: String) {
            when (category) {
                ShadeFinderCategory.COOLER -> builder.setCoolerItemGuid(skuItemGuid)
                ShadeFinderCategory.LIGHTER -> builder.setLighterItemGuid(skuItemGuid)
                ShadeFinderCategory.BEST_MATCH -> builder.setRecommendedItemGuid(skuItemGuid)
                ShadeFinderCategory.DARKER -> builder.setDarkerItemGuid(skuItemGuid)
                ShadeFinderCategory.WARMER -> builder.setWarmerItemGuid(skuItemGuid)
                else -> Log.info("YMKShadeFinderMatchedEvent", "no matched category")
            }
        }
    }

    init {
        val params = createParams()
        params.putAll(builder.params)
        setParams(params)
    }
}
