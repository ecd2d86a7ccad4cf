/*
 * Feeds makeup pattern swatches to a RecyclerView in consultation mode. loadItems turns a list of
 * PatternData into PatternItemBase rows on a background scheduler and swaps them into the adapter
 * on the main thread, and onBindViewHolder draws each row and marks the selected one. Nested
 * adapters pick the row layouts: each ViewType enum inflates an accessibility or a regular layout,
 * and getItemViewType returns an enum ordinal. The eye-color adapter puts the default item first
 * and shows it with a "none" layout, the eyebrow adapter gives the general category an "original"
 * layout, and the contour and plain adapters use one layout for every row.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Single;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.PatternData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.FragmentColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost.PatternHolderBase;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost.PatternItemBase;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

/**
 * The constructor is private, so only the nested adapters can extend this class, and each passes
 * its own ViewType constants to the base adapter.
 */
abstract class OneBrandPatternAdapter extends FragmentColorAdapter<PatternItemBase, PatternHolderBase> {
    private OneBrandPatternAdapter(Fragment fragment, RecyclerView recyclerView, List<? extends BaseRecyclerAdapter.ViewTypeFactory<PatternHolderBase>> viewTypes) {
        super(fragment, recyclerView, viewTypes);
    }

    /**
     * Builds items off the observable chain, then swaps them in with replaceItems after the switch
     * to io.reactivex.android.schedulers.AndroidSchedulers.mainThread(); the adapter keeps its old items until then.
     */
    /** Same as {@link #loadItems(List)}. */
    public final Single<List<PatternItemBase>> load(List<PatternData> data) {
        return loadItems(data);
    }

    /**
     * A fresh newItems list is made per call and filled on BACKGROUND_SCHEDULER, and that same
     * list is handed to replaceItems once on the main thread. The Single's value and the adapter's
     * contents are therefore one list. On error, doOnSuccess is skipped and the old items remain.
     */
    public Single<List<PatternItemBase>> loadItems(List<PatternData> data) {
        final List<PatternItemBase> newItems = new ArrayList<>();
        return Single.fromCallable(() -> collectItems(data, newItems))
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(items -> applyItems(newItems));
    }

    /**
     * Appends one item per PatternData, in input order, through createItem, so a subclass that
     * overrides createItem changes what is stored. An empty input gives an empty list; anything
     * thrown here becomes the Single's error.
     */
    private List<PatternItemBase> collectItems(List<PatternData> data, List<PatternItemBase> out) throws Exception {
        for (PatternData i : data) {
            out.add(createItem(i));
        }
        return out;
    }

    private void applyItems(List<PatternItemBase> items) throws Exception {
        replaceItems(items);
    }

    /** The position of the product's pattern, by object or by id; -1 when it is not listed. */
    public int indexOf(perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.SkuProduct<?> product) {
        if (product == null) {
            return -1;
        }
        for (int i = 0; i < getItemCount(); i++) {
            final PatternData pattern = getItem(i).getPattern();
            // The product object itself is matched first, then its id. A pattern with a null id
            // can only match by identity. Example: a product with id "A" matches the first row
            // whose pattern id equals "A", even if that row holds a different object.
            if (pattern == product || (pattern != null && pattern.getId() != null && pattern.getId().equals(product.getId()))) {
                return i;
            }
        }
        return -1;
    }

    /** The number of patterns in the list. */
    public int getPatternCount() {
        return getItemCount();
    }

    /** The selected pattern's position, or -1 when none is selected. */
    public int getSelection() {
        return getSelectedPosition();
    }

    /** The selected positions; the list selects one pattern at a time, so this holds one position (-1 for none). */
    public List<Integer> getSelectedPositions() {
        // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from it.
        return Arrays.asList(getSelectedPosition());
    }

    /** Whether the position names a pattern of the list. */
    public boolean isValidItem(int position) {
        return position >= 0 && position < getItemCount();
    }

    @Override
    protected PatternItemBase createItem(PatternData i) {
        return new PatternItemBase(i);
    }

    @Override
    public void onBindViewHolder(PatternHolderBase holder, int position) {
        // The selected flag is recomputed on every bind from the current selected position, so a
        // recycled holder does not carry over another row's selection state.
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position).getData());
        holder.setSelected(position == getSelectedPosition());
    }

    /**
     * The base class's default item is shown with the NONE layout; every other row uses PATTERN.
     */
    static class LiveEyeColorPatternAdapter extends OneBrandPatternAdapter {
        /**
         * The order of these constants fixes the ordinals returned by getItemViewType and
         * getDefaultViewType, so reordering them changes the view type numbers.
         */
        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternHolderBase> {
            NONE {
                @Override
                public PatternHolderBase createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternHolderBase(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },

            PATTERN {
                @Override
                public PatternHolderBase createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternHolderBase(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_eye_color_pattern_accessibility_consultation : R.layout.item_pattern_eye_color_pattern_consultation, parent, false));
                }
            }

        }

        LiveEyeColorPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        /**
         * Unlike the base version, the default item goes in first and is shown at once through
         * replaceItems, before any background work runs. Patterns are appended after it and the
         * list is applied again in doFinally, which runs on success, error or disposal. Example:
         * three patterns give four rows, with the default at position 0.
         */
        @Override
        public final Single<List<PatternItemBase>> loadItems(List<PatternData> data) {
            final List<PatternItemBase> newItems = new ArrayList<>();
            newItems.add(defaultItem);

            replaceItems(newItems);
            return Single.fromCallable(() -> collectItems(data, newItems))
                    .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() -> applyItems(newItems));
        }

        /**
         * Builds PatternItemBase directly instead of going through createItem.
         */
        private static List<PatternItemBase> collectItems(List<PatternData> data, List<PatternItemBase> out) throws Exception {
            for (PatternData i : data) {
                out.add(new PatternItemBase(i));
            }
            return out;
        }

        private void applyItems(List<PatternItemBase> items) throws Exception {
            replaceItems(items);
        }

        private static int getNoneViewType() {
            return ViewType.NONE.ordinal();
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            // isDefaultAt alone decides which rows get the NONE layout.
            return isDefaultAt(position) ? getNoneViewType() : this.getDefaultViewType();
        }
    }

    /**
     * Rows whose category is Eyebrow_general use the ORIGINAL layout; all other rows use PATTERN.
     */
    static class LiveEyebrowPatternAdapter extends OneBrandPatternAdapter {
        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternHolderBase> {
            ORIGINAL {
                @Override
                public PatternHolderBase createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternHolderBase(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_original_accessibility : R.layout.item_pattern_original, parent, false));
                }
            },

            PATTERN {
                @Override
                public PatternHolderBase createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternHolderBase(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_accessibility : R.layout.item_pattern_eyebrow, parent, false));
                }
            }
        }

        LiveEyebrowPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            try {
                // The comparison ignores case, so "EYEBROW_GENERAL" also matches. If looking up
                // the item or its category throws, the row falls back to PATTERN instead of
                // failing the layout pass.
                return "Eyebrow_general".equalsIgnoreCase((getItem(position)).getCategory()) ? ViewType.ORIGINAL.ordinal() : ViewType.PATTERN.ordinal();
            } catch (Exception e) {
                return ViewType.PATTERN.ordinal();
            }
        }

        /**
         * Same shape as the base loadItems, but doFinally applies the list on success, error or
         * disposal. A failed load still replaces the items with whatever was collected before the
         * failure.
         */
        @Override
        public final Single<List<PatternItemBase>> loadItems(List<PatternData> data) {
            final List<PatternItemBase> newItems = new ArrayList<>();
            return Single.fromCallable(() -> collectItems(data, newItems))
                    .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() -> applyItems(newItems));
        }

        private List<PatternItemBase> collectItems(List<PatternData> data, List<PatternItemBase> out) throws Exception {
            for (PatternData i : data) {
                out.add(createItem(i));
            }
            return out;
        }

        private void applyItems(List<PatternItemBase> items) throws Exception {
            replaceItems(items);
        }
    }



    /**
     * Contour rows share a single layout, so every position reports PATTERN.
     */
    protected static class LiveContourPatternAdapter extends OneBrandPatternAdapter {
        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternHolderBase> {
            PATTERN {
                @Override
                public PatternHolderBase createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternHolderBase(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_contour_pattern_accessibility : R.layout.item_contour_pattern, parent, false));
                }
            },
        }

        LiveContourPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }
    }

    /**
     * A generic pattern list that uses one layout for every row.
     */
    protected static class LivePatternAdapter extends OneBrandPatternAdapter {
        enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternHolderBase> {
            PATTERN {
                @Override
                public PatternHolderBase createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new PatternHolderBase(inflater.inflate(ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_pattern_accessibility : R.layout.item_pattern, parent, false));
                }
            }
        }

        LivePatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getDefaultViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }
    }
}
