/*
 * Builds the consultation-mode panel that lists AI-recommended makeup products for one beauty
 * mode, plus a pattern sub menu and a "perfect color" reset button. On activity creation, a color
 * map is built on the background scheduler. The main thread then builds the product adapter, the
 * product info unit and the selection listeners. Pattern items are built on the background
 * scheduler next, and the main thread wires the sub menu and its show/hide animation. The
 * companion functions read the shared recommendation response and push colors, pattern ids and
 * effect colors into MakeupCameraManager, committing each mode in turn.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.google.common.collect.Collections2
import com.google.common.collect.Lists
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.makeupcam.camera.MakeupCameraManager
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import java.util.ArrayList
import java.util.HashMap
import java.util.Objects
import java.util.concurrent.Callable
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.SkuTemplateUtils
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.MultiProductItemInfoUnit
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ProductResponse
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.LiveCameraListener
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel

/**
 * Base panel whose getBeautyMode returns UNDEFINED; subclasses override it, getFilteredProducts
 * and the visibility hooks to specialise the panel for one mode.
 */
open class AIProductBasePanel : LiveMakeupPanel() {

    /**
     * Set only in onCreateView; every findViewById in onActivityCreated reads it, so it must be
     * inflated first.
     */
    protected var baseView: View? = null
        private set
    private var productMenuRecyclerView: RecyclerView? = null
    private var subMenuRecyclerView: RecyclerView? = null
    private var patternButton: View? = null
    protected var patternAdapter: AIPatternAdapter? = null
    protected var productAdapter: AIProductAdapter? = null
    /**
     * Palette ids the user has applied, taken from the recommendation response in
     * onActivityCreated; the product and perfect-color handlers add to it and remove from it.
     */
    protected lateinit var appliedProducts: MutableList<String>
    /**
     * Keyed by the lowercased last six characters of a color code (see toColorSuffix), assigned
     * once loadColorMap emits.
     */
    protected lateinit var colorMap: HashMap<String, YMKPrimitiveData.Color>
    private var perfectColorView: View? = null
    private var perfectColorThumbnail: ImageView? = null
    private var animBarrierView: View? = null
    /**
     * Created only after the color map has loaded, so any handler that runs earlier must check
     * isInitialized before using it.
     */
    private lateinit var multiProductItemInfo: MultiProductItemInfoUnit

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        baseView = layoutInflater.inflate(R.layout.panel_ai_product_base, viewGroup, false)
        return baseView
    }

    /**
     * Wires the perfect-color button synchronously, then starts a chain of Single steps that
     * alternates threads: background color loading, main-thread product setup, background pattern
     * building, main-thread sub menu setup. A failure at any step reaches ErrorLogger only.
     */
    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        perfectColorView = baseView?.findViewById(R.id.perfectColorView)
        perfectColorThumbnail = baseView?.findViewById(R.id.perfectColorThumbnail)
        perfectColorThumbnail?.let {
            Glide.with(this).load(getPhotoDownloadUrl()).into(it)
        }
        perfectColorView?.setOnClickListener {
            // A click that arrives before the async chain has set colorMap and
            // multiProductItemInfo is ignored, because both are lateinit.
            if (!this::colorMap.isInitialized || !this::multiProductItemInfo.isInitialized) {
                return@setOnClickListener
            }
            // In the base UNDEFINED mode, the reset reapplies the fallback ids for all recommended
            // modes and forgets every applied product. A mode panel instead drops only the palette
            // ids of its currently selected items.
            if (getBeautyMode() == BeautyMode.UNDEFINED) {
                applyEffects(false)
                appliedProducts.clear()
            } else {
                onProductSelectedChanged(false)
                // Example: if positions 0 and 2 are selected, the palette ids of items 0 and 2 are
                // removed; a null adapter gives no positions and removes nothing.
                val selectedPositions: Collection<Int> = productAdapter?.getSelectedPositions() ?: emptyList()
                for (position in selectedPositions) {
                    val item = productAdapter?.getItem(position)
                    appliedProducts.remove(item?.paletteId ?: "")
                }
            }
            productAdapter?.refreshSelection()
            setPatternButtonSelected(true)
            multiProductItemInfo.hide()
        }
        // Must be assigned before the async chain runs, because syncAppliedProductsState and the
        // product trigger both read it.
        appliedProducts = ConsultationModeUnit.AiRecommendHelper.getPerfectColorModeResponse().appliedIds
        // The perfect-color view shows as selected only while no product is applied.
        setPatternButtonSelected(CollectionUtils.isEmpty(appliedProducts))
        productMenuRecyclerView = baseView?.findViewById(R.id.productMenuRecyclerView)
        addDisposable(loadColorMap()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap<Boolean> { map ->
                    colorMap = map
                    // Runs on the main thread because of the observeOn above, since it creates the
                    // adapter and attaches it to the RecyclerView.
                    val filteredProducts = getFilteredProducts()
                    productAdapter = AIProductAdapter(Objects.requireNonNull<FragmentActivity>(activity), filteredProducts, colorMap)
                    productMenuRecyclerView!!.setAdapter(productAdapter)
                    // Receives the palette ids of the same filtered list the adapter shows, so
                    // both refer to the same products.
                    multiProductItemInfo = MultiProductItemInfoUnit(Objects.requireNonNull<FragmentActivity>(activity), getBeautyMode(), baseView, getProductIds(filteredProducts), false)
                    setupProductSelection()
                    // Runs after setupProductSelection, so the initial selection is restored from
                    // appliedProducts once the listener exists.
                    syncAppliedProductsState()
                    Single.just(true)
                }
                .observeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .flatMap<List<AIPatternAdapter.AIPatternItem>> {
                    // getPatterns may block in PanelDataCenter lookups, so this step is moved onto
                    // the background scheduler.
                    buildPatternObservable()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<AIPatternAdapter.AIPatternItem>> { list ->
                    subMenuRecyclerView = baseView?.findViewById(R.id.subMenuRecyclerView)
                    subMenuRecyclerView?.setItemAnimator(null)
                    // Panels without a pattern sub menu keep the list hidden.
                    if (!isSubMenuVisible()) {
                        subMenuRecyclerView?.visibility = View.GONE
                    }
                    patternAdapter = AIPatternAdapter(activity!!, list)
                    subMenuRecyclerView!!.setAdapter(patternAdapter)
                    patternButton = baseView?.findViewById(R.id.liveCamShowPatternButton)
                    setupPatternSelection()
                    // Restores the pattern the camera manager already holds for this mode; an
                    // empty id, or an id not in the list, selects position 0.
                    val patternId = MakeupCameraManager.getInstance().getPatternId(getBeautyMode())
                    val adapter = patternAdapter
                    if (adapter != null) {
                        val position = if (TextUtils.isEmpty(patternId)) 0 else findPatternPosition(patternId)
                        adapter.selectPosition(position)
                    }
                    animBarrierView = baseView?.findViewById(R.id.showAnimBarrierView)
                    // The button toggles the sub menu. While expanded and activated it hides the
                    // menu; in every other state it shows the menu.
                    patternButton!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            val isExpanded = subMenuRecyclerView?.visibility == View.VISIBLE
                            // isExpanded is read before the animation starts, so both listener
                            // callbacks use the state from before the click.
                            val animator: Animator = if (view.isActivated && isExpanded) {
                                PatternPanelAnimator.createHideAnimator(subMenuRecyclerView, patternButton, null)
                            } else {
                                PatternPanelAnimator.createShowAnimator(subMenuRecyclerView, patternButton, null)
                            }
                            animator.addListener(object : AnimatorListenerAdapter() {
                                // The barrier view is shown and the button disabled for the length
                                // of the animation, so a second tap cannot start a competing
                                // animation.
                                override fun onAnimationStart(animator: Animator) {
                                    showAnimBarrierView()
                                    setPanelExpanding(!isExpanded)
                                    view.isEnabled = false
                                }

                                override fun onAnimationEnd(animator: Animator) {
                                    setPanelExpanded(!isExpanded)
                                    hideAnimBarrierView()
                                    view.isEnabled = true
                                }
                            })
                            animator.start()
                            // The activated flag flips right away, not at animation end, so the
                            // next click already sees the new state.
                            view.isActivated = !view.isActivated
                        }
                    })
                    // isBarrierVisible decides whether the pattern toggle button is shown at all.
                    patternButton!!.visibility = if (!isBarrierVisible()) View.GONE else View.VISIBLE
                }, ErrorLogger))
    }

    /**
     * Linear search of the adapter; a missing id falls back to position 0, the same position used
     * for an empty id.
     */
    private fun findPatternPosition(patternId: String): Int {
        for (i in 0 until patternAdapter!!.itemCount) {
            val item = patternAdapter?.getItem(i)
            val patternGuid = item?.pattern?.patternId ?: ""
            if (patternGuid == patternId) return i
        }
        return 0
    }

    private fun getProductIds(filteredProducts: List<AIProductAdapter.ProductItem>): List<String> {
        val tempList = ArrayList<String>()
        for (item in filteredProducts) {
            tempList.add(item.paletteId)
        }
        return tempList
    }

    /**
     * Maps each pattern id from getPatterns to an adapter item by looking it up in
     * PanelDataCenter, keeping the order and any duplicates.
     */
    private fun buildPatternObservable(): Single<List<AIPatternAdapter.AIPatternItem>> {
        return getPatterns(getBeautyMode()).flatMap<List<AIPatternAdapter.AIPatternItem>> { patternIds ->
            val items = ArrayList<AIPatternAdapter.AIPatternItem>()
            for (patternId in patternIds) {
                val pattern = PanelDataCenter.getPattern(patternId)
                items.add(AIPatternAdapter.AIPatternItem(pattern))
            }
            Single.just(items)
        }
    }

    /**
     * Any tap on a product first adds the palette id of every listed item to appliedProducts,
     * skipping empty ids and ones already there. It selects all items only when nothing was
     * selected before; a tap while items are selected leaves the selection as it is.
     */
    open fun setupProductSelection() {
        productAdapter?.setTriggerListener(object : BaseRecyclerAdapter.TriggerListener {
            override fun onTrigger(baseViewHolder: BaseRecyclerAdapter.BaseViewHolder): Boolean {
                // Collects every index from 0 to itemCount-1, so the select-all step below covers
                // the whole list.
                val positions: MutableList<Int> = ArrayList<Int>()
                for (i in 0 until productAdapter!!.itemCount) {
                    positions.add(Integer.valueOf(i))
                    val item = productAdapter?.getItem(i)
                    val guid = item?.paletteId ?: ""
                    if (!TextUtils.isEmpty(guid) && !appliedProducts.contains(guid)) {
                        appliedProducts.add(guid)
                    }
                }
                if (CollectionUtils.isEmpty(productAdapter!!.getSelectedPositions())) {
                    productAdapter!!.selectPositions(positions)
                    // Subclasses react to the selection change through this hook; the
                    // perfect-color view is then deselected and the product info shown.
                    onProductSelectedChanged(true)
                    setPatternButtonSelected(false)
                    multiProductItemInfo.show()
                }
                return true
            }
        })
    }

    /**
     * Hook for subclasses; the base panel does nothing when the selection turns on or off.
     */
    open fun onProductSelectedChanged(value: Boolean) {
    }

    /**
     * For each filtered product, loads the colors of its product panel and keeps those whose
     * six-character suffix appears among the product's own color codes. Later products overwrite
     * earlier ones that share a suffix. Runs on the background scheduler through subscribeOn.
     */
    private fun loadColorMap(): Single<HashMap<String, YMKPrimitiveData.Color>> {
        return Single.fromCallable(Callable {
            val tempMap = HashMap<String, YMKPrimitiveData.Color>()
            for (item in getFilteredProducts()) {
                val colors = PanelDataCenter.getColors(PanelDataCenter.getProductPanelId(item.paletteId))
                if (colors != null) {
                    for (color in colors) {
                        // Both sides are lowercased before comparison, so "FFAA00" and "ffaa00"
                        // match.
                        val colorSuffix = toColorSuffix(color.colorCode)
                        if (getColorSuffixes(item).contains(colorSuffix.lowercase())) {
                            // Eye shadow intensity comes from the panel's mode. Lipstick intensity
                            // comes from the first lipstick pattern's stored intensities for that
                            // palette, falling back to getIntensity. Other modes keep the color's
                            // own intensity.
                            when (item.beautyMode) {
                                BeautyMode.EYE_SHADOW -> {
                                    color.setIntensity(getIntensity(getBeautyMode()))
                                }
                                BeautyMode.LIP_STICK -> {
                                    // Reads index 0 of the lipstick pattern list, so at least one
                                    // lipstick pattern is expected whenever a lipstick product is
                                    // listed.
                                    val intensities = PanelDataCenter.getIntensities(getRecommendProductMisc().getLipstickPatterns().get(0), item.paletteId)
                                    val intensity = if (CollectionUtils.isEmpty(intensities)) getIntensity(item.beautyMode) else intensities[0]
                                    color.setIntensity(intensity)
                                }
                                else -> {
                                }
                            }
                            // The key matches the lowercased lookup in applyAiRecommendations.
                            tempMap[colorSuffix.lowercase()] = color
                        }
                    }
                }
            }
            tempMap
        }).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
    }

    /**
     * Returns the product's color codes reduced to lowercase six-character suffixes, in the same
     * order.
     */
    private fun getColorSuffixes(item: AIProductAdapter.ProductItem): List<String> {
        val tempList = ArrayList<String>()
        for (code in item.colorCodes) {
            // Suffixes are lowercased to match the lowercased lookup.
            tempList.add(toColorSuffix(code).lowercase())
        }
        return tempList
    }

    fun setPatternButtonSelected(selected: Boolean) {
        perfectColorView?.isSelected = selected
    }

    /**
     * Keeps only recommended products whose mode equals this panel's mode; with the base UNDEFINED
     * mode, only items mapped to UNDEFINED remain.
     */
    open fun getFilteredProducts(): List<AIProductAdapter.ProductItem> {
        return Lists.newArrayList(Collections2.filter(getRecommendedProducts()) { item -> item?.beautyMode == getBeautyMode() })
    }

    /**
     * Example: with appliedProducts ["a","c"] and adapter items a, b, c, positions [0,2] are
     * selected and the info unit shown. If nothing matches, the perfect-color view is selected and
     * the info unit hidden instead.
     */
    private fun syncAppliedProductsState() {
        val tempList = ArrayList<Int>()
        for (i in 0 until productAdapter!!.itemCount) {
            val item = productAdapter?.getItem(i)
            val guid = item?.paletteId ?: ""
            if (appliedProducts.contains(guid)) {
                tempList.add(i)
            }
        }
        if (!CollectionUtils.isEmpty(tempList)) {
            productAdapter?.selectPositions(tempList)
            multiProductItemInfo.show()
            return
        }
        setPatternButtonSelected(true)
        multiProductItemInfo.hide()
    }

    /**
     * Selecting a pattern only moves the adapter highlight and calls the hook with whether any
     * product is selected; it does not itself write the pattern to the camera manager.
     */
    fun setupPatternSelection() {
        patternAdapter?.setTriggerListener(object : BaseRecyclerAdapter.TriggerListener {
            override fun onTrigger(baseViewHolder: BaseRecyclerAdapter.BaseViewHolder): Boolean {
                patternAdapter?.selectPosition(baseViewHolder.position)
                onProductSelectedChanged(productAdapter!!.getSelectedCount() > 0)
                return true
            }
        })
    }

    /**
     * Works on a new list copied from RECOMMENDED_MODES, applies the recommended or fallback
     * colors for each mode, then builds and sends one effect request for that list.
     */
    fun applyEffects(recommended: Boolean) {
        val availableBeautyModes = ArrayList(ConsultationModeUnit.AiRecommendHelper.RECOMMENDED_MODES)
        applyAiRecommendations(recommended, availableBeautyModes, colorMap)
        val request = applyEffectCtrl.buildEffectRequest(availableBeautyModes)
        applyEffectCtrl.applyEffect(request)
    }

    override fun getTransitionContainer(): View? {
        return null
    }

    override fun getSkuTag(): String? {
        return null
    }

    override fun getPanelView(): View? {
        return baseView
    }

    /**
     * Uses the enum name of the panel's mode, so subclasses get a distinct screen name by
     * overriding getBeautyMode.
     */
    override fun getScreenName(): String {
        return getBeautyMode().name
    }

    override fun consumesGesture(): Boolean {
        return true
    }

    /** Whether the pattern sub menu is shown; panels that only list products return false. */
    open fun isSubMenuVisible(): Boolean {
        return true
    }

    /** Drops cached child views; subclasses that cache views clear them here. */
    open fun clearViewCache() {
    }

    /**
     * Controls only the pattern toggle button; false hides it once the sub menu is set up.
     */
    open fun isBarrierVisible(): Boolean {
        return true
    }

    override fun onFling(direction: FlingGestureListener.Direction) {
    }

    override fun onGestureEnd() {
    }

    override fun getBeautyMode(): BeautyMode {
        return BeautyMode.UNDEFINED
    }

    private fun getPhotoDownloadUrl(): String {
        return ConsultationModeUnit.AiRecommendHelper.getPerfectColorModeResponse().photoDownloadUrl
    }

    private fun showAnimBarrierView() {
        animBarrierView?.visibility = View.VISIBLE
    }

    private fun hideAnimBarrierView() {
        animBarrierView?.visibility = View.GONE
    }

    /**
     * Forwards the flag to setFlash only when the camera controller is a LiveCameraListener;
     * otherwise the call has no effect.
     */
    protected fun setPanelExpanding(expanding: Boolean) {
        val cameraUiInterface = cameraController
        if (cameraUiInterface is LiveCameraListener) {
            cameraUiInterface.setFlash(expanding)
        }
    }

    /**
     * Forwards the flag to setRecording under the same LiveCameraListener check.
     */
    protected fun setPanelExpanded(expanded: Boolean) {
        val cameraUiInterface = cameraController
        if (cameraUiInterface is LiveCameraListener) {
            cameraUiInterface.setRecording(expanded)
        }
    }

    /**
     * Single shared error consumer for the onActivityCreated chain; it logs and leaves the panel
     * partly built.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            Log.e("AIProductBasePanel", "getPatterns error.", throwable)
        }
    }

    // Keeps only patterns whose color count matches the fallback colors of the mode.
    private class PatternCountMatcher(private val mode: BeautyMode) : Predicate<String> {
        override fun test(s: String): Boolean {
            return matchesPatternCount(s)
        }

        /**
         * Compares the pattern's color count with the number of fallback ids for the mode; for
         * example, a four-color pattern passes only when four fallback ids exist.
         */
        private fun matchesPatternCount(patternId: String): Boolean {
            return PanelDataCenter.getPatternColors(patternId).size == getAppliedIds(mode).size
        }
    }

    companion object {

        /**
         * Blush uses the camera manager's default intensity truncated to Int; every other mode
         * gets 80.
         */
        fun getIntensity(beautyMode: BeautyMode): Int {
            return if (beautyMode == BeautyMode.BLUSH) {
                MakeupCameraManager.getDefaultIntensity(beautyMode).toInt()
            } else {
                80
            }
        }

        /**
         * For each mode, turns the recommended or fallback color codes into colors and stores them
         * with the "ai_product" source. It then picks a pattern id, sets the mode-specific pattern
         * and effect colors, saves the pattern id and commits the mode. A mode with no resolvable
         * pattern is skipped before any pattern or commit step.
         */
        fun applyAiRecommendations(recommended: Boolean, effects: List<BeautyMode>, productColors: HashMap<String, YMKPrimitiveData.Color>) {
            val manager = MakeupCameraManager.obtain()
            for (mode in effects) {
                // recommended=true reads the response's recommended ids with per-mode fallbacks;
                // false reads the fallback ids directly.
                val colorCodes = if (recommended) getRecommendedIds(mode) else getAppliedIds(mode)
                val colors = ArrayList<YMKPrimitiveData.Color>()
                for (code in colorCodes) {
                    val colorSuffix = toColorSuffix(code).lowercase()
                    // Blush never takes the product color from the map and is always rebuilt from
                    // its code, so the blush intensity comes only from getIntensity. Lookup
                    // lowercases the suffix, as colorMap keys are lowercase.
                    val color = if (productColors.keys.contains(colorSuffix) && mode != BeautyMode.BLUSH) {
                        productColors[colorSuffix]!!
                    } else {
                        val created = createColor(mode, code)
                        created.setIntensity(getIntensity(mode))
                        created
                    }
                    colors.add(color)
                }
                manager.setEffectSource(mode, "ai_product")
                manager.setEffectList(mode, colors)
                // Products are passed only in recommended mode; otherwise getLipstickPatternId
                // receives an empty list and returns the first lipstick pattern from the response.
                val products: List<AIProductAdapter.ProductItem> = if (recommended) getRecommendedProducts() else emptyList()
                var patternId = if (mode == BeautyMode.LIP_STICK) getLipstickPatternId(products) else manager.getPatternId(mode)
                // For non-lipstick modes, an empty pattern id in the manager falls back to the
                // first id from getPatterns, fetched with blockingGet on the calling thread.
                if (TextUtils.isEmpty(patternId)) {
                    val patternIds = getPatterns(mode).blockingGet()
                    if (CollectionUtils.isEmpty(patternIds)) {
                        // The effect list and source set above stay in place, but this mode is
                        // neither pattern-configured nor committed.
                        continue
                    }
                    patternId = patternIds[0]
                }
                // Lipstick effect colors come from PanelDataCenter for the chosen pattern. Eye
                // shadow builds a palette from the collected colors. Blush sets only the pattern;
                // other modes are logged.
                when (mode) {
                    BeautyMode.LIP_STICK -> {
                        val params = ApplyEffectCtrl.EffectParams.Builder().setMode(mode).setSource("ai_product").setPatternId(patternId).build()
                        manager.setPatternId(mode, patternId)
                        manager.setEffectColors(mode, PanelDataCenter.getEffectColors(params))
                    }
                    BeautyMode.BLUSH -> {
                        manager.setPatternId(mode, patternId)
                    }
                    BeautyMode.EYE_SHADOW -> {
                        manager.setPatternId(mode, patternId)
                        manager.setEffectColors(mode, EyeShadowPanel3.createPalette(patternId, "ai_product", colors))
                    }
                    else -> {
                        Log.e("AIProductBasePanel", "ai product doesn't support this beauty mode:$mode")
                    }
                }
                // Runs for every mode that reached this point, including unsupported ones that
                // only logged above.
                PanelDataCenter.savePatternId(mode, patternId)
                manager.commit(mode)
            }
        }

        /**
         * Returns the pattern of the first lipstick product in the list, looked up by palette id
         * with blockingGet. With no lipstick product, it uses the first lipstick pattern from the
         * response.
         */
        fun getLipstickPatternId(list: List<AIProductAdapter.ProductItem>): String {
            if (!CollectionUtils.isEmpty(list)) {
                for (item in list) {
                    if (item.beautyMode == BeautyMode.LIP_STICK) {
                        return PanelDataCenter.getPatternByPaletteId(item.paletteId).blockingGet().patternId
                    }
                }
            }
            return getRecommendProductMisc().getLipstickPatterns().get(0)
        }

        /**
         * Converts each recommended product of the response into an adapter item, mapping its
         * category to a beauty mode.
         */
        fun getRecommendedProducts(): List<AIProductAdapter.ProductItem> {
            val recommendProducts = ConsultationModeUnit.AiRecommendHelper.getPerfectColorModeResponse().recommendProducts
            val tempList = ArrayList<AIProductAdapter.ProductItem>()
            for (product in recommendProducts) {
                val category = product.category
                val colorName = product.colorName
                var productName = product.productName
                val skuGuid = product.skuGuid
                val guid = product.guid
                val colorCodes = product.colorCodes
                val mode = SkuTemplateUtils.getBeautyMode(category)
                // Non-eye-shadow products show the SKU display name instead of the response's
                // product name; eye shadow keeps the response name.
                if (mode != BeautyMode.EYE_SHADOW) {
                    productName = SkuManager.getDataHandler().getSkuDisplayName(skuGuid, SkuController.isInWhiteList(skuGuid))
                }
                tempList.add(AIProductAdapter.ProductItem(guid, productName, colorName, colorCodes, mode))
            }
            return tempList
        }

        /**
         * Example: "80FFAA00" gives "FFAA00", while "ABC" is shorter than six characters and is
         * returned unchanged after a warning is logged.
         */
        fun toColorSuffix(colorCode: String): String {
            return if (colorCode.length < 6) {
                Log.warn("AIProductBasePanel", IllegalArgumentException("Color code has less than 6 characters!"))
                colorCode
            } else {
                colorCode.substring(colorCode.length - 6)
            }
        }

        /**
         * Blush and lipstick switch wholesale to the fallback list when the recommended list is
         * empty or its first entry is null. Eye shadow instead replaces each null entry with the
         * fallback at the same index.
         */
        fun getRecommendedIds(mode: BeautyMode): List<String> {
            when (mode) {
                BeautyMode.BLUSH -> {
                    val blushIds = getRecommendProductMisc().getBlushIds()
                    return if (!CollectionUtils.isEmpty(blushIds) && blushIds.get(0) != null) {
                        blushIds
                    } else getRecommendProductMisc().getBlushFallbackIds()
                }
                BeautyMode.LIP_STICK -> {
                    val lipstickIds = getRecommendProductMisc().getLipstickIds()
                    return if (!CollectionUtils.isEmpty(lipstickIds) &&
                        lipstickIds.get(0) != null
                    ) {
                        lipstickIds
                    } else getRecommendProductMisc().getLipstickFallbackIds()
                }
                BeautyMode.EYE_SHADOW -> {
                    val eyeShadowIds = getRecommendProductMisc().getEyeShadowIds()
                    val eyeShadowFallbackIds = getRecommendProductMisc().getEyeShadowFallbackIds()
                    val result = ArrayList<String>()
                    // Assumes the fallback list is at least as long as the recommended list
                    // wherever a null entry occurs.
                    for (i in eyeShadowIds.indices) {
                        if (eyeShadowIds.get(i) != null) result.add(eyeShadowIds.get(i)) else result.add(eyeShadowFallbackIds.get(i))
                    }
                    return result
                }
                else -> return emptyList()
            }
        }

        /**
         * Every branch sets the intensity from getIntensity(beautyMode), so a color built here
         * never carries a product-specific intensity.
         */
        fun createColor(beautyMode: BeautyMode, colorCode: String): YMKPrimitiveData.Color {
            return if (beautyMode == BeautyMode.LIP_STICK) {
                if (colorCode.length > 6) {
                    // Longer lipstick codes start with two hex bytes; the color begins at index 6.
                    val hexColor = colorCode.substring(6)
                    // Example: for "0A1BFF0000", the first byte is 0x0A = 10 and the second is
                    // 0x1B = 27, and the color is "#FF0000".
                    val firstByte: Int = Integer.parseInt(colorCode.substring(0, 2), 16)
                    val secondByte: Int = Integer.parseInt(colorCode.substring(2, 4), 16)
                    YMKPrimitiveData.Color(
                        Color.parseColor("#$hexColor"),
                        getIntensity(beautyMode),
                        "",
                        firstByte,
                        secondByte,
                        false,
                        0,
                        YMKPrimitiveData.Color.Extra.fromString(""),
                        0,
                        ""
                    )
                } else {
                    // A lipstick code of six characters or fewer is parsed directly as "#code",
                    // with -1 in the two byte slots.
                    val color = YMKPrimitiveData.Color(Color.parseColor("#$colorCode"), getIntensity(beautyMode), null, -1, -1, false, 0, null, 0, null)
                    color.setIntensity(getIntensity(beautyMode))
                    color
                }
            } else {
                // Example: "80FF0000" drops its first two characters and becomes "#FF0000"; a
                // six-character code is used as is.
                val hexColor = if (colorCode.length > 6) colorCode.substring(2) else colorCode
                val color = YMKPrimitiveData.Color(Color.parseColor("#$hexColor"), getIntensity(beautyMode), null, -1, -1, false, 0, null, 0, null)
                color.setIntensity(getIntensity(beautyMode))
                color
            }
        }

        /**
         * Returns the response's fallback id list for the three supported modes and an empty list
         * for the rest.
         */
        fun getAppliedIds(mode: BeautyMode): List<String> {
            return when (mode) {
                BeautyMode.BLUSH -> getRecommendProductMisc().getBlushFallbackIds()
                BeautyMode.LIP_STICK -> getRecommendProductMisc().getLipstickFallbackIds()
                BeautyMode.EYE_SHADOW -> getRecommendProductMisc().getEyeShadowFallbackIds()
                else -> emptyList()
            }
        }

        /**
         * First collects the brand's pattern guids whose type maps to the requested mode, keeping
         * their order.
         */
        fun getPatterns(mode: BeautyMode): Single<List<String>> {
            val tempList = ArrayList<String>()
            val aiRecommend = ConsultationModeUnit.getBrandSetting().aiRecommend
            for (patterns in aiRecommend.patterns) {
                if (SkuTemplateUtils.getBeautyMode(patterns.type) == mode) {
                    tempList.addAll(patterns.guids)
                }
            }

            // Blush returns the collected guids, and lipstick ignores them in favour of the
            // response's lipstick patterns. Eye shadow keeps only guids that pass
            // PatternCountMatcher, and any other mode gets an empty list.
            return when (mode) {
                BeautyMode.BLUSH -> {
                    Single.just<List<String>>(tempList)
                }

                BeautyMode.LIP_STICK -> {
                    val lipstickPatterns = getRecommendProductMisc().getLipstickPatterns()
                    Single.just<List<String>>(lipstickPatterns)
                }

                BeautyMode.EYE_SHADOW -> Observable.fromIterable(tempList)
                    .filter(PatternCountMatcher(mode)).toList()

                else -> Single.just<List<String>>(emptyList())
            }
        }

        /**
         * Shared accessor that every companion lookup uses to reach the current recommendation
         * response's misc data.
         */
        fun getRecommendProductMisc(): ProductResponse.ResponseMisc {
            return ConsultationModeUnit.AiRecommendHelper.getPerfectColorModeResponse().recommendProductMisc
        }
    }
}
