/*
 * Applies AI-recommended eye shadow to the camera when the product selection changes.
 * onProductSelectedChanged gathers the recommended or applied ids and requires a downloaded
 * selected pattern. It builds one color per id with the mode's intensity, saves the first builder
 * item to PanelDataCenter and then sends a blocking effect request. createPalette turns the color
 * list into a palette by giving each color its own item, indexed by position.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode

import com.pf.common.utility.CollectionUtils
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.makeupcam.camera.EyeShadowLook
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import java.util.concurrent.ExecutionException

class EyeShadowPanel3 : AIProductBasePanel() {

    private var mViewCache: HashMap<*, *>? = null

    override fun getBeautyMode(): BeautyMode {
        return BeautyMode.EYE_SHADOW
    }

    /**
     * Returns early, applying nothing, when no ids exist or the selected pattern is not
     * downloaded; it also does nothing when the selected item has no pattern id.
     */
    override fun onProductSelectedChanged(isSelected: Boolean) {
        val products = if (isSelected)
            AIProductBasePanel.getRecommendedIds(beautyMode)
        else
            AIProductBasePanel.getAppliedIds(beautyMode)

        if (CollectionUtils.isEmpty(products)) return

        val pos = patternAdapter?.getSelectedPosition() ?: -1

        val isDownloaded = patternAdapter?.isDownloaded(pos)!!

        if (!isDownloaded) return


        val colors: MutableList<YMKPrimitiveData.Color> = mutableListOf()

        // Colors follow the order of the ids, so each color's index in createPalette matches its
        // id's position.
        patternAdapter?.getSelectedItem()?.pattern?.patternId?.let { pattern ->
            products.forEach { id ->
                // 颜色表以不带前缀的色号为键
                val nonPrefixColorCode = AIProductBasePanel.toColorSuffix(id)
                // Only in the selected state is a known color reused from colorMap; otherwise a
                // new color is built from the code.
                if (isSelected && colorMap.keys.contains(nonPrefixColorCode)) {
                    val color = colorMap[nonPrefixColorCode]!!
                    color.setIntensity(AIProductBasePanel.getIntensity(beautyMode))
                    colors.add(color)
                } else {
                    val color = AIProductBasePanel.createColor(beautyMode, id)
                    color.setIntensity(AIProductBasePanel.getIntensity(beautyMode))
                    colors.add(color)
                }
            }

            val request = cameraController.applyEffectCtrl
                .getApplyEffectCtrl()
                .newBuilder(beautyMode)
                .setPatternId(pattern)
                .setPaletteId("ai_product")
                .setColors(colors)
                .setPalette(createPalette(pattern, "ai_product", colors))

            // The setting is saved from the builder before build and apply, so it is stored even
            // when the apply call fails.
            PanelDataCenter.saveSetting(beautyMode, request.getItem(0))

            val params = request.build()

            try {
                // get() blocks until the request completes; an interrupt or an execution failure
                // ends the method with no further action.
                cameraController.applyEffectCtrl.applyEffect(params).get()
            } catch (e: InterruptedException) {

            } catch (e: ExecutionException) {

            }
        }

    }

    companion object {
        /**
         * Builds a palette with one EyeShadowColorItem per color, each holding only that color and
         * its list index, so three colors give items with indexes 0, 1 and 2. The palette is
         * resolved through PanelDataCenter from a ColorRequest fixed to eye shadow.
         */
        fun createPalette(
            patternId: String,
            paletteId: String,
            paletteColors: List<YMKPrimitiveData.Color>
        ): YMKPrimitiveData.Palette {
            val colorItems: MutableList<EyeShadowLook.EyeShadowColorItem> = mutableListOf()
            for (index in paletteColors.indices) {
                val colorItem = EyeShadowLook.EyeShadowColorItem(
                    patternId,
                    paletteId,
                    0,
                    index,
                    listOf(
                        paletteColors[index]
                    )
                )
                colorItems.add(colorItem)
            }

            return PanelDataCenter.getPalette(
                ApplyEffectCtrl.ColorRequest.Builder()
                    .setColorItems(colorItems)
                    .setPaletteId(paletteId)
                    .setBeautyMode(BeautyMode.EYE_SHADOW)
                    .build()
            )
        }
    }

    override fun clearViewCache() {
        mViewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
