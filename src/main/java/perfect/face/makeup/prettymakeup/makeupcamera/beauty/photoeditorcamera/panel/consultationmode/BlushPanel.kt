/*
 * Applies AI-recommended blush to the camera when the product selection changes. When selected it
 * uses the recommended ids, otherwise the applied ids. Each id becomes one color, and all colors
 * go out in a single effect request with the adapter's selected pattern and palette id
 * "ai_product". The view cache is cleared when the view is destroyed.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode

import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import java.util.concurrent.ExecutionException

class BlushPanel : AIProductBasePanel() {

    private var mViewCache: HashMap<*, *>? = null

    override fun getBeautyMode(): BeautyMode {
        return BeautyMode.BLUSH
    }

    override fun onProductSelectedChanged(isSelected: Boolean) {
        val products = if (isSelected)
            AIProductBasePanel.getRecommendedIds(beautyMode)
        else
            AIProductBasePanel.getAppliedIds(beautyMode)

        // Nothing is applied when no ids exist for this mode, so the current effect stays as it
        // is.
        if (CollectionUtils.isEmpty(products)) return

        // With no pattern adapter, the position becomes -1 before the download check.
        val pos = patternAdapter?.getSelectedPosition() ?: -1

        val isDownloaded = patternAdapter?.isDownloaded(pos)!!

        if (!isDownloaded) return

        val colors = mutableListOf<YMKPrimitiveData.Color>()

        products.forEach { id ->
            colors.add(AIProductBasePanel.createColor(beautyMode, id))
        }

        patternAdapter?.getSelectedItem()?.pattern?.patternId?.let { patternId ->

            PanelDataCenter.setSelected(
                beautyMode,
                patternId)

            val request = cameraController.applyEffectCtrl
                .getApplyEffectCtrl()
                .newBuilder(beautyMode)
                .setPatternId(patternId)
                .setPaletteId("ai_product")
                .setColors(colors)
                .build()

            try {
                // get() blocks until the effect request completes; an interrupt or an execution
                // failure ends the call with no further action.
                cameraController.applyEffectCtrl.applyEffect(request).get()
            } catch (e: InterruptedException) {

            } catch (e: ExecutionException) {

            }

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
