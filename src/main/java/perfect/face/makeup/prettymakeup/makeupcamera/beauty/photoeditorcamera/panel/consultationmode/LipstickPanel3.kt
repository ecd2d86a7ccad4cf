/*
 * Applies AI-recommended lipstick to the camera when the product selection changes. The pattern
 * comes from resolvePatternId, and a palette is fetched from PanelDataCenter through a color
 * request with that pattern. One color is built per recommended or applied id. The first builder
 * item is saved as the setting before a blocking effect request is sent.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode

import android.text.TextUtils
import com.pf.common.utility.CollectionUtils
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter

class LipstickPanel3 : AIProductBasePanel() {

    private var mViewCache: HashMap<*, *>? = null

    override fun getBeautyMode(): BeautyMode {
        return BeautyMode.LIP_STICK
    }

    override fun onProductSelectedChanged(isSelected: Boolean) {
        val products = if (isSelected)
            AIProductBasePanel.getRecommendedIds(beautyMode)
        else
            AIProductBasePanel.getAppliedIds(beautyMode)

        if (CollectionUtils.isEmpty(products)) return

        // May be an empty string when neither the selected product nor the recommended patterns
        // supply one.
        val patternId = resolvePatternId(isSelected)

        val baseRequest = ApplyEffectCtrl.ColorRequest.Builder()
            .setBeautyMode(beautyMode)
            .setPaletteId("ai_product")
            .setPatternId(patternId)
            .build()

        val colors: MutableList<YMKPrimitiveData.Color> = mutableListOf()


        products.forEach { id ->
            // 颜色表以不带前缀的色号为键
            val nonPrefixColorCode = AIProductBasePanel.toColorSuffix(id)
            val color: YMKPrimitiveData.Color
            // A color reused from colorMap keeps its own intensity; only newly created colors get
            // the mode's intensity.
            if (isSelected && colorMap.keys.contains(nonPrefixColorCode)) {
                color = colorMap[nonPrefixColorCode]!!

            } else {
                color = AIProductBasePanel.createColor(beautyMode, id)
                color.setIntensity(AIProductBasePanel.getIntensity(beautyMode))
            }
            colors.add(color)
        }

        val request = cameraController.applyEffectCtrl
            .getApplyEffectCtrl()
            .newBuilder(beautyMode)
            .setPatternId(patternId)
            .setPaletteId("ai_product")
            .setColors(colors)
            .setPalette(PanelDataCenter.getPalette(baseRequest))

        // Saved before build and apply, so the setting is kept even if applying fails.
        PanelDataCenter.saveSetting(beautyMode, request.getItem(0))

        val params = request.build()

        try {
            cameraController.applyEffectCtrl.applyEffect(params).get()
        } catch (e: java.lang.InterruptedException) {
        } catch (e: java.util.concurrent.ExecutionException) {
        }
    }

    /**
     * When selected and the product adapter has a selected item with a non-empty palette id, the
     * pattern is looked up by that id with blockingGet, which waits on the calling thread.
     * Otherwise the first recommended lipstick pattern is used, or an empty string when there is
     * none.
     */
    fun resolvePatternId(isSelected: Boolean): String {
        if (isSelected) {
            val paletteId = productAdapter?.getSelectedItem()?.paletteId ?: ""
            if (!TextUtils.isEmpty(paletteId)) {
                return PanelDataCenter.getPatternByPaletteId(paletteId).blockingGet().patternId
            }
        }

        val lipIds = AIProductBasePanel.getRecommendProductMisc().getLipstickPatterns()

        return if (!CollectionUtils.isEmpty(lipIds)) lipIds[0] else ""

    }

    /**
     * 重写方法，控制子菜单显示
     * @return 返回 false，不显示子菜单
     */
    override fun isSubMenuVisible(): Boolean {
        return false
    }


    override fun clearViewCache() {
        mViewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
