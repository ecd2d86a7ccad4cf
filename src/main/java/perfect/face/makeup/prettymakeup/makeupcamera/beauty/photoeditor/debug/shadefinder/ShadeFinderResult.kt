package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.shadefinder

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ShadeFinderUtils

/** A matched shade: the SKU and item it belongs to and how it relates to the best match. */
class ShadeFinderResult(private val skuGuid: String,
                        private val itemGuid: String,
                        private val category: ShadeFinderUtils.ShadeFinderCategory) {

    /**
     * These are plain functions over private vals, so Java callers keep calling getSkuGuid() and
     * the other getters.
     */
    fun getSkuGuid(): String = skuGuid

    fun getItemGuid(): String = itemGuid

    fun getCategory(): ShadeFinderUtils.ShadeFinderCategory = category

    override fun toString(): String = "ShadeFinderResult{sku=$skuGuid, item=$itemGuid, category=$category}"
}
