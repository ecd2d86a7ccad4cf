package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController.ColorSku;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;

/**
 * The eye shadow palette browser: a grid of every palette of the current category (the user's
 * saved palettes first) that opens over the panel; picking a palette closes it and reports the
 * palette to the panel.
 */
final class PaletteBrowser {

    /**
     * refreshed is the flag left by the most recent completed loadCategory: true only when that
     * load reported a reload, false before any load and after a null result.
     */
    interface VisibilityListener {
        void onShown(boolean refreshed);

        void onHidden(boolean refreshed);
    }

    interface SelectListener {
        /**
         * deleted is true when the palette was removed from the list instead of picked.
         */
        void onPaletteSelected(ColorSku palette, boolean deleted);
    }

    /**
     * Columns of the browser grid; titles span the whole row, palettes one column.
     */
    private static final int SPAN_COUNT = 4;

    private final EyeShadowPanel panel;
    private final View view;
    private final RecyclerView recyclerView;
    private final SkuUnit skuUnit;
    private final PaletteBrowserAdapter adapter;
    /**
     * No-op defaults let show() and hide() call the listener without a null check; setting a null
     * listener would make them throw.
     */
    private VisibilityListener visibilityListener = new VisibilityListener() {
        @Override
        public void onShown(boolean refreshed) {
        }

        @Override
        public void onHidden(boolean refreshed) {
        }
    };
    /**
     * No-op default so picks and deletions can be reported before any listener is set.
     */
    private SelectListener selectListener = (palette, deleted) -> {};
    private View.OnClickListener moreButtonListener;
    private boolean refreshed;

    private PaletteBrowser(Builder builder) {
        panel = builder.panel;
        view = builder.view;
        skuUnit = builder.skuUnit;
        // The view passed to the builder must itself be the RecyclerView; any other view type
        // makes this cast throw.
        recyclerView = (RecyclerView) view;
        adapter = new PaletteBrowserAdapter(panel.getActivity(),
                ContextCompat.getDrawable(view.getContext(), R.drawable.eye_shadow_item_border_sku_ba),
                ContextCompat.getDrawable(view.getContext(), R.drawable.eye_shadow_item_border_sku_ba),
                builder.skuController);
        final GridLayoutManager layoutManager = new GridLayoutManager(view.getContext(), SPAN_COUNT);
        // The adapter's span lookup lets title rows take all SPAN_COUNT columns while palettes
        // take one.
        layoutManager.setSpanSizeLookup(adapter.getSpanSizeLookup());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setTriggerListener(holder -> {
            final int position = holder.getAdapterPosition();
            // A holder that is detached or mid-update has no valid adapter position (-1); the tap
            // is left unconsumed instead of indexing out of range.
            if (position < 0 || position >= adapter.getItemCount()) {
                return false;
            }
            // The palette is read before hide() so the listener gets the tapped palette; hide()
            // runs first, so the listener already sees the browser closed.
            final ColorSku palette = adapter.getItem(position).getColorSku();
            adapter.setSelectedPosition(position);
            hide();
            selectListener.onPaletteSelected(palette, false);
            return true;
        });
    }

    void show() {
        view.setVisibility(View.VISIBLE);
        // The listener is told on every call, even when the view was already visible.
        visibilityListener.onShown(refreshed);
    }

    void hide() {
        view.setVisibility(View.GONE);
        visibilityListener.onHidden(refreshed);
    }

    /**
     * Opens the browser on the selected palette.
     */
    void expand() {
        show();
        // Scrolls only after the view is visible again; nothing scrolls when no palette is
        // selected.
        scrollToSelected();
    }

    boolean isShown() {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Marks the palette selected in the grid; a palette not listed (such as NONE) clears the
     * selection.
     */
    void selectPalette(ColorSku palette) {
        // indexOf gives a negative position for an unlisted palette, which clears the selection
        // and skips the scroll.
        adapter.setSelectedPosition(adapter.indexOf(palette));
        scrollToSelected();
    }

    void scrollToPalette(ColorSku palette) {
        final int position = adapter.indexOf(palette);
        if (position >= 0) {
            RecyclerViewHelper.scrollToPosition(recyclerView, position);
        }
    }

    /**
     * Lists the category's palettes; the future tells whether the list was (re)loaded.
     */
    ListenableFuture<Boolean> loadCategory(EyeShadowPanel.PaletteCategory category) {
        final ListenableFuture<Boolean> load = adapter.selectCategory(category);
        // A null load means nothing was loaded; the result is false and refreshed keeps its old
        // value.
        if (load == null) {
            return Futures.immediateFuture(false);
        }
        return Futures.transform(load, loaded -> {
            // A null result counts as false. With the direct executor the flag is set before the
            // returned future completes, so its callbacks already see it.
            refreshed = Boolean.TRUE.equals(loaded);
            return loaded;
        }, MoreExecutors.directExecutor());
    }

    /**
     * The palette file was reloaded: its row is redrawn, or removed (and reported as deleted)
     * when the palette is gone.
     */
    void refreshPalette(String paletteGuid) {
        final int position = adapter.indexOf(paletteGuid);
        if (position < 0) {
            return;
        }
        final ColorSku palette = adapter.getItem(position).getColorSku();
        // Null or empty colors count as a deleted palette. The row is removed before the listener
        // runs, so the listener sees the list without it.
        if (palette.getColors() == null || palette.getColors().isEmpty()) {
            adapter.removeItem(position);
            selectListener.onPaletteSelected(palette, true);
        } else {
            adapter.refreshItem(position);
        }
    }

    void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    void setSelectListener(SelectListener listener) {
        selectListener = listener;
    }

    /**
     * Click on the browser's "more" entry (the palette store); the listener is also what
     * {@link #openMore()} runs.
     */
    void setMoreButtonListener(View.OnClickListener listener) {
        moreButtonListener = listener;
    }

    void openMore() {
        if (moreButtonListener != null) {
            // The browser view is passed as the clicked view.
            moreButtonListener.onClick(view);
        }
    }

    SkuUnit getSkuUnit() {
        return skuUnit;
    }

    private void scrollToSelected() {
        if (adapter.getSelectedPosition() >= 0) {
            RecyclerViewHelper.scrollToPosition(recyclerView, adapter.getSelectedPosition());
        }
    }

    /**
     * panel and view must be set before build(): the constructor dereferences both and throws on
     * null.
     */
    static final class Builder {
        private EyeShadowPanel panel;
        private View view;
        private SkuController skuController;
        private SkuUnit skuUnit;

        Builder setPanel(EyeShadowPanel panel) {
            this.panel = panel;
            return this;
        }

        Builder setView(View view) {
            this.view = view;
            return this;
        }

        Builder setSkuController(SkuController skuController) {
            this.skuController = skuController;
            return this;
        }

        Builder setSkuUnit(SkuUnit skuUnit) {
            this.skuUnit = skuUnit;
            return this;
        }

        PaletteBrowser build() {
            return new PaletteBrowser(this);
        }
    }
}
