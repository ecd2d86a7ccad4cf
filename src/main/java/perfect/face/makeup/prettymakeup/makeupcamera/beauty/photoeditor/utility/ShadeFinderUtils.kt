/*
 * Matches a target skin colour against skin-toner shades and remembers which shade items fall in
 * which category (best match, cooler, lighter, darker, warmer). loadShadeMatches drives the flow
 * on an IO thread: it queries SKUs, flattens each SKU's palettes into ShadeFinderPalette entries,
 * lets the shared Venus engine order them and find neighbours, then stores a per-SKU
 * item-to-category map in skuShadeMaps. The getters then answer lookups from that map, or from
 * itemCategoryMap, which callers fill through addItemCategory. Both maps are plain companion
 * state; clearAll empties them both.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility

import android.text.TextUtils
import com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode
import com.pf.common.AppContext
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.ymk.engine.ShadeNeighborResult
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.SkuBeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.core.VenusModelLoader
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.shadefinder.ShadeFinderPalette
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.debug.shadefinder.ShadeFinderResult
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuFilterSetting
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SupportedMode
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit

class ShadeFinderUtils {
    /**
     * NONE, with string resource 0 and an empty event name, is the placeholder the lookups return
     * when an item has no categories.
     */
    enum class ShadeFinderCategory constructor(val stringRes: Int, val eventName: String) {
        COOLER(R.string.shade_finder_category_cooler, "cooler"),
        LIGHTER(R.string.shade_finder_category_lighter, "lighter"),
        BEST_MATCH(R.string.shade_finder_category_best_match, "recommended"),
        DARKER(R.string.shade_finder_category_darker, "darker"),
        WARMER(R.string.shade_finder_category_warmer, "warmer"),
        NONE(0, "");
    }

    companion object ShadeFinderManager {
        /**
         * Item GUID to categories, filled by addItemCategory; an item can carry several
         * categories, such as DARKER and COOLER.
         */
        private val itemCategoryMap: MutableMap<String, MutableList<ShadeFinderCategory>> = LinkedHashMap()
        /**
         * SKU GUID to that SKU's item-to-category map; loadShadeMatches fills it and clears it on
         * each run.
         */
        private val skuShadeMaps: MutableMap<String, Map<String, List<ShadeFinderCategory>>> = LinkedHashMap()

        /**
         * First write wins: a second map for the same SKU is ignored until the map is cleared by
         * clearAll or a new loadShadeMatches run.
         */
        fun putSkuShadeMap(skuGuid:String, shadeFinderMap:Map<String,List<ShadeFinderCategory>>) {
            if(!skuShadeMaps.containsKey(skuGuid)) {
                skuShadeMaps[skuGuid] = shadeFinderMap
            }
        }

        /**
         * Every miss returns a one-element list of NONE rather than an empty list: unknown SKU,
         * empty SKU map, unknown item, or an empty category list.
         */
        @JvmStatic
        fun getSkuItemCategories(skuGuid: String,skuItemGuid: String): List<ShadeFinderCategory> {
            if(skuShadeMaps.containsKey(skuGuid)){
                val map = skuShadeMaps[skuGuid]
                if(!CollectionUtils.isEmpty(map)){
                    if(map!!.containsKey(skuItemGuid)){
                        val array = map[skuItemGuid]
                        // toList returns a copy, so callers cannot change the stored categories
                        // through the result.
                        return if(CollectionUtils.isEmpty(array)) listOf(ShadeFinderCategory.NONE) else array!!.toList()
                    }else{
                        return listOf(ShadeFinderCategory.NONE)
                    }
                }else{
                    return listOf(ShadeFinderCategory.NONE)
                }
            }else{
                return listOf(ShadeFinderCategory.NONE)
            }
        }



        @JvmStatic
        fun hasShadeData()=!CollectionUtils.isEmpty(skuShadeMaps)
        fun getItemCategoryMap(): MutableMap<String, MutableList<ShadeFinderCategory>> = itemCategoryMap

        /**
         * Duplicates are not filtered, so adding COOLER twice leaves it in the list twice; an
         * empty list already in the map is replaced by a new one.
         */
        fun addItemCategory(skuItemGuid: String, shadeCategory: ShadeFinderCategory) {
            val list = itemCategoryMap[skuItemGuid]
            if (CollectionUtils.isEmpty(list)) {
                itemCategoryMap[skuItemGuid] = mutableListOf(shadeCategory)
            } else {
                list!!.add(shadeCategory)
            }
        }

        /**
         * Same NONE fallback as getSkuItemCategories, but it reads itemCategoryMap, not the
         * per-SKU maps.
         */
        @JvmStatic
        fun getItemCategories(skuItemGuid: String): List<ShadeFinderCategory> {
            if (itemCategoryMap.containsKey(skuItemGuid)) {
                val array = itemCategoryMap[skuItemGuid]
                return if (CollectionUtils.isEmpty(array)) listOf(ShadeFinderCategory.NONE) else array!!.toList()
            } else {
                return listOf(ShadeFinderCategory.NONE)
            }
        }

        /**
         * Returns an empty string for an unknown item or an empty list; otherwise the name of a
         * combined category if one matches, or the name of the first category.
         */
        @JvmStatic
        fun getShadeName(skuItemGuid: String): String {
            if (itemCategoryMap.containsKey(skuItemGuid)) {
                val array = itemCategoryMap[skuItemGuid]
                if (CollectionUtils.isEmpty(array)) {
                    return ""
                }
                val categories = array!!
                // The pairs are tested in this order, so an item tagged DARKER, WARMER and COOLER
                // gets the darker-cooler name, because DARKER plus COOLER is checked first.
                if (categories.containsAll(listOf(ShadeFinderCategory.DARKER,ShadeFinderCategory.COOLER))) {
                    return AppContext.getApplication().getString(R.string.shade_finder_category_darker_cooler)
                } else if (categories.containsAll(listOf(ShadeFinderCategory.DARKER,ShadeFinderCategory.WARMER))) {
                    return AppContext.getApplication().getString(R.string.shade_finder_category_darker_warmer)
                } else if (categories.containsAll(listOf(ShadeFinderCategory.LIGHTER,ShadeFinderCategory.COOLER))) {
                    return AppContext.getApplication().getString(R.string.shade_finder_category_lighter_cooler)
                } else if (categories.containsAll(listOf(ShadeFinderCategory.LIGHTER,ShadeFinderCategory.WARMER))) {
                    return AppContext.getApplication().getString(R.string.shade_finder_category_lighter_warmer)
                } else {
                    // With no matching pair, list order decides: for [LIGHTER, BEST_MATCH] the
                    // name is the plain lighter string.
                    return AppContext.getApplication().getString(categories[0].stringRes)
                }
            } else {
                return ""
            }
        }

        /**
         * Clear all categories of color.
         */
        fun clearItemCategories() {
            itemCategoryMap.clear()
        }

        /**
         * Walks entries in insertion order and returns the key of the first item whose list holds
         * the category, or an empty string if none does.
         */
        fun findSkuItemGuid(shadeCategory: ShadeFinderCategory):String{
            val set = itemCategoryMap.entries
            set.forEach {
                val categories = it.value
                if(categories.contains(shadeCategory)) {
                    return it.key
                }
            }
            return ""
        }
        
           /**
            * A perfect SKU takes the room image for the feature mode; any other SKU takes the data
            * handler's image path for its GUID, with the white-list flag passed along.
            */
           fun getSkuSeriesImagePath(sku: SkuMetadata, mode: SkuBeautyMode.FeatureMode): String {
               Log.b("ShadeFinderUtils", "[getSkuSeriesImagePath] sku: $sku")
               val imagePath: String = if (SkuManager2.isPerfectSku(sku)) {
                   SkuTemplateUtils.getPerfectRoomImage(mode)
               }
               else {
                   SkuManager2.getDataHandler().getImagePath(sku.guid, SkuController.isInWhiteList(sku.guid))
               }
               return imagePath
           }

        /**
         * Besides both category maps, this also resets the consultation camera mode to DEFAULT, so
         * calling it has an effect beyond shade data.
         */
        @JvmStatic
        fun clearAll() {
            itemCategoryMap.clear()
            skuShadeMaps.clear()
            //For consultation
            ConsultationModeUnit.setCameraMode(ConsultationModeUnit.CameraMode.DEFAULT)
        }

        /** This manager; for callers that reach the shade tools through it. */
        val manager: ShadeFinderManager
            get() = this

        /** A shade and its colour distance (delta E) to a target colour. */
        class ShadeDistance(val palette: YMKPrimitiveData.Palette, val shade: ShadeFinderPalette, val distance: Float)

        /** Every colour of the palettes as a shade of its own; the same as flattenPalettes. */
        fun extractShades(palettes: List<YMKPrimitiveData.Palette>): List<ShadeFinderPalette> = flattenPalettes(palettes)

        /**
         * The distance of each shade to the target colour, as the CIE76 delta E between the two
         * colours in Lab space, in the order of the shades.
         */
        fun computeDistances(targetColor: Int, shades: List<ShadeFinderPalette>): List<ShadeDistance> {
            /**
             * The target is converted once and reused for every shade.
             */
            val target = toLab(targetColor)
            return shades.map { shade ->
                val lab = toLab(shade.getColor())
                val dl = lab[0] - target[0]
                val da = lab[1] - target[1]
                val db = lab[2] - target[2]
                // Plain Euclidean distance in Lab: pure white against pure black gives L 100
                // against 0, with a and b near 0, so about 100.
                ShadeDistance(shade.getPalette(), shade, Math.sqrt(dl * dl + da * da + db * db).toFloat())
            }
        }

        /** sRGB (alpha ignored) to CIE Lab with the D65 white point. */
        private fun toLab(color: Int): DoubleArray {
            // Undoes the sRGB gamma. For example, a channel of 10 gives v of about 0.039, which is
            // at or under 0.04045, so it takes the linear branch v / 12.92.
            fun linear(c: Int): Double {
                val v = c / 255.0
                return if (v <= 0.04045) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
            }
            // Only the low 24 bits are read, as red, green and blue bytes, so the alpha byte has
            // no effect.
            val r = linear((color shr 16) and 0xFF)
            val g = linear((color shr 8) and 0xFF)
            val b = linear(color and 0xFF)
            // X and Z are divided by the D65 white point, so pure white gives X, Y and Z all close
            // to 1 and therefore L of about 100, a of about 0 and b of about 0.
            val x = (r * 0.4124 + g * 0.3576 + b * 0.1805) / 0.95047
            val y = r * 0.2126 + g * 0.7152 + b * 0.0722
            val z = (r * 0.0193 + g * 0.1192 + b * 0.9505) / 1.08883
            // The linear part below 0.008856 keeps f finite near zero: black gives f(0) = 16/116,
            // so L = 116 * 16/116 - 16 = 0.
            fun f(t: Double): Double = if (t > 0.008856) Math.cbrt(t) else 7.787 * t + 16.0 / 116.0
            val fx = f(x)
            val fy = f(y)
            val fz = f(z)
            return doubleArrayOf(116.0 * fy - 16.0, 500.0 * (fx - fy), 200.0 * (fy - fz))
        }

        /**
         * Every colour of every palette becomes one entry tagged with PERFECT_SKU; palettes with
         * no colours are skipped and logged.
         */
        fun flattenPalettes(palettes: List<YMKPrimitiveData.Palette>): List<ShadeFinderPalette> {
            Log.b("ShadeFinderUtils","[flattenPalettes] Flatten all palettes. palettes#size()=${palettes.size}")
            val paletteDatas: MutableList<ShadeFinderPalette> = ArrayList()

            for (palette in palettes) {
                val colors = PanelDataCenter.getColors<YMKPrimitiveData.MakeupColor>(palette)
                if (CollectionUtils.isEmpty(colors)) {
                    Log.b("ShadeFinderUtils","[flattenPalettes] Skip palette=\"${palette.getPaletteId()}\" since it has no color.")
                    continue
                }

                // The index restarts at 0 for each palette. For example, palettes of 2 and 3
                // colours give 5 entries with indices 0, 1 and then 0, 1, 2.
                var index = 0
                for (color in colors) {
                    paletteDatas.add(ShadeFinderPalette(SkuManager2.PERFECT_SKU, palette, index++, color.getColor()))
                }
            }

            Log.b("ShadeFinderUtils","[flattenPalettes] All palettes are flattened. palettes#size()=${paletteDatas.size}")
            return paletteDatas
        }
        /**
         * Unlike flattenPalettes, each palette gives at most one entry: the colour comes from the
         * SKU metadata, not from the palette, and the index is always 0.
         */
        fun flattenSkuItems(skuMetadata: SkuMetadata, palettes: List<YMKPrimitiveData.Palette>): List<ShadeFinderPalette> {
            Log.b("ShadeFinderUtils","[flattenSkuItems] Flatten all palettes. palettes#size()=${palettes.size}")
            val paletteDatas: MutableList<ShadeFinderPalette> = ArrayList()

            for (palette in palettes) {
                // Palettes with no colour in the SKU metadata are skipped without a log line.
                val paletteColor = skuMetadata.paletteColors[palette.getPaletteId()] ?: continue
                // The colour is parsed as hex. "FF8040" gives 0xFF8040; an eight-digit value such
                // as "FFFF8040" is over Int.MAX_VALUE, so toIntOrNull gives null and the palette
                // is skipped.
                val color = paletteColor.toIntOrNull(16) ?: continue
                paletteDatas.add(ShadeFinderPalette(skuMetadata, palette, 0, color))
            }

            return paletteDatas
        }
        
         /*Lets Venus assign the match order to each palette data, then sorts the data by that order.*/
         fun sortPaletteDatas(targetColor: Int, paletteDatas: List<ShadeFinderPalette>): List<ShadeFinderPalette> {
             // An empty input returns at once, so the engine is never called with an empty array.
             if (paletteDatas.isEmpty()) {
                 Log.b("ShadeFinderUtils", "[sortPaletteDatas] paletteDatas is empty")
                 return emptyList<ShadeFinderPalette>()
                }
             
             Log.b("ShadeFinderUtils", "[sortPaletteDatas] Collect color array for Venus. paletteDatas#size()=${paletteDatas.size}")
                val colors = paletteDatas.map { it.getColor() }.toIntArray()
             
                Log.b("ShadeFinderUtils", "[sortPaletteDatas] Get matching results.")
             // The array holds the same entry objects as the list, so whatever the engine writes
             // into the entries is visible through paletteDatas when it is sorted next.
             matchPaletteColors(targetColor, colors, paletteDatas.toTypedArray())
             
                Log.b("ShadeFinderUtils", "[sortPaletteDatas] paletteDatas=$paletteDatas")
             
                Log.b("ShadeFinderUtils", "[sortPaletteDatas] Sort data by order.")
             // sortedBy is stable and returns a new list; the caller's list keeps its order.
             val sortedPaletteDatas = paletteDatas.sortedBy { it.getOrder() }
             
                Log.b("ShadeFinderUtils", "[sortPaletteDatas] sortedPaletteDatas=$sortedPaletteDatas")
             
                Log.b("ShadeFinderUtils", "[sortPaletteDatas] Return result.")
             return sortedPaletteDatas
         }
        
         /**
          * The engine instance is shared, so the mode change and the query are done inside one
          * lock on it; other code that locks on the engine cannot switch the mode between the two
          * calls.
          */
         private fun matchPaletteColors(targetColor: Int, colors: IntArray, palettes: Array<ShadeFinderPalette>) {
             val venus = VenusModelLoader.getEngine()
             synchronized(venus) {
                 venus.setShadeFinderMode(ShadeFinderMode.SHADE_FINDER_WITHOUT_CALIBRATION_V4)
                 // A failed match throws; inside loadShadeMatches this ends the whole Single with
                 // an error instead of skipping one SKU.
                 if (!venus.findShadeMatches(targetColor, colors, palettes)) {
                     Log.e("ShadeFinderUtils", "Get shade finder matching result failed.")
                     throw RuntimeException("Can't get shade finder matching result.")
                    }
             }
         }
        
         /*Expects data sorted by match order; the first entry is taken as the best match.*/
         fun getBestMatchAndNeighbors(paletteDatas: List<ShadeFinderPalette>): List<ShadeFinderResult> {
             if (paletteDatas.isEmpty()) {
                 Log.b("ShadeFinderUtils", "[getBestMatchAndNeighbors] skuDatas is empty")
                 return emptyList()
                }
             
             Log.b("ShadeFinderUtils", "[getBestMatchAndNeighbors] Collect color array for Venus. paletteDatas#size()=${paletteDatas.size}")
                val colors = IntArray(paletteDatas.size) { i -> paletteDatas[i].getColor() }
             
                Log.b("ShadeFinderUtils", "[getBestMatchAndNeighbors] Get neighbor shade result.")
             // Index 0 is passed as the best match, which is why the input must already be sorted.
             val neighbor = getNeighborShades(colors, 0)
             
                Log.b("ShadeFinderUtils", "[getBestMatchAndNeighbors] result=$neighbor")
             
                val products = ArrayList<ShadeFinderResult>()
             
            // A neighbour is kept only if the engine found one (index 0 or more) and its delta E
            // is at most 3. For example, 2.5 is kept and 3.2 is dropped. The engine's delta E is
            // also written into that entry.
            if (neighbor.cooler_item_index >= 0 && neighbor.cooler_item_delta_e <= 3) {
                val palette = paletteDatas[neighbor.cooler_item_index]
                palette.setDeltaE (neighbor.cooler_item_delta_e.toFloat ())
                products.add (ShadeFinderResult(palette.getSkuGuid(), palette.getItemGuid(), ShadeFinderCategory.COOLER))
            }
            if (neighbor.lighter_item_index >= 0 && neighbor.lighter_item_delta_e <= 3) {
                val palette = paletteDatas[neighbor.lighter_item_index]
                palette.setDeltaE (neighbor.lighter_item_delta_e.toFloat ())
                products.add (ShadeFinderResult(palette.getSkuGuid(), palette.getItemGuid(), ShadeFinderCategory.LIGHTER))
            }
            // The best match uses the delta E already held by the first entry and the same limit
            // of 3, so the result can hold neighbours even when it has no BEST_MATCH.
            if (paletteDatas[0].getDeltaE () <= 3) {
                products.add (ShadeFinderResult(paletteDatas[0].getSkuGuid(), paletteDatas[0].getItemGuid(), ShadeFinderCategory.BEST_MATCH))
            }
            if (neighbor.darker_item_index >= 0 && neighbor.darker_item_delta_e <= 3) {
                val palette = paletteDatas[neighbor.darker_item_index]
                palette.setDeltaE (neighbor.darker_item_delta_e.toFloat ())
                products.add (ShadeFinderResult(palette.getSkuGuid(), palette.getItemGuid(), ShadeFinderCategory.DARKER))
            }
            if (neighbor.warmer_item_index >= 0 && neighbor.warmer_item_delta_e <= 3) {
                val palette = paletteDatas[neighbor.warmer_item_index]
                palette.setDeltaE (neighbor.warmer_item_delta_e.toFloat ())
                products.add (ShadeFinderResult(palette.getSkuGuid(), palette.getItemGuid(), ShadeFinderCategory.WARMER))
            }

            Log.b("ShadeFinderUtils","[getBestMatchAndNeighbors] Return result. products=$products")
            return products
        }

        /**
         * Same locking on the shared engine as matchPaletteColors; the engine fills result, and a
         * false return throws.
         */
        private fun getNeighborShades(colors: IntArray, bestMatchIndex: Int): ShadeNeighborResult {
            val venus = VenusModelLoader.getEngine()
            val result = ShadeNeighborResult()
            synchronized(venus) {
                if (!venus.findNeighborShades(colors, bestMatchIndex, result)) {
                    Log.e("ShadeFinderUtils","Get shade finder neighbor shade result failed.")
                    throw RuntimeException("Can't get shade finder neighbor shade result.")
                }
            }

            return result
        }

        /**
         * Nothing runs until the Single is subscribed; the query and all matching then run on the
         * IO scheduler. The result is the SKU GUID and item GUID of the first best match, or two
         * empty strings if no SKU has one.
         */
        fun loadShadeMatches(targetColor: Int): Single<Pair<String, String>>{
            return Single.fromCallable {
                // Old SKU maps are dropped first so results from an earlier target colour do not
                // mix in; itemCategoryMap is not cleared here.
                skuShadeMaps.clear()
                SkuController.resetSkuCache()
                SkuManager2.getDataHandler().querySkus(SkuFilterSetting.SkuFilterSettingBuilder().setType(
                    BeautyMode.SKIN_TONER.featureType.toString()).setSkuSupportedMode(
                    SupportedMode.FILTER_MODES).setSubTypes(emptySet()).build())
            }.map { skus ->
                var firstSku = ""
                var firstBestMatchItemGuid = ""
                if (!CollectionUtils.isEmpty(skus)) {
                    var hasData = false
                    skus.forEach {
                        // Perfect SKUs take the skin-toner feature palettes, and other SKUs take
                        // the palette IDs listed under their own GUID; excluded IDs are filtered
                        // out below for both.
                        val paletteIds = if (!SkuManager2.isPerfectSku(it)) {
                            val skuItemIds: List<String> = ArrayList()
                            (skuItemIds as ArrayList).addAll(PanelDataCenter.getPaletteIds(it.guid, emptyList<com.pf.ymk.model.ItemSubType>()))
                            skuItemIds
                        }
                        else {
                            PanelDataCenter.getFeaturePaletteIds(BeautyMode.SKIN_TONER, 1)
                        }
                        val palettes: MutableList<YMKPrimitiveData.Palette> = java.util.ArrayList()
                        for (paletteId in paletteIds) {
                            if (!SkuController.isExcluded(paletteId, SkuManager2.isPerfectSku(it))) {
                                palettes.add(PanelDataCenter.getPalette(paletteId))
                            }
                        }

                        val skuDatas = flattenSkuItems(it,palettes)
                        val sortedPaletteDatas = sortPaletteDatas(targetColor, skuDatas)
                        val map = LinkedHashMap<String, MutableList<ShadeFinderCategory>>()

                        // One item can get several categories, for example BEST_MATCH and COOLER
                        // when the same entry comes back for both, so the categories are collected
                        // into a list for each item.
                        val productInfos = getBestMatchAndNeighbors(sortedPaletteDatas)
                        productInfos.forEach {
                            val array = map[it.getItemGuid()]
                            if (CollectionUtils.isEmpty(array)) {
                                map[it.getItemGuid()] = mutableListOf(it.getCategory())
                            } else {
                                array!!.add(it.getCategory())
                            }
                        }

                        // The SKU GUID is read from the first result; every entry of one SKU is
                        // built from the same SKU metadata.
                        var skuGuid = if(!CollectionUtils.isEmpty(productInfos)) productInfos[0].getSkuGuid() else ""
                        // Only SKUs with a best-match item are stored and prioritized; SKUs that
                        // only have neighbours are left out.
                        if(!TextUtils.isEmpty(skuGuid) && hasBestMatchEntries(map)){
                            //只取得第一個的最佳選色的 skuItemGuid
                            if(!hasData){
                                firstSku = skuGuid
                                firstBestMatchItemGuid = findBestMatchKey(map)
                                hasData = true
                            }
                            putSkuShadeMap(skuGuid,map)
                            SkuController.prioritizeSku(skuGuid)
                        }
                    }
                }
                return@map Pair(firstSku,firstBestMatchItemGuid)
            }.subscribeOn(Schedulers.io())
        }

        /**
         * Returns the first item, in insertion order, whose list holds BEST_MATCH, or an empty
         * string; loadShadeMatches calls it only after hasBestMatchEntries is true.
         */
        private fun findBestMatchKey(map: Map<String, List<ShadeFinderCategory>>): String {
            map.entries.forEach{
                if (it.value.contains(ShadeFinderCategory.BEST_MATCH)){
                    return  it.key
                }
            }
            return ""
        }

        /**
         * True if any item's list holds BEST_MATCH.
         */
        private fun hasBestMatchEntries(map: Map<String, List<ShadeFinderCategory>>): Boolean {
            val result = map.filter {
                entry->
                entry.value.contains(ShadeFinderCategory.BEST_MATCH)
            }

            return !CollectionUtils.isEmpty(result)
        }
    }
}
