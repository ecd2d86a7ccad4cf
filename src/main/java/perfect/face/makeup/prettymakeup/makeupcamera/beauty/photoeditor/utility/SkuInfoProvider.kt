/*
 * Resolves the display texts of a makeup SKU item for one beauty mode into a SkuInfo: the item,
 * product and brand names plus the feature type. resolveSkuInfo fetches the metadata through
 * SkuManager2's data handler, passing SkuController's white-list ids. It then either blanks every
 * text field or fills them from the metadata and a localized name. Without a localized name, the
 * item name falls back to a per-mode lookup in the palette table, the pattern table or the data
 * handler. SkuInfo.DEFAULT pairs PERFECT_SKU with empty texts.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility

import android.text.TextUtils

import com.pf.ymk.model.BeautyMode

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.palette.PaletteInfoDao
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.pattern.PatternInfoDao
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController

class SkuInfoProvider {

    class SkuInfo(val metadata: SkuMetadata, val itemName: String, val productName: String, val brandName: String, val featureType: String) {
        companion object {
            @JvmField
            val DEFAULT = SkuInfo(SkuManager2.PERFECT_SKU, "", "", "", "")
        }
    }

    companion object SkuInfoResolver {

        @JvmStatic
        fun resolveSkuInfo(beautyMode: BeautyMode, skuItemGuid: String): SkuInfo {
            var itemName: String
            var productName: String
            var brandName: String
            var featureType: String
            val metadata = SkuManager2.getDataHandler().findSkuMetadata(beautyMode.featureType.toString(), skuItemGuid, SkuController.skuWhiteListIds())
            val skuGuid = metadata.guid
            // A "Perfect" guid, or an empty or null guid on either side, yields empty texts, but
            // the metadata that was found is still kept in the result.
            if ("Perfect" == skuGuid || TextUtils.isEmpty(skuGuid) || TextUtils.isEmpty(skuItemGuid)) {
                productName = ""
                featureType = productName
                itemName = featureType
                brandName = itemName
            } else {
                featureType = beautyMode.featureType.toString()
                // This holds the localized item name for this SKU and item; an empty or null
                // result falls back to the per-mode lookup below.
                val localeGuid = SkuManager2.getDataHandler().getLocalizedItemName(skuGuid, skuItemGuid, SkuController.isInWhiteList(skuGuid))
                if (TextUtils.isEmpty(localeGuid)) {
                    itemName = resolveItemGuid(beautyMode, skuGuid, skuItemGuid)
                } else {
                    itemName = localeGuid
                }
                productName = getSkuDisplayName(metadata)
                brandName = metadata.vendor
            }
            return SkuInfo(metadata, itemName, productName, brandName, featureType)
        }

        private fun resolveItemGuid(beautyMode: BeautyMode, productId: String, skuItemGuid: String): String {
            // Color modes show the palette's color number and accessory modes show the pattern's
            // localized name. All other modes, face contour and eye shadow among them, ask the
            // data handler for the item name.
            return when (beautyMode) {
                BeautyMode.BLUSH, BeautyMode.SKIN_TONER, BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES, BeautyMode.EYE_BROW, BeautyMode.LIP_STICK, BeautyMode.HAIR_DYE -> getPaletteColorNumber(skuItemGuid)
                BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT -> getLocalizedFeatureName(skuItemGuid)
                BeautyMode.FACE_CONTOUR, BeautyMode.EYE_SHADOW, BeautyMode.EYE_CONTACT -> SkuManager2.getDataHandler().getItemName(productId, skuItemGuid, SkuController.isInWhiteList(productId))
                else -> SkuManager2.getDataHandler().getItemName(productId, skuItemGuid, SkuController.isInWhiteList(productId))
            }
        }

        private fun getSkuDisplayName(metadata: SkuMetadata): String {
            // The long name is used when present; for example, an empty long name with the name
            // "Matte" gives "Matte".
            var displayName = metadata.longName
            if (TextUtils.isEmpty(displayName)) {
                displayName = metadata.name
            }
            return displayName
        }

        private fun getPaletteColorNumber(skuItemGuid: String): String {
            val paletteInfo = PaletteInfoDao.query(AppContextHolder.getReadableDatabase(), skuItemGuid)
            // A missing palette row gives an empty item name rather than null.
            return if (paletteInfo == null) "" else paletteInfo!!.colorNumber
        }

        private fun getLocalizedFeatureName(skuItemGuid: String): String {
            val patternInfo = PatternInfoDao.query(AppContextHolder.getReadableDatabase(), skuItemGuid)
            // The pattern's raw name is wrapped in LocalizedText and its locale text is returned;
            // a missing row gives an empty string.
            return if (patternInfo != null) PanelDataCenter.LocalizedText(patternInfo!!.getName()).localeText else ""
        }
    }
}
