/*
 * Lists eyebrow pattern tiles in a fragment's RecyclerView. loadItems builds the rows on the
 * background scheduler, with defaultItem first and then one PatternItem per pattern, and swaps
 * them in with replaceItems on the main thread; nothing runs until the returned Single is
 * subscribed. Row layout is chosen per position: 0 gets the none layout, a pattern whose guid is
 * Eyebrow_general in any case gets the original layout, and every other row gets the pattern
 * layout. Binding runs the base bind, then hands the item's pattern to the holder.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyebrows;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class EyebrowsPatternAdapter extends FragmentColorAdapter<EyebrowsPatternAdapter.PatternItem,
        EyebrowsPatternAdapter.PatternViewHolder> {

    EyebrowsPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @Override
    protected int getDefaultViewType() {
        // PATTERN is the view type reported as the default.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    protected PatternItem createItem(SkuController.PatternData pattern) {
        return new PatternItem(pattern);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the "none" entry; the general eyebrow pattern uses the original layout.
        try {
            // Position 0 is NONE regardless of its item, which matches collectItems putting
            // defaultItem first.
            if (position == 0) {
                return ViewType.NONE.ordinal();
            } else {
                PatternItem patternItem = getItem(position);
                // Because equalsIgnoreCase is called on the literal, a null guid gives false and
                // falls through to PATTERN.
                if ("Eyebrow_general".equalsIgnoreCase(patternItem.getGuid())) {
                    return ViewType.ORIGINAL.ordinal();
                } else {
                    return ViewType.PATTERN.ordinal();
                }
            }
        } catch (Exception e) {
            return ViewType.PATTERN.ordinal();
        }
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Runs after the base bind, so the holder receives its pattern last.
        holder.bindPattern(getItem(position).getPattern());
    }

    public final Single<List<PatternItem>> loadItems(Iterable<SkuController.PatternData> patterns) {
        List<PatternItem> items = new ArrayList<>();
        // The callable runs on BACKGROUND_SCHEDULER, and the result moves to the main thread
        // before doOnSuccess, so replaceItems runs there ahead of the subscriber's own success
        // handler.
        return Single.fromCallable(() -> collectItems(items, patterns))
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(this::applyItems);
    }

    private List<PatternItem> collectItems(List<PatternItem> items, Iterable<SkuController.PatternData> patterns) throws Exception {
        // The default entry goes first so that the row at position 0 is the NONE tile.
        items.add(defaultItem);
        // Tiles follow the iteration order of patterns, and an empty iterable leaves only the
        // default entry.
        for (SkuController.PatternData pattern : patterns) {
            items.add(createItem(pattern));
        }
        return items;
    }

    private void applyItems(List<PatternItem> items) throws Exception {
        replaceItems(items);
    }

    /**
     * True when a row inside the list is selected.
     */
    boolean isSelectionValid() {
        // Both checks are needed: a stored position past the end, such as 7 in a five-row list,
        // gives false.
        return hasSelection() && isValidPosition(getSelectedPosition());
    }

    public static class PatternViewHolder extends PaletteAdapterHost.PatternHolderBase {
        public PatternViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static final class PatternItem extends PaletteAdapterHost.PatternItemBase {
        public PatternItem(SkuController.PatternData pattern) {
            super(pattern);
        }
        
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return inflateNone(inflater, parent);
            }

            public PatternViewHolder inflateNone(LayoutInflater inflater, ViewGroup parent) {
                // Each layout here inflates from the parent's context with attachToRoot false.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pattern_none, parent, false);
                return new PatternViewHolder(view);
            }
        },
        ORIGINAL {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return inflateOriginal(inflater, parent);

            }

            public PatternViewHolder inflateOriginal(LayoutInflater inflater, ViewGroup parent) {
                // Used only for the pattern whose guid matches Eyebrow_general.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pattern_eyebrow_original, parent, false);
                return new PatternViewHolder(view);
            }
        },
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return inflatePattern(inflater, parent);
            }

            public PatternViewHolder inflatePattern(LayoutInflater inflater, ViewGroup parent) {
                // Used for every other position after 0, and as the fallback when reading the item
                // fails.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pattern_feature, parent, false);
                return new PatternViewHolder(view);
            }
        },
    }
}
