/*
 * Lists eye color pattern tiles in a fragment's RecyclerView, with the original entry at position
 * 0 and a pattern tile at every position after it. loadItems and loadPatterns build the rows off
 * the main thread, defaultItem first, and swap them in on the main thread once the Single
 * succeeds. The selection helpers read the base's selected position: getSelectedPatternId returns
 * the selected guid, getSelectedGuid blanks out the original entry, and getDefaultPosition points
 * at the first pattern tile. isCustomItem picks out user-made patterns by source type.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyecolor;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.FragmentColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

final class EyeColorPatternAdapter extends FragmentColorAdapter<EyeColorPatternAdapter.ColorPatternItem,
        EyeColorPatternAdapter.ColorPatternViewHolder> {

    EyeColorPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @Override
    protected int getDefaultViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    protected ColorPatternItem createItem(SkuController.PatternData pattern) {
        return new ColorPatternItem(pattern);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 holds the original (no pattern) entry.
        ViewType viewType;
        // The view type depends only on the position, never on the item, so a list of two or more
        // rows has its first pattern tile at 1.
        if (position == 0) {
            viewType = ViewType.ORIGINAL;
        } else {
            viewType = ViewType.PATTERN;
        }
        return viewType.ordinal();
    }

    @Override
    public void onBindViewHolder(ColorPatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Position 0 also goes through bindPattern, with the default item's pattern.
        holder.bindPattern(getItem(position).getPattern());
    }

    final Single<List<ColorPatternItem>> loadItems(List<SkuController.PatternData> patterns) {
        // The list is created here and filled by the callable when the Single is subscribed.
        List<ColorPatternItem> items = new ArrayList<>();
        // Built on BACKGROUND_SCHEDULER; doOnSuccess runs after observeOn, so replaceItems runs on
        // the main thread before the subscriber sees the list.
        return Single.fromCallable(() -> collectItems(items, patterns))
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(this::applyItems);
    }

    private List<ColorPatternItem> collectItems(List<ColorPatternItem> items, List<SkuController.PatternData> patterns) throws Exception {
        // Placed first so that it lands at position 0, the ORIGINAL tile.
        items.add(defaultItem);
        for (SkuController.PatternData pattern : patterns) {
            items.add(createItem(pattern));
        }
        return items;
    }

    private void applyItems(List<ColorPatternItem> items) throws Exception {
        replaceItems(items);
    }

    // Pattern id of the last selected position, or null when nothing is selected.
    String getSelectedPatternId() {
        // Unlike getSelectedGuid, a selected original entry returns the default item's guid here,
        // not an empty string.
        String id = null;
        if (hasSelection()) {
            ColorPatternItem item = getSelectedItem();
            id = item.getGuid();
        }
        return id;
    }

    int findFirstPatternPosition() {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            // Since view types follow the position, the loop returns 1 on its second pass whenever
            // there are at least two rows.
            int itemViewType = getItemViewType(i);
            if (itemViewType == ViewType.PATTERN.ordinal()) {
                return i;
            }
        }
        // Reached only for zero or one row; 0 is then the original entry, or no row at all when
        // the list is empty.
        return 0;
    }

    /**
     * Guid of the selected pattern; empty when nothing or the original entry is selected.
     */
    String getSelectedGuid() {
        // Both cases give an empty string, so a selected position 0 yields an empty string even if
        // the default item has a guid.
        if (!hasSelection() || isDefaultAt(getSelectedPosition())) {
            return "";
        }
        return getSelectedItem().getGuid();
    }

    /**
     * The pattern used when a color is picked with no pattern chosen: the first pattern tile.
     */
    int getDefaultPosition() {
        return findFirstPatternPosition();
    }

    /**
     * Same as {@link #loadItems(List)}, for callers holding an untyped list.
     */
    @SuppressWarnings("unchecked")
    Single<List> loadPatterns(List patterns) {
        // The cast is unchecked: an element that is not PatternData throws ClassCastException
        // inside the background callable, and the returned Single errors instead of replacing the
        // items.
        return loadItems((List<SkuController.PatternData>) patterns).map(items -> (List) items);
    }

    /**
     * Palettes linked to the pattern tiles; see {@link #getColorItems(SkuController)}.
     */
    List<SkuController.ColorSku> getPalettes(SkuController skuController) {
        return getColorItems(skuController);
    }

    /**
     * True for a pattern tile whose pattern the user made.
     */
    boolean isCustomItem(int position) {
        // Short-circuit order matters: the range check keeps getItem from running on a bad
        // position, and the view type check rules out position 0, so the original entry is never
        // custom.
        return isValidPosition(position)
                && getItemViewType(position) == ViewType.PATTERN.ordinal()
                && getItem(position).getPattern().getData().getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
    }

    /**
     * Redraws every tile.
     */
    void reload() {
        notifyItemsChanged();
    }

    static class ColorPatternViewHolder extends PaletteAdapterHost.PatternHolderBase {
        ColorPatternViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * PATTERN rows get this subclass and ORIGINAL rows get OriginalViewHolder; neither adds
         * members to ColorPatternViewHolder.
         */
        private static final class PatternTileViewHolder extends ColorPatternViewHolder {
            PatternTileViewHolder(View itemView) {
                super(itemView);
            }
        }

        private static final class OriginalViewHolder extends ColorPatternViewHolder {
            OriginalViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    static class ColorPatternItem extends PaletteAdapterHost.PatternItemBase {
        ColorPatternItem(SkuController.PatternData pattern) {
            super(pattern);
        }

    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<ColorPatternViewHolder> {

        ORIGINAL {
            @Override
            public ColorPatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return inflateOriginal(inflater, parent) ;
            }

            public ColorPatternViewHolder inflateOriginal(LayoutInflater inflater, ViewGroup parent) {
                // The original entry reuses the color-feature none layout.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_color_feature_none, parent, false);
                return new ColorPatternViewHolder.OriginalViewHolder(view);
            }
        },

        PATTERN {
            @Override
            public ColorPatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return inflatePattern(inflater, parent);
            }

            public ColorPatternViewHolder inflatePattern(LayoutInflater inflater, ViewGroup parent) {
                // Pattern tiles use the eye color pattern edit layout; both factories inflate from
                // the parent's context with attachToRoot false.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pattern_eye_color_pattern_edit, parent, false);
                return new ColorPatternViewHolder.PatternTileViewHolder(view);
            }
        },
    }
}
