/*
 * Shows eye shadow palettes in a grid for one chosen category, with title rows mixed among palette
 * rows. selectCategory starts a PaletteLoadTask that reads palettes from the SkuController off the
 * main thread and replaces the items on completion. It hands back a future that becomes true once
 * the load finishes. Each PaletteItem decides its own view type and span size, and both
 * getItemViewType and the shared span size lookup read them. removeItem deletes a row, drops an
 * emptied "my palette" title, and moves the highlight to a following palette by name.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteSource;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.ColorChooserPanel;

final class PaletteBrowserAdapter extends PaletteSource<PaletteBrowserAdapter.PaletteItem, PaletteBrowserAdapter.PaletteViewHolder> {
    private final Drawable previewDrawable;
    private final Drawable previewBorderDrawable;
    private final SkuController skuController;
    /**
     * One lookup instance is created per adapter and handed out through getSpanSizeLookup, so the
     * grid and the adapter agree on span sizes.
     */
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new PaletteBrowserAdapter.BrowserSpanSizeLookup();
    /**
     * Holds the future of the latest load. It stays null until the first category other than
     * UNDEFINED is selected.
     */
    private ListenableFuture<Boolean> loadFuture;
    private EyeShadowPanel.PaletteCategory category;

    PaletteBrowserAdapter(Activity activity, Drawable previewDrawable, Drawable previewBorderDrawable, SkuController skuController) {
        super(activity, Arrays.asList(ViewType.values()));
        // Starting at UNDEFINED means the first real selectCategory call always triggers a load.
        this.category = EyeShadowPanel.PaletteCategory.UNDEFINED;
        this.previewDrawable = previewDrawable;
        this.previewBorderDrawable = previewBorderDrawable;
        this.skuController = skuController;
    }

    /**
     * Selecting the current category again returns the existing future and starts no new load. Any
     * other category replaces the current one before its task starts, so onPostExecute can tell
     * whether its result is stale.
     */
    ListenableFuture<Boolean> selectCategory(EyeShadowPanel.PaletteCategory category) {
        if (category == this.category) {
            return this.loadFuture;
        } else {
            this.category = category;
            this.loadFuture = this.loadCategory(category);
            return this.loadFuture;
        }
    }

    EyeShadowPanel.PaletteCategory getCategory() {
        return this.category;
    }

    @Override
    public void onBindViewHolder(PaletteViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        PaletteBrowserAdapter.PaletteItem item = this.getItem(position);
        // Drawables are set before preview colors on purpose. On color holders setDrawables builds
        // the ColorChooserPanel that setPreviewColors then writes into. Every setter is called on
        // every holder, because the base holder's setters do nothing.
        holder.setDrawables(this.previewDrawable, this.previewBorderDrawable);
        holder.setTitle(item.getTitle());
        holder.setTitleColor(item.getTitleColor());
        holder.setPreviewColors(item.getColorSku().getColors());
        holder.setPaletteName(item.getPaletteName());
    }

    @Override
    public final void removeItem(int position) {
        // When the highlighted item is removed, remember a following palette so it can be highlighted instead.
        String temp = "";
        // The next name is read before removal, since positions shift afterwards. Example:
        // removing highlighted row 3 reads the name at 4, or at 5 when row 4 is a title or past
        // the end.
        if (this.getUserTitlePosition() == position) {
            temp = this.getPaletteName(position + 1);
            if (TextUtils.isEmpty(temp)) {
                temp = this.getPaletteName(position + 2);
            }
        }

        // The title check and the highlight lookup come after the removal. Dropping the title at 0
        // shifts every index again, which is why the highlight is found by name and not by
        // position.
        this.items.remove(position);
        this.removeUserTitleIfEmpty();
        if (!TextUtils.isEmpty(temp)) {
            this.highlightPosition(this.indexOfName(temp));
        }

        // Runs last so the redraw sees both the removal and any dropped title.
        this.updateEmptyState();
    }

    /**
     * Returns "" for a title row or a position at or past the end. Position must not be negative.
     * This reads the palette's own name, unlike PaletteItem.getPaletteName, which is empty for
     * palettes that were not downloaded.
     */
    private String getPaletteName(int position) {
        return position < this.getItemCount() && this.getItem(position).getViewType() != PaletteBrowserAdapter.ViewType.TITLE.ordinal() ? this.getItem(position).getPalette().getName() : "";
    }

    /**
     * The position the user picked, which the list draws highlighted.
     */
    private int getUserTitlePosition() {
        return getSelectedPosition();
    }

    private void highlightPosition(int position) {
        setSelectedPosition(position);
    }

    /**
     * Position of the palette with the name, or -1.
     */
    private int indexOfName(String name) {
        // Compares names with TextUtils.equals, so null and empty names are handled without
        // throwing.
        for (int i = 0; i < getItemCount(); ++i) {
            if (TextUtils.equals(getPaletteName(i), name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Redraws the list after a removal, which may have left it empty.
     */
    private void updateEmptyState() {
        notifyItemsChanged();
    }

    private boolean isUserPaletteEmpty() {
        // Queries the SkuController again on each call instead of counting the current rows.
        return this.loadUserPalettes().isEmpty();
    }

    private void removeUserTitleIfEmpty() {
        // Row 0 is removed only when three things hold: no user palettes remain, it is a title
        // row, and its text matches the "my palette" title, ignoring case.
        if (this.isUserPaletteEmpty() && !this.items.isEmpty() && this.getItem(0).getViewType() == PaletteBrowserAdapter.ViewType.TITLE.ordinal() && this.getItem(0).getTitle().equalsIgnoreCase(getMyPaletteTitle())) {
            this.items.remove(0);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Each item picks its own view type, so one list can mix titles, single-color rows and
        // multi-color rows.
        return this.getItem(position).getViewType();
    }

    private ListenableFuture<Boolean> loadCategory(EyeShadowPanel.PaletteCategory category) {
        // AsyncTask runs doInBackground off the main thread and onPostExecute on it. The caller
        // gets the task's future straight away.
        PaletteBrowserAdapter.PaletteLoadTask task = new PaletteBrowserAdapter.PaletteLoadTask(this, category);
        task.execute(new Void[0]);
        return task.future;
    }

    private static String getStringRes(int resId) {
        return Globals.getInstance().getString(resId);
    }

    private static String getMyPaletteTitle() {
        // Builds the title from two string resources and a fixed count. For example, with
        // resources "My Palette" and "Maximum" it gives "My Palette (Maximum: 100)".
        return getStringRes(R.string.beautifier_my_palette) + " (" + getStringRes(R.string.common_maximum) + ": " + "100" + ")";
    }

    /**
     * Wraps each user palette in its own item, and returns an empty list when there are none. The
     * load task calls this in the background, and removeUserTitleIfEmpty calls it on the main
     * thread.
     */
    private List<PaletteBrowserAdapter.PaletteItem> loadUserPalettes() {
        List<SkuController.ColorSku> skus = this.skuController.getUserPalettes();
        List<PaletteBrowserAdapter.PaletteItem> l = new ArrayList<>();
        for (SkuController.ColorSku sku : skus) {
            l.add(new PaletteBrowserAdapter.PaletteItem.UserPaletteItem(sku));
        }

        return l;
    }

    private List<PaletteBrowserAdapter.PaletteItem> loadPalettesByColorCount(int colorCount) {
        List<PaletteBrowserAdapter.PaletteItem> l = new ArrayList<>();
        // Palettes of the given color count come from the PERFECT_SKU source. They are wrapped as
        // UserPaletteItem, so view type and span follow the same rules as user palettes.
        for (SkuController.ColorSku sku : this.skuController.getSkusByColorCount(SkuManager2.PERFECT_SKU, colorCount)) {
            l.add(new PaletteBrowserAdapter.PaletteItem.UserPaletteItem(sku));
        }

        return l;
    }

    GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return this.spanSizeLookup;
    }

    /**
     * View type numbers are these ordinals, with TITLE 0, PALETTE_SINGLE_COLOR 1 and
     * PALETTE_MULTI_COLOR 2. Items return them from getViewType, so reordering the constants
     * changes which holder each item gets.
     */
    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PaletteViewHolder> {
        TITLE {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_browser_title, parent, false);
                return new PaletteViewHolder.TitleHolder(v);
            }
        }, PALETTE_SINGLE_COLOR {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_previewer_single_color, parent, false);
                return new PaletteViewHolder.SingleColorHolder(v);
            }
        }, PALETTE_MULTI_COLOR {
            @Override
            public PaletteViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_palette_color_previewer_multi_color, parent, false);
                return new PaletteViewHolder.MultiColorHolder(v);
            }
        };
    }

    /**
     * The setters here do nothing, so onBindViewHolder can call all of them on any holder. Each
     * subclass overrides only the ones it can show.
     */
    static class PaletteViewHolder extends BaseColorAdapter.ColorViewHolder {
        public PaletteViewHolder(View itemView) {
            super(itemView);
        }

        public void setDrawables(Drawable activeDrawable, Drawable inactiveDrawable) {
        }

        public void setPreviewColors(List<? extends YMKPrimitiveData.Color> colors) {
        }

        public void setTitleColor(int color) {
        }

        public void setTitle(String title) {
        }

        public void setPaletteName(String paletteName) {
        }

        static class MultiColorHolder extends ColorPreviewHolder {
            MultiColorHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void setDrawables(Drawable activeDrawable, Drawable inactiveDrawable) {
                // A new panel is built on each bind from the given drawables, with no arrow views
                // and the builder's own color ids.
                this.colorChooser = (new ColorChooserPanel.Builder(this.itemView)).setActiveDrawable(activeDrawable).setInactiveDrawable(inactiveDrawable).setArrowIds(Collections.emptyList()).build();
            }
        }

        static class SingleColorHolder extends ColorPreviewHolder {
            SingleColorHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void setDrawables(Drawable activeDrawable, Drawable inactiveDrawable) {
                // Limits the panel to the one color view colorChooser1.
                this.colorChooser = (new ColorChooserPanel.Builder(this.itemView)).setActiveDrawable(activeDrawable).setInactiveDrawable(inactiveDrawable).setColorIds(ImmutableList.of(R.id.colorChooser1)).setArrowIds(Collections.emptyList()).build();
            }
        }

        static class ColorPreviewHolder extends PaletteViewHolder {
            private final TextView paletteNameView;
            ColorChooserPanel colorChooser;

            public ColorPreviewHolder(View itemView) {
                super(itemView);
                this.paletteNameView = (TextView) this.findView(R.id.colorPreviewerPaletteName);
            }

            @Override
            public void setPreviewColors(List<? extends YMKPrimitiveData.Color> colors) {
                // colorChooser is assigned only in setDrawables, which onBindViewHolder calls
                // first.
                this.colorChooser.setColors(colors);
            }

            @Override
            public void setPaletteName(String name) {
                this.paletteNameView.setText(name);
            }
        }

        static class TitleHolder extends PaletteViewHolder {
            private final TextView titleView;

            public TitleHolder(View itemView) {
                super(itemView);
                this.titleView = (TextView) this.findView(R.id.titleTextView);
            }

            @Override
            public void setTitle(String title) {
                // INVISIBLE rather than GONE keeps the row's height when the title is empty.
                if (TextUtils.isEmpty(title)) {
                    this.titleView.setVisibility(View.INVISIBLE);
                } else {
                    this.titleView.setVisibility(View.VISIBLE);
                    this.titleView.setText(title);
                }
            }

            @Override
            public void setTitleColor(int color) {
                this.titleView.setTextColor(color);
            }
        }
    }

    /**
     * These defaults are a view type of -1, a span of 0, an empty title and name, and a title
     * color of 0. UserPaletteItem overrides the view type, the span and the name.
     */
    static class PaletteItem extends BaseColorAdapter.ColorItem {
        public PaletteItem(SkuController.ColorSku sku) {
            super(sku);
        }

        SkuController.ColorSku getColorSku() {
            return getSku();
        }

        public int getViewType() {
            return -1;
        }

        public int getSpanSize() {
            return 0;
        }

        public String getTitle() {
            return "";
        }

        public int getTitleColor() {
            return 0;
        }

        String getPaletteName() {
            return "";
        }

        static class UserPaletteItem extends PaletteItem {
            UserPaletteItem(SkuController.ColorSku sku) {
                super(sku);
            }

            @Override
            public int getViewType() {
                // The view type follows the number of colors. One color gives
                // PALETTE_SINGLE_COLOR, and two to five give PALETTE_MULTI_COLOR; for example, 3
                // colors give ordinal 2. Zero colors or more than five fall to TITLE.
                switch (this.getColorSku().getColors().size()) {
                    case 1:
                        return PaletteBrowserAdapter.ViewType.PALETTE_SINGLE_COLOR.ordinal();
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        return PaletteBrowserAdapter.ViewType.PALETTE_MULTI_COLOR.ordinal();
                    default:
                        return PaletteBrowserAdapter.ViewType.TITLE.ordinal();
                }
            }

            @Override
            String getPaletteName() {
                YMKPrimitiveData.Palette palette = this.getColorSku().getPrimitiveData();
                // A name is shown only for downloaded palettes; every other source type gets an
                // empty name.
                return palette.getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD ? palette.getName() : "";
            }

            @Override
            public int getSpanSize() {
                // Each palette row fills one grid span.
                return 1;
            }
        }
    }

    private static final class PaletteLoadTask extends AsyncTask<Void, Void, List<PaletteBrowserAdapter.PaletteItem>> {
        private final Reference<PaletteBrowserAdapter> adapterRef;
        private final EyeShadowPanel.PaletteCategory category;
        final SettableFuture<Boolean> future = SettableFuture.create();

        private PaletteLoadTask(PaletteBrowserAdapter adapter, EyeShadowPanel.PaletteCategory category) {
            // A weak reference means a pending task does not keep the adapter reachable. Both
            // callbacks skip their work once the adapter has been collected.
            this.adapterRef = new WeakReference<>(adapter);
            this.category = category;
        }

        @Override
        protected List<PaletteBrowserAdapter.PaletteItem> doInBackground(Void... params) {
            PaletteBrowserAdapter adapter = this.adapterRef.get();
            // A colorCount of 0 selects the user's own palettes; any other count loads the
            // palettes with that many colors. The result is null when the adapter is gone.
            return adapter != null ? (this.category.colorCount == 0 ? adapter.loadUserPalettes() : adapter.loadPalettesByColorCount(this.category.colorCount)) : null;
        }

        @Override
        protected void onPostExecute(List<PaletteBrowserAdapter.PaletteItem> result) {
            PaletteBrowserAdapter adapter = this.adapterRef.get();
            if (adapter != null) {
                // Replaces the items only when this task's category is still the current one.
                if (this.category == adapter.category) {
                    adapter.replaceItems(result);
                }
                // The future completes with true even when the result was stale and not applied,
                // so anyone waiting on an older category's load still finishes.
                this.future.set(true);
            }

        }
    }

    private class BrowserSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        BrowserSpanSizeLookup() {
            // The span index cache lets GridLayoutManager reuse span positions it has already
            // computed instead of summing span sizes again.
            this.setSpanIndexCacheEnabled(true);
        }

        @Override
        public int getSpanSize(int position) {
            // An invalid position is logged with a Throwable to keep the stack trace, and gets a
            // span of 1 instead of throwing from getItem.
            if (!PaletteBrowserAdapter.this.isValidPosition(position)) {
                Log.error("PaletteBrowserAdapter", "BrowserSpanSizeLookup#getSpanSize", new Throwable("position " + position + " is invalid, item count: " + PaletteBrowserAdapter.this.getItemCount()));
                return 1;
            } else {
                return PaletteBrowserAdapter.this.getItem(position).getSpanSize();
            }
        }
    }
}
