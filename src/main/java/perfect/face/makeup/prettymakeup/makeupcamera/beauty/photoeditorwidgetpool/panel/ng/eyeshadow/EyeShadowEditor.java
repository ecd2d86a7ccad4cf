package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SeekBarUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.ColorSku;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.PatternData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.ColorChooserPanel;

/**
 * Perfect-style palette editor of the eye shadow panel: it owns the palette rows (each row a
 * {@link PerfectStylePaletteAdapter.PaletteItem} with its own {@link ColorState}), the colour
 * being edited in the selected row and the intensity slider for that colour, and reports every
 * change to the panel through its listeners.
 */
final class EyeShadowEditor {

    interface IndexListener {
        /**
         * The selected palette row changed; 0 is the "none" row, -1 means no row.
         */
        void onIndexChanged(int index);
    }

    interface ColorChangeListener {
        /**
         * confirmed is false while the slider is still dragged; editorButtonVisible tells whether
         * the row shows its favourite button (colours differ from the palette's own).
         */
        void onColorChanged(ColorState newState, boolean confirmed, boolean editorButtonVisible);
    }

    interface ColorCommitListener {
        void onColorCommitted(ColorState newState);
    }

    interface PaletteSelectListener {
        /**
         * The favourite button of a row was toggled; the view is already in its new activated
         * state.
         */
        void onPaletteSelected(View view, PerfectStylePaletteAdapter.PaletteItem item);
    }

    interface ColorPickerHost {
        void onShowPicker();

        void onHidePicker();
    }

    /**
     * The colours of one palette row: the row's own palette, the palette now shown in it (a
     * favourite or sub-palette made from it), the colours as edited, which palette colour each
     * pattern slot uses, and the selected colour slot (-1 for none).
     */
    static final class ColorState {
        /**
         * Shared by every editor. Its only mutable field, selectedIndex, can only be set to -1,
         * because its colour list is empty.
         */
        static final ColorState EMPTY = new ColorState();

        private final ColorSku paletteSku;
        private final ColorSku currentSku;
        private final List<YMKPrimitiveData.MakeupColor> colors;
        private final List<Integer> colorIndices;
        /**
         * setSelectedIndex keeps this inside the colour list or at -1. The constructors copy the
         * value as given, without checking it.
         */
        private int selectedIndex = -1;

        private ColorState() {
            paletteSku = ColorSku.NONE;
            currentSku = ColorSku.NONE;
            colors = Collections.emptyList();
            colorIndices = Collections.emptyList();
        }

        ColorState(ColorSku paletteSku, ColorSku currentSku) {
            this(paletteSku, currentSku, colorsOf(currentSku), null, -1);
        }

        /**
         * The shown palette changes to currentSku; the slot order and selection of the previous
         * state are kept.
         */
        ColorState(ColorSku paletteSku, ColorSku currentSku, ColorState last) {
            // The colours come from the new SKU, but the slot order and selection come from last.
            // The selection is not checked against the new colour count.
            this(paletteSku, currentSku, colorsOf(currentSku), last.colorIndices, last.selectedIndex);
        }

        ColorState(ColorState other) {
            this(other.paletteSku, other.currentSku, other.colors, other.colorIndices, other.selectedIndex);
        }

        private ColorState(ColorSku paletteSku, ColorSku currentSku, List<YMKPrimitiveData.MakeupColor> colors,
                           List<Integer> colorIndices, int selectedIndex) {
            this.paletteSku = paletteSku;
            this.currentSku = currentSku;
            // Each colour is a new object. Intensity changes on this state therefore never touch
            // the SKU's colour objects or another state's.
            this.colors = new ArrayList<>();
            for (YMKPrimitiveData.MakeupColor color : colors) {
                this.colors.add(new YMKPrimitiveData.MakeupColor(color));
            }
            // With no indices given, each slot uses its own colour: 3 colours give [0, 1, 2].
            this.colorIndices = colorIndices != null ? new ArrayList<>(colorIndices) : defaultIndices(colors.size());
            this.selectedIndex = selectedIndex;
        }

        private static List<YMKPrimitiveData.MakeupColor> colorsOf(ColorSku sku) {
            final List<YMKPrimitiveData.MakeupColor> colors = sku != null ? sku.getColors() : null;
            // A null SKU or a SKU without colours gives an empty list.
            return colors != null ? colors : Collections.<YMKPrimitiveData.MakeupColor>emptyList();
        }

        private static List<Integer> defaultIndices(int count) {
            final List<Integer> indices = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                indices.add(i);
            }
            return indices;
        }

        /**
         * Returns a new state and leaves this one unchanged, so callers must store the result.
         */
        ColorState withColors(List<YMKPrimitiveData.MakeupColor> newColors) {
            return new ColorState(paletteSku, currentSku, newColors, colorIndices, selectedIndex);
        }

        ColorState withIndices(List<Integer> newIndices) {
            return new ColorState(paletteSku, currentSku, colors, newIndices, selectedIndex);
        }

        ColorSku getPaletteSku() {
            return paletteSku;
        }

        ColorSku getCurrentSku() {
            return currentSku;
        }

        ColorSku getDisplaySku() {
            return currentSku;
        }

        List<YMKPrimitiveData.MakeupColor> getColors() {
            return colors;
        }

        List<YMKPrimitiveData.MakeupColor> getPaletteColors() {
            return colorsOf(paletteSku);
        }

        List<Integer> getColorIndices() {
            return colorIndices;
        }

        int getSelectedIndex() {
            return selectedIndex;
        }

        void setSelectedIndex(int index) {
            // 3 colours with index 3, or any negative index, give -1.
            selectedIndex = index >= 0 && index < colors.size() ? index : -1;
        }

        void clearSelection() {
            selectedIndex = -1;
        }
    }

    /**
     * View ids of the colour cells in a palette row, read by the row's colour chooser.
     */
    final List<Integer> colorViewIds = ColorChooserPanel.COLOR_CHOOSER_IDS;
    /**
     * Overlay drawn on shiny colours in the palette rows.
     */
    final Drawable shineDrawable;

    private final EyeShadowPanel panel;
    private final SeekBarUnit sliderUnit;
    private PerfectStylePaletteAdapter adapter;
    /**
     * Never null; EMPTY stands for no palette.
     */
    private ColorState colorState = ColorState.EMPTY;
    private PatternData pattern = PatternData.NONE;
    private boolean editing;
    private int editorVisibility = View.GONE;
    private boolean recoverable;
    private PerfectStylePaletteAdapter.PaletteItem favoriteItem;

    /**
     * The listeners start as no-ops, so calls to them need no null check. colorPickerHost has no
     * default and is checked at every use.
     */
    private IndexListener indexListener = index -> {};
    private ColorChangeListener colorChangeListener = (newState, confirmed, editorButtonVisible) -> {};
    private ColorCommitListener colorCommitListener = newState -> {};
    private PaletteSelectListener paletteSelectListener = (view, item) -> {};
    private ColorPickerHost colorPickerHost;

    EyeShadowEditor(EyeShadowPanel panel, View root) {
        this.panel = panel;
        this.shineDrawable = ContextCompat.getDrawable(root.getContext(), R.drawable.colorbtn_eyeshadow_color_shine);
        this.sliderUnit = new SeekBarUnit.FirstSeekBarUnit(root) {
            @Override
            protected void onProgressCommitted(int progress, boolean fromUser, boolean tracking) {
                // Only user moves change a colour. While the thumb is still tracking, the change
                // is reported as not confirmed.
                if (fromUser) {
                    onIntensityChanged(progress, !tracking);
                }
            }
        };
        // Hidden until a colour is selected in edit mode.
        sliderUnit.setVisibility(View.GONE);
    }

    SeekBarUnit getSliderUnit() {
        return sliderUnit;
    }

    boolean isEditing() {
        return editing;
    }

    void setEditing(boolean editing) {
        this.editing = editing;
        // Leaving edit mode also drops the selected colour, hides the slider and hides the picker.
        if (!editing) {
            colorState.clearSelection();
            sliderUnit.setVisibility(View.GONE);
            if (colorPickerHost != null) {
                colorPickerHost.onHidePicker();
            }
        }
        notifyRows();
    }

    ColorState getColorState() {
        return colorState;
    }

    void reset() {
        setEditing(false);
        resetColorState();
        pattern = PatternData.NONE;
    }

    /**
     * A new row list for the category; rows of the previous list with the same palette keep
     * their colours and favourite state.
     */
    PerfectStylePaletteAdapter createPaletteAdapter(Activity activity, EyeShadowPanel.PaletteCategory category) {
        // The right-hand side is evaluated first, so the previous adapter is passed in before the
        // field is replaced.
        adapter = new PerfectStylePaletteAdapter(activity, this, adapter);
        return adapter;
    }

    void resetColorState() {
        colorState = ColorState.EMPTY;
    }

    void setPalette(ColorSku palette) {
        colorState = new ColorState(palette, palette);
    }

    /**
     * colorIndices (which palette colour each pattern slot uses) is kept as it is when null.
     */
    void setPattern(PatternData pattern, List<Integer> colorIndices) {
        this.pattern = pattern != null ? pattern : PatternData.NONE;
        if (colorIndices != null) {
            colorState = colorState.withIndices(colorIndices);
        }
    }

    PatternData getPattern() {
        return pattern;
    }

    void resetPattern() {
        pattern = PatternData.NONE;
        // The slot order goes back to one colour per slot over the current colours.
        colorState = colorState.withIndices(ColorState.defaultIndices(colorState.getColors().size()));
    }

    /**
     * Selects the row showing the palette; the state becomes that row's. No row matches NONE.
     */
    void selectPalette(ColorSku palette) {
        if (adapter == null) {
            return;
        }
        // palette must not be null. A palette without a row gives -1.
        final int index = adapter.indexOf(palette.getId());
        adapter.setSelectedPosition(index);
        // With no matching row, the edited state is kept, but listeners are still told -1.
        if (index >= 0) {
            // A copy, so edits do not reach the row until setColorState is called.
            colorState = adapter.getItem(index).copyColorState();
        }
        indexListener.onIndexChanged(index);
    }

    /**
     * Redraws the rows and puts the slider on the selected colour.
     */
    void update() {
        notifyRows();
        showSelectedIntensity();
    }

    /**
     * Every row goes back to its palette's own colours.
     */
    void resetPerfectStyle() {
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.resetItem(i);
        }
    }

    void setEditorVisibility(int visibility, boolean recoverable) {
        // Kept even with no row selected; only a selected row is updated.
        this.editorVisibility = visibility;
        this.recoverable = recoverable;
        final PerfectStylePaletteAdapter.PaletteItem item = getSelectedRow();
        if (item != null) {
            item.setSerialVisibility(visibility);
            notifyRows();
        }
    }

    /**
     * Whether the palette shown can be put back to the palette's own colours.
     */
    boolean isRecoverable() {
        return recoverable;
    }

    void setPaletteColors(ColorSku palette, List<? extends YMKPrimitiveData.Color> colors) {
        final List<YMKPrimitiveData.MakeupColor> makeupColors = new ArrayList<>();
        if (colors != null) {
            for (YMKPrimitiveData.Color color : colors) {
                makeupColors.add(new YMKPrimitiveData.MakeupColor(color));
            }
        }
        // The slot order is built from the palette's own colour count, and withColors keeps that
        // order while replacing only the colours.
        colorState = new ColorState(palette, palette).withColors(makeupColors);
    }

    /**
     * Undoes the favourite toggle of the row last toggled (saving it failed).
     */
    void revertFavorite() {
        if (favoriteItem != null) {
            favoriteItem.setFavorite(false);
            // Cleared so that a second revert does nothing.
            favoriteItem = null;
            notifyRows();
        }
    }

    /**
     * The row now shows the saved (favourite) palette; it becomes the edited state when the row
     * is the selected one.
     */
    void setFavoritePalette(ColorSku favorite, PerfectStylePaletteAdapter.PaletteItem item) {
        item.applySku(favorite);
        if (item == getSelectedRow()) {
            // Only the selected row's colours become the edited state; other rows just show the
            // new palette.
            colorState = item.copyColorState();
        }
        notifyRows();
    }

    void setSelectedColorIndex(int index) {
        colorState.setSelectedIndex(index);
    }

    /**
     * The edited colours (from the colour picker) replace the selected row's colours; the panel
     * previews them.
     */
    void setColors(List<YMKPrimitiveData.MakeupColor> colors) {
        colorState = colorState.withColors(colors);
        final PerfectStylePaletteAdapter.PaletteItem item = getSelectedRow();
        if (item != null) {
            item.setColorState(colorState);
        }
        notifyRows();
        // Colour picker edits are always reported as not confirmed.
        colorChangeListener.onColorChanged(colorState, false, editorVisibility == View.VISIBLE);
    }

    void setIndexListener(IndexListener listener) {
        indexListener = listener;
    }

    void setColorChangeListener(ColorChangeListener listener) {
        colorChangeListener = listener;
    }

    void setColorCommitListener(ColorCommitListener listener) {
        colorCommitListener = listener;
    }

    void setPaletteSelectListener(PaletteSelectListener listener) {
        paletteSelectListener = listener;
    }

    void setColorPickerHost(ColorPickerHost host) {
        colorPickerHost = host;
    }

    // Called by the palette rows.

    /**
     * A row was tapped and is now selected: its colours become the edited state and are applied.
     */
    void onItemSelected() {
        final PerfectStylePaletteAdapter.PaletteItem item = getSelectedRow();
        if (item == null) {
            return;
        }
        // Edits start from a copy of the row's colours.
        colorState = item.copyColorState();
        // adapter is not null here, since a row was found.
        indexListener.onIndexChanged(adapter.getSelectedPosition());
        // A tap is committed at once, while slider and picker changes go through onColorChanged.
        colorCommitListener.onColorCommitted(colorState);
    }

    void onFavoriteClick(View view, PerfectStylePaletteAdapter.PaletteItem item) {
        favoriteItem = item;
        paletteSelectListener.onPaletteSelected(view, item);
    }

    /**
     * A colour of the selected row was (un)highlighted: the slider and colour picker follow it.
     */
    void onPaletteColorClick(int colorIndex, boolean highlighted) {
        // setSelectedIndex turns an index outside the colours into -1, so such a click hides the
        // slider and picker as an unhighlight would.
        colorState.setSelectedIndex(highlighted ? colorIndex : -1);
        if (colorState.getSelectedIndex() >= 0) {
            showSelectedIntensity();
            if (colorPickerHost != null) {
                colorPickerHost.onShowPicker();
            }
        } else {
            sliderUnit.setVisibility(View.GONE);
            if (colorPickerHost != null) {
                colorPickerHost.onHidePicker();
            }
        }
    }

    private void onIntensityChanged(int intensity, boolean confirmed) {
        final int index = colorState.getSelectedIndex();
        if (index < 0) {
            return;
        }
        // Changes this state's own colour object in place rather than through withColors, then
        // hands the state to the row.
        colorState.getColors().get(index).setIntensity(intensity);
        final PerfectStylePaletteAdapter.PaletteItem item = getSelectedRow();
        if (item != null) {
            item.setColorState(colorState);
        }
        // Unlike setColors, the rows are not redrawn for each slider move.
        colorChangeListener.onColorChanged(colorState, confirmed, editorVisibility == View.VISIBLE);
    }

    private void showSelectedIntensity() {
        final int index = colorState.getSelectedIndex();
        // The slider shows only in edit mode with a colour selected; otherwise it is hidden.
        if (!editing || index < 0) {
            sliderUnit.setVisibility(View.GONE);
            return;
        }
        sliderUnit.setProgress(colorState.getColors().get(index).getIntensity());
        sliderUnit.setVisibility(View.VISIBLE);
    }

    private PerfectStylePaletteAdapter.PaletteItem getSelectedRow() {
        if (adapter == null || !adapter.hasSelection()) {
            return null;
        }
        return adapter.getItem(adapter.getSelectedPosition());
    }

    private void notifyRows() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
