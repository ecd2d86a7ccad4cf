/*
 * Shows a list of suggested makeup products in which several rows can be selected at once, and
 * draws each row with its swatch colours and thumbnail. The selected positions are kept in a
 * sorted set. Each bind reads that set to choose a background shape, so a run of adjacent selected
 * rows looks joined. The holder then gets the item, a map of colour codes to colour data, and a
 * thumbnail worker. Each item's view type picks a layout by beauty mode and colour count. For
 * lipsticks, the holder draws a mask bitmap, and holographic patterns get a palette tint loaded
 * through a per-holder cache.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.google.common.base.Function
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.makeramen.roundedimageview.RoundedImageView
import com.pf.common.glide.transform.BlendTransformation
import com.pf.common.utility.Log
import com.pf.common.utility.ResourceUtils
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import com.pf.ymk.model.YMKPrimitiveData.LipstickType

import java.util.Collections

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository.ColorCacheEntryHolder
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ThumbnailWorker
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.AIProductAdapter.BackgroundType.*
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter.ListItem
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.BaseViewHolder
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.ViewTypeFactory

import ui.RoundedColorView
import ui.TintableImageView

/**
 * Items are handed to the base adapter on construction. colorMap is only read when rows are bound,
 * to decide which swatches show a shimmer texture.
 */
class AIProductAdapter(
    activity: Activity,
    items: List<ProductItem>,
    private var colorMap: HashMap<String, YMKPrimitiveData.Color>
) : ListAdapter<AIProductAdapter.ProductItem, AIProductAdapter.ProductViewHolder>(
    activity, AIProductAdapter.ViewType.values().toList()
) {

    /**
     * Loads the constructor's items through the base adapter so that itemCount and getItem work
     * straight after construction.
     */
    init {
        replaceItems(items)
    }

    /**
     * Several products can be selected at once, so the selected positions are kept here beside
     * the single selection of the base adapter.
     */
    private val selectedPositions: MutableSet<Int> = java.util.TreeSet()

    /** Positions out of range (-1 or the item count) are never selected. */
    fun isSelected(position: Int): Boolean = selectedPositions.contains(position)

    /** The selected positions in ascending order. */
    fun getSelectedPositions(): List<Int> = ArrayList(selectedPositions)

    /**
     * Counts distinct positions, because the backing set drops duplicates.
     */
    fun getSelectedCount(): Int = selectedPositions.size

    /** Replaces the whole selection with the given positions and redraws the rows. */
    fun selectPositions(positions: Collection<Int>) {
        selectedPositions.clear()
        // Positions outside the current items are dropped. For example, with 5 items, [-1, 2, 5,
        // 2] leaves only {2}.
        selectedPositions.addAll(positions.filter { it in 0 until itemCount })
        // Every row is redrawn, not only the changed ones, because a selection change can alter
        // the background shape of the neighbouring rows.
        notifyItemsChanged()
    }

    /** Drops the whole selection and redraws the rows, so no product shows as selected. */
    fun refreshSelection() {
        // Simply delegates to clearSelection, so both the multi-selection set and the base
        // adapter's single selection are reset.
        clearSelection()
    }

    /**
     * The local set is emptied before the base clear runs. The later redraw then sees no selected
     * positions, and every row goes back to the SINGLE background.
     */
    override fun clearSelection() {
        selectedPositions.clear()
        super.clearSelection()
        notifyItemsChanged()
    }

    // Shape of the selection background depends on whether the neighbouring items are selected as well.
    private fun backgroundTypeAt(position: Int): BackgroundType {
        // Neighbours may be -1 or itemCount at the ends of the list; isSelected just returns false
        // for them.
        val previousIndex = position - 1
        val nextIndex = position + 1

        // Example with {2, 3, 4} selected: position 2 gives LEFT, 3 gives MIDDLE, 4 gives RIGHT,
        // and 5 gives SINGLE. A selected row with no selected neighbour falls through to the final
        // SINGLE branch.
        return when {
            !isSelected(position) -> SINGLE
            isSelected(previousIndex) && isSelected(nextIndex) -> MIDDLE
            isSelected(previousIndex) && !isSelected(nextIndex) -> RIGHT
            !isSelected(previousIndex) && isSelected(nextIndex) -> LEFT
            else -> SINGLE
        }
    }

    /**
     * The base bind runs first, so the selection state set below takes effect after it.
     */
    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // Both activated and selected come from the same set, so any state-dependent drawable on
        // the row sees one consistent state.
        holder.itemView.isActivated = isSelected(position)
        holder.itemView.isSelected = isSelected(position)
        val backgroundType = backgroundTypeAt(position)
        val item = getItem(position)
        // The worker is fetched from the activity on every bind and passed down, so the holder
        // never resolves it itself.
        val thumbnailWorker = ThumbnailWorker.getInstance(activity)
        holder.bind(item, backgroundType, colorMap, thumbnailWorker)
    }

    /**
     * The returned number is a ViewType ordinal. The base adapter was given ViewType.values() in
     * declaration order, so each ordinal equals the factory's index in that list.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).viewType()
    }

    /**
     * colorCodes are raw codes; the holder turns them into hex suffixes with
     * AIProductBasePanel.toColorSuffix before parsing. paletteId is only used for holographic
     * lipsticks.
     */
    class ProductItem(
        val paletteId: String,
        val productName: String,
        val imagePath: String,
        val colorCodes: List<String>,
        val beautyMode: BeautyMode,
    ) : ListItem {
        /**
         * Eye shadow with 2 codes maps to MULTI_COLOR_2. Eye shadow with 0 or 4+ codes falls back
         * to MULTI_COLOR_1. Every other beauty mode maps to ONE_COLOR, whatever its colour count.
         */
        fun viewType(): Int {
            return when {
                beautyMode === BeautyMode.EYE_SHADOW -> when {
                    colorCodes.size == 1 -> ViewType.MULTI_COLOR_1.ordinal
                    colorCodes.size == 2 -> ViewType.MULTI_COLOR_2.ordinal
                    colorCodes.size == 3 -> ViewType.MULTI_COLOR_3.ordinal
                    else -> ViewType.MULTI_COLOR_1.ordinal
                }
                else -> ViewType.ONE_COLOR.ordinal
            }
        }
    }

    /**
     * Each constant inflates its own layout, with parent.context rather than the supplied
     * inflater. It inflates without attaching, and the RecyclerView adds the row itself.
     */
    enum class ViewType : ViewTypeFactory<ProductViewHolder> {
        ONE_COLOR {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                return createHolder(inflater, parent)
            }

            fun createHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_ai_product_color, parent, false)
                return ProductViewHolder(view)
            }
        },
        MULTI_COLOR_1 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                return createHolder(inflater, parent)
            }

            fun createHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_ai_product_color_eyeshadow_1_color, parent, false)
                return ProductViewHolder(view)
            }
        },
        MULTI_COLOR_2 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                return createHolder(inflater, parent)
            }

            fun createHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_ai_product_color_eyeshadow_2_color, parent, false)
                return ProductViewHolder(view)
            }
        },
        MULTI_COLOR_3 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                return createHolder(inflater, parent)
            }

            fun createHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_ai_product_color_eyeshadow_3_color, parent, false)
                return ProductViewHolder(view)
            }
        };
    }

    /**
     * Picks one of four selector drawables. LEFT and RIGHT mark the ends of a selected run, and
     * MIDDLE marks its inner rows.
     */
    enum class BackgroundType {
        SINGLE,
        LEFT,
        RIGHT,
        MIDDLE
    }

    /**
     * The views shared by all layouts are looked up once in init. The color1..color3 and
     * colorItemColor views exist only in some layouts, so they are found at bind time, for the
     * layout matching the row's view type.
     */
    class ProductViewHolder(itemView: View) : BaseViewHolder(itemView) {

        private val seriesText: TextView
        private val seriesThumbnail: ImageView
        private val productItem: View
        private val colorItemMaskView: TintableImageView
        private val colorGlossMaskView: View
        /**
         * The cache has no size limit or expiry in this builder, so it keeps every palette id this
         * holder has looked up. It lives as long as the holder.
         */
        private val paletteExtraCache = CacheBuilder.newBuilder().build(
            CacheLoader.from(PaletteExtraLoader)
        )

        init {
            seriesText = itemView.findViewById(R.id.sku_series_text)
            seriesThumbnail = itemView.findViewById(R.id.sku_series_thumbnail_image)
            productItem = itemView.findViewById(R.id.productItem)
            colorItemMaskView = itemView.findViewById(R.id.colorItemMask)
            colorGlossMaskView = itemView.findViewById(R.id.colorGlossMask)
        }

        fun bind(
            item: ProductItem,
            type: BackgroundType,
            colorMap: HashMap<String, YMKPrimitiveData.Color>,
            worker: ThumbnailWorker
        ) {
            // The background is set on every bind because holders are recycled. A row that was
            // MIDDLE must not keep that shape after the selection changes.
            when (type) {
                SINGLE -> productItem.background = ResourceUtils.getDrawable(R.drawable.image_selector_multi_select_1)
                LEFT -> productItem.background = ResourceUtils.getDrawable(R.drawable.image_selector_multi_select_2)
                RIGHT -> productItem.background = ResourceUtils.getDrawable(R.drawable.image_selector_multi_select_3)
                MIDDLE -> productItem.background = ResourceUtils.getDrawable(R.drawable.image_selector_multi_select_4)
                else -> {
                }
            }
            seriesText.text = item.productName

            // Glide loads the thumbnail from imagePath and blends it at the mode's intensity,
            // decoding to ARGB_8888.
            Glide.with(itemView).load(item.imagePath)
                .apply(RequestOptions()
                    .transform(BlendTransformation(blendIntensity(item)))
                    .format(DecodeFormat.PREFER_ARGB_8888))
                .into(seriesThumbnail)

            val colorSize = item.colorCodes.size

            // Nothing more is drawn when there are no colour codes, so the swatch views keep
            // whatever a recycled holder last showed.
            if (colorSize <= 0) return
            when (item.beautyMode) {
                // The colour count here matches the layout chosen in viewType, so color2 and
                // color3 exist whenever they are bound. Counts above 3 only log an error and leave
                // the swatches as they were.
                BeautyMode.EYE_SHADOW -> when (colorSize) {
                    1 -> {
                        val color1 = AIProductBasePanel.toColorSuffix(item.colorCodes[0])
                        bindColor1(color1, colorMap)
                    }
                    2 -> {
                        val color1 = AIProductBasePanel.toColorSuffix(item.colorCodes[0])
                        val color2 = AIProductBasePanel.toColorSuffix(item.colorCodes[1])
                        bindColor1(color1, colorMap)
                        bindColor2(color2, colorMap)
                    }
                    3 -> {
                        val color1 = AIProductBasePanel.toColorSuffix(item.colorCodes[0])
                        val color2 = AIProductBasePanel.toColorSuffix(item.colorCodes[1])
                        val color3 = AIProductBasePanel.toColorSuffix(item.colorCodes[2])
                        bindColor1(color1, colorMap)
                        bindColor2(color2, colorMap)
                        bindColor3(color3, colorMap)
                    }
                    else -> Log.e("AIProductAdapter", "color size is unexpected!")
                }
                // The first colour code fills the swatch. Color.parseColor throws
                // IllegalArgumentException if the suffix is not a valid hex colour.
                BeautyMode.LIP_STICK -> {
                    val colorView = itemView.findViewById<View>(R.id.colorItemColor)
                    colorView.setBackgroundColor(Color.parseColor("#" + AIProductBasePanel.toColorSuffix(item.colorCodes[0])))
                    // Returns no mask path when the pattern id is empty, and then no mask bitmap
                    // is fetched.
                    val patternId = AIProductBasePanel.getLipstickPatternId(Collections.singletonList(item))
                    val bitmapKey = if (!TextUtils.isEmpty(patternId)) LipstickType.getByPatternId(patternId).getMaskPath() else null
                    val lipstickBitmap = if (!TextUtils.isEmpty(bitmapKey)) worker.getDrawable(bitmapKey!!) else null
                    // The tinted holographic mask and the gloss overlay are used only when the
                    // pattern is holographic and its mask bitmap loaded. Otherwise the plain
                    // branch below runs.
                    if (YMKPrimitiveData.isHolographicPattern(patternId) && lipstickBitmap != null) {
                        val paletteId = item.paletteId
                        val data = lookupPaletteExtra(paletteId, paletteExtraCache)
                        // A failed palette lookup yields ColorCacheEntryHolder.EMPTY, which is mapped
                        // to the default palette color, so the mask is always tinted with some
                        // color.
                        val paletteColor: Int = if (data != ColorCacheEntryHolder.EMPTY) {
                            data.color
                        } else {
                            YMKPrimitiveData.DEFAULT_PALETTE_COLOR
                        }
                        colorItemMaskView.setImageBitmap(lipstickBitmap.bitmap)
                        colorItemMaskView.setColorFilter(ColorStateList.valueOf(paletteColor))
                        // The gloss bitmap comes from the worker attached to the gloss view, not
                        // from the passed worker. If it is missing, a BitmapDrawable with a null
                        // bitmap is set instead.
                        val glossDrawable: BitmapDrawable? = ThumbnailWorker.forView(colorGlossMaskView).getDrawable(YMKPrimitiveData.getGlossMaskPath())
                        colorGlossMaskView.background = BitmapDrawable(
                            colorGlossMaskView.context.resources,
                            if (glossDrawable != null) glossDrawable.bitmap else null
                        )
                        colorGlossMaskView.visibility = View.VISIBLE
                    }
                    else {
                        // This branch hides the gloss and clears the tint, so a holder recycled
                        // from a holographic row does not keep the old overlay or colour. When the
                        // mask is missing, an empty BitmapDrawable replaces the old image.
                        colorGlossMaskView.visibility = View.GONE
                        colorItemMaskView.setImageDrawable(
                            BitmapDrawable(
                                colorItemMaskView.context.resources,
                            (if (lipstickBitmap != null) lipstickBitmap.bitmap else null)
                            )
                        )
                        colorItemMaskView.clearTint()
                    }
                }
                else -> {
                    val colorView = itemView.findViewById<View>(R.id.colorItemColor)
                    colorView.setBackgroundColor(Color.parseColor("#" + AIProductBasePanel.toColorSuffix(item.colorCodes[0])))
                }
            }
        }

        /**
         * Any Throwable from the cache, such as a loader failure, becomes EMPTY. Callers therefore
         * always get a non-null value to compare against.
         */
        private fun lookupPaletteExtra(
            paletteId: String,
            paletteExtraCache: LoadingCache<String, ColorCacheEntryHolder.CachedLipstickData>
        ): ColorCacheEntryHolder.CachedLipstickData {
            try {
                return paletteExtraCache!![paletteId]
            }
            catch (ignored: Throwable) {
                return ColorCacheEntryHolder.EMPTY
            }
        }

        /**
         * Eye shadow thumbnails are blended at 0.7 and all other modes at 0.75.
         */
        private fun blendIntensity(product: ProductItem): Double {
            return when (product.beautyMode) {
                BeautyMode.EYE_SHADOW -> 0.7
                else -> 0.75
            }
        }

        /**
         * Shared by the three eye shadow swatches. Each container must hold a colorView and a
         * textureShimmerImageView.
         */
        private fun bindColorView(
            colorStr: String, colorContainer: View, colorMap: HashMap<String, YMKPrimitiveData.Color>
        ) {
            val colorView = colorContainer.findViewById<RoundedColorView>(R.id.colorView)
            val textureShimmer = colorContainer.findViewById<RoundedImageView>(R.id.textureShimmerImageView)

            // A colour suffix missing from the map hides the shimmer rather than failing.
            val colorMapData = colorMap!![colorStr]
            // 微纹理
            val lipstickEffects = if (colorMapData == null) false else colorMapData.hasShimmer()
            textureShimmer.visibility = if (!lipstickEffects) View.GONE else View.VISIBLE
            // 显示颜色
            colorView.setColor(Color.parseColor("#$colorStr"))
        }

        /**
         * color1, color2 and color3 differ only in which container id they look up. Their order
         * matches the order of the colour codes.
         */
        private fun bindColor1(colorStr: String, colorMap: HashMap<String, YMKPrimitiveData.Color>) {
            val color1 = itemView.findViewById<View>(R.id.color1)
            bindColorView(colorStr, color1, colorMap)
        }

        private fun bindColor2(colorStr: String, colorMap: HashMap<String, YMKPrimitiveData.Color>) {
            val color2 = itemView.findViewById<View>(R.id.color2)
            bindColorView(colorStr, color2, colorMap)
        }

        private fun bindColor3(colorStr: String, colorMap: HashMap<String, YMKPrimitiveData.Color>) {
            val color3 = itemView.findViewById<View>(R.id.color3)
            bindColorView(colorStr, color3, colorMap)
        }

        // Loads the holographic lipstick palette data for a palette id.
        private object PaletteExtraLoader : Function<String, ColorCacheEntryHolder.CachedLipstickData> {
            /**
             * A null key is treated as an empty palette id, so load is always given a non-null
             * string.
             */
            override fun apply(input: String?): ColorCacheEntryHolder.CachedLipstickData? {
                return this.load(input ?: "")
            }

            fun load(paletteId: String): ColorCacheEntryHolder.CachedLipstickData {
                // The pattern id is always the HOLOGRAPHIC one, so the cache key is only the
                // palette id.
                return PanelDataCenter.getPaletteExtra(LipstickType.HOLOGRAPHIC.getPatternId(), paletteId)
            }
        }

    }

    companion object
}
