/*
 * Runs the hair dye palette strip and its color picker. A horizontal scroll holds palette items:
 * item 0 is the fixed "original" view and items 1..n are two-slot ColorChooserPanels, one for each
 * palette SKU given to setPalette. Tapping a slot opens a RecyclerView of hair dye colors, which
 * are loaded once on a background scheduler; picking a color there replaces that slot's color in
 * the palette's SelectionState. selectedIndex is the shared cursor: -1 means nothing is selected,
 * 0 the original, and higher values a palette. Listeners always receive a SelectionState copy,
 * never the live one.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.pf.common.AppContext;
import com.pf.common.glide.transformation.CropTransformation;
import com.pf.common.rx.Observers;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.ColorChooserPanel;

/**
 * The palette and slot state lives in items and selectedIndex. items must be filled by setPalette
 * (or load) before selectColor, show or the click handlers can index into it.
 */
final class HairDyeController {
    interface OnSwitchListener {
        void onSwitch(HairDyeController.SelectionState selectionState);
    }

    interface OnSelectionChangeListener {
        void onChange(HairDyeController.SelectionState selectionState);
    }

    interface OnIndexChangeListener {
        void onChange(int index);
    }

    /**
     * The toolbar fragment that hosts the controller; only its activity is used, to build the
     * color adapter.
     */
    private final EditViewActivity.EditToolbarFragment host;
    /**
     * Index 0 is always the ViewItem for the original entry once setPalette has run; index i (i >=
     * 1) is the ChooserItem whose view is child i of chooserContainer.
     */
    private final List<HairDyeController.PaletteItem> items;
    /**
     * Used as the inactive drawable of every chooser slot and passed as the shine drawable to the
     * color adapter.
     */
    private final Drawable shineDrawable;
    private final Drawable normalDrawable;
    /**
     * Handles taps on the original item; it does nothing when the original is already selected, so
     * no extra change is reported.
     */
    private final View.OnClickListener defaultClickListener;
    private HorizontalScrollView chooserScroll;
    private ViewGroup chooserContainer;
    private HairDyeColorAdapter colorAdapter;
    private RecyclerView colorRecycler;
    private View colorPanel;
    private View colorSwitchButton;
    private HairDyeController.OnSelectionChangeListener selectionListener;
    private HairDyeController.OnIndexChangeListener indexListener;
    private HairDyeController.OnSwitchListener switchListener;
    /**
     * -1 for no selection, 0 for the original, 1..items.size()-1 for a palette.
     */
    private int selectedIndex = -1;
    /**
     * Set on the first show(true) so that the left margin is applied only once.
     */
    private boolean marginApplied;
    private final View widgetsRoot;
    private final float textRatio;
    private final CropTransformation transformation;

    HairDyeController(EditViewActivity.EditToolbarFragment host, View root) {
        this.textRatio = 0.135F;
        // Crops chooser thumbnails by the same ratio on all four sides.
        this.transformation = new CropTransformation(new RectF(this.textRatio, this.textRatio, this.textRatio, this.textRatio));
        this.defaultClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(HairDyeController.this.selectedIndex != 0) {
                    HairDyeController.this.selectIndex(0);
                    HairDyeController.this.setPanelVisibility(View.INVISIBLE);
                    HairDyeController.this.notifySelectionChanged();
                }

            }
        };
        this.items = new ArrayList();
        this.host = host;
        this.widgetsRoot = root.findViewById(R.id.perfectStyleWidgets);
        Resources resources = root.getResources();
        this.shineDrawable = resources.getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        this.normalDrawable = resources.getDrawable(R.drawable.colorbtn_eyeshadow_color);
        // Order matters: the adapter must exist before initRecycler attaches it, and
        // initChooserContainer reads the scroll view found by initViews.
        this.initViews();
        this.initChooserContainer();
        this.initAdapter();
        this.initRecycler();
    }

    private View root() {
        return this.widgetsRoot;
    }

    private void initViews() {
        this.chooserScroll = (HorizontalScrollView)this.root().findViewById(R.id.chooserWidgets);
        this.colorPanel = this.root().findViewById(R.id.colorWidgets);
        this.colorSwitchButton = this.root().findViewById(R.id.colorSwitchButton);
        this.colorSwitchButton.setOnClickListener((v) -> {
            this.onSwitchClick(v);
        });
        View colorWidgetsCloseBtn = this.root().findViewById(R.id.colorWidgetsCloseBtn);
        colorWidgetsCloseBtn.setOnClickListener((v) -> {
            this.onCloseClick(v);
        });
    }

    /**
     * Hands the listener a copy of the current selection, so the listener cannot change the
     * controller's state through it.
     */
    private void onSwitchClick(View v) {
        if(this.switchListener != null) {
            this.switchListener.onSwitch(this.currentSelection());
        }

    }

    /**
     * Re-selecting the current index deselects every chooser slot (through
     * ChooserItem.setSelected) and re-centers the item before the color panel is hidden.
     */
    private void onCloseClick(View v) {
        this.selectIndex(this.selectedIndex);
        this.setPanelVisibility(View.INVISIBLE);
    }

    private void initChooserContainer() {
        // Palette item views are children of the scroll view's single child, so the child index
        // matches the index in items.
        this.chooserContainer = (ViewGroup)this.chooserScroll.getChildAt(0);
    }

    private void initAdapter() {
        this.colorAdapter = new HairDyeColorAdapter(this.host.getActivity(), this.normalDrawable, this.shineDrawable);
        // Only rows of the COLOR view type trigger onColorClicked.
        this.colorAdapter.setTriggerListener(HairDyeColorAdapter.ViewType.COLOR.ordinal(), (viewHolder) -> {
           return this.onColorClicked(viewHolder);
        });
        // The color list is read off the main thread and handed to the adapter back on the main
        // thread, so the adapter may have no colors for a short time after construction.
        Single.fromCallable((Callable<List<YMKPrimitiveData.Color>>) HairDyeController::loadHairDyeColors).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(Observers.from(this::applyColors));
    }

    /**
     * Tapping the color that is already selected changes nothing and still counts as handled. Any
     * other color replaces the selected slot of the current palette, redraws that palette's
     * chooser and reports the change.
     */
    private boolean onColorClicked(BaseRecyclerAdapter.BaseViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        if(position == this.colorAdapter.getSelectedPosition()) {
            return true;
        } else {
            this.colorAdapter.setSelectedPosition(position);
            HairDyeColorAdapter.HairDyeColorItem colorItem = this.colorAdapter.getItem(position);
            HairDyeController.PaletteItem item = this.currentItem();
            item.selection().replaceSelected(colorItem.getColor());
            this.refreshCurrentColors();
            this.notifySelectionChanged();
            return true;
        }
    }

    private void applyColors(List<YMKPrimitiveData.Color> hairDyeColors) throws Exception {
        this.colorAdapter.setColors((Iterable<YMKPrimitiveData.Color>)hairDyeColors);
    }

    private static List<YMKPrimitiveData.Color> loadHairDyeColors() {
        return PanelDataCenter.getColors(BeautyMode.HAIR_DYE);
    }

    private void initRecycler() {
        this.colorRecycler = (RecyclerView)this.root().findViewById(R.id.colorRecyclerView);
        this.colorRecycler.setAdapter(this.colorAdapter);
    }

    /**
     * With no selection (-1), a new chooser view is inflated and wrapped in a detached ChooserItem
     * whose selection starts as a copy of EMPTY. That item is not stored in items, so whatever is
     * set on it is not kept for a later call.
     */
    private HairDyeController.PaletteItem currentItem() {
        if(this.selectedIndex == -1) {
            View chooserRoot = LayoutInflater.from(this.root().getContext()).inflate(R.layout.item_palette_color_chooser_hair_dye, (ViewGroup)null);
            ColorChooserPanel chooser = this.createPaletteItem(chooserRoot, this.selectedIndex);
            return new HairDyeController.PaletteItem.ChooserItem(chooser);
        } else {
            return this.items.get(this.selectedIndex);
        }
    }

    /**
     * Every item is deselected first, so that exactly one item (or none, for -1) ends up
     * activated; the index is stored even when items is empty.
     */
    private void selectIndex(int index) {
        this.deselectAllItems();
        this.selectedIndex = index;
        if(!this.items.isEmpty() && index > -1) {
            HairDyeController.PaletteItem item = this.items.get(index);
            item.setSelected(true);
            this.scrollToChild(index);
        }

    }

    /**
     * Centers the child in the scroll view. For example, left 800, width 120 and a scroll width of
     * 720 give x = 800 + 60 - 360 = 500.
     */
    private void scrollToChild(int index) {
        View childView = this.chooserContainer.getChildAt(index);
        int x = (int)((double)childView.getLeft() + (double)childView.getWidth() * 0.5D - (double)this.chooserScroll.getWidth() * 0.5D);
        this.chooserScroll.smoothScrollTo(x, 0);
    }

    private void deselectAllItems() {
        Iterator iterator = this.items.iterator();

        while(iterator.hasNext()) {
            HairDyeController.PaletteItem item = (HairDyeController.PaletteItem)iterator.next();
            item.setSelected(false);
        }

    }

    /**
     * Takes a View visibility; the switch button is shown only
     * while the color panel is hidden.
     */
    private void setPanelVisibility(int visibility) {
        this.colorPanel.setVisibility(visibility);
        if(visibility != View.VISIBLE) {
            // Closing the panel drops colors the adapter is holding as pending.
            this.colorAdapter.removePendingColors();
        }

        this.setSwitchVisibility(visibility == View.VISIBLE?View.INVISIBLE:View.VISIBLE);
    }

    private void setSwitchVisibility(int visibility) {
        this.colorSwitchButton.setVisibility(visibility);
    }

    /**
     * Choosing the original hides the switch button, since there is no palette to switch with; the
     * listener gets a new SelectionState copied from the current item.
     */
    private void notifySelectionChanged() {
        if(this.isOriginalSelected()) {
            this.setSwitchVisibility(View.INVISIBLE);
        }

        if(this.selectionListener != null) {
            this.selectionListener.onChange(new HairDyeController.SelectionState(this.currentItem().selection()));
        }

    }

    void setOnSelectionChangeListener(HairDyeController.OnSelectionChangeListener listener) {
        this.selectionListener = listener;
    }

    void setOnIndexChangeListener(HairDyeController.OnIndexChangeListener listener) {
        this.indexListener = listener;
    }

    void setOnSwitchListener(HairDyeController.OnSwitchListener listener) {
        this.switchListener = listener;
    }

    /**
     * Returns to the original item with both the color panel and the switch button hidden; the
     * switch is hidden again after setPanelVisibility had shown it.
     */
    void reset() {
        this.selectIndex(0);
        this.setPanelVisibility(View.INVISIBLE);
        this.setSwitchVisibility(View.INVISIBLE);
    }

    boolean isOriginalSelected() {
        return this.selectedIndex == 0;
    }

    /**
     * When a palette (not the original) is selected, its chooser is reset, and the color panel
     * always starts closed.
     */
    public void show(boolean withAnimation) {
        this.setRootVisibility(View.VISIBLE);
        this.setScrollVisibility(View.VISIBLE);
        if(this.selectedIndex > -1 && this.selectedIndex != 0) {
            HairDyeController.PaletteItem item = this.items.get(this.selectedIndex);
            item.chooser().reset();
        }

        this.setPanelVisibility(View.INVISIBLE);
        if(!this.marginApplied && withAnimation) {
            this.marginApplied = true;
            // The margin is applied only on the first show with animation; later calls keep it
            // because marginApplied stays true.
            int padding = ResourceUtils.getDimensionPixelSize(R.dimen.t117dp);
            this.setChooserLeftMargin(padding);
        }

    }

    private void setChooserLeftMargin(int margin) {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)this.chooserScroll.getLayoutParams();
        param.setMargins(margin, param.topMargin, param.rightMargin, param.bottomMargin);
        this.chooserScroll.setLayoutParams(param);
    }

    /**
     * Hides the strip root, the color panel and the switch button.
     */
    public void hide() {
        this.setRootVisibility(View.INVISIBLE);
        this.setPanelVisibility(View.INVISIBLE);
        this.setSwitchVisibility(View.INVISIBLE);
    }

    /**
     * Palettes are matched by SKU id, starting at 1 to skip the original item. With four items and
     * no match, fromAnother true gives index 1 and false gives -1; a match at item 3 gives 3
     * whatever fromAnother is.
     */
    void selectColor(SkuController.ColorSku colorSku, boolean fromAnother) {
        String bundleId = colorSku.getId();
        // When no palette matches, a switch from another panel falls back to the first real
        // palette (1) if one exists; otherwise the selection is cleared (-1).
        int index = fromAnother && this.items.size() > 1?1:-1;

        for(int j = 1; j < this.items.size(); ++j) {
            HairDyeController.PaletteItem item = this.items.get(j);
            if(bundleId.equals(item.selection().sku().getId())) {
                index = j;
                break;
            }
        }

        this.selectIndex(index);
    }

    /**
     * Writes into the current item's selection; with no selection this is the detached item from
     * currentItem.
     */
    public void setColors(Iterable<YMKPrimitiveData.Color> colors) {
        this.currentItem().selection().setColors(colors);
        this.refreshCurrentColors();
    }

    /**
     * The list is copied so that removing the original entry leaves the caller's list as it was.
     * The disposable action runs through doFinally when the color-apply task finishes, whether it
     * succeeds or fails.
     */
    void setPalette(List<SkuController.ColorSku> skuList, io.reactivex.functions.Action disposable) {
        List<SkuController.ColorSku> bundledSkuList = new ArrayList(skuList);
        this.items.clear();
        if(!CollectionUtils.isEmpty(bundledSkuList)) {
            // A first SKU with an empty GUID stands for the original, which already has its own
            // fixed item, so it is dropped; for example, [original, A, B] leaves [A, B] and count
            // is 2.
            boolean hasOriginal = TextUtils.isEmpty(bundledSkuList.get(0).getData().getGuid());
            if(hasOriginal) {
                bundledSkuList.remove(0);
            }
        }

        int count = bundledSkuList.size();
        // The first child of the chooser container is the fixed "original" item.
        HairDyeController.PaletteItem.ViewItem originItem = new HairDyeController.PaletteItem.ViewItem(this.chooserContainer.getChildAt(0));
        originItem.view.setOnClickListener(this.defaultClickListener);
        this.items.add(0, originItem);
        // When no inflater is available, items holds only the original and the method returns
        // before the old palette views are removed or the task starts.
        LayoutInflater inflater = (LayoutInflater)AppContext.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater == null) {
            return;
        }

        byte originIndex = 1;
        byte count1 = 1;
        int childCount = this.chooserContainer.getChildCount();
        // Removes every child except the first (the original), so views from an earlier call are
        // replaced rather than added to.
        this.chooserContainer.removeViews(originIndex, childCount - count1);

        for(int i = 0; i < count; ++i) {
            View chooserRoot = inflater.inflate(R.layout.item_palette_color_chooser_hair_dye, this.chooserContainer, false);
            this.chooserContainer.addView(chooserRoot);
            // Positions are shifted by one because item 0 is the original, so the i-th SKU lives
            // at items index i + 1.
            ColorChooserPanel chooser = this.createPaletteItem(chooserRoot, i + 1);
            HairDyeController.PaletteItem.ChooserItem item = new HairDyeController.PaletteItem.ChooserItem(chooser);
            item.cover.setOnClickListener(new HairDyeController.PositionClickListener(i + 1));
            this.items.add(item);
        }

        // A selection that points past the new list is cleared, so later items.get(selectedIndex)
        // calls stay in range.
        if(this.selectedIndex >= this.items.size()) {
            this.selectedIndex = -1;
        }

        // Colors are copied into each item only after the apply task completes; until then the new
        // choosers hold EMPTY selections.
        HairDyePaletteAdapter.createApplyPaletteTask(bundledSkuList).doFinally(disposable).subscribe(() -> {
            this.applyPaletteColors(count, bundledSkuList);
        }, RxUtils.ERROR_HANDLER);
    }

    /**
     * Item p takes SKU p - 1. Its slot index is reset to -1, so no slot is selected, and its
     * colors are copied from the SKU.
     */
    private void applyPaletteColors(int count, List<SkuController.ColorSku> bundledSkuList) throws Exception {
        for(int position = 1; position < count + 1; ++position) {
            HairDyeController.SelectionState selection = this.items.get(position).selection();
            selection.setSku(bundledSkuList.get(position - 1));
            selection.setIndex(-1);
            selection.setColors(bundledSkuList.get(position - 1).getColors());
            this.refreshItem(position);
        }

    }

    /**
     * Item 0 is skipped because the original ViewItem has no chooser. The color panel is closed in
     * every case.
     */
    private void refreshItem(int position) {
        if(position != 0) {
            HairDyeController.PaletteItem item = this.items.get(position);
            item.chooser().reset();
            this.refreshItemColors(position);
        }

        this.setPanelVisibility(View.INVISIBLE);
    }

    /**
     * Redraws the current item's chooser from a copy of its selection colors.
     */
    private void refreshCurrentColors() {
        List<YMKPrimitiveData.ColorItem> colorItems = toColorItems(this.currentItem().selection().copyColors());
        this.currentItem().chooser().setColors(colorItems);
    }

    /**
     * Redraws the chooser at that index; it is only called for positions of 1 and up.
     */
    private void refreshItemColors(int position) {
        List<YMKPrimitiveData.ColorItem> colorItems = toColorItems(this.items.get(position).selection().copyColors());
        this.items.get(position).chooser().setColors(colorItems);
    }

    /**
     * Maps each color to a single-color chooser item, keeping order and size equal to the input.
     */
    private static List<YMKPrimitiveData.ColorItem> toColorItems(Iterable<YMKPrimitiveData.Color> colors) {
        List<YMKPrimitiveData.ColorItem> colorItems = new ArrayList<>();
        Iterator iterator = colors.iterator();

        while(iterator.hasNext()) {
            YMKPrimitiveData.Color color = (YMKPrimitiveData.Color)iterator.next();
            colorItems.add(new YMKPrimitiveData.ColorItem(color.getId(), Collections.singletonList(color)));
        }

        return colorItems;
    }

    private void setRootVisibility(int visibility) {
        this.root().setVisibility(visibility);
    }

    private void setScrollVisibility(int visibility) {
        this.chooserScroll.setVisibility(visibility);
    }

    /**
     * Returns a copy, so later edits to the controller do not change the object a caller holds.
     */
    HairDyeController.SelectionState currentSelection() {
        return new HairDyeController.SelectionState(this.currentItem().selection());
    }

    /**
     * Each chooser gets the first two color-slot ids and no arrows, and its click listener
     * remembers the item position.
     */
    private ColorChooserPanel createPaletteItem(View chooserRoot, int position) {
        return (new ColorChooserPanel.Builder(chooserRoot)).setListener(new HairDyeController.ColorClickListener(position)).setColorIds(ColorChooserPanel.COLOR_CHOOSER_IDS.subList(0, 2)).setArrowIds(Collections.emptyList()).enableSelection().setInactiveDrawable(this.shineDrawable).setActiveDrawable(this.normalDrawable).setTransformationOption(this.transformation).build();
    }

    /**
     * Handles a tap on one slot of the palette at position. It opens the color panel when the slot
     * becomes selected and closes it when the slot is deselected, then points the color list at
     * that slot's color.
     */
    private final class ColorClickListener implements ColorChooserPanel.OnColorClickListener {
        private final int position;

        ColorClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onColorClick(int index, boolean deselected) {
            boolean selected = !deselected;
            // On deselection the chooser is not told to select, but the slot index is still
            // recorded below.
            if(selected) {
                HairDyeController.this.items.get(this.position).chooser().select(index);
            }

            HairDyeController.this.setPanelVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            HairDyeController.SelectionState selection = HairDyeController.this.items.get(this.position).selection();
            selection.setIndex(index);
            // The adapter is switched according to whether the slot's color has a shine intensity
            // above 0.
            HairDyeController.this.colorAdapter.setSelected(selection.isFlagged());
            HairDyeController.this.colorAdapter.setColors(HairDyeController.this.items.get(this.position).selection().copyColors());
            int selectedColorIndex = HairDyeController.this.colorAdapter.indexOfColor(HairDyeController.this.items.get(this.position).selection().selectedColorId());
            // indexOfColor gives a negative index when the slot's color is not in the list; in
            // that case nothing is scrolled.
            HairDyeController.this.colorAdapter.setSelectedPosition(selectedColorIndex);
            final int finalSelectedColorIndex = selectedColorIndex;
            if(finalSelectedColorIndex >= 0) {
                // The scroll is posted so it runs after the recycler has handled the new adapter
                // data.
                HairDyeController.this.colorRecycler.post(() -> {
                    this.scrollTo(finalSelectedColorIndex);
                });
            }

            HairDyeController.this.indexListener.onChange(index);
        }

        private void scrollTo(int position) {
            HairDyeController.this.colorRecycler.scrollToPosition(position);
        }
    }

    /**
     * Handles a tap on a palette cover: it selects that palette, closes the color panel and
     * reports the new selection.
     */
    private final class PositionClickListener implements View.OnClickListener {
        private final int position;

        PositionClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            HairDyeController.this.selectIndex(this.position);
            HairDyeController.this.setPanelVisibility(View.INVISIBLE);
            HairDyeController.this.notifySelectionChanged();
        }
    }

    /**
     * Holds one palette's SKU, its colors and the index of the chosen slot (-1 for none). Colors
     * go in and come out as new Color objects built from the given ones, so holders of a returned
     * list cannot change the stored colors.
     */
    static final class SelectionState implements HairDyeController.ColorChange {
        public static final HairDyeController.SelectionState EMPTY;
        private int index;
        private final List<YMKPrimitiveData.Color> colors;
        private SkuController.ColorSku sku;

        private SelectionState(SkuController.ColorSku sku) {
            this.index = -1;
            this.colors = new ArrayList();
            this.sku = sku;
            this.index = -1;
            this.setColors(sku.getColors());
        }

        /**
         * Copies another state's index and colors but takes the given SKU.
         */
        private SelectionState(SkuController.ColorSku sku, HairDyeController.SelectionState selection) {
            this.index = -1;
            this.colors = new ArrayList();
            this.sku = sku;
            this.index = selection.index();
            this.setColors(selection.copyColors());
        }

        private SelectionState(HairDyeController.SelectionState selection) {
            this(selection.sku(), selection);
        }

        private void setSku(SkuController.ColorSku sku) {
            this.sku = sku;
        }

        @Override
        public SkuController.ColorSku getColorSku() {
            return this.sku();
        }

        public List<YMKPrimitiveData.Color> getColors() {
            return this.copyColors();
        }

        public SkuController.ColorSku sku() {
            return this.sku;
        }

        private void setIndex(int index) {
            this.index = index;
        }

        private int index() {
            return this.index;
        }

        /**
         * Clears the list before refilling it, so an empty input leaves no colors.
         */
        private void setColors(Iterable<? extends YMKPrimitiveData.Color> newColors) {
            this.colors.clear();
            Iterator iterator = newColors.iterator();

            while(iterator.hasNext()) {
                YMKPrimitiveData.Color color = (YMKPrimitiveData.Color)iterator.next();
                this.colors.add(new YMKPrimitiveData.Color(color));
            }

        }

        public List<YMKPrimitiveData.Color> copyColors() {
            List copy = new ArrayList();
            Iterator iterator = this.colors.iterator();

            while(iterator.hasNext()) {
                YMKPrimitiveData.Color color = (YMKPrimitiveData.Color)iterator.next();
                copy.add(new YMKPrimitiveData.Color(color));
            }

            return copy;
        }

        /**
         * True when the selected slot's color has a shine intensity above 0; it relies on index
         * pointing at a stored color.
         */
        private boolean isFlagged() {
            return this.selectedColor().getShineIntensity() > 0;
        }

        /**
         * Rebuilds the list with only the slot at index swapped. For example, [A, B] with index 1
         * and color X becomes [A, X]; with index -1 nothing is swapped.
         */
        private void replaceSelected(YMKPrimitiveData.Color colorx) {
            Collection newColors = new ArrayList();

            for(int j = 0; j < this.colors.size(); ++j) {
                YMKPrimitiveData.Color color = this.colors.get(j);
                if(this.index == j) {
                    color = new YMKPrimitiveData.Color(colorx);
                }

                newColors.add(new YMKPrimitiveData.Color(color));
            }

            this.setColors((Iterable)newColors);
        }

        private String selectedColorId() {
            return this.selectedColor().getId();
        }

        private YMKPrimitiveData.Color selectedColor() {
            return this.colors.get(this.index);
        }

        static {
            // Built from ColorSku.EMPTY and shared by every ViewItem; each ChooserItem starts from
            // its own copy of it.
            EMPTY = new HairDyeController.SelectionState(SkuController.ColorSku.EMPTY);
        }
    }

    /**
     * One entry of the strip, reached by its position in items.
     */
    abstract static class PaletteItem {
        PaletteItem() {
        }

        abstract ColorChooserPanel chooser();

        abstract HairDyeController.SelectionState selection();

        abstract void setSelected(boolean selected);

        /**
         * The original entry: a plain view with no chooser, and its selection is the shared EMPTY
         * state.
         */
        static final class ViewItem extends HairDyeController.PaletteItem {
            private final View view;

            ViewItem(View view) {
                this.view = view;
            }

            @Override
            HairDyeController.SelectionState selection() {
                return HairDyeController.SelectionState.EMPTY;
            }

            @Override
            void setSelected(boolean selected) {
                this.view.setActivated(selected);
            }

            @Override
            ColorChooserPanel chooser() {
                return null;
            }
        }

        /**
         * A palette entry whose cover view lies over the chooser.
         */
        static final class ChooserItem extends HairDyeController.PaletteItem {
            private final HairDyeController.SelectionState selection = new HairDyeController.SelectionState(HairDyeController.SelectionState.EMPTY);
            private final ColorChooserPanel chooser;
            private final View cover;

            ChooserItem(ColorChooserPanel chooser) {
                this.chooser = chooser;
                this.cover = chooser.getRoot().findViewById(R.id.colorChooserCover);
            }

            @Override
            HairDyeController.SelectionState selection() {
                return this.selection;
            }

            @Override
            ColorChooserPanel chooser() {
                return this.chooser;
            }

            @Override
            void setSelected(boolean selected) {
                // The cover is clickable only while the item is unselected, so a tap on it can
                // select a palette only when that palette is not already selected; selecting also
                // clears the chooser's slot selection.
                this.cover.setActivated(selected);
                this.cover.setClickable(!selected);
                this.chooser.deselectAll();
            }
        }
    }

    // The names HairDyePanel calls this controller by.

    /**
     * A color change reported to the panel: the SKU of the selected palette.
     */
    interface ColorChange {
        /**
         * For a SelectionState this is the SKU of the palette it was copied from.
         */
        SkuController.ColorSku getColorSku();
    }

    /**
     * Each of these is another name that forwards to the method it wraps, with no further logic.
     */
    void setOnColorChangeListener(HairDyeController.OnSelectionChangeListener listener) {
        this.setOnSelectionChangeListener(listener);
    }

    void setOnColorIndexChangeListener(HairDyeController.OnIndexChangeListener listener) {
        this.setOnIndexChangeListener(listener);
    }

    void setOnApplyListener(HairDyeController.OnSwitchListener listener) {
        this.setOnSwitchListener(listener);
    }

    void load(List<SkuController.ColorSku> skuList, io.reactivex.functions.Action onLoaded) {
        this.setPalette(skuList, onLoaded);
    }

    void select(SkuController.ColorSku colorSku, boolean fromAnother) {
        this.selectColor(colorSku, fromAnother);
    }

    void clear() {
        this.reset();
    }

    HairDyeController.SelectionState getSelection() {
        return this.currentSelection();
    }

    /**
     * Only enables or disables the switch button; the palette items and the color list stay
     * usable.
     */
    void setEditable(boolean editable) {
        this.colorSwitchButton.setEnabled(editable);
    }
}
