/*
 * A set of RecyclerView color-palette adapters for the consultation-mode camera panels, built on
 * DefaultItemColorAdapter with one ColorItem wrapping each color SKU. The base class marks the
 * selected row on every bind and gives the default "none" row a spoken description built from its
 * feature mode. Each nested subclass passes its own ViewType enum as the view type factories and
 * returns that enum's ordinal from getItemViewType, so rows pick between a "none" layout and a
 * color layout. The lipstick, shade-finder and hair subclasses then add their own images, tints,
 * labels or thumbnails on top of the base bind.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pf.common.AppContext;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.HairDyeCache;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.AccessibilityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ShadeFinderUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;

/**
 * Base of every palette here; subclasses choose the layouts through the view type list they hand
 * to the constructor.
 */
class OneBrandPaletteAdapter extends DefaultItemColorAdapter<BaseColorAdapter.ColorItem, BaseColorAdapter.ColorViewHolder>
{
    /**
     * Used here only to build the accessibility description of the default row.
     */
    private final SkuBeautyMode.FeatureMode   featureMode;

    public OneBrandPaletteAdapter(Activity activity, List<? extends BaseRecyclerAdapter.ViewTypeFactory<BaseColorAdapter.ColorViewHolder>> viewTypes, SkuBeautyMode.FeatureMode featureMode)
    {
        super(activity, viewTypes);
        this.featureMode = featureMode;
    }

    @Override
    protected BaseColorAdapter.ColorItem createColorItem(SkuController.ColorSku sku)
    {
        // Wraps the SKU as is, with no extra per-item state, so every subclass shares the plain
        // ColorItem type.
        return new BaseColorAdapter.ColorItem(sku);
    }

    @Override
    public void onBindViewHolder(BaseColorAdapter.ColorViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        // Set on every bind rather than only on a change, because a recycled view still carries
        // the selected state of the row it showed before.
        holder.itemView.setSelected(position == getSelectedPosition());

        if(isDefaultItemAt(position))
        {
            Resources res = AppContext.get().getResources();

            // The description is three strings joined with no separator: the turn-off text, the
            // feature's description, then the button text. Only the default row gets it in this
            // method.
            holder.itemView.setContentDescription(
                    res.getString(R.string.accessibility_turn_off) +
                    AccessibilityHelper.getFeatureDescription(featureMode) +
                    res.getString(R.string.accessibility_button));
        }
    }


    /**
     * Palette whose color rows use the consultation camera color layout, or its accessibility
     * version when accessibility mode is on.
     */
    protected static class LivePaletteAdapter extends OneBrandPaletteAdapter
    {
        public LivePaletteAdapter(Activity activity, SkuBeautyMode.FeatureMode     featureMode)
        {
            // The list comes from ViewType.values() in declaration order, so NONE sits at index 0
            // and COLOR at index 1, matching the ordinals that getItemViewType returns.
            super(activity, Arrays.asList(ViewType.values()), featureMode);
        }

        @Override
        public int getItemViewType(int position)
        {
            // Compares by identity with defaultItem, unlike the sibling adapters that use
            // isDefaultItemAt.
            ViewType viewType = (getItem(position) == defaultItem) ? ViewType.NONE : ViewType.COLOR;
            return viewType.ordinal();
        }

        /**
         * Each constant inflates its layout when the holder is created, so the accessibility-mode
         * check happens once per new holder, not on each bind.
         */
        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<BaseColorAdapter.ColorViewHolder>
        {
            NONE {
                @Override
                public BaseColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    return new BaseColorAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }},

            COLOR {
                @Override
                public BaseColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    return new BaseColorAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_item_color, parent, false));
                }},
        }
    }


    /**
     * Like LivePaletteAdapter, but its color rows use item_color_ex outside accessibility mode and
     * the none row is found with isDefaultItemAt.
     */
    static class LivePaletteExAdapter extends OneBrandPaletteAdapter
    {
        LivePaletteExAdapter(Activity activity, SkuBeautyMode.FeatureMode featureMode)
        {
            super(activity, Arrays.asList(ViewType.values()), featureMode);
        }

        @Override
        public int getItemViewType(int position)
        {
            // The ordinal doubles as the index into the ViewType list given to the superclass, so
            // reordering the enum constants would change which layout each row gets.
            ViewType viewType = isDefaultItemAt(position) ? ViewType.NONE : ViewType.COLOR;
            return viewType.ordinal();
        }

        /** Whether the row at the position is the none entry, which shows no color. */
        boolean isItemHidden(int position)
        {
            return isDefaultItemAt(position);
        }

        /** The same test as isItemHidden: whether the row at the position is the none entry (the blush panel asks under this name). */
        boolean isItemShown(int position)
        {
            return isItemHidden(position);
        }

        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<BaseColorAdapter.ColorViewHolder>
        {
            NONE {
                @Override
                public BaseColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    return new BaseColorAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }},

            COLOR {
                @Override
                public BaseColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    // Only the non-accessibility color layout differs from LivePaletteAdapter's
                    // COLOR entry.
                    return new BaseColorAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.consultation_camera_item_accessibility_color : R.layout.item_color_ex, parent, false));
                }},
        }
    }


    /**
     * Skin-tone palette that labels each shade with its name and shows a hot icon on best matches;
     * its feature mode is always SKIN_TONE.
     */
    static class ShadeFinderPaletteAdapter extends OneBrandPaletteAdapter
    {
        public ShadeFinderPaletteAdapter(Activity activity)
        {
            super(activity, Arrays.asList(ViewType.values()), SkuBeautyMode.FeatureMode.SKIN_TONE);
        }

        @Override
        public int getItemViewType(int position)
        {
            ViewType viewType = (isDefaultItemAt(position)) ? ViewType.NONE : ViewType.COLOR;
            return viewType.ordinal();
        }

        @Override
        public void onBindViewHolder(BaseColorAdapter.ColorViewHolder holder, int position)
        {
            // The cast holds because both ViewType factories below create ShadeFinderViewHolder
            // subclasses; bind runs after the base bind so it adds to the selection and
            // description already set.
            super.onBindViewHolder(holder, position);
            ((ShadeFinderViewHolder)holder).bind(this, getItem(position));
        }

        /**
         * Common holder type so onBindViewHolder can call bind on either row kind; the base bind
         * does nothing, so the none row needs no override.
         */
        static class ShadeFinderViewHolder extends BaseColorAdapter.ColorViewHolder
        {
            public ShadeFinderViewHolder(View itemView)
            {
                super(itemView);
            }

            void bind(OneBrandPaletteAdapter adapter, BaseColorAdapter.ColorItem colorItem) {

            }

            private static class ShadeFinderNoneViewHolder extends ShadeFinderViewHolder
            {
                public ShadeFinderNoneViewHolder(View itemView)
                {
                    super(itemView);
                }
            }

            /**
             * Color row that shows the shade's category name and the best-match icon.
             */
            private static class ShadeCategoryViewHolder extends ShadeFinderViewHolder
            {
                private final TextView categoryText;

                public ShadeCategoryViewHolder(View view)
                {
                    super(view);
                    // The text view is looked up once at creation and reused on every later bind
                    // of this holder.
                    categoryText = (TextView) view.findViewById(R.id.shadeCategoryText);
                }

                @Override
                void bind(OneBrandPaletteAdapter adapter, BaseColorAdapter.ColorItem colorItem)
                {
                    final String shadeKey = colorItem.getSku().getShadeInfo().getKey();
                    // The categories are read from the shade key of the item's SKU on each bind.
                    final List<ShadeFinderUtils.ShadeFinderCategory> categories = ShadeFinderUtils.getItemCategories(shadeKey);

                    // The shade name is written only when the item has no NONE category; otherwise
                    // the text is cleared.
                    if (!categories.contains(ShadeFinderUtils.ShadeFinderCategory.NONE)) {
                        categoryText.setText(ShadeFinderUtils.getShadeName(shadeKey));
                    } else {
                        categoryText.setText("");
                    }

                    // Set on both paths, so a recycled row loses a hot icon left over from a
                    // best-match shade it showed before.
                    setHotIconVisible(categories.contains(ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH));
                }
            }
        }

        /**
         * Unlike the other ViewType enums here, these layouts do not change in accessibility mode.
         */
        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<BaseColorAdapter.ColorViewHolder>
        {
            NONE {
                @Override
                public ShadeFinderPaletteAdapter.ShadeFinderViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    return new ShadeFinderViewHolder.ShadeFinderNoneViewHolder(inflater.inflate(R.layout.item_color_none, parent, false));
                }},

            COLOR {
                @Override
                public BaseColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    return new ShadeFinderViewHolder.ShadeCategoryViewHolder(inflater.inflate(R.layout.consultation_camera_shade_finder_item_color, parent, false));
                }},
        }
    }


    /** The lipstick palette of the second one-brand lipstick panel: the same rows as LipstickPaletteAdapter. */
    static class LipstickPaletteAdapter2 extends LipstickPaletteAdapter
    {
        LipstickPaletteAdapter2(Activity activity)
        {
            super(activity);
        }
    }

    /**
     * Lipstick palette that draws each row's gradient and pattern thumbnail, tinting holographic
     * patterns with a cached color.
     */
    static class LipstickPaletteAdapter extends LivePaletteExAdapter
    {
        /**
         * Tied to the activity passed in, and used to fetch the pattern thumbnails.
         */
        private final ImageLoader2 imageLoader;

        /**
         * Unbounded cache keyed by SKU id, so each SKU's lipstick data is loaded once and then
         * reused on later binds.
         */
        private final LoadingCache<String, ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData> cache = CacheBuilder.newBuilder().build(new CacheLoader<String, ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData>() {
            @Override
            public ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData load(String key)
            {
                return loadLipstick(key);
            }
        });

        private static ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData loadLipstick(String colorItemSkuId)
        {
            // The lookup always uses the holographic type name, because the cache is read only
            // when the bound row's pattern is holographic.
            YMKPrimitiveData.LipstickType type = YMKPrimitiveData.LipstickType.HOLOGRAPHIC;

            return PanelDataCenter.getCachedLipstick(type.getTypeName(), colorItemSkuId);
        }

        LipstickPaletteAdapter(Activity activity)
        {
            super(activity, SkuBeautyMode.FeatureMode.LIPSTICK);
            imageLoader = ImageLoader2.forActivity(activity);
        }

        @Override
        public void onBindViewHolder(BaseColorAdapter.ColorViewHolder holder, int position)
        {
            super.onBindViewHolder(holder, position);
            // The gradient is bound first; the pattern image set below fills a separate slot of
            // the holder.
            holder.bindGradient(getItem(position).getSku());

            // Queries the database on the binding thread for the pattern names stored for this SKU
            // id, with a null source type.
            List<String> thumbnailPaths = ColorPatternRepository.ColorPatternQuery.query(AppContextHolder.getWritableDatabase(),
                    getItem(position).getSku().getId(), (YMKPrimitiveData.SourceType) null);

            // Only the first result is used. With no results, for example, the name is "", the key
            // below is null, the drawable is null, and the else branch clears the image.
            final String lipstickName = !CollectionUtils.isNullOrEmpty(thumbnailPaths) ? thumbnailPaths.get(0) : "";

            // The pattern name is mapped to its lipstick type, and the key is that type's
            // thumbnail path.
            final String lipstickKey = !TextUtils.isEmpty(lipstickName) ? YMKPrimitiveData.LipstickType.fromPatternName(lipstickName).getThumbnailPath() : null;

            // The thumbnail comes from the activity-scoped loader; a null result is handled by
            // both branches below.
            BitmapDrawable drawable = !TextUtils.isEmpty(lipstickKey) ? imageLoader.getDrawable(lipstickKey) : null;

            // holographic patterns are tinted with the cached color and get a gloss layer on top
            if (YMKPrimitiveData.isHolographicPattern(lipstickName) && (drawable != null))
            {
                // Reading the cache can never throw here, because getCachedLipstick turns any
                // failure into EMPTY.
                ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData cachedLipstick = getCachedLipstick(getItem(position).getSku().getId(), cache);
                // An EMPTY entry falls back to the default color index instead of calling getColor
                // on the empty placeholder.
                final int colorIndex = (cachedLipstick == ColorPatternRepository.ColorCacheEntryHolder.EMPTY) ? YMKPrimitiveData.DEFAULT_COLOR_INDEX : cachedLipstick.getColor();
                holder.setImageBitmapTinted(drawable.getBitmap(), colorIndex);

                // The gloss image comes from a loader tied to the row view; if it can't be loaded,
                // null is passed and no gloss bitmap is set.
                BitmapDrawable bitmapDrawable = ImageLoader2.forView(holder.itemView).getDrawable(YMKPrimitiveData.getGlossImagePath());
                holder.setGlossBitmap(bitmapDrawable != null ? bitmapDrawable.getBitmap() : null);
            }
            else
            {
                // Passing null clears a thumbnail left by a previous row when this SKU has no
                // pattern image.
                holder.setImageBitmap(drawable != null ? drawable.getBitmap() : null);
            }
        }

        /**
         * Any error thrown while loading becomes EMPTY, so a failed load never breaks binding.
         */
        private static ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData getCachedLipstick(String colorItemSkuId, LoadingCache<String, ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData> cache)
        {
            ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData lipstick;

            try
            {
                lipstick = cache.get(colorItemSkuId);
            }
            catch (Throwable ignored)
            {
                lipstick = ColorPatternRepository.ColorCacheEntryHolder.EMPTY;
            }

            return lipstick;
        }
    }


    /**
     * Hair dye palette whose color rows show a texture thumbnail loaded with Glide, with the
     * palette data fetched in the background after each new item list.
     */
    static class LiveHairPaletteAdapter extends OneBrandPaletteAdapter
    {
        LiveHairPaletteAdapter(Activity activity)
        {
            super(activity, Arrays.asList(ViewType.values()), SkuBeautyMode.FeatureMode.HAIR_DYE);
        }

        @Override
        public void onBindViewHolder(BaseColorAdapter.ColorViewHolder holder, int position)
        {
            // The cast holds because both ViewType factories create LiveHairViewHolder subclasses.
            super.onBindViewHolder(holder, position);
            ((LiveHairViewHolder)holder).bind(this, getItem(position));
        }

        @Override
        public void setItems(Iterable<SkuController.ColorSku> colorSkuItems)
        {
            // Overwriting index 0 needs toItems to return at least one element; the SKU converted
            // into that slot is replaced, not shifted down.
            List<BaseColorAdapter.ColorItem> items = toItems(colorSkuItems);

            // the first slot always holds the "none" entry
            items.set(0, defaultItem);
            // The item list must be replaced before the palette task is subscribed, as the
            // following comment explains.
            replaceItems(items);

            // Runs after replaceItems so the palette task sees the adapter already holding the new
            // items; the rows are redrawn once the thumbnails are loaded, and errors are only logged.
            HairDyePaletteAdapter.createApplyPaletteTask(colorSkuItems)
                    .subscribe(this::notifyItemsChanged, RxUtils.logError);
        }

        @Override
        public int getItemViewType(int position)
        {
            // The none check uses isDefaultItemAt, so it matches the defaultItem placed at index 0
            // in setItems.
            ViewType viewType = (isDefaultItemAt(position)) ? ViewType.NONE : ViewType.COLOR;
            return viewType.ordinal();
        }

        /**
         * Common holder type so onBindViewHolder can call bind on either row kind; the base bind
         * does nothing, so none rows keep only the base binding.
         */
        static class LiveHairViewHolder extends BaseColorAdapter.ColorViewHolder
        {
            public LiveHairViewHolder(View itemView)
            {
                super(itemView);
            }

            void bind(OneBrandPaletteAdapter adapter, BaseColorAdapter.ColorItem colorItem) {

            }

            private static class LiveHairNoneViewHolder extends LiveHairViewHolder
            {
                public LiveHairNoneViewHolder(View itemView)
                {
                    super(itemView);
                }
            }

            /**
             * Color row that shows the first color of the SKU as a texture thumbnail.
             */
            private static class LiveHairColorViewHolder extends LiveHairViewHolder
            {
                final ImageView colorTexture;

                public LiveHairColorViewHolder(View view)
                {
                    super(view);
                    colorTexture = (ImageView) view.findViewById(R.id.colorItemColorTexture);
                }

                @Override
                void bind(OneBrandPaletteAdapter adapter, BaseColorAdapter.ColorItem colorItem)
                {
                    // Cleared first so a recycled row never keeps the previous SKU's texture while
                    // the new one loads, or when this SKU has no colors.
                    colorTexture.setImageBitmap(null);

                    if (colorItem.getSku().getColors().isEmpty())
                        return;

                    // Only the first color is shown; its value and texture name together pick the
                    // thumbnail path in HairDyeCache.
                    YMKPrimitiveData.Color skuColorData = colorItem.getSku().getColors().get(0);

                    // Loads through Glide with the adapter's context and no transition, so the
                    // thumbnail replaces the cleared image directly.
                    Glide.with(adapter.getContext())
                            .load(HairDyeCache.getThumbPath(skuColorData.getColorValue(), skuColorData.getTextureName()))
                            .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().dontTransition()).into(colorTexture);
                }
            }
        }

        /**
         * NONE must stay first and COLOR second, since getItemViewType returns their ordinals as
         * indexes into this list.
         */
        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<BaseColorAdapter.ColorViewHolder>
        {
            NONE
                    {
                        @Override
                        public LiveHairViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return new LiveHairViewHolder.LiveHairNoneViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                        }
                    },

            COLOR
                    {
                        @Override
                        public LiveHairViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return new LiveHairViewHolder.LiveHairColorViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_hair_dye_item_color, parent, false));
                        }
                    },
        }
    }
}
