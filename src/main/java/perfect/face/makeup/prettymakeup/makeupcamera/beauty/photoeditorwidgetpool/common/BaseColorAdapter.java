package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;

import ui.MultiColorView;
import ui.TintableImageView;
import ui.TwoColorGradientView;

/**
 * 線狀顏色 binding 邏輯統一
 */
public abstract class BaseColorAdapter<ITEM extends BaseColorAdapter.ColorItem, VH extends BaseColorAdapter.ColorViewHolder> extends PaletteSource<ITEM, VH> {
    public BaseColorAdapter(final Activity activity, final List<? extends BaseRecyclerAdapter.ViewTypeFactory<VH>> viewTypeFactory) {
        this(activity, viewTypeFactory, true);
    }

    public BaseColorAdapter(final Activity activity, final List<? extends BaseRecyclerAdapter.ViewTypeFactory<VH>> viewTypeFactory, boolean isAutoSetSelection) {
        super(activity, viewTypeFactory, isAutoSetSelection);
    }

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        super.onBindViewHolder(holder, position);
        final ITEM item = getItem(position);

        // Async loading needs a BaseFragmentActivity to own the subscription so it is disposed
        // with the activity; other hosts fall back to the synchronous getColors path.
        if (this.getActivity() instanceof BaseFragmentActivity) {
            // A non-empty cached list is applied directly; an empty or missing one triggers a
            // fresh load on the background scheduler, delivered on the main thread.
            if (!CollectionUtils.isEmpty(item.getLoadedColors())) {
                holder.setColors(new ArrayList<YMKPrimitiveData.Color>(item.getLoadedColors()));
            } else {
                ((BaseFragmentActivity) this.getActivity()).addDisposable(item
                        .getSku()
                        .getColorSource()
                        .loadColors()
                        .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(updateColors -> {
                            updateColors(holder, position, updateColors);
                        }, RxUtils.IGNORE_ERROR_HANDLER));
            }
        } else {
            holder.setColors(getColors(item));
        }

        holder.setSerialNumber(item.getSerialNumber());
        // Outside consultation mode the serial is always hidden; inside it, it shows only when
        // serial numbers are enabled and the row is not the highlighted selected one.
        holder.setSerialVisibility(isSerialVisible(position) ? View.VISIBLE : View.GONE);
        holder.setHotIconVisible(item.getSku().isHot());
        holder.setSerialTextSize(ColorPickerSession.getInstance().getSerialTextSize(getItem(position).getSku().getProductGuid(), getItem(position).getPaletteGuid()));
        // Rows marked together (a sub palette and the palette it belongs to) show as activated.
        holder.itemView.setActivated(markedPositions.contains(position));
    }

    private void updateColors(VH holder, int position, List<YMKPrimitiveData.ColorValue> updateColors) throws Exception {
        // The load is asynchronous and the holder may have been recycled for another row by the
        // time colors arrive, so results for a stale position are dropped.
        if (holder.getItemPosition() != position) {
            return;
        }
        // Rows of the empty palette never cache or show loaded colors, so they keep whatever the
        // holder already shows.
        if (getItem(position).getPaletteGuid().equals(YMKPrimitiveData.Palette.EMPTY.getGuid())) {
            return;
        }
        // Caching on the item lets the next bind for this row use the fast path above instead of
        // loading again.
        getItem(position).setLoadedColors(updateColors);
        holder.setColors(new ArrayList<YMKPrimitiveData.Color>(updateColors));
    }

    @Deprecated
    protected List<YMKPrimitiveData.Color> getColors(final ITEM item) {
        return new ArrayList<YMKPrimitiveData.Color>(item.getSku().getColors());
    }

    /**
     * True only for the selected row whose product shows serials on palette, pattern or color;
     * consultation mode further requires that highlighting the selected serial is enabled.
     */
    private boolean isSerialHighlighted(int position) {
        final boolean selected = position == getSelectedPosition();
        final SkuController.SkuProduct<?> skuProduct = getItem(position).getProduct();
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            return selected && ConsultationModeUnit.getInstance().highlightsSelectedSerial() && (skuProduct.showsSerialOnPalette() || skuProduct.showsSerialOnPattern() || skuProduct.showsSerialOnColor());
        }
        return selected && (skuProduct.showsSerialOnPalette() || skuProduct.showsSerialOnPattern() || skuProduct.showsSerialOnColor());
    }


    private boolean isSerialVisible(int position) {
        boolean isVisibility = isSerialHighlighted(position);
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            return ConsultationModeUnit.getInstance().showsSerialNumbers() && !isVisibility;
        } else {
            return false;
        }
    }

    @Deprecated
    public void setItems(final Iterable<SkuController.ColorSku> items) {
        replaceItems(toItems(items));
    }

    /**
     * Same as {@link #setItems(Iterable)}.
     */
    public void setPalettes(final Iterable<SkuController.ColorSku> items) {
        setItems(items);
    }

    /**
     * Same as {@link #setItems(Iterable)}.
     */
    public void load(final Iterable<SkuController.ColorSku> items) {
        setItems(items);
    }

    /**
     * Same as {@link #setItems(Iterable)}.
     */
    public void setSkuItems(final Iterable<SkuController.ColorSku> items) {
        setItems(items);
    }

    protected final List<ITEM> toItems(final Iterable<SkuController.ColorSku> items) {
        List<ITEM> bindedItems = new ArrayList<>();
        for (final SkuController.ColorSku item : items) {
            bindedItems.add(createColorItem(item));
        }

        return bindedItems;
    }

    protected abstract ITEM createColorItem(SkuController.ColorSku item);

    /** The row the panel shows as its current one (panels keep it equal to the selection); -1 for none. */
    private int currentPosition = -1;

    /** Rows shown together as marked (activated), e.g. a sub palette and the palette it belongs to. */
    private List<Integer> markedPositions = new ArrayList<>();

    /** The display rotation the rows were last laid out for (a {@link android.view.Surface} constant). */
    private int orientation = GridHolders.getRotation();

    /** Marks the rows (and unmarks the others); each changed row is redrawn. */
    public void setSelectedPositions(final List<Integer> positions) {
        final List<Integer> old = markedPositions;
        markedPositions = new ArrayList<>(positions);
        for (final int position : old) {
            refreshPosition(position);
        }
        for (final int position : markedPositions) {
            refreshPosition(position);
        }
    }

    /** Same as {@link #setSelectedPositions(List)}: the contour panel marks its highlight and contour rows under this name. */
    public void setSelectedIndexes(final List<Integer> positions) {
        setSelectedPositions(positions);
    }

    /** Same as {@link #setSelectedPositions(List)}: the rows a barrier joins. */
    public void setBarriers(final List<Integer> positions) {
        setSelectedPositions(positions);
    }

    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(markedPositions);
    }

    /** Lays the rows out again for the display rotation. */
    public void setOrientation(final int rotation) {
        orientation = rotation;
        notifyDataSetChanged();
    }

    public int getOrientation() {
        return orientation;
    }

    /** Empties the list: no rows, no selection, no marked rows. */
    public void reset() {
        markedPositions = new ArrayList<>();
        clearSelection();
        clear();
    }

    /** Same as {@link #setItems(Iterable)}: the palettes of a SKU. */
    public void setSkuItem(final Iterable<SkuController.ColorSku> items) {
        setItems(items);
    }

    /** Whether the palette of the row at the position is worn with any pattern; false for no row. */
    public boolean hasPatternsAt(final int position) {
        if (!isSelectable(position) || getItem(position).getSku() == null) {
            return false;
        }
        final SkuController.ColorSku sku = getItem(position).getSku();
        return !PanelDataCenter.queryPatterns(sku.getId(), sku.getSubPatternId(), null, null).getGuids().isEmpty();
    }

    /** The colors as makeup colors: makeup colors are kept as they are, others are copied. */
    public static List<YMKPrimitiveData.MakeupColor> toMakeupColors(final List<? extends YMKPrimitiveData.Color> colors) {
        final List<YMKPrimitiveData.MakeupColor> makeupColors = new ArrayList<>();
        for (final YMKPrimitiveData.Color color : colors) {
            makeupColors.add(color instanceof YMKPrimitiveData.MakeupColor ? (YMKPrimitiveData.MakeupColor) color : new YMKPrimitiveData.MakeupColor(color));
        }
        return makeupColors;
    }

    public void setCurrentIndex(final int position) {
        currentPosition = position;
    }

    public void setCurrentPosition(final int position) {
        setCurrentIndex(position);
    }

    public void setDisplayedPosition(final int position) {
        setCurrentIndex(position);
    }

    public void setLastSelectedPosition(final int position) {
        setCurrentIndex(position);
    }

    public int getCurrentIndex() {
        return currentPosition;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /** Whether a row is picked; {@link #hasSelection()}, the name the camera panels call. */
    public boolean s() {
        return hasSelection();
    }

    /** The positions of the picked rows: the selected one; adapters that highlight more rows give those. */
    public Collection<Integer> u() {
        return hasSelection() ? Collections.singleton(getSelectedPosition()) : Collections.<Integer>emptyList();
    }

    /** Redraws the row at the position. */
    public void refreshPosition(final int position) {
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    public static class ColorViewHolder extends perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteSource.SourceHolder {
        protected final MultiColorView colorView;
        private final TintableImageView maskView;
        private final View hotIcon;
        private final TextView serialNumberView;
        private final TwoColorGradientView gradientView;
        private final TintableImageView noneView;
        private final View glossMask, adjustMarker;

        public ColorViewHolder(final View itemView) {
            this(itemView, true);
        }

        public ColorViewHolder(final View itemView, boolean isAutoSetSelection) {
            super(itemView, isAutoSetSelection);
            // Display rotation 90 turns the item 90 degrees and 270 turns it 270; any other value leaves
            // it upright.
            if (GridHolders.getRotation() == Surface.ROTATION_90) {
                itemView.setRotation(90);
            } else if (GridHolders.getRotation() == Surface.ROTATION_270) {
                itemView.setRotation(270);
            } else {
                itemView.setRotation(0);
            }
            // Every view lookup may be null for layouts that omit it, which is why each setter
            // checks its view first.
            colorView = findView(R.id.colorItemColor);
            maskView = findView(R.id.colorItemMask);
            hotIcon = findView(R.id.colorItemHotIcon);
            serialNumberView = findView(R.id.colorItemSerialNumber);
            gradientView = findView(R.id.colorItemGradientColor);
            noneView = findView(R.id.btn_livecam_none);
            glossMask = findView(R.id.colorGlossMask);
            adjustMarker = findView(R.id.colorPickerAdjustMarker);
        }

        public final void setImageBitmap(final Bitmap bitmap) {
            if (maskView != null) {
                setImageDrawable(new BitmapDrawable(maskView.getContext().getResources(), bitmap));
            }
        }

        /** Loads the picture at the path (file or url) into the row's template image, else into its mask view. */
        public void setThumbnail(final String path) {
            final View image = itemView.findViewById(R.id.panel_beautify_template_button_image);
            final android.widget.ImageView target = image instanceof android.widget.ImageView ? (android.widget.ImageView) image : maskView;
            if (target != null) {
                com.bumptech.glide.Glide.with(target.getContext()).load(path).into(target);
            }
        }

        public final void setImageDrawable(final Drawable drawable) {
            if (maskView != null) {
                maskView.setImageDrawable(drawable);
                maskView.applyTint();
            }
        }

        public final void setImageBitmapTinted(final Bitmap bitmap, final int color) {
            if (maskView != null) {
                maskView.setImageBitmap(bitmap);
                maskView.setColorFilter(ColorStateList.valueOf(color));
            }
        }

        public final void setGlossBitmap(final Bitmap bitmap) {
            if (glossMask != null) {
                glossMask.setBackground(new BitmapDrawable(glossMask.getContext().getResources(), bitmap));
                glossMask.setVisibility(View.VISIBLE);
            }
        }

        public final void hideGloss() {
            if (glossMask != null) {
                glossMask.setVisibility(View.GONE);
            }
        }

        /**
         * The number of colors picks the layout: four fill four regions, three use three regions
         * with a 0.8 factor, two split the view. Only the single-color case adjusts the serial
         * text color. Zero or more than four colors clear the view to transparent.
         */
        public void setColors(final List<YMKPrimitiveData.Color> colorList) {
            final List<YMKPrimitiveData.ColorValue> colors = toColorValues(colorList);
            if (colorView == null) {
                return;
            }
            switch (colors.size()) {
                case 4: {
                    final YMKPrimitiveData.ColorValue topColor = colors.get(0);
                    final YMKPrimitiveData.ColorValue frontColor = colors.get(1);
                    final YMKPrimitiveData.ColorValue eyeColor = colors.get(2);
                    final YMKPrimitiveData.ColorValue backColor = colors.get(3);
                    colorView.setColors(topColor.getColorInt(),
                            frontColor.getColorInt(),
                            eyeColor.getColorInt(),
                            backColor.getColorInt());
                    break;
                }
                case 3: {
                    final YMKPrimitiveData.ColorValue leftColor = colors.get(0);
                    final YMKPrimitiveData.ColorValue rightColor = colors.get(1);
                    final YMKPrimitiveData.ColorValue bottomColor = colors.get(2);
                    colorView.setColors(leftColor.getColorInt(),
                            rightColor.getColorInt(),
                            bottomColor.getColorInt(),
                            0.8f);
                    break;
                }
                case 2: {
                    final YMKPrimitiveData.ColorValue leftColor = colors.get(0);
                    final YMKPrimitiveData.ColorValue rightColor = colors.get(1);
                    colorView.setColors(leftColor.getColorInt(), rightColor.getColorInt());
                    break;
                }
                case 1: {
                    YMKPrimitiveData.ColorValue color = colors.get(0);
                    applySerialTextColor(color);
                    colorView.setBackgroundColor(color.getColorInt());
                    break;
                }
                default:
                    colorView.setBackgroundColor(Color.TRANSPARENT);
                    break;
            }
        }

        /** The colors as color values (the values the color view draws). */
        private static List<YMKPrimitiveData.ColorValue> toColorValues(final List<? extends YMKPrimitiveData.Color> colors) {
            final List<YMKPrimitiveData.ColorValue> values = new ArrayList<>();
            for (YMKPrimitiveData.Color color : colors) {
                values.add(color instanceof YMKPrimitiveData.ColorValue ? (YMKPrimitiveData.ColorValue) color : new YMKPrimitiveData.ColorValue(color.getColorInt()));
            }
            return values;
        }

        // 純白不強固，調成半白
        protected void applySerialTextColor(YMKPrimitiveData.ColorValue color) {
            // A color counts as near-white when red, green and blue are each at least 230, e.g.
            // (240, 235, 250); such a background gets gray serial text instead of the default,
            // which would not stand out.
            if (serialNumberView != null) {
                boolean pureWhite = color != null && color.getRed() >= 230 && color.getGreen() >= 230 && color.getBlue() >= 230;
                serialNumberView.setTextColor(pureWhite ? 0xFF8A8A8A : getDefaultTextColor());
            }
        }

        protected int getDefaultTextColor() {
            return Color.WHITE;
        }

        protected final void setHotIconVisible(final boolean visible) {
            if (hotIcon != null) {
                hotIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * A literal "null" string, compared case-insensitively, is skipped so the previous text is
         * kept rather than showing the word.
         */
        final void setSerialNumber(final String number) {
            if (serialNumberView != null && !"null".equalsIgnoreCase(number)) {
                serialNumberView.setText(number);
            }
        }

        public final void setSerialVisibility(final int visibility) {
            if (serialNumberView != null) {
                serialNumberView.setVisibility(visibility);
            }
        }

        public final void setSerialTextSize(final int textSize) {
            if (serialNumberView != null) {
                // The size is interpreted in raw pixels, not scaled sp.
                serialNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }

        /** The same in raw pixels as a dimension resource gives them. */
        public final void setSerialTextSize(final float textSize) {
            if (serialNumberView != null) {
                serialNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }

        public final void setSerialTypeface(final Typeface typeface) {
            if (serialNumberView != null) {
                serialNumberView.setTypeface(typeface);
            }
        }

        /**
         * Unlike the other setters this assumes the layout has a gradient view.
         */
        void setGradientColors(final int startColor, final int endColor) {
            gradientView.setColors(startColor, endColor);
        }

        void setGradientVisible(final boolean visible) {
            gradientView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * The gradient shows only when the SKU has at least two colors and its lipstick style
         * exists and is not single-color; it then blends the first two colors. INVISIBLE keeps the
         * layout space when hidden.
         */
        public void bindGradient(SkuController.ColorSku item) {
            if (item.getColors().size() < 2) {
                setGradientVisible(false);
            } else {
                final YMKPrimitiveData.LipstickStyle lipstickStyle = PanelDataCenter.getLipstickStyle(item.getId());
                if (lipstickStyle == null || lipstickStyle.getColorMode().isSingleColor()) {
                    setGradientVisible(false);
                } else {
                    setGradientColors(item.getColors().get(0).getColorInt(), item.getColors().get(1).getColorInt());
                    setGradientVisible(true);
                }
            }
        }

        /** Shows the colors the row was given anew; {@link #setColors}, unless a row draws them its own way. */
        public void updateColors(List<YMKPrimitiveData.Color> list) {
            setColors(list);
        }

        public void setNoneColor(int colorInt) {
            if (noneView != null) {
                ColorStateList colorList = ColorStateList.valueOf(colorInt);
                noneView.setColorFilter(colorList);
            }
        }

        void setAdjustMarkerVisible(final boolean visible) {
            if (adjustMarker != null) {
                adjustMarker.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    public static class ColorItem extends perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteSource.SourceItem {
        public ColorItem(final SkuController.ColorSku sku) {
            super(sku);
        }

        /**
         * Whether the colour picker may change this row's colours; palette rows that stand for a
         * whole palette say no.
         */
        public boolean isCustomizable() {
            return true;
        }

        /**
         * The id of the row's color SKU, which effect requests take as the color id; empty when the
         * row has no SKU.
         */
        public String getId() {
            return getSku() != null ? getSku().getId() : "";
        }

        /**
         * The name the row's color SKU gives this color; empty when the row has no SKU.
         */
        public String getName() {
            return getSku() != null ? getSku().getName() : "";
        }

        /**
         * The guid of the pattern the row's color SKU is worn with; empty when the row has no SKU.
         */
        public String getPatternGuid() {
            return getSku() != null ? getSku().getPatternId() : "";
        }

        /**
         * The guid of the row's palette, the material its colors come from.
         */
        public String getMaterialId() {
            return getPaletteGuid();
        }

        /**
         * The guid of the SKU the row's color belongs to; empty when the row has no SKU.
         */
        public String getSkuGuid() {
            return getSku() != null ? getSku().getSkuGuid() : "";
        }

        /**
         * The number the row shows in consultation mode: its palette's name (palettes of a brand
         * are named by their number); empty without a palette.
         */
        public String getSerialNumber() {
            final YMKPrimitiveData.Palette palette = getSku() != null ? getSku().getData() : null;
            return palette != null && palette.getName() != null ? palette.getName() : "";
        }

        /**
         * The name the effect request shows for the row: its palette's name, as
         * {@link #getSerialNumber()}.
         */
        public String getViewName() {
            return getSerialNumber();
        }

        /**
         * The look the row applies: its color SKU.
         */
        public final SkuController.ColorSku getLookEffect() {
            return getSku();
        }

        /**
         * The row's palette: its color SKU.
         */
        public final SkuController.ColorSku getPalette() {
            return getSku();
        }

        /**
         * Same as {@link #getPalette()}.
         */
        public final SkuController.ColorSku getColor() {
            return getSku();
        }

        /**
         * The colors the row shows: those loaded or set for it, else its SKU's own; empty without
         * a SKU.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <T extends YMKPrimitiveData.Color> List<T> getColors() {
            // Loaded colors are plain values; they are handed out as makeup colors like the
            // SKU's own, so callers may set intensity and shimmer on them.
            final List<YMKPrimitiveData.Color> colors = new ArrayList<YMKPrimitiveData.Color>();
            for (final YMKPrimitiveData.Color color : getLoadedColors()) {
                colors.add(new YMKPrimitiveData.MakeupColor(color));
            }
            if (colors.isEmpty() && getSku() != null) {
                colors.addAll(getSku().getColors());
            }
            return (List<T>) colors;
        }

        /** Loads the colors the row shows ({@link #getColors()}), as makeup colors, when subscribed. */
        public io.reactivex.Single<List<YMKPrimitiveData.MakeupColor>> loadColors() {
            return io.reactivex.Single.fromCallable(this::getMakeupColors);
        }

        /** The SKU the row's color belongs to; null when the row has no SKU. */
        public perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata getSkuInfo() {
            return getSku() != null ? getSku().getSkuInfo() : null;
        }

        /** {@link #getColors()} as makeup colors, as the effect builders take them. */
        public List<YMKPrimitiveData.MakeupColor> getMakeupColors() {
            return toMakeupColors(getColors());
        }

        /** The id of the effect the row applies: its palette's guid. */
        public String getEffectId() {
            return getPaletteGuid();
        }

        /** Shows the one given color in this row instead of the SKU's own, e.g. a color picked by hand. */
        public final void setColor(final YMKPrimitiveData.Color color) {
            setColors(java.util.Collections.singletonList(color));
        }

        /** The row's colors as makeup colors (copies), in order. */
        public List<YMKPrimitiveData.MakeupColor> getPrimitives() {
            final List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>();
            for (final YMKPrimitiveData.Color color : getColors()) {
                colors.add(new YMKPrimitiveData.MakeupColor(color));
            }
            return colors;
        }

        /** How many colors the row shows. */
        public int getColorCount() {
            return getColors().size();
        }

        /**
         * Shows the given colors in this row instead of the SKU's own, e.g. colors picked by hand.
         */
        /** The id of the style the row applies: its palette's guid. */
        public String getStyleId() {
            return getPaletteGuid();
        }

        /** Shows the colors picked by hand in this row, as {@link #setColors(List)} does. */
        public final void setPickedColors(final List<? extends YMKPrimitiveData.Color> colors) {
            setColors(colors);
        }

        public final void setColors(final List<? extends YMKPrimitiveData.Color> colors) {
            final List<YMKPrimitiveData.ColorValue> values = new ArrayList<>();
            for (final YMKPrimitiveData.Color color : colors) {
                values.add(new YMKPrimitiveData.ColorValue(color.getColor()));
            }
            setLoadedColors(values);
        }
    }
}
