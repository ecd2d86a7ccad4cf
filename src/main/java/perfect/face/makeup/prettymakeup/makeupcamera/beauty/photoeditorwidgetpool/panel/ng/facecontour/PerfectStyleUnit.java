/*
 * Drives the face contour "perfect style" widgets: a horizontal chooser of palettes, a color panel
 * for each palette, and a RecyclerView of intensity options. The chooser always holds a reset item
 * first, then one item per color SKU, so `palettes` positions match chooser child positions.
 * `activeIndex` is -1 for no selection, 0 for reset, and 1 or more for a SKU palette. Clicks on
 * palettes, reset, colors and intensity items change the selected palette's PaletteState and then
 * notify the listeners. `setPattern` fills `intensityMap` through VenusHelper and stores it in
 * StatusManager, and `applyContourColors` snaps each color's intensity to its recommended value.
 * `setPalettes` must run before the selection methods do any useful work.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;

import com.cyberlink.youcammakeup.jniproxy.ContourIntensityInfo;
import com.google.common.collect.Lists;
import com.pf.common.AppContext;
import com.pf.common.base.StringNormalizer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ViewAnimationUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.ColorChooserPanel;

@SuppressWarnings("WeakerAccess")
final class PerfectStyleUnit {

    /**
     * Position of the highlight color in a two-color palette, taken from the enum ordinal (0);
     * CONTOUR_INDEX is 1. The declaration order in ContourColorType therefore fixes both the list
     * positions and the keys used in `intensityMap`.
     */
    private static final int HIGHLIGHT_INDEX = ContourColorType.HIGHLIGHT.ordinal();
    private static final int CONTOUR_INDEX = ContourColorType.CONTOUR.ordinal();

    private HorizontalScrollView chooserScrollView;
    private ViewGroup chooserContainer;
    private View colorPanel;
    private RecyclerView colorRecyclerView;
    private FaceContourColorAdapter colorAdapter;
    private final EditViewActivity.EditToolbarFragment activity;
    private final View widgetsView;

    private final Drawable shineDrawable;
    private final Drawable colorDrawable;

    /**
     * Recommended intensities for each layer type, filled by `setPattern` or `setIntensityMap`.
     * Each list is indexed by the position of an item in `colorAdapter`, not by the intensity
     * value itself.
     */
    private final Map<ContourColorType, List<Integer>> intensityMap = new EnumMap<>(ContourColorType.class);

    private ColorSelectedListener colorSelectedListener;
    private StyleUnitListener listener;
    private StyleChangedListener styleChangedListener;
    /**
     * Position 0 holds the reset PlainPaletteItem and positions 1..n hold one CoverPaletteItem per
     * SKU, in the same order as the children of `chooserContainer`.
     */
    private final List<PaletteItem> palettes = new ArrayList<>();
    /**
     * -1 means nothing is selected, 0 means the reset palette is selected, and 1 or more means a
     * SKU palette is selected.
     */
    private int activeIndex = -1;
    private VisibilityListener visibilityListener;
    private PaletteActionListener paletteActionListener;
    private ResetListener resetListener;
    private final ItemSubType subType;
    /**
     * Set by IntensityChangeListener on each color tap, and reported by `getActiveSubType` only
     * while the color panel is visible.
     */
    private ItemSubType activeSubType;

    /**
     * The init order matters: `initChooser` reads `chooserScrollView`, which `initViews` sets, and
     * `initRecyclerView` attaches the adapter that `initColorAdapter` builds. `subType` is only
     * read later, from click handlers and from pattern and selection calls.
     */
    public PerfectStyleUnit(@NonNull EditViewActivity.EditToolbarFragment activity, @NonNull View widgetRoot, @NonNull ItemSubType subType) {
        this.activity = activity;
        widgetsView = widgetRoot.findViewById(R.id.perfectStyleWidgets);
        Resources res = widgetRoot.getResources();
        shineDrawable = res.getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        colorDrawable = res.getDrawable(R.drawable.colorbtn_eyeshadow_color);
        initViews();
        initChooser();
        initColorAdapter();
        initRecyclerView();
        this.subType = subType;
    }

    @NonNull
    private View getWidgetsView() {
        return widgetsView;
    }

    private void initViews() {
        chooserScrollView = (HorizontalScrollView) getWidgetsView().findViewById(R.id.chooserWidgets);
        colorPanel = getWidgetsView().findViewById(R.id.colorWidgets);
        // Re-applying the current index refreshes the palette highlight and scrolls it back to the
        // center before the color panel is hidden.
        getWidgetsView().findViewById(R.id.colorWidgetsCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveIndex(activeIndex);
                setColorPanelVisibility(View.INVISIBLE);
            }
        });
    }

    private void initChooser() {
        chooserContainer = (ViewGroup) chooserScrollView.getChildAt(0);
    }

    /**
     * Each palette panel shows two color slots (the first two chooser ids) and no arrows. The
     * palette index is captured in IntensityChangeListener so that taps resolve to
     * `palettes.get(paletteIndex)`.
     */
    private ColorChooserPanel createPaletteItem(View root, int paletteIndex) {
        return new ColorChooserPanel.Builder(root)
                .setListener(new IntensityChangeListener(paletteIndex))
                .setColorIds(ColorChooserPanel.COLOR_CHOOSER_IDS.subList(0, 2))
                .setArrowIds(Collections.<Integer>emptyList())
                .enableSelection()
                .setActiveDrawable(colorDrawable)
                .setInactiveDrawable(shineDrawable)
                .build();
    }

    /**
     * Takes the selected palette's colors and rewrites each intensity to the value that
     * `intensityMap` recommends for the matching adapter position. It then stores the list back
     * into the palette state. A single color is treated as one layer set by `subType`; otherwise
     * the first two colors are treated as highlight and contour. With no colors, nothing changes.
     */
    public void applyContourColors() {
        List<YMKPrimitiveData.MakeupColor> colors = getSelectedPalette().getState().getColors();
        if (CollectionUtils.isEmpty((Collection<?>) colors)) {
            return;
        }
        if (colors.size() < 2) {
            adjustSingleContour(colors);
        } else {
            adjustHighlightAndContour(colors);
        }
        getSelectedPalette().getState().setColors(colors);
    }

    /**
     * Example: if the highlight intensity 40 sits at adapter position 2 and the HIGHLIGHT list is
     * [15, 25, 35], the highlight color becomes 35. If either intensity is missing from the
     * adapter (-1), both colors are left untouched. If a position lies beyond its list, an error
     * is reported and that color's intensity becomes 0.
     */
    private void adjustHighlightAndContour(List<YMKPrimitiveData.MakeupColor> colors) {
        int highlightIntensityIndex = colorAdapter.indexOfColor(colors.get(HIGHLIGHT_INDEX).getIntensity());
        int contourIntensityIndex = colorAdapter.indexOfColor(colors.get(CONTOUR_INDEX).getIntensity());
        if (highlightIntensityIndex == -1 || contourIntensityIndex == -1) {
            return;
        }
        if (!isIntensityValid(PerfectStyleUnit.ContourColorType.HIGHLIGHT, highlightIntensityIndex) ||
                !isIntensityValid(PerfectStyleUnit.ContourColorType.CONTOUR, contourIntensityIndex)) {
            String msg = "all palettes: " + palettes.size() + "activate index:" + activeIndex + ", activate paletteId: " + palettes.get(activeIndex)
                    + "makeup colors:" + colors.size() + ", colorAdapter size: " + colorAdapter.getItemCount();
            Log.reportError("FaceContourPerfectStyleUnit", msg, new Throwable("contour recommended intensity invalid!"));
        }
        final int highlightIntensity = isIntensityValid(PerfectStyleUnit.ContourColorType.HIGHLIGHT, highlightIntensityIndex) ? StringNormalizer.requireNonNull(intensityMap.get(PerfectStyleUnit.ContourColorType.HIGHLIGHT)).get(highlightIntensityIndex) : 0;
        final int contourIntensity = isIntensityValid(PerfectStyleUnit.ContourColorType.CONTOUR, contourIntensityIndex) ? StringNormalizer.requireNonNull(intensityMap.get(PerfectStyleUnit.ContourColorType.CONTOUR)).get(contourIntensityIndex) : 0;
        colors.get(HIGHLIGHT_INDEX).setIntensity(highlightIntensity);
        colors.get(CONTOUR_INDEX).setIntensity(contourIntensity);
    }

    /**
     * The layer type comes from `subType`. Unlike the two-color case, an intensity that is missing
     * from the adapter does not return early: it is reported and the intensity is set to 0.
     */
    private void adjustSingleContour(List<YMKPrimitiveData.MakeupColor> colors) {
        PerfectStyleUnit.ContourColorType type = subType == ItemSubType.HIGHLIGHT ? PerfectStyleUnit.ContourColorType.HIGHLIGHT : PerfectStyleUnit.ContourColorType.CONTOUR;
        int intensityIndex = colorAdapter.indexOfColor(colors.get(0).getIntensity());
        if (!isIntensityValid(type, intensityIndex)) {
            String msg = "all palettes: " + palettes.size() + "activate index:" + activeIndex + ", activate paletteId: " + palettes.get(activeIndex)
                    + "makeup colors:" + colors.size() + ", colorAdapter size: " + colorAdapter.getItemCount();
            Log.reportError("FaceContourPerfectStyleUnit", msg, new Throwable("contour recommended intensity invalid!"));
        }
        final int intensity = isIntensityValid(type, intensityIndex) ? StringNormalizer.requireNonNull(intensityMap.get(type)).get(intensityIndex) : 0;
        colors.get(0).setIntensity(intensity);
    }

    /**
     * Valid only when the map is not empty, the index is not -1, a list exists for the type, and
     * the index is below that list's size.
     */
    private boolean isIntensityValid(PerfectStyleUnit.ContourColorType type, int intensityIndex) {
        return !intensityMap.isEmpty() && intensityIndex != -1 &&
                intensityMap.get(type) != null &&
                StringNormalizer.requireNonNull(intensityMap.get(type)).size() > intensityIndex;
    }

    void scrollToSelected() {
        if (activeIndex > -1) {
            scrollToIndex(activeIndex);
        }
    }

    /**
     * Clears every palette highlight, then marks and centers the palette at the index. With -1, or
     * before `setPalettes` has filled `palettes`, the index is stored but nothing is highlighted
     * or scrolled.
     */
    private void setActiveIndex(int index) {
        deactivateAll();
        activeIndex = index;
        if (!palettes.isEmpty() && index > -1) {
            palettes.get(index).setSelected(true);
            scrollToIndex(index);
        }
    }

    /**
     * Centers the chooser child under the scroll view using x = left + width/2 - scrollWidth/2.
     * For example, a child at left 300 with width 100 in a 400-wide scroll view gives 300 + 50 -
     * 200 = 150. The child index equals the palette index because child 0 is the reset view.
     */
    private void scrollToIndex(int index) {
        View view = chooserContainer.getChildAt(index);
        int x = (int) (view.getLeft() + view.getWidth() * 0.5 - chooserScrollView.getWidth() * 0.5);
        chooserScrollView.smoothScrollTo(x, 0);
    }

    private void deactivateAll() {
        for (PaletteItem palette : palettes) {
            palette.setSelected(false);
        }
    }

    private void initColorAdapter() {
        colorAdapter = new FaceContourColorAdapter(activity.getActivity(), colorDrawable, shineDrawable);
        // Intensity item taps are handled here; a tap on the already selected position is consumed
        // with no change.
        colorAdapter.setTriggerListener(FaceContourColorAdapter.ViewType.COLOR.ordinal(), new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(@NonNull final BaseRecyclerAdapter.BaseViewHolder holder) {
                final int index = holder.getAdapterPosition();
                if (index == colorAdapter.getSelectedPosition()) {
                    return true;
                }
                colorAdapter.setSelectedPosition(index);
                final FaceContourColorAdapter.ColorItem item = colorAdapter.getItem(index);
                // The tapped item's intensity is first applied to the selected color, replacing it
                // in the state list, and is then overwritten below with the recommended value for
                // the same position.
                getSelectedPalette().getState().applyIntensityToColors(item.getIntensity());
                // A single-color item looks up the list for `subType`'s layer. Otherwise the list
                // is picked by the active palette's selected color index: 0 maps to HIGHLIGHT and
                // 1 to CONTOUR, through the enum order.
                List<Integer> intensities = item.getColors().size() < 2 ? intensityMap.get(subType == ItemSubType.HIGHLIGHT ? PerfectStyleUnit.ContourColorType.HIGHLIGHT : PerfectStyleUnit.ContourColorType.CONTOUR) : intensityMap.get(PerfectStyleUnit.ContourColorType.values()[palettes.get(activeIndex).getState().getSelectedIndex()]);
                // A missing or empty list yields intensity 0.
                final int intensity = CollectionUtils.isEmpty((Collection<?>) intensities) ? 0 : intensities.get(index);
                getSelectedPalette().getState().setSelectedIntensity(intensity);
                updateIntensityView();
                // Passing false marks this as an intensity edit rather than a palette or reset
                // choice.
                notifyStyleChanged(false);
                return true;
            }
        });
        // Items come from the same PanelDataCenter face contour colors that `setPattern` passes to
        // VenusHelper as defaults.
        colorAdapter.setColors(getFaceContourColors());
    }

    private void initRecyclerView() {
        colorRecyclerView = (RecyclerView) getWidgetsView().findViewById(R.id.colorRecyclerView);
        colorRecyclerView.setAdapter(colorAdapter);
    }

    public void setStyleUnitListener(StyleUnitListener listener) {
        this.listener = listener;
    }

    public void setOnStyleChangedListener(StyleChangedListener styleChangedListener) {
        this.styleChangedListener = styleChangedListener;
    }

    public void setOnColorSelectedListener(ColorSelectedListener colorSelectedListener) {
        this.colorSelectedListener = colorSelectedListener;
    }

    void setOnVisibilityChangedListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    void setPaletteActionListener(PaletteActionListener paletteActionListener) {
        this.paletteActionListener = paletteActionListener;
    }

    void setResetListener(ResetListener resetListener) {
        this.resetListener = resetListener;
    }

    void selectFirstPalette() {
        // Index 1 is the first SKU palette, because index 0 is reset.
        setActiveIndex(1);
    }

    void selectNone() {
        setActiveIndex(0);
    }

    void clearSelection() {
        setActiveIndex(-1);
    }

    boolean isResetSelected() {
        return activeIndex == 0;
    }

    boolean hasSelection() {
        return activeIndex != -1;
    }

    /**
     * True when a SKU palette, not the reset palette, is selected.
     */
    boolean hasPaletteSelected() {
        return hasSelection() && !isResetSelected();
    }

    ItemSubType getSubType() {
        return subType;
    }

    /**
     * Stops a category animation still running, so the next switch starts from a settled view.
     */
    void beforeCategoryChange() {
        chooserScrollView.clearAnimation();
    }

    private void notifyStyleChanged(boolean apply) {
        if (styleChangedListener == null) {
            return;
        }
        // The listener receives a new PaletteState whose colors are new MakeupColor objects, so
        // later edits to the palette do not change what the listener holds.
        styleChangedListener.onStyleChanged(new PaletteState(getSelectedPalette().getState()), apply);
    }

    /**
     * Showing clears any color slot chosen inside a SKU palette's panel and always starts with the
     * color panel hidden.
     */
    public void show() {
        setWidgetsVisibility(View.VISIBLE);
        setChooserVisibility(View.VISIBLE);
        if (activeIndex > -1 && activeIndex != 0) {
            palettes.get(activeIndex).getPanel().deselectAll();
        }
        setColorPanelVisibility(View.INVISIBLE);
    }

    public void hide() {
        setWidgetsVisibility(View.INVISIBLE);
        setColorPanelVisibility(View.INVISIBLE);
    }

    public boolean isShown() {
        return getWidgetsView().getVisibility() == View.VISIBLE;
    }

    /**
     * The PATTERN category hides the chooser with a hide animation, and any other category shows
     * it with a show animation. The color panel is visible only when a SKU palette is active, the
     * category is not PATTERN, and that palette's panel has a color slot selected.
     */
    public void switchCategory(@NonNull FaceContourPanel.Category category) {
        final boolean isPattern = category == FaceContourPanel.Category.PATTERN;
        Animation animation = isPattern ? ViewAnimationUtils.createHideAnimation() : ViewAnimationUtils.createShowAnimation();
        setChooserVisibility(isPattern ? View.INVISIBLE : View.VISIBLE);
        chooserScrollView.startAnimation(animation);
        setColorPanelVisibility(isResetSelected() || isPattern || getSelectedPalette().getPanel().getSelectedIndex() < 0? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Same visibility rules as `switchCategory`, applied at once without animation.
     */
    public void setCategory(@NonNull FaceContourPanel.Category category) {
        final boolean isPattern = category == FaceContourPanel.Category.PATTERN;
        setChooserVisibility(isPattern ? View.INVISIBLE : View.VISIBLE);
        setColorPanelVisibility(isResetSelected() || isPattern || getSelectedPalette().getPanel().getSelectedIndex() < 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Rebuilds the chooser for the given SKUs. Example: 3 SKUs give a `palettes` list of size 4,
     * four chooser children, and PaletteClickListeners for positions 1 to 3. If no LayoutInflater
     * is available, only the reset palette is kept.
     */
    public void setPalettes(@NonNull List<SkuController.ColorSku> skuList) {
        palettes.clear();
        int size = skuList.size();

        // Add 'reset' palette
        final PaletteItem.PlainPaletteItem resetItem = new PaletteItem.PlainPaletteItem(chooserContainer.getChildAt(0));
        // The reset view is the existing first child of the chooser and is reused rather than
        // inflated.
        resetItem.view.setOnClickListener(resetClickListener);
        palettes.add(0, resetItem);

        LayoutInflater layoutInflater = (LayoutInflater) AppContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return;
        }

        final ViewGroup container = chooserContainer;
        // Keeps child 0 (the reset view) and removes the SKU views from any earlier call.
        container.removeViews(1, container.getChildCount() - 1);
        for (int i = 1; i <= size; i++) {
            View view = layoutInflater.inflate(R.layout.item_palette_color_chooser_face_contour, chooserContainer, false);
            chooserContainer.addView(view);
            ColorChooserPanel panel = createPaletteItem(view, i);
            PaletteItem.CoverPaletteItem paletteItem = new PaletteItem.CoverPaletteItem(panel);
            // The cover view above each palette panel takes the tap that selects the whole
            // palette.
            paletteItem.coverView.setOnClickListener(new PaletteClickListener(i));
            palettes.add(paletteItem);
        }

        // Example: an `activeIndex` of 5 with a new size of 4 falls back to -1, so that
        // `palettes.get` stays in range.
        if (activeIndex >= palettes.size()) {
            activeIndex = -1;
        }

        // Each palette gets its SKU and a copy of its colors, starts with no color slot selected,
        // and then has its panel redrawn through `selectPaletteItem`.
        for (int i = 1; i <= size; i++) {
            PaletteItem paletteItem = palettes.get(i);
            paletteItem.getState().setSku(skuList.get(i - 1));
            paletteItem.getState().setSelectedIndex(-1);
            paletteItem.getState().setColors(skuList.get(i - 1).getColors());
            selectPaletteItem(i);
        }
    }

    private final View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping reset while it is already active does nothing, so `resetListener` is not
            // called twice.
            if (activeIndex == 0) {
                return;
            }
            setActiveIndex(0);
            setColorPanelVisibility(View.INVISIBLE);
            // `resetListener` must be set before the reset view can be tapped.
            resetListener.onReset();
            notifyStyleChanged(true);
        }
    };

    /**
     * Selects the palette that VenusHelper recommends, or reset (0) when the recommendation fails,
     * then snaps its colors to the recommended intensities.
     */
    public void restoreSelection() {
        setActiveIndex(getBestPaletteIndex());
        applyContourColors();
    }

	public void selectPalette(int index) {
        setActiveIndex(index);
        applyContourColors();
    }

    /**
     * Searches the SKU palettes for a matching id. When none matches, `force` selects the first
     * SKU palette (index 1); otherwise the selection is cleared (-1). The first match wins if ids
     * repeat.
     */
    public void selectColorSku(@NonNull SkuController.ColorSku sku, boolean force) {
        final String skuId = sku.getId();
        int tapIndex = force ? 1 : -1;

        final int size = palettes.size();
        for (int i = 1; i < size; i++) {
            PaletteItem paletteItem = palettes.get(i);
            if (!skuId.equals(paletteItem.getState().getColorSku().getId())) {
                continue;
            }
            tapIndex = i;
            break;
        }
        setActiveIndex(tapIndex);
    }

    public void applyIntensities(SkuController.PatternData data, List<Integer> intensities) {
        // Intensities are applied only once both the HIGHLIGHT and CONTOUR lists are loaded.
        if ((intensities == null ||
                intensityMap.get(ContourColorType.HIGHLIGHT) == null ||
                intensityMap.get(ContourColorType.CONTOUR) == null)) {
            return;
        }
        getSelectedPalette().getState().applyIntensities(intensities);
        // Afterwards the palette's color slot selection is cleared and the color panel is hidden.
        deselectReset();
    }

    public void updateColors(Iterable<YMKPrimitiveData.MakeupColor> colors) {
        getSelectedPalette().getState().setColors(colors);
        updateIntensityView();
    }

    /**
     * When an intensity item is selected, its color is replaced with the palette color at the
     * selected index, and the whole adapter is redrawn.
     */
    public void updateColorsAndSelection(Iterable<YMKPrimitiveData.MakeupColor> colors) {
        updateColors(colors);
        if (colorAdapter.getSelectedPosition() >= 0) {
            List<YMKPrimitiveData.MakeupColor> colorList = Lists.newArrayList(colors);
            FaceContourColorAdapter.ColorItem colorItem = colorAdapter.getSelectedItem();
            colorItem.setColor(colorList.get(getSelectedPalette().getState().getSelectedIndex()));
            colorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Records the chosen color slot and moves the adapter selection to the item whose intensity
     * equals that color's intensity; this is -1 when none matches.
     */
    public void setIntensity(int colorIndex) {
        getSelectedPalette().getState().setSelectedIndex(colorIndex);
        int selectedIntensityIndex = colorAdapter.indexOfColor(getSelectedPalette().getState().getSelectedIntensity());
        colorAdapter.setSelectedPosition(selectedIntensityIndex);
    }

    /**
     * More than one mask loads both layers, one mask loads only `subType`'s layer, and no mask
     * leaves the map as it is. The map is saved to the current StatusManager status in every case.
     */
    void setPattern(SkuController.PatternData patternData) {
        final List<YMKPrimitiveData.Mask> faceContours = PanelDataCenter.getMasks(patternData.getData().getPatternId());
        final List<YMKPrimitiveData.MakeupColor> defaultColors = getFaceContourColors();
        if (faceContours.size() > 1) {
            loadBothContourIntensities(faceContours, defaultColors);
        } else if (!faceContours.isEmpty()){
            loadSingleContourIntensity(faceContours, defaultColors);
        }
        saveIntensityMap(intensityMap);
    }

    /**
     * Loads only when either list is missing or empty, so lists that are already filled are kept
     * across patterns.
     */
    private void loadBothContourIntensities(List<YMKPrimitiveData.Mask> faceContours, List<YMKPrimitiveData.MakeupColor> defaultColors) {
        if (!CollectionUtils.isEmpty((Collection<?>) intensityMap.get(PerfectStyleUnit.ContourColorType.HIGHLIGHT)) && !CollectionUtils.isEmpty((Collection<?>) intensityMap.get(PerfectStyleUnit.ContourColorType.CONTOUR))) {
            return;
        }
        ContourIntensityInfo contourVenusInfo = new ContourIntensityInfo();
        // Both infos start as the same empty ContourIntensityInfo, which is used for any layer
        // that has no mask at its position.
        ContourIntensityInfo highlightVenusInfo = contourVenusInfo;
        if (faceContours.size() > HIGHLIGHT_INDEX) {
            highlightVenusInfo = VenusHelper.getInstance().getContourIntensities(faceContours.get(HIGHLIGHT_INDEX), defaultColors);
        }
        if (faceContours.size() > CONTOUR_INDEX) {
            contourVenusInfo = VenusHelper.getInstance().getContourIntensities(faceContours.get(CONTOUR_INDEX), defaultColors);
        }
        List<Integer> highlightIntensities = new ArrayList<>();
        // The values are copied element by element into plain lists.
        for (int i = 0; i < highlightVenusInfo.getIntensities().size(); i++) {
            highlightIntensities.add(highlightVenusInfo.getIntensities().get(i));
        }
        List<Integer> contourIntensities = new ArrayList<>();
        for (int i = 0; i < contourVenusInfo.getIntensities().size(); i++) {
            contourIntensities.add(contourVenusInfo.getIntensities().get(i));
        }
        intensityMap.put(PerfectStyleUnit.ContourColorType.HIGHLIGHT, highlightIntensities);
        intensityMap.put(PerfectStyleUnit.ContourColorType.CONTOUR, contourIntensities);
    }

    /**
     * Loads only when this layer's list is missing or empty, appending the VenusHelper results to
     * that list.
     */
    private void loadSingleContourIntensity(List<YMKPrimitiveData.Mask> faceContours, List<YMKPrimitiveData.MakeupColor> defaultColors) {
        PerfectStyleUnit.ContourColorType type = subType == ItemSubType.HIGHLIGHT ? PerfectStyleUnit.ContourColorType.HIGHLIGHT : PerfectStyleUnit.ContourColorType.CONTOUR;
        if (!CollectionUtils.isEmpty((Collection<?>) intensityMap.get(type))) {
            return;
        }
        final ContourIntensityInfo venusInfo = VenusHelper.getInstance().getContourIntensities(faceContours.get(0), defaultColors);
        List<Integer> intensities = intensityMap.get(type);
        if (intensities == null) {
            intensities = new ArrayList<>();
        }
        for (int i = 0; i < venusInfo.getIntensities().size(); i++) {
            intensities.add(venusInfo.getIntensities().get(i));
        }
        intensityMap.put(type, intensities);
    }

    /**
     * The map must be non-null. Its content replaces the current map through
     * `FaceContourPanel.IntensityMaps.copyOf`.
     */
    public void setIntensityMap(Map<ContourColorType, List<Integer>> intensityMap) {
        StringNormalizer.checkNotNull(intensityMap, "Intensity map can not be null!!!");
        this.intensityMap.clear();
        this.intensityMap.putAll(FaceContourPanel.IntensityMaps.copyOf(intensityMap));
    }

    private void saveIntensityMap(Map<PerfectStyleUnit.ContourColorType, List<Integer>> intensityMap) {
        final StatusManager status = StatusManager.getCurrent();
        status.getCurrentStatus().getContourColorState().setIntensities(intensityMap);
    }

    /**
     * For anything other than reset, clears the selected palette's slot selection and redraws its
     * colors. The color panel is hidden in every case.
     */
    private void deselectReset() {
        if (activeIndex != 0) {
            getSelectedPalette().getPanel().deselectAll();
            updateIntensityView();
        }
        setColorPanelVisibility(View.INVISIBLE);
    }

    /**
     * Does not change `activeIndex`; it only clears the palette's slot selection, shows its state
     * colors, and hides the color panel.
     */
    private void selectPaletteItem(int index) {
        if (index != 0) {
            palettes.get(index).getPanel().deselectAll();
            updateItemIntensity(index);
        }
        setColorPanelVisibility(View.INVISIBLE);
    }

    private void updateIntensityView() {
        if (getSelectedPalette().getPanel() == null) {
            return;
        }
        getSelectedPalette().getPanel().setColors(getSelectedPalette().getState().getColors());
    }

    private void updateItemIntensity(final int paletteIndex) {
        // do nothing on 'reset' palette and
        // only update color panel when itself computable
        if (palettes.get(paletteIndex).getPanel() == null) {
            return;
        }
        palettes.get(paletteIndex).getPanel().setColors(palettes.get(paletteIndex).getState().getColors());
    }

    private void setWidgetsVisibility(int visibility) {
        getWidgetsView().setVisibility(visibility);
    }

    private void setChooserVisibility(int visibility) {
        chooserScrollView.setVisibility(visibility);
    }

    /**
     * Every call, including one that hides an already hidden panel, is forwarded to
     * `visibilityListener` when it is set.
     */
    private void setColorPanelVisibility(int visibility) {
        colorPanel.setVisibility(visibility);
        if (visibilityListener == null) {
            return;
        }
        visibilityListener.onVisibilityChanged(visibility);
    }

    /**
     * Returns a new PaletteState copied from the selected palette, or from a default state when
     * nothing is selected.
     */
    public PaletteState getState() {
        return new PaletteState(getSelectedPalette().getState());
    }

    /**
     * Builds one layer type from `subType`, collects the palettes whose colors fit it, and asks
     * VenusHelper for a recommendation. The first result indexes `applicablePalettes` and is
     * mapped back into `palettes`. Example: with [reset, A with 2 colors, B with 1 color] and
     * subType CONTOUR, only B qualifies, a result of 0 picks B, and the method returns 2.
     */
    private int getBestPaletteIndex() {
        List<Integer> layerTypes = new ArrayList<>();
        if (subType == ItemSubType.CONTOUR) {
            layerTypes.add(YMKPrimitiveData.Mask.FaceContourLayerType.CONTOUR.ordinal());
        } else {
            layerTypes.add(YMKPrimitiveData.Mask.FaceContourLayerType.HIGHLIGHT.ordinal());
        }
        List<PaletteItem> applicablePalettes = new ArrayList<>();
        List<Integer> bestPraiseResult;
        try {
            // The cast holds because `buildMakeupColors` returns an ArrayList.
            List<YMKPrimitiveData.MakeupColor> makeupColors = (List<YMKPrimitiveData.MakeupColor>) collectMakeupColors(applicablePalettes, layerTypes);
            bestPraiseResult = VenusHelper.getInstance().recommendContour(applicablePalettes.size(), layerTypes.size(), makeupColors, layerTypes);
        } catch (IllegalArgumentException e) {
            // A palette with no colors throws inside `buildMakeupColors`, and this falls back to
            // the reset palette.
            return 0;
        }
        // map back to the index in all palettes, where the 'reset' palette comes first
        PaletteItem paletteItem = applicablePalettes.get(bestPraiseResult.get(0));
        return palettes.indexOf(paletteItem);
    }

    @NonNull
    Collection<YMKPrimitiveData.MakeupColor> collectMakeupColors(Collection<PaletteItem> applicablePalettes, List<Integer> layerTypes) {
        return buildMakeupColors(applicablePalettes, palettes, layerTypes);
    }

    @NonNull
    private PaletteItem getSelectedPalette() {
        // With no selection, returns a new detached palette built on a freshly inflated view with
        // the default state. Changes made to it are not kept in `palettes`.
        if (activeIndex == -1) {
            View targetView = LayoutInflater.from(getWidgetsView().getContext()).inflate(R.layout.item_palette_color_chooser_face_contour, null);
            ColorChooserPanel panel = createPaletteItem(targetView, activeIndex);
            return new PaletteItem.CoverPaletteItem(panel);
        }
        return palettes.get(activeIndex);
    }

    /**
     * Collects copies of the makeup colors of every palette after the 'reset' one that fits the given layer types,
     * and adds each such palette to the output collection.
     */
    private static Collection<YMKPrimitiveData.MakeupColor> buildMakeupColors(Collection<PaletteItem> applicablePalettesOutput, List<PaletteItem> palettes, List<Integer> layerTypes) {
        StringNormalizer.checkNotNull(palettes, "contour palettes is null");
        Collection<YMKPrimitiveData.MakeupColor> makeupColors = new ArrayList<>();

        // Starts at 1 to skip the reset palette.
        for (int i = 1; i < palettes.size(); i++) {
            PaletteItem item = palettes.get(i);
            List<YMKPrimitiveData.MakeupColor> colors = item.getState().getColors();
            if(colors.isEmpty())
                throw new IllegalArgumentException("palette makeup color is empty");

            //  filter out the inappropriate makeup colors
            if (colors.size() == 1 && layerTypes.size() == 1) {
                //  only highlight or contour
                makeupColors.add(new YMKPrimitiveData.MakeupColor(colors.get(0)));
                applicablePalettesOutput.add(palettes.get(i));
            } else if (layerTypes.size() <= colors.size() && layerTypes.size() > 1){
                //  highlight & contour
                makeupColors.add(new YMKPrimitiveData.MakeupColor(colors.get(HIGHLIGHT_INDEX)));
                makeupColors.add(new YMKPrimitiveData.MakeupColor(colors.get(CONTOUR_INDEX)));
                applicablePalettesOutput.add(palettes.get(i));
            }
        }
        return makeupColors;
    }

    private static List<YMKPrimitiveData.MakeupColor> getFaceContourColors() {
        return PanelDataCenter.getColors(BeautyMode.FACE_CONTOUR);
    }

    boolean isPaletteSelected() {
        // Equivalent to `hasPaletteSelected` for the values that `activeIndex` takes: -1, 0, or a
        // palette position.
        return activeIndex > 0;
    }

    @Nullable
    ItemSubType getActiveSubType() {
        return colorPanel.getVisibility() == View.VISIBLE ? activeSubType : null;
    }

    /**
     * The two kinds of chooser entry: the reset entry without a panel, and a SKU entry wrapping a
     * ColorChooserPanel.
     */
    abstract static class PaletteItem {
        abstract PaletteState getState();

        abstract void setSelected(boolean selected);

        abstract ColorChooserPanel getPanel();

        /**
         * Reset entry: it shares DEFAULT_STATE, has no panel, and shows selection only through the
         * view's activated state.
         */
        static final class PlainPaletteItem extends PaletteItem {

            private final View view;

            PlainPaletteItem(View view) {
                this.view = view;
            }

            @Override
            PaletteState getState() {
                return PaletteState.DEFAULT_STATE;
            }

            @Override
            void setSelected(boolean selected) {
                view.setActivated(selected);
            }

            @Override
            ColorChooserPanel getPanel() {
                return null;
            }
        }

        /**
         * SKU entry with its own PaletteState, copied from DEFAULT_STATE and later filled by
         * `setPalettes`.
         */
        static final class CoverPaletteItem extends PaletteItem {

            private final ColorChooserPanel panel;
            private final PaletteState state = new PaletteState(PaletteState.DEFAULT_STATE);
            private final View coverView;

            CoverPaletteItem(ColorChooserPanel panel) {
                this.panel = panel;
                coverView = panel.getView().findViewById(R.id.colorChooserCover);
            }

            @Override
            PaletteState getState() {
                return state;
            }

            @Override
            ColorChooserPanel getPanel() {
                return panel;
            }

            /**
             * While selected, the cover is activated and not clickable, so taps reach the panel's
             * color slots; deselecting makes it clickable again.
             */
            @Override
            void setSelected(boolean selected) {
                coverView.setActivated(selected);
                coverView.setClickable(!selected);
                panel.refresh();
            }
        }
    }

    /**
     * Holds a palette's SKU, the chosen color slot, and its own list of colors. In a two-color
     * palette, slot 0 is highlight and slot 1 is contour; -1 means no slot is chosen.
     */
    static final class PaletteState {

        /**
         * Shared by every reset item and used as the starting copy for each SKU item.
         */
        public static final PaletteState DEFAULT_STATE = new PaletteState(SkuController.ColorSku.EMPTY);

        private SkuController.ColorSku sku;
        private int selectedIndex = -1;
        private final List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>();

        private PaletteState(SkuController.ColorSku sku) {
            this.sku = sku;
            selectedIndex = -1;
            setColors(sku.getColors());
        }

        private PaletteState(PaletteState that) {
            this(that.getColorSku(), that);
        }

        /**
         * Takes the SKU and the selected index from the given state and copies its colors into new
         * MakeupColor objects.
         */
        private PaletteState(SkuController.ColorSku sku, PaletteState state) {
            this.sku = sku;
            this.selectedIndex = state.getSelectedIndex();
            setColors(state.getColors());
        }

        /**
         * Replaces the contents with a new MakeupColor for each input color, so the caller's
         * objects are never stored.
         */
        private void setColors(Iterable<YMKPrimitiveData.MakeupColor> that) {
            colors.clear();
            for (YMKPrimitiveData.MakeupColor color : that) {
                colors.add(new YMKPrimitiveData.MakeupColor(color));
            }
        }

        private void setSku(SkuController.ColorSku sku) {
            this.sku = sku;
        }

        public SkuController.ColorSku getColorSku() {
            return sku;
        }

        private void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        private int getSelectedIndex() {
            return selectedIndex;
        }

        public <T extends YMKPrimitiveData.MakeupColor> List<T> getColors() {
            return PanelDataCenter.toColorList(colors);
        }

        private boolean isSelectedEnabled() {
            return getSelectedColor().hasShine();
        }

        /**
         * Rebuilds the list, giving only the color at `selectedIndex` the new intensity. With
         * `selectedIndex` at -1, the colors are re-copied with no change.
         */
        private void applyIntensityToColors(int intensity) {
            Collection<YMKPrimitiveData.MakeupColor> that = new ArrayList<>();
            for (int i = 0; i < colors.size(); i++) {
                YMKPrimitiveData.MakeupColor old = colors.get(i);
                if (selectedIndex == i) {
                    old = new YMKPrimitiveData.MakeupColor(old, intensity);
                }
                that.add(new YMKPrimitiveData.MakeupColor(old));
            }
            setColors(that);
        }

        private int getSelectedIntensity() {
            return getSelectedColor().getIntensity();
        }

        /**
         * Requires `selectedIndex` to be a valid position; IntensityChangeListener sets it before
         * any reads.
         */
        private YMKPrimitiveData.MakeupColor getSelectedColor() {
            return colors.get(selectedIndex);
        }

        private void setSelectedIntensity(int intensity) {
            getSelectedColor().setIntensity(intensity);
        }

        private void applyIntensities(List<Integer> intensities) {
            FaceContourPanel.applyIntensities(colors, intensities);
        }

        /**
         * The intensity of each color, in color order.
         */
        public List<Integer> getIntensities() {
            List<Integer> intensities = new ArrayList<>();
            for (YMKPrimitiveData.MakeupColor color : colors) {
                intensities.add(color.getIntensity());
            }
            return intensities;
        }

        public List<Integer> getColorIds() {
            List<Integer> colorIds = new ArrayList<>();
            for (YMKPrimitiveData.MakeupColor color : colors) {
                colorIds.add(color.getColor());
            }
            return colorIds;
        }
    }

    /**
     * Selects the palette at its fixed chooser position when the cover is tapped.
     */
    private final class PaletteClickListener implements View.OnClickListener {

        private final int position;

        PaletteClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            setActiveIndex(position);
            setColorPanelVisibility(View.INVISIBLE);
            // The first tap activates the palette action listener; later taps reset it only while
            // no intensities have been loaded.
            if (paletteActionListener != null) {
                if (!paletteActionListener.isActive()) {
                    paletteActionListener.activate();
                } else if (intensityMap.isEmpty()) {
                    paletteActionListener.reset();
                }
            }
            // Passing true marks a palette choice, which differs from the intensity edits in the
            // adapter handler.
            notifyStyleChanged(true);
        }
    }

    /**
     * Handles taps on one palette's color slots, where the slot index selects the highlight or
     * contour layer.
     */
    private final class IntensityChangeListener implements ColorChooserPanel.OnColorClickListener {

        private final int paletteIndex;

        IntensityChangeListener(int paletteIndex) {
            this.paletteIndex = paletteIndex;
        }

        @Override
        public void onColorClick(final int colorIndex, boolean panelWasShown) {
            // Taps toggle the panel: a tap while it was shown hides it, and a tap while it was
            // hidden selects the slot and shows it.
            boolean panelShown = !panelWasShown;
            final int targetIndex = colorIndex;
            if (panelShown) {
                palettes.get(paletteIndex).getPanel().select(targetIndex);
            }
            setColorPanelVisibility(panelShown ? View.VISIBLE : View.INVISIBLE);
            PaletteState state = palettes.get(paletteIndex).getState();
            state.setSelectedIndex(colorIndex);
            // Shine items are enabled only when the chosen color has shine.
            colorAdapter.setShineEnabled(state.isSelectedEnabled());

            final int selectedIntensityIndex = colorAdapter.indexOfColor(palettes.get(paletteIndex).getState().getSelectedIntensity());
            colorAdapter.setSelectedPosition(selectedIntensityIndex);
            if (selectedIntensityIndex >= 0) {
                // The scroll is posted to the view's message queue instead of running right after
                // the adapter selection change.
                colorRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        colorRecyclerView.scrollToPosition(selectedIntensityIndex);
                    }
                });
            }
            // make sure of correct layer type for venus
            if (getSelectedPalette().getState().getColors().size() > 1) {
                activeSubType = colorIndex == 0 ? ItemSubType.HIGHLIGHT : ItemSubType.CONTOUR;
            } else {
                activeSubType = subType;
            }
            // `colorSelectedListener` must be set before any color slot is tapped.
            colorSelectedListener.onColorSelected(colorIndex);
        }
    }

    /**
     * `isActive` and `activate` are consulted on palette taps, and `reset` is called on later taps
     * while `intensityMap` is empty.
     */
    interface PaletteActionListener {
        boolean isActive();

        void activate();

        void reset();
    }

    /**
     * `applyOnState` is true for palette and reset taps and false for intensity item taps.
     */
    interface StyleChangedListener {
        void onStyleChanged(PaletteState state, boolean applyOnState);
    }

    /**
     * The ordinal order fixes HIGHLIGHT_INDEX and CONTOUR_INDEX, and maps a palette's selected
     * slot to its layer.
     */
    enum ContourColorType {
        HIGHLIGHT,
        CONTOUR,
    }

    /**
     * Receives every visibility value passed to the color panel.
     */
    interface VisibilityListener {

        void onVisibilityChanged(int visibility);
    }

    interface StyleUnitListener {

    }

    /**
     * Called when the reset item is chosen while it is not already active.
     */
    interface ResetListener {
        void onReset();
    }

    /**
     * Receives the tapped color slot index after the state and adapter have been updated.
     */
    interface ColorSelectedListener {
        void onColorSelected(int index);
    }
}
