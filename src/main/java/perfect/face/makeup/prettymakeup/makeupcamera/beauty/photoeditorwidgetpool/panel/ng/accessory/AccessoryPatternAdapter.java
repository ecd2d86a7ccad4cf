/*
 * Lists accessory patterns for a RecyclerView hosted by a fragment, with a default entry first and
 * then one PatternItem for each PatternData. loadItems builds that list on the background
 * scheduler and passes it to updateItems on the main thread, so the rows change only once the
 * Single has been subscribed and has succeeded. The default position binds with the NONE factory
 * and every other position with PATTERN, whose NameViewHolder shows the pattern id as a name; the
 * plain PatternViewHolder ignores name calls. Each item carries its own selected flag alongside
 * the base adapter's selection, and deselectAll clears both.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.accessory;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.FragmentColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

final class AccessoryPatternAdapter extends FragmentColorAdapter<AccessoryPatternAdapter.PatternItem, AccessoryPatternAdapter.PatternViewHolder> {
    @Override
    protected PatternItem createItem(SkuController.PatternData pattern) {
        return this.createPatternItem(pattern);
    }

    /**
     * The adapter is typed on PatternViewHolder, which both ViewType factories create, so this is
     * the one bind every caller reaches.
     */
    @Override
    public void onBindViewHolder(@NonNull PatternViewHolder holder, int position) {
        bind(holder, position);
    }

    AccessoryPatternAdapter(@NonNull Fragment fragment, @NonNull RecyclerView recyclerView) {
        // The ViewType values go to the base in enum order, so NONE is factory 0 and PATTERN is
        // factory 1, matching the ordinals that getItemViewType returns.
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }


    Single<List<PatternItem>> loadItems(List<SkuController.PatternData> allPatternData) {
        // Both lambdas capture this single list, so the instance filled on the background thread
        // is the same one handed to refresh.
        final List items = new ArrayList<>();
        // Nothing runs until a subscriber arrives. addItems runs on BACKGROUND_SCHEDULER and the
        // success callback runs on the Android main thread. An exception thrown in addItems
        // reaches the subscriber as an error, and refresh is not called.
        return Single.fromCallable((Callable<List<PatternItem>>) () -> addItems(items, allPatternData)).subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnSuccess(result -> refresh(items));
    }

    private List addItems(@NonNull final List items, List<SkuController.PatternData> allPatternData) throws Exception{
        // add default item
        items.add(defaultItem);

        // Patterns follow the default item in input order, so position n+1 holds
        // allPatternData[n]. An empty input leaves the default item as the only entry.
        for (SkuController.PatternData patternData : allPatternData) {
            final PatternItem item = new PatternItem(patternData);
            items.add(item);
        }
        return items;
    }

    private void refresh(List items) throws Exception {
        // Hands the finished list to the base adapter; loadItems calls this on the main thread.
        updateItems(items);
    }

    protected AccessoryPatternAdapter.PatternItem createPatternItem(SkuController.PatternData patternData) {
        return new AccessoryPatternAdapter.PatternItem(patternData);
    }

    public void bind(@NonNull final AccessoryPatternAdapter.PatternViewHolder holder, int position) {
        // Base binding runs before the pattern and the name are applied. The name rule below reads
        // itemView.isActivated(), so its result depends on the state the view carries at this
        // point.
        super.onBindViewHolder(holder, position);

        final AccessoryPatternAdapter.PatternItem item = this.getItem(position);
        holder.bindPattern(item.getPattern());
        holder.setName(item.getName());
        // The name shows only when it is non-empty and the row is either not activated or its
        // pattern has no color, size or style options. For example, an activated row whose pattern
        // has size options hides its name, while the same row shows it when not activated.
        holder.setNameVisibility(!TextUtils.isEmpty(item.getName()) && (!holder.itemView.isActivated() || !item.getPattern().hasColorOptions() && !item.getPattern().hasSizeOptions() && !item.getPattern().hasStyleOptions()) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getDefaultViewType() {
        // The base adapter's default view type is PATTERN, the type that every non-default row
        // gets.
        return AccessoryPatternAdapter.ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // isDefaultAt comes from the base. Only that position uses the NONE layout, whose holder
        // has no name view.
        if (this.isDefaultAt(position)) {
            return AccessoryPatternAdapter.ViewType.NONE.ordinal();
        } else {
            return AccessoryPatternAdapter.ViewType.PATTERN.ordinal();
        }
    }

    /**
     * Whether the item at the position was picked by the user.
     */
    boolean isSelected(int position) {
        // Out-of-range positions, including -1, return false instead of reaching getItem.
        return position >= 0 && position < getItemCount() && getItem(position).isSelected();
    }

    /**
     * Forgets every pick and the selection.
     */
    void deselectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            // Writes the nested class's private field directly, because PatternItem only exposes
            // markSelected for setting it.
            getItem(i).selected = false;
        }
        // The base adapter's selection is cleared after the per-item flags, so both kinds of
        // selection end up empty.
        clearSelection();
    }

    /**
     * Rebinds the rows, e.g. when the panel comes back after the download page.
     */
    void resume() {
        notifyDataSetChanged();
    }

    public static class PatternItem extends PaletteAdapterHost.PatternItemBase {
        /**
         * Per-item pick flag kept separate from the adapter's selected position. markSelected sets
         * it, and deselectAll is the only code here that clears it.
         */
        private boolean selected;

        PatternItem(SkuController.PatternData patternData) {
            super(patternData);
        }

        SkuController.PatternData getPatternData() {
            return getPattern();
        }

        /**
         * The pattern's id, which the panel uses as the item's name.
         */
        String getName() {
            return getPattern().getId();
        }

        void markSelected() {
            selected = true;
        }

        boolean isSelected() {
            return selected;
        }
    }

    static class PatternViewHolder extends PaletteAdapterHost.PatternHolderBase {
        PatternViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Does nothing here, so rows built from the NONE layout ignore names; NameViewHolder
         * overrides it.
         */
        public void setName(String descript) {
        }

        public void setNameVisibility(int visibility) {
        }

        private static final class NameViewHolder extends AccessoryPatternAdapter.PatternViewHolder {
            private final TextView nameView;

            NameViewHolder(@NonNull View view) {
                super(view);
                this.nameView = (TextView)view.findViewById(R.id.panel_beautify_template_name);
            }

            @Override
            public void setName(@Nullable String name) {
                this.nameView.setText(name);
            }

            @Override
            public void setNameVisibility(int Visibility) {
                // Skips the call when the layout had no view with that id.
                if (this.nameView != null) {
                    this.nameView.setVisibility(Visibility);
                }
            }
        }
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<AccessoryPatternAdapter.PatternViewHolder> {
        NONE {
            @NonNull
            @Override
            public AccessoryPatternAdapter.PatternViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup viewGroup) {
                // Uses the inflater passed in, whereas PATTERN inflates from the parent's context;
                // neither attaches to the parent.
                View view = inflater.inflate(R.layout.item_color_feature_none, viewGroup, false);
                return new AccessoryPatternAdapter.PatternViewHolder(view);
            }
        },
        PATTERN {
            @NonNull
            @Override
            public AccessoryPatternAdapter.PatternViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup viewGroup) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pattern_accessory, viewGroup, false);
                // Only PATTERN rows get the holder that has a name view.
                return new AccessoryPatternAdapter.PatternViewHolder.NameViewHolder(view);
            }
        }
    }
}
