/*
 * Supplies RecyclerView adapters for the consultation-mode pattern palettes. loadPatterns builds
 * one PatternItemBase per PatternData on AppContextHolder.BACKGROUND_SCHEDULER, moves to the main
 * thread, and passes the collected list to updateItems from doFinally, so the adapter contents
 * change only once the returned Single is subscribed. The nested subclasses differ in how
 * positions map to view types and in which layout each type inflates, picking an accessibility
 * layout when ConsultationModeUnit.isAccessibilityMode() is true at holder creation. Binding marks
 * the selected row, and indexOfProduct, refreshPosition and setDisplayedPosition let callers find
 * rows by product and redraw them by position.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.PatternData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.FragmentColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost.PatternHolderBase;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost.PatternItemBase;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.ViewTypeFactory;

/**
 * Adds pattern loading, lookup by product and row redrawing on top of FragmentColorAdapter; the
 * nested adapters supply the view-type factories and the position-to-type mapping.
 */
abstract class MultiBrandPatternAdapter extends FragmentColorAdapter<PatternItemBase, PatternHolderBase>
{
    public MultiBrandPatternAdapter(Fragment parentFragment, RecyclerView mainList, List<? extends ViewTypeFactory<PatternHolderBase>> viewTypeFactories)
    {
        super(parentFragment, mainList, viewTypeFactories);
    }

    /**
     * Items are built inside the deferred source, so nothing is created until subscription;
     * updateItems runs only after the chain reaches the scheduler from AndroidSchedulers.mainThread(). With an empty
     * pattern list the adapter is updated with an empty list.
     */
    public Single<List<PatternItemBase>> loadPatterns(List<PatternData> patterns)
    {
        // One list instance is shared by the callable that fills it and the doFinally that applies
        // it, so updateItems receives the same list object that the Single emits.
        final List<PatternItemBase> items = new ArrayList<>();

        // doFinally fires after success or error, so if createItem throws or the pattern list is
        // null, updateItems still gets whatever was collected, possibly an empty list, while the
        // error itself reaches the subscriber.
        return Single.fromCallable(() -> collectPatterns(patterns, items))
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> applyItems(items));
    }

    /** The panels' name for loadPatterns. */
    public Single<List<PatternItemBase>> loadItems(List<PatternData> patterns) {
        return loadPatterns(patterns);
    }

    /**
     * Appends to the caller's list instead of a new one and returns it; items keep the input
     * order, so pattern k becomes position k.
     */
    private List<PatternItemBase> collectPatterns(List<PatternData> patterns, List<PatternItemBase> items) throws Exception {
        for (PatternData pattern : patterns) {
            items.add(createItem(pattern));
        }

        return items;
    }

    private void applyItems(List<PatternItemBase> items) throws Exception {
        updateItems(items);
    }

    /** The position of the product's pattern, by object or by id; -1 when it is not listed. */
    public int indexOfProduct(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.SkuProduct<?> product) {
        // A null product matches nothing, not even a row whose pattern is null.
        if (product == null) {
            return -1;
        }
        for (int i = 0; i < getItemCount(); i++) {
            final PatternData pattern = getItem(i).getPattern();
            // Example: for a product with id "x", the first row whose pattern is that same object,
            // or whose pattern id equals "x", is returned; rows with a null pattern or a null id
            // are skipped by the id test.
            if (pattern == product || (pattern != null && pattern.getId() != null && pattern.getId().equals(product.getId()))) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the position names a pattern of the list. */
    public boolean isItemEnabled(int position) {
        // refreshPosition uses this as its bounds guard, so out-of-range values such as
        // NO_POSITION are ignored there.
        return position >= 0 && position < getItemCount();
    }

    /** The selected positions; the list selects one pattern at a time (-1 for none). */
    public List<Integer> getCurrentPosition() {
        // Arrays.asList wraps the boxed int in a fixed-size single-element list, so callers cannot
        // add or remove entries.
        return Arrays.asList(getSelectedPosition());
    }

    /** Redraws the row at the position. */
    public void refreshPosition(int position) {
        if (isItemEnabled(position)) {
            notifyItemChanged(position);
        }
    }

    /**
     * Last value passed to setDisplayedPosition; starting at RecyclerView.NO_POSITION (-1) means
     * the first call redraws only the new row.
     */
    private int displayedPosition = RecyclerView.NO_POSITION;

    /** Marks the row at the position as the one shown; the previous and the new row are redrawn. */
    public void setDisplayedPosition(int position) {
        final int previous = displayedPosition;
        displayedPosition = position;
        // The previous row is redrawn before the new one, and refreshPosition drops any
        // out-of-range index. Example: moving from 2 to 5 redraws 2 then 5, and passing 5 again
        // redraws row 5 twice.
        refreshPosition(previous);
        refreshPosition(position);
    }

    @Override
    protected PatternItemBase createItem(PatternData data)
    {
        // Each row wraps its PatternData directly; collectPatterns calls this once per pattern.
        return new PatternItemBase(data);
    }

    @Override
    public void onBindViewHolder(PatternHolderBase holder, int position)
    {
        // super runs first, so the base binding is in place before the pattern and the selection
        // marker are set on top of it.
        super.onBindViewHolder(holder, position);

        holder.bindPattern(getItem(position).getPattern());
        // Only the row equal to getSelectedPosition() shows the serial marker, and every other row
        // hides it, which also clears it from recycled holders.
        holder.setSerialVisibility(position == getSelectedPosition());
    }

    /**
     * Generic pattern list with one view type, so every row gets a PATTERN holder.
     */
    protected static class LivePatternAdapter extends MultiBrandPatternAdapter
    {
        LivePatternAdapter(Fragment parentFragment, RecyclerView mainList)
        {
            // The factories are passed in ViewType.values() order, the same order as the ordinals
            // that getItemViewType returns.
            super(parentFragment, mainList, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getDefaultViewType()
        {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position)
        {
            return ViewType.PATTERN.ordinal();
        }


        enum ViewType implements ViewTypeFactory<PatternHolderBase>
        {
            PATTERN {
                @Override
                public PatternHolderBase createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    // The layout is chosen each time a holder is created, so holders made before
                    // and after an accessibility-mode change can differ.
                    return new PatternHolderBase(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_accessibility : R.layout.item_pattern, parent, false));
                }
            }
        }
    }

    /**
     * Same single-type scheme as LivePatternAdapter, but it inflates the contour layouts.
     */
    protected static class LiveContourPatternAdapter extends MultiBrandPatternAdapter
    {
        LiveContourPatternAdapter(Fragment parentFragment, RecyclerView mainList)
        {
            super(parentFragment, mainList, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getDefaultViewType()
        {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position)
        {
            return ViewType.PATTERN.ordinal();
        }


        enum ViewType implements ViewTypeFactory<PatternHolderBase>
        {
            PATTERN {
                @Override
                public PatternHolderBase createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    return new PatternHolderBase(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_contour_pattern_accessibility : R.layout.item_contour_pattern, parent, false));
                }
            }
        }
    }

    /**
     * Eyebrow list with two row kinds: items whose category is Eyebrow_general use the ORIGINAL
     * layout, and all others use the PATTERN layout.
     */
    static class LiveEyebrowPatternAdapter extends MultiBrandPatternAdapter
    {
        LiveEyebrowPatternAdapter(Fragment parentFragment, RecyclerView mainList)
        {
            super(parentFragment, mainList, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getDefaultViewType()
        {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position)
        {
            try {
                // The category check ignores case, so "EYEBROW_GENERAL" gives ORIGINAL (ordinal
                // 0), while any other category, or a null one, gives PATTERN (ordinal 1).
                return ("Eyebrow_general".equalsIgnoreCase(getItem(position).getCategory())) ? ViewType.ORIGINAL.ordinal() : ViewType.PATTERN.ordinal();
            } catch (Exception ex) {
                // An exception while reading the item or its category falls back to the PATTERN
                // layout instead of failing the bind.
                return ViewType.PATTERN.ordinal();
            }
        }

        static enum ViewType implements ViewTypeFactory<PatternHolderBase>
        {
            ORIGINAL {
                @Override
                public PatternHolderBase createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    return new PatternHolderBase(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_original_accessibility : R.layout.item_pattern_original, parent, false));
                }
            },
            PATTERN {
                @Override
                public PatternHolderBase createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    // Outside accessibility mode this uses the eyebrow layout; in accessibility
                    // mode it reuses the generic accessibility pattern layout.
                    return new PatternHolderBase(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_accessibility : R.layout.item_pattern_eyebrow, parent, false));
                }
            }
        }

        @Override
        public final Single<List<PatternItemBase>> loadPatterns(List<PatternData> patterns)
        {
            ArrayList<PatternItemBase> items = new ArrayList<>();
            return Single.fromCallable(() -> collectPatterns(patterns, items))
                    .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> applyItems(items));
        }

        /**
         * Builds each item through createItem, in input order, so every row is a plain
         * PatternItemBase wrapper.
         */
        private List<PatternItemBase> collectPatterns(List<PatternData> patterns, List<PatternItemBase> items) throws Exception {
            for (PatternData pattern : patterns) {
                items.add(createItem(pattern));
            }

            return items;
        }

        private void applyItems(List items) throws Exception {
            updateItems(items);
        }
    }

    /**
     * Eye-color list with a default "none" row at position 0, followed by one row per pattern.
     */
    static class LiveEyeColorPatternAdapter extends MultiBrandPatternAdapter
    {
        LiveEyeColorPatternAdapter(Fragment parentFragment, RecyclerView mainList)
        {
            super(parentFragment, mainList, Arrays.asList(ViewType.values()));
        }

        @Override
        public final Single<List<PatternItemBase>> loadPatterns(List<PatternData> patterns)
        {
            ArrayList<PatternItemBase> items = new ArrayList<>();
            // The default item is shown before the patterns are added
            items.add(defaultItem);
            updateItems(items);
            // The list that already holds the default item is filled and applied again, so after
            // loading, pattern k sits at position k+1; with no patterns the list holds only the
            // default row.
            return Single.fromCallable(() -> collectPatterns(patterns, items))
                    .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> applyItems(items));
        }

        /**
         * Static, so it constructs PatternItemBase directly rather than going through createItem.
         */
        private static List<PatternItemBase> collectPatterns(List<PatternData> patterns, List<PatternItemBase> items) throws Exception {
            for (PatternData pattern : patterns) {
                items.add(new PatternItemBase(pattern));
            }

            return items;
        }

        private void applyItems(List items) throws Exception {
            updateItems(items);
        }


        private static int findDefaultViewPosition()
        {
            // Returns the NONE view type, ordinal 0, which getItemViewType uses for the default
            // row.
            return ViewType.NONE.ordinal();
        }

        @Override
        protected int getDefaultViewType()
        {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position)
        {
            // Example: with the default row at 0, position 0 yields NONE (0) and position 3 yields
            // PATTERN (1) through getDefaultViewType.
            return isDefaultAt(position) ? MultiBrandPatternAdapter.LiveEyeColorPatternAdapter.findDefaultViewPosition() : getDefaultViewType();
        }

        static enum ViewType implements ViewTypeFactory<PatternHolderBase>
        {
            NONE {
                @Override
                public PatternHolderBase createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    return new PatternHolderBase(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },
            PATTERN {
                @Override
                public PatternHolderBase createViewHolder(LayoutInflater inflater, ViewGroup parent)
                {
                    // Both branches use the consultation-specific eye-color pattern layouts.
                    return new PatternHolderBase(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_eye_color_pattern_accessibility_consultation : R.layout.item_pattern_eye_color_pattern_consultation, parent, false));
                }
            }
        }
    }
}
