/*
 * Lists eye-shadow palettes in a recycler, with a NONE row and PALETTE rows whose view type is
 * picked per item. Each PaletteItem holds a ColorState; when a parent adapter is given, a new item
 * copies the state and favorite flag of the parent's item with the same SKU id. Palette rows build
 * their ColorChooserPanel on first bind. A tap on a row's cover selects it and tells the
 * EyeShadowEditor, color taps on the selected row toggle a highlight and are forwarded, and the
 * favorite button toggles and reports. Lookups search either the SKU now held in each item's
 * ColorState or the item's own SKU.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.ColorChooserPanel;

final class PerfectStylePaletteAdapter extends DefaultItemColorAdapter<PerfectStylePaletteAdapter.PaletteItem, PerfectStylePaletteAdapter.ColorViewHolder> {

    /**
     * Optional adapter whose items seed the state of items created here; may be null, in which
     * case every item starts from reset().
     */
    private final PerfectStylePaletteAdapter parent;
    private final EyeShadowEditor panel;

    PerfectStylePaletteAdapter(Activity activity, EyeShadowEditor panel, PerfectStylePaletteAdapter parent) {
        // The view types are passed in enum order, and getItemViewType returns the ordinal, so the
        // list index and the ordinal must stay aligned.
        super(activity, Arrays.asList(ViewType.values()));
        this.panel = panel;
        this.parent = parent;
    }

    @Override
    protected PaletteItem createColorItem(SkuController.ColorSku sku) {
        return createItem(sku);
    }

    @Override
    public void onBindViewHolder(PerfectStylePaletteAdapter.ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final boolean selected = position == getSelectedPosition();
        holder.bind(this, getItem(position), selected);
    }

    protected PaletteItem createItem(SkuController.ColorSku sku) {
        final PerfectStylePaletteAdapter parent = this.parent;
        final int i;
        PaletteItem prev = null;
        // Carry over the state of the matching item in the parent adapter, if any.
        if ( parent != null && (i = parent.indexOfFirst(sku.getId())) >= 0) {
            prev = parent.getItem(i);
        }
        // Only the ColorSku.NONE instance, compared by identity, gets a NONE row; every other SKU
        // gets a PALETTE row.
        return new PaletteItem(sku, sku != SkuController.ColorSku.NONE ? ViewType.PALETTE : ViewType.NONE, prev);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type.ordinal();
    }

    /**
     * Clears only the selected color index of each item's state, keeping its colors and favorite
     * flag, then redraws every row.
     */
    void clearSelections() {
        for (PaletteItem item : items) {
            item.release();
        }
        notifyDataSetChanged();
    }

    static abstract class ColorViewHolder extends BaseColorAdapter.ColorViewHolder {

        abstract void bind(PerfectStylePaletteAdapter parent, PaletteItem item, boolean selected);

        public ColorViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Runs the adapter's trigger for this row, as a click on the row would.
         */
        final void notifyItemClicked() {
            onClicked();
        }

        static final class NoneViewHolder extends ColorViewHolder {

            public NoneViewHolder( View container ) {
                super(container);
            }

            @Override
            void bind(PerfectStylePaletteAdapter parent, PaletteItem item, boolean selected) {
                // The NONE row shows selection only through its activated state.
                itemView.setActivated(selected);
            }
        }

        static final class FavoriteViewHolder extends ColorViewHolder {

            /**
             * adapter and item stay null until the first bind, which is why the click listeners
             * check them.
             */
            private PerfectStylePaletteAdapter adapter;
            private PaletteItem item;
            private boolean selected;
            private final View cover;
            private final View favoriteButton;
            private ColorChooserPanel colorChooser;

            public FavoriteViewHolder(final View container) {
                super(container);
                cover = findView(R.id.colorChooserCover);
                favoriteButton = findView(R.id.favoriteButton);
                cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A position below zero means the row is no longer bound to an adapter
                        // position, so the tap is ignored. The editor is told only after
                        // setSelectedPosition, so its callback sees the new selection.
                        if ( adapter != null && getAdapterPosition() >= 0 ) {
                            final int i = getAdapterPosition();
                            notifyItemClicked();
                            adapter.setSelectedPosition(i);
                            adapter.panel.onItemSelected();
                        }
                    }
                });

                favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button's state is flipped first, so the editor callback and the item
                        // both read the new state.
                        view.setActivated(!view.isActivated());
                        if ( adapter != null) {
                            adapter.panel.onFavoriteClick(view, item);
                        }
                        if ( item != null ) {
                            item.setFavorite(view.isActivated());
                        }
                    }
                });
            }

            /**
             * Runs once per holder, on its first bind, because it needs the adapter's editor for
             * color view ids and the shine drawable; later binds reuse the same chooser.
             */
            private void initChooser() {
                if (colorChooser != null) {
                    return;
                }
                final ColorChooserPanel.OnColorClickListener listener = new ColorChooserPanel.OnColorClickListener() {
                    @Override
                    public void onColorClick(int colorIndex, boolean highlighted) {
                        // Only the selected, still-bound row reacts to color taps.
                        if (!selected || getAdapterPosition() < 0 || adapter == null || item == null) {
                            return;
                        }
                        // highlighted arrives as the state before the tap and is inverted to the
                        // new state. For example, a color that was not highlighted becomes true,
                        // so it is selected and shows its indicator; turning a color off leaves
                        // the chooser untouched here, and the editor gets the new state in both
                        // cases.
                        highlighted = !highlighted;
                        if (highlighted) {
                            colorChooser.select(colorIndex);
                            colorChooser.showIndicator(colorIndex);
                        }
                        adapter.panel.onPaletteColorClick(colorIndex, highlighted);
                    }
                };
                colorChooser = new ColorChooserPanel.Builder(itemView).setOnColorClickListener(listener).setColorViewIds(adapter.panel.colorViewIds).setShineDrawable(adapter.panel.shineDrawable).setPositions(Collections.<Float>emptyList()).build();
            }

            @Override
            void bind(PerfectStylePaletteAdapter parent, PaletteItem item, boolean selected) {
                this.adapter = parent;
                this.item = item;
                // The row view itself is never activated; selection is shown on the cover instead.
                itemView.setActivated(false);
                initChooser(); // Lazy
                setSelected(selected);
                bindColors();
                bindFavorite(selected);
            }

            /**
             * A selected cover is not clickable, so tapping the selected row again does not re-run
             * the selection. deselectAll clears old highlights before bindColors reapplies the
             * item's own index.
             */
            private void setSelected(boolean selected) {
                this.selected = selected;
                cover.setActivated(selected);
                cover.setClickable(!selected);
                colorChooser.deselectAll();
            }

            private void bindColors() {
                colorChooser.setColors(item.colorState.getColors());
                // A negative index means the item has no selected color.
                if ( item.getSelectedIndex() >= 0 ) {
                    colorChooser.select(item.getSelectedIndex());
                }
            }

            private void bindFavorite(boolean selected) {
                favoriteButton.setVisibility(item.favoriteVisibility);
                favoriteButton.setActivated(item.favorite);
                // The favorite button is shown per item but can be pressed only on the selected
                // row.
                favoriteButton.setEnabled(selected);
            }
        }
    }

    /**
     * Matches the given id against the SKU now held in each item's ColorState, which can differ
     * from the item's own SKU after applySku.
     */
    @Override
    public int indexOf(final String deltaE) {
        return SkuController.indexOfSku( new AbstractList<SkuController.ColorSku>() {
            @Override
            public SkuController.ColorSku get(int location) {
                return getItem(location).colorState.getCurrentSku();
            }

            @Override
            public int size() {
                return getItemCount();
            }
        }, deltaE );
    }

    /**
     * Matches against each item's own SKU, so it finds the same row even after the row's colors
     * were changed.
     */
    int indexOfFirst(final String deltaE) {
        return SkuController.indexOfSku( new AbstractList<SkuController.ColorSku>() {
            @Override
            public SkuController.ColorSku get(int location) {
                return getItem(location).getSku();
            }

            @Override
            public int size() {
                return getItemCount();
            }
        }, deltaE );
    }

    /**
     * Same as {@link #indexOf(String)}: the row now showing the palette with this guid.
     */
    int findPaletteIndex(String guid) {
        return indexOf(guid);
    }

    /**
     * Positions outside the list are ignored; a valid one drops its custom colors and favorite
     * flag and is redrawn.
     */
    void resetItem(int position) {
        if ( position >= 0 && position < getItemCount() ) {
            getItem(position).reset();
            notifyItemChanged(position);
        }
    }

    /**
     * Each constant ignores the given inflater and inflates from the container's context without
     * attaching to it.
     */
    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<ColorViewHolder> {
        NONE{
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup container) {
                View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_color_feature_none, container, false);
                return new ColorViewHolder.NoneViewHolder(view);
            }
        },
        PALETTE{
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup container) {
                View v = LayoutInflater.from(container.getContext()).inflate(R.layout.item_palette_color_chooser_perfect_style_with_favorite, container, false );
                return new ColorViewHolder.FavoriteViewHolder(v);
            }
        };
    }

    static final class PaletteItem extends BaseColorAdapter.ColorItem {

        private final ViewType type;
        private EyeShadowEditor.ColorState colorState;
        private boolean favorite;
        private int favoriteVisibility = View.GONE;

        /**
         * With a previous item, its state is copied with the color selection cleared, and its
         * favorite flag and button visibility are kept; without one, the item starts from reset().
         */
        public PaletteItem(SkuController.ColorSku ce, ViewType type, PaletteItem last) {
            super(ce);
            this.type = type;
            if ( last != null ) {
                colorState = new EyeShadowEditor.ColorState(last.colorState);
                colorState.clearSelection();
                favoriteVisibility = last.favoriteVisibility;
                favorite = last.favorite;
            } else {
                reset();
            }
        }

        void reset() {
            // The starting state is built from the item's own SKU, passed for both arguments; the
            // favorite button is hidden and unset.
            colorState = new EyeShadowEditor.ColorState(getSku(), getSku());
            favoriteVisibility = View.GONE;
            favorite = false;
        }

        void setColorState(EyeShadowEditor.ColorState colorState) {
            // A null argument becomes ColorState.EMPTY instead of null, so later calls such as
            // getSelectedIndex have a state to read.
            this.colorState = colorState != null ? new EyeShadowEditor.ColorState(colorState) : EyeShadowEditor.ColorState.EMPTY;
        }

        EyeShadowEditor.ColorState getColorState() {
            return colorState;
        }

        EyeShadowEditor.ColorState copyColorState() {
            return new EyeShadowEditor.ColorState(colorState);
        }

        void applySku(SkuController.ColorSku ce ) {
            // The new state is built from the item's own SKU, the applied SKU and the previous
            // state.
            colorState = new EyeShadowEditor.ColorState(getSku(), ce, colorState);
        }

        void release() {
            colorState.clearSelection();
        }

        int getSelectedIndex() {
            return colorState.getSelectedIndex();
        }

        /**
         * Sets the visibility that bindFavorite gives the favorite button.
         */
        void setSerialVisibility(int visibility) {
            favoriteVisibility = visibility;
        }

        void setFavorite(boolean isFavorite) {
            favorite = isFavorite;
        }

        @Override
        public boolean isCustomizable() {
            return false;
        }
    }
}
