/*
 * Adapters for the camera's palette lists. A base RecyclerView adapter limits picking to
 * consultation products, keeps highlighted rows, attaches a touch listener, runs an update
 * callback after setItems, and sets the serial text and none color on each bind. Nested adapters
 * cover face contour, eye shadow, eyelash, hair dye, holographic and plain color rows. Each nested
 * adapter hands its ViewType enum's values to the base and returns those ordinals from
 * getItemViewType, and each enum constant inflates its own layout and holder. Rows come from
 * ColorSku lists through setItems and toItem. Two static flags, rewritten by every constructor,
 * choose layouts at inflation time for all instances.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Runnables;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.cache.BoundedCache;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.MakeupCameraManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.HairDyeCache;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.CameraCtrl;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.LiveEyelashesPaletteAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter.ColorItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter.ColorViewHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.GridHolders;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter.ViewTypeFactory;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.ColorChooserPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerSession;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facecontour.FaceContourPaletteAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hair.drawable.ShadeBitmapPair;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.lipstick.LipstickPaletteAdapter;

class CameraPaletteAdapter extends DefaultItemColorAdapter<ColorItem, ColorViewHolder> {

    /**
     * Static, so the last constructor to run sets it for every adapter instance. The NONE view
     * types, and the ex and plain color layouts, read it when they inflate a holder. It is true
     * when the caller asks for video, when video consultation is enabled, or when the activity was
     * started for the hair camera.
     */
    private static boolean isVideoMode;

    /**
     * Static like isVideoMode: each constructor sets it from the starting intent, and
     * useLargeHairLayout() forces it to true. Only the hair COLOR and TWO_COLORS view types read
     * it, and only when they inflate a holder.
     */
    private static boolean useLargeHairLayout;
    /**
     * Never null: it starts as a no-op and setUpdateCallback turns null back into one, so setItems
     * can run it without a check.
     */
    private Runnable updateCallback = Runnables.doNothing();
    /**
     * Read from the starting intent once and only assigned in the constructor; when true, every
     * bind paints the none color white.
     */
    private boolean useWhiteColor;

    CameraPaletteAdapter(Activity activity, List<? extends ViewTypeFactory<ColorViewHolder>> viewTypes, boolean isVideo) {
        super(activity, viewTypes);
        useLargeHairLayout = CameraCtrl.isHairCamIntent(activity.getIntent());
        // A hair camera start also counts as video mode, so it selects the video-mode layouts
        // wherever isVideoMode is read, including the hair none row.
        isVideoMode = isVideo || VideoConsultationUtility.isEnabled() || useLargeHairLayout;
        useWhiteColor = CameraCtrl.isWhiteNoneColor(activity.getIntent());
    }

    public Runnable getUpdateCallback() {
        return updateCallback;
    }

    /**
     * The selected row drops the colors picked for it by hand and shows its SKU's own colors
     * again; nothing happens without a selection.
     */
    public void restoreSelectedItem() {
        if (hasSelection()) {
            // An empty list rather than null is stored as the loaded colors, and refreshItem
            // rebinds just that one row.
            getSelectedItem().setLoadedColors(Collections.<YMKPrimitiveData.ColorValue>emptyList());
            refreshItem(getSelectedPosition());
        }
    }

    /** A row that can be picked: a valid position whose item is selectable (disabled rows are not). */
    @Override
    public boolean isSelectable(final int position) {
        // Besides the base check and the item's own flag, the row must pass isConsultationProduct.
        // While a consultation limit is set, only its products and the default row can be picked.
        // isUnselectable is the exact negation of this.
        return super.isSelectable(position) && getItem(position).isSelectable() && isConsultationProduct(getItem(position));
    }

    /**
     * The products of the consultation the picks are limited to, keyed by SKU guid and SKU item
     * guid; null while every row can be picked.
     */
    private Map<String, QueryProductBySkuResponse> consultationProducts;

    /**
     * Limits the picks to the consultation's products (the none row stays pickable). When the
     * palette has rows but none of them is such a product, the camera says the item is not
     * available.
     */
    final void a(final Map<String, QueryProductBySkuResponse> products, final CameraPatternPalettePanel.PanelController controller) {
        // Stored before the redraw so that isSelectable, read while rows rebind, already sees the
        // new limit.
        consultationProducts = products;
        notifyItemsChanged();
        // More than one row is required, so a palette holding a single row never triggers the
        // message. The scan runs after notifyItemsChanged and uses the map just stored.
        if (getDataCount() > 1 && !hasConsultationProduct() && controller.U() != null) {
            controller.U().b(R.string.item_not_available);
        }
    }

    /** Every row can be picked again. */
    final void g() {
        consultationProducts = null;
        notifyItemsChanged();
    }

    /** Whether the row may be picked under the consultation's limit (always without one). */
    boolean isConsultationProduct(final ColorItem item) {
        final Map<String, QueryProductBySkuResponse> products = consultationProducts;
        // The default row and rows without a sku always pass, which keeps the none row pickable.
        // hasConsultationProduct therefore has to skip the default row explicitly.
        if (products == null || isDefaultItem(item) || item.getSku() == null) {
            return true;
        }
        // Either key is enough. Example: a map that holds only the item guid of a row's sku still
        // lets that row be picked, even though its SKU guid is absent.
        return products.containsKey(item.getSku().getSkuGuid()) || products.containsKey(item.getSku().getItemGuid());
    }

    private boolean hasConsultationProduct() {
        // Linear scan over every row. The default row is skipped, so a palette whose only pickable
        // row is the none row counts as having no product.
        for (int i = 0; i < getDataCount(); i++) {
            if (!isDefaultItem(getItem(i)) && isConsultationProduct(getItem(i))) {
                return true;
            }
        }
        return false;
    }

    /** The picked rows: the highlighted ones (a sub palette row and its header) when there are, else the selection. */
    @Override
    public Collection<Integer> u() {
        // A copy is returned, so callers cannot reorder the highlight list; with no highlight the
        // base result is returned unchanged.
        return activatedPositions.isEmpty() ? super.u() : new ArrayList<>(activatedPositions);
    }

    /**
     * The holder to act on for the palette's row: the given one here; adapters with sub palette
     * rows give the sub row of the palette.
     */
    protected GridHolders.GridViewHolder toSubPaletteHolder(Activity activity, GridHolders.PaletteSource paletteSource, GridHolders.GridViewHolder holder) {
        return holder;
    }

    /**
     * The holder of the palette's own row: the given one here; adapters with sub palette rows give
     * the header row of the palette.
     */
    protected GridHolders.GridViewHolder toPaletteHolder(Activity activity, GridHolders.PaletteSource paletteSource, GridHolders.GridViewHolder holder) {
        return holder;
    }

    /** The list that shows the rows, handed over when the adapter is attached; adapters that scroll to rows keep it. */
    public void setRecyclerView(RecyclerView rv) {
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The list is handed to setRecyclerView after the base attach. This is how
        // EyeShadowSkuPaletteAdapter gets the RecyclerView it scrolls in toSubPaletteHolder and
        // toPaletteHolder.
        setRecyclerView(recyclerView);
    }

    boolean isUnselectable(final int position) {
        return !isSelectable(position);
    }

    /** The position of the default (none) row, or of the first palette when there is none. */
    int getDefaultPosition() {
        // A negative index means the default sku has no row, in which case the first non-default
        // row is used instead.
        final int position = indexOf(defaultItem.getSku());
        return position >= 0 ? position : indexOfFirstNonDefault();
    }

    /** Whether the colors of the row's sku were changed in the color picker. */
    boolean isItemModified(final int position) {
        // Checks run left to right, so an invalid position or a row without a sku returns false
        // before the picker session is asked. The session is keyed by SKU guid, so every row
        // sharing that guid reports the same state.
        return isValidPosition(position) && getItem(position).getSku() != null
                && ColorPickerSession.getInstance().isModified(getItem(position).getSku().getSkuGuid());
    }

    /** Forgets the picker's changes of the row's sku and redraws the row. */
    void resetItem(final int position) {
        if (isValidPosition(position) && getItem(position).getSku() != null) {
            // Clearing is keyed by SKU guid, but only this position is redrawn; other rows with
            // the same guid pick up the change at their next bind.
            ColorPickerSession.getInstance().clearModified(getItem(position).getSku().getSkuGuid());
            refreshItem(position);
        }
    }

    /** Rows inflated from now on use the large hair layout. */
    void useLargeHairLayout() {
        useLargeHairLayout = true;
        // Because the flag is static, hair holders inflated afterwards by any adapter instance
        // also take the large layout; notifyItemsChanged only rebinds the rows.
        notifyItemsChanged();
    }

    /** The patterns of the picked palette, see {@link #getPatterns(SkuController)}. */
    final List<SkuController.PatternData> a(final SkuController skuController) {
        return getPatterns(skuController);
    }

    /** Whether the item is the default (none) row. */
    final boolean b(final ColorItem item) {
        return isDefaultItem(item);
    }

    void setUpdateCallback(Runnable r) {
        // A null listener becomes a no-op, which keeps updateCallback non-null.
        updateCallback = r != null ? r : Runnables.doNothing();
    }

    @Override
    public void setItems(Iterable<SkuController.ColorSku> items) {
        super.setItems(items);
        // The callback runs after the base has stored the new rows, so a listener can already read
        // the new data count. Subclasses that override setItems without calling super skip it
        // unless they run it themselves, as LiveColorSkuPaletteAdapter does.
        updateCallback.run();
    }

    /**
     * Every row of the base list is built by {@link #toItem}, which the palette kinds below
     * override.
     */
    @Override
    protected ColorItem createColorItem(SkuController.ColorSku sku) {
        // The indirection lets each palette kind choose its item class. Face contour and eye
        // shadow SKU adapters build sub palette items, the perfect adapters build items that read
        // camera colors, and the others keep plain ColorItem.
        return toItem(sku);
    }

    protected ColorItem toItem(SkuController.ColorSku sku) {
        return new ColorItem(sku);
    }

    /**
     * True for the adapters that lay out their own palette and sub palette rows from the skus
     * (eye shadow and face contour), whose patterns then come from the controller.
     */
    boolean isCustomPalette() {
        return false;
    }

    /**
     * Rows drawn as picked: the selected sub palette row first, then the header row of its
     * palette.
     */
    private List<Integer> activatedPositions = Collections.emptyList();

    void setHighlightPositions(final List<Integer> positions) {
        // Copied, so later changes to the caller's list do not move the highlight; null clears it.
        // Order is kept, so element 0 stays the row that getHighlightPosition reports.
        activatedPositions = positions == null ? Collections.<Integer>emptyList() : new ArrayList<>(positions);
        // Every row is redrawn because each bind reads isActivatedAt to set the activated state.
        notifyItemsChanged();
    }

    boolean isActivatedAt(final int position) {
        return activatedPositions.contains(position);
    }

    /**
     * The row the user picked, the first of the activated rows, or -1 when none is.
     */
    int getHighlightPosition() {
        return activatedPositions.isEmpty() ? -1 : activatedPositions.get(0);
    }

    /**
     * Sees every touch on a row before the row's own click handling; null leaves the rows alone.
     */
    void setItemTouchListener(View.OnTouchListener listener) {
        itemTouchListener = listener;
        // The listener is only attached in onBindViewHolder, so rows already on screen get it only
        // once they are rebound here.
        notifyItemsChanged();
    }

    private View.OnTouchListener itemTouchListener;

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Set on every bind, null included, so a recycled row always carries the adapter's current
        // listener and no earlier one.
        holder.itemView.setOnTouchListener(itemTouchListener);

        // Both branches set the visibility, so the serial follows the current flag whatever the
        // recycled holder showed before.
        if (VideoConsultationUtility.isEnabled()) {
            holder.setSerialTextSize(ResourceUtils.getDimension(R.dimen.t9dp));
            holder.setSerialVisibility(View.VISIBLE);
            holder.setSerialTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.setSerialVisibility(View.GONE);
        }

        // Only ever set and never reset, which is enough because useWhiteColor is fixed for the
        // adapter's life.
        if (useWhiteColor) {
            holder.setNoneColor(ResourceUtils.getColor(R.color.white));
        }
    }

    /**
     * Face contour list with three row kinds: one default row, a PALETTE header for each palette
     * id, and a SUB_PALETTE row for each sku. Headers show a thumbnail and name; sub rows show
     * their colors with picker adjust markers. findPairedPosition links a picked sub row to its
     * header for highlighting.
     */
    static final class FaceContourSkuPaletteAdapter extends CameraPaletteAdapter {
        @Override
        protected ColorItem toItem(SkuController.ColorSku sku) {
            // Items built by the base list path also become SUB_PALETTE items, so every sku turns
            // into a sub row unless setItems adds a header for it.
            return createSubItem(sku);
        }

        FaceContourSkuPaletteAdapter(Activity activity, boolean isVideo) {
            super(activity, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        boolean isCustomPalette() {
            return true;
        }

        @Override
        public void setItems(Iterable<SkuController.ColorSku> items) {
            List<ColorItem> list = new ArrayList<>();
            Collection<String> contain = new ArrayList<>();
            // The default row comes first, so row 0 is the none row and headers and sub rows start
            // at 1.
            list.add(defaultItem);
            // A palette header precedes the first sku of each palette.
            for (SkuController.ColorSku item: items) {
                // The check covers every palette id seen so far, not only the previous one, and
                // the list lookup is linear per sku. Example: ids A, A, B give rows none, header
                // A, A-sub, A-sub, header B, B-sub. Ids A, B, A give none, header A, A-sub, header
                // B, B-sub, A-sub, leaving the last A row under B's header.
                if (!contain.contains(item.getId())) {
                    list.add(new FaceContourSkuItem(item, ViewType.PALETTE));
                    contain.add(item.getId());
                }
                list.add(createSubItem(item));
            }
            // replaceItems is used instead of super.setItems, so the base update callback does not
            // run for this adapter.
            replaceItems(list);
        }

        protected FaceContourSkuItem createSubItem(SkuController.ColorSku item) {
            return new FaceContourSkuItem(item, ViewType.SUB_PALETTE);
        }

        @Override
        public int getItemViewType(int position) {
            // The default row is checked first because it is not cast. Every other row is cast to
            // FaceContourSkuItem, and its type's ordinal is its index in ViewType.values(), the
            // list given to the base constructor.
            return isDefaultItemAt(position) ? ViewType.NONE.ordinal() :
                    ((FaceContourSkuItem) getItem(position)).type.ordinal();
        }

        int indexOfSku(String sku) {
            // Returns the position of the first row whose palette id matches. setItems puts a
            // palette's header before its sub rows, so this is the header's position.
            for ( ColorItem colorItem : items) {
                if (colorItem.getSku().getId().equals(sku) ) {
                    return items.indexOf(colorItem);
                }
            }
            return -1;
        }

        /** The header row of the palette, which is highlighted with its sub row; the selection itself when the palette has none. */
        int findPairedPosition(String paletteGuid) {
            final int index = indexOfSku(paletteGuid);
            // Example: a palette id with no row gives -1, so the selected position is returned and
            // the selection pairs with itself.
            return index != -1 ? index : getSelectedPosition();
        }

        /** Redraws the palette's header and the sku's rows in it, e.g. after the sku's colors were edited. */
        void updateItem(String skuGuid, String paletteGuid) {
            for (int i = 0; i < getDataCount(); i++) {
                final Object row = getItem(i);
                // Matches the palette's header rows whatever their sku, and its sub rows only when
                // their SKU guid equals skuGuid. The instanceof check skips the default row. Each
                // match is notified on its own rather than redrawing the whole list.
                if (row instanceof FaceContourSkuItem && paletteGuid.equals(((FaceContourSkuItem) row).getSku().getId())
                        && (((FaceContourSkuItem) row).type == ViewType.PALETTE || skuGuid.equals(((FaceContourSkuItem) row).getSku().getSkuGuid()))) {
                    notifyItemChanged(i);
                }
            }
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            // selected marks only the first highlighted row, the picked sub row. selecting covers
            // every highlighted row, so the header is drawn activated but keeps its name.
            final boolean selected = position == getHighlightPosition();
            final boolean selecting = isActivatedAt(position);
            holder.itemView.setActivated(selecting);
            FaceContourSkuItem item = ((FaceContourSkuItem) getItem(position));
            boolean hasName = item.getSku().isHot()||item.getSku().isNew() || item.getSku().isExclusive();
            // Outside consultation mode, any hot, new or exclusive sku hides its name when
            // selected. In consultation mode this happens only if the session setting also asks
            // for it. Example: consultation mode, a hot sku, setting off gives showName false, so
            // the name stays visible even when selected.
            boolean showName = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? hasName & ConsultationModeUnit.getInstance().isNameHiddenOnSelect() : hasName;
            FaceContourSkuHolder faceContourSkuHolder = (FaceContourSkuHolder) holder;
            faceContourSkuHolder.setThumbnail(FaceContourPaletteAdapter.getThumbnail(item));
            faceContourSkuHolder.setName((CharSequence) FaceContourPaletteAdapter.getDisplayName(item));
            // The name is hidden with GONE when there is no display name, or when this is the
            // picked row and showName holds. This overrides setName's INVISIBLE for an empty name.
            faceContourSkuHolder.setNameVisibility( TextUtils.isEmpty(FaceContourPaletteAdapter.getDisplayName(item)) || (selected && showName) ? View.GONE: View.VISIBLE);
            if(item.type==ViewType.SUB_PALETTE) {
                List<YMKPrimitiveData.Color> list;
                List<Integer> indexs = item.getSku().getSubPatternIndices();
                list =  new ArrayList<>();
                // Without sub pattern indices, the item's whole color list is shown and no marker
                // is touched. With indices, the colors at those indices are taken in order and
                // marker i reflects edits of that color index. Example: indices [2, 0] show color
                // 2 then color 0, and marker 0 reflects edits of color 2.
                if(CollectionUtils.isEmpty(indexs)) {
                    list =  item.getColors();
                } else {
                    for(int i=0; i<indexs.size(); i++) {
                        int index = indexs.get(i);
                        list.add(item.getColors().get(index));
                        faceContourSkuHolder.updateMarker(i, item, index);
                    }
                }
                faceContourSkuHolder.setColors(list);
            }
        }

        @Override
        public List<SkuController.PatternData> getTextures(SkuController sku) {
            // With no selection, no textures are returned; otherwise the selected row decides the
            // pattern lookup.
            int pos = getSelectedPosition();
            if (pos == -1) {
                return Collections.emptyList();
            }
            final List<SkuController.PatternData> patternData = new ArrayList<>();

            // The controller's sub types alone decide the single-zone position: HIGHLIGHT when
            // present, otherwise CONTOUR. The combined contour and highlight position is always
            // queried as well, so patterns stored at either position are found.
            int patternDefault = (sku.getSubTypes().contains(ItemSubType.HIGHLIGHT) ? TemplateConsts.PatternPosition.HIGHLIGHT
                    : TemplateConsts.PatternPosition.CONTOUR).getValue();
            int patternDefaultLocationInNewUI = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
            List<Integer> positions = Arrays.asList(patternDefault, patternDefaultLocationInNewUI);

            // The lookup uses the selected row's palette guid and color number. Each guid found
            // becomes a PatternData paired with the controller's selected sku, not with the row's
            // sku.
            final List<String> texturePath = PanelDataCenter.queryPatterns(getItem(pos).getSku().getData().getGuid(), getItem(pos).getSku().getColorNumber(), positions, null).getGuids();

            if (!CollectionUtils.isEmpty(texturePath)) {
                for (String t : texturePath) {
                    patternData.add(new SkuController.PatternData(sku.getSelectedSku(), t));
                }
            }
            // An empty result falls back to the controller's own patterns instead of returning an
            // empty list.
            return patternData.isEmpty() ? sku.getPatterns() : patternData;
        }

        void updateSubPalette(List<YMKPrimitiveData.Color> list, String sku) {
            for (int i = 0; i < getDataCount(); i++) {
                CameraPaletteAdapter.FaceContourSkuPaletteAdapter.FaceContourSkuItem item = ((CameraPaletteAdapter.FaceContourSkuPaletteAdapter.FaceContourSkuItem) getItem(i));
                // Only SUB_PALETTE rows of the palette take the new colors and headers keep
                // theirs; refresh redraws once after the loop for all changes.
                if(item.type == ViewType.SUB_PALETTE && sku.equals(item.getSku().getId())) {
                    item.setColors(list);
                }
            }
            refresh();
        }

        /**
         * The row kind is fixed when the item is built; getItemViewType and the bind code read it.
         */
        static class FaceContourSkuItem extends ColorItem {
            final ViewType type;

            public FaceContourSkuItem(SkuController.ColorSku sku, ViewType type) {
                super(sku);
                this.type = type;
            }
        }

        static class FaceContourSkuHolder extends ColorViewHolder {
            private final TextView nameView;
            /**
             * Rebuilt on every setColors call and sized to the colors it is given.
             */
            private ColorChooserPanel multiColorPanel;
            private View multiColorView;
            /**
             * Two adjust markers, one for each chooser. updateMarker indexes this list by the
             * position in the shown list, not by the color index.
             */
            private static final List<Integer> markerIds = ImmutableList.of(
                    R.id.colorPickerAdjustMarkerIndex1,
                    R.id.colorPickerAdjustMarkerIndex2
            );

            FaceContourSkuHolder(View v) {
                super(v);
                nameView = (TextView) findView(R.id.itemName);
                multiColorView = findView(R.id.paletteMultiColor);
            }

            void setName(CharSequence name) {
                // An empty name becomes INVISIBLE and keeps its space; the adapter's bind may then
                // switch it to GONE.
                if (TextUtils.isEmpty(name)) {
                    nameView.setVisibility(View.INVISIBLE);
                } else {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(name);
                }
            }

            void setNameVisibility(int visibility) {
                if(this.nameView != null) {
                    this.nameView.setVisibility(visibility);
                }
            }

            private void updateMarker(int i, FaceContourSkuItem item, int index) {
                View markerView = findView(markerIds.get(i));
                // The session is asked by SKU guid, palette id and color index, so the same sku
                // shows separate adjust markers in different palettes.
                boolean visible = ColorPickerSession.getInstance().isAdjusted(item.getSku().getSkuGuid(), item.getSku().getId(), index);
                markerView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }

            public void setColors(List<YMKPrimitiveData.Color> list) {
                // COLOR_CHOOSER_IDS.subList(0, n) needs n within that list's size, so list.size()
                // bounds how many colors one call can show; an empty list gives no choosers. Both
                // drawables come from FaceContourPaletteAdapter's shared bitmap cache.
                multiColorPanel = new ColorChooserPanel.Builder(multiColorView)
                        .setColorIds(ColorChooserPanel.COLOR_CHOOSER_IDS.subList(0, list.size()))
                        .setArrowIds(Collections.<Integer>emptyList())
                        .setActiveDrawable(new BitmapDrawable(Globals.getContext().getResources(), FaceContourPaletteAdapter.bitmapCache.get(Integer.valueOf(R.drawable.colorbtn_eyeshadow_color))))
                        .setInactiveDrawable(new BitmapDrawable(Globals.getContext().getResources(), FaceContourPaletteAdapter.bitmapCache.get(Integer.valueOf(R.drawable.colorbtn_eyeshadow_color_shine))))
                        .enableSelection()
                        .build();

                if (multiColorView != null) {
                    multiColorView.setVisibility(View.VISIBLE);
                }

                if (multiColorPanel != null) {
                    multiColorPanel.setColors(list);
                    // A single-color sku hides the second chooser and its adjust marker. A later
                    // bind with more colors on the same view shows the second chooser again.
                    if (list.size() == 1) {
                        multiColorPanel.getRoot().findViewById(R.id.colorChooser2).setVisibility(View.GONE); //双色调的第二个颜色
                        h_hideSecondMarker();
                    } else {
                        multiColorPanel.getRoot().findViewById(R.id.colorChooser2).setVisibility(View.VISIBLE);
                    }

                }
            }

            private void h_hideSecondMarker() {
                findView(R.id.colorPickerAdjustMarkerIndex2).setVisibility(View.GONE);
            }

            /**
             * Left empty: colors reach this holder only through setColors, called from the
             * adapter's bind.
             */
            @Override
            public void updateColors(List<YMKPrimitiveData.Color> list) {
            }
        }

        /**
         * Declaration order gives the view type numbers: NONE is 0, PALETTE is 1 and SUB_PALETTE
         * is 2, matching what getItemViewType returns.
         */
        enum ViewType implements ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    // Unlike the other two constants, NONE uses the inflater passed in and picks
                    // the video or camera none layout from isVideoMode at inflation time.
                    return new FaceContourSkuHolder(li.inflate(isVideoMode ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
                }
            },
            PALETTE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View view = inflater.inflate(R.layout.item_template_live_face_contour, parent, false);
                    return new FaceContourSkuHolder(view);
                }
            },
            SUB_PALETTE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View view = inflater.inflate(R.layout.item_template_face_contour_sub_palette, parent, false);
                    return new FaceContourSkuHolder(view);
                }
            }
        }
    }

    /**
     * One row per sku with no headers: the default row and two-color preview rows. Their colors
     * prefer what the camera last applied for face contour.
     */
    static final class FaceContourPerfectPaletteAdapter extends CameraPaletteAdapter {
        FaceContourPerfectPaletteAdapter(Activity activity, boolean isVideo) {
            super(activity, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        protected List<YMKPrimitiveData.Color> getColors(ColorItem colorItem) {
            // Returns the item's own getColors, which for FaceContourPerfectItem prefers the
            // camera's last colors.
            return colorItem.getColors();
        }

        /** A palette row's preview shows the colors of its item; see FaceContourPerfectPreviewHolder.updateColors. */
        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // The default row is skipped because the NONE type gives it the plain
            // FaceContourPerfectHolder, not a preview holder.
            if (!isDefaultItemAt(position)) {
                holder.updateColors(getColors(getItem(position)));
            }
        }

        @Override
        protected ColorItem toItem(SkuController.ColorSku colorSku) {
            return new FaceContourPerfectItem(colorSku);
        }

        @Override
        public int getItemViewType(int position) {
            return isDefaultItemAt(position) ? ViewType.NONE.ordinal() : ViewType.PALETTE.ordinal();
        }

        /**
         * Same lookup as in the face contour SKU adapter: the selected row's palette guid and
         * color number, the single-zone position from the controller's sub types plus the combined
         * position, and a fallback to the controller's patterns when nothing is found.
         */
        @Override
        public List<SkuController.PatternData> getTextures(SkuController sku) {
            int pos = getSelectedPosition();
            if (pos == -1) {
                return Collections.emptyList();
            }
            final List<SkuController.PatternData> patternData = new ArrayList<>();

            int patternDefault = (sku.getSubTypes().contains(ItemSubType.HIGHLIGHT) ? TemplateConsts.PatternPosition.HIGHLIGHT
                    : TemplateConsts.PatternPosition.CONTOUR).getValue();
            int patternDefaultLocationInNewUI = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
            List<Integer> positions = Arrays.asList(patternDefault, patternDefaultLocationInNewUI);

            final List<String> texturePath = PanelDataCenter.queryPatterns(getItem(pos).getSku().getData().getGuid(), getItem(pos).getSku().getColorNumber(), positions, null).getGuids();

            if (!CollectionUtils.isEmpty(texturePath)) {
                for (String t : texturePath) {
                    patternData.add(new SkuController.PatternData(sku.getSelectedSku(), t));
                }
            }
            return patternData.isEmpty() ? sku.getPatterns() : patternData;
        }

        static class FaceContourPerfectItem extends ColorItem {
            public FaceContourPerfectItem(SkuController.ColorSku sku) {
                super(sku);
            }

            @Override
            public List<YMKPrimitiveData.Color> getColors() {
                // The palette guid last applied in the camera for face contour. When it is empty
                // or names another palette, the palette's own colors are used.
                final String lastColorId = MakeupCameraManager.getInstance().getPaletteGuid(BeautyMode.FACE_CONTOUR);
                final SkuController.ColorSku sku = getSku();
                // Prefer the colors last applied in the camera for this palette.
                if(TextUtils.isEmpty(lastColorId)|| !sku.getId().equalsIgnoreCase(lastColorId) )
                    return super.getColors();

                List<YMKPrimitiveData.Color> colors = MakeupCameraManager.getInstance().getColors(BeautyMode.FACE_CONTOUR);
                // Null or empty camera colors fall back to the palette's own. A non-empty list is
                // wrapped as a read-only view rather than copied, so later changes to that list by
                // the camera show through.
                return colors == null || colors.isEmpty() ? super.getColors() : Collections.unmodifiableList(colors);
            }
        }

        static class FaceContourPerfectHolder extends ColorViewHolder {
            FaceContourPerfectHolder(View v) {
                super(v);
            }

            static final class FaceContourPerfectPreviewHolder extends FaceContourPerfectHolder {
                private final ColorChooserPanel panel;

                FaceContourPerfectPreviewHolder(View v) {
                    super(v);
                    // Two choosers, the first two ids of COLOR_CHOOSER_IDS. Both drawables come
                    // from FaceContourPaletteAdapter's shared bitmap cache.
                    panel = new ColorChooserPanel.Builder(v)
                            .setColorIds(ColorChooserPanel.COLOR_CHOOSER_IDS.subList(0, 2))
                            .setArrowIds(Collections.<Integer>emptyList())
                            .enableSelection()
                            .setActiveDrawable(new BitmapDrawable(Globals.getContext().getResources(), FaceContourPaletteAdapter.bitmapCache.get(Integer.valueOf(R.drawable.colorbtn_eyeshadow_color))))
                            .setInactiveDrawable(new BitmapDrawable(Globals.getContext().getResources(), FaceContourPaletteAdapter.bitmapCache.get(Integer.valueOf(R.drawable.colorbtn_eyeshadow_color_shine))))
                            .build();
                    // INVISIBLE rather than GONE keeps the icon's space in the layout.
                    findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
                }

                @Override
                public void updateColors(List<YMKPrimitiveData.Color> list) {
                    panel.setColors(list);
                    // The row is made visible whenever colors are set; nothing in this holder
                    // hides it again.
                    itemView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * NONE is 0 and PALETTE is 1, the two ordinals getItemViewType returns.
         */
        private enum ViewType implements ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li , parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    return new FaceContourPerfectHolder(li.inflate(isVideoMode ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
                }
            },
            PALETTE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li , parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    return new FaceContourPerfectHolder.FaceContourPerfectPreviewHolder(li.inflate(R.layout.item_live_palette_color_previewer_two_color, parent, false));
                }
            }
        }
    }

    /**
     * Eye shadow list with headers and sub rows, like the face contour SKU adapter. Sub rows use
     * one of five layouts chosen by color count, and a gap is shown before the next header.
     * Holders can be swapped between a header and its first sub row by scrolling the list kept in
     * recyclerRef.
     */
    static final class EyeShadowSkuPaletteAdapter extends CameraPaletteAdapter {
        @Override
        protected ColorItem toItem(SkuController.ColorSku colorSku) {
            return createSubItem(colorSku);
        }

        /**
         * Held weakly, so the list can be collected even while this adapter lives. Set on attach
         * through setRecyclerView, and read by toSubPaletteHolder and toPaletteHolder.
         */
        private WeakReference<RecyclerView> recyclerRef;

        EyeShadowSkuPaletteAdapter(Activity activity, boolean isVideo) {
            super(activity, Arrays.asList(ViewType.values()), isVideo );

        }

        @Override
        boolean isCustomPalette() {
            return true;
        }

        @Override
        public void setItems(Iterable<SkuController.ColorSku> items) {
            List<ColorItem> list = new ArrayList<>();
            Collection<String> contain = new ArrayList<>();
            list.add(defaultItem);
            // A palette header precedes the first sku of each palette.
            for (SkuController.ColorSku item: items) {
                if (!contain.contains(item.getId())) {
                    list.add(new EyeShadowSkuItem(item, ViewType.PALETTE));
                    contain.add(item.getId());
                }
                list.add(createSubItem(item));
            }
            // As in the face contour adapter, a palette id seen before gets no second header, and
            // replaceItems bypasses the base update callback.
            replaceItems(list);
        }

        protected EyeShadowSkuItem createSubItem(SkuController.ColorSku item) {
            ViewType viewType;
            // Without a color number, the palette's full color count decides the layout. With one,
            // the smaller of the sub pattern index count and the color count decides. Example: a
            // color number, 3 indices and 5 colors give 3, so SUB_PALETTE_COLOR_3. A count of 0 or
            // above 5 falls to NONE, a sub row that uses the none layout and shows no colors.
            final int colorSize = TextUtils.isEmpty(item.getColorNumber()) ?
                    item.getData().getColorCount():
                    Math.min(item.getSubPatternIndices().size(), item.getData().getColorCount());
            switch (colorSize) {
                case 1: viewType = ViewType.SUB_PALETTE_COLOR_1; break;
                case 2: viewType = ViewType.SUB_PALETTE_COLOR_2; break;
                case 3: viewType = ViewType.SUB_PALETTE_COLOR_3; break;
                case 4: viewType = ViewType.SUB_PALETTE_COLOR_4; break;
                case 5: viewType = ViewType.SUB_PALETTE_COLOR_5; break;
                default: viewType = ViewType.NONE; break;
            }
            return new EyeShadowSkuItem(item, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            // The default row is checked first because it is not cast. Other rows are cast to
            // EyeShadowSkuItem, and their stored type's ordinal indexes ViewType.values().
            return isDefaultItemAt(position) ? ViewType.NONE.ordinal() :
                    ((EyeShadowSkuItem) getItem(position)).type.ordinal();
        }

        int indexOfSku(String sku) {
            // Returns the first row with the palette id, which is the palette's header since
            // setItems puts it before its sub rows.
            for ( ColorItem colorItem : items) {
                if (colorItem.getSku().getId().equals(sku) ) {
                    return items.indexOf(colorItem);
                }
            }
            return -1;
        }

        void updateSubPalette(List<? extends YMKPrimitiveData.Color> list, String sku) {
            for (int i = 0; i < getDataCount(); i++) {
                EyeShadowSkuItem item = ((EyeShadowSkuItem) getItem(i));
                // Matches every sub row type of the palette and skips headers and NONE-typed rows;
                // refresh then redraws once.
                if(sku.equals(item.getSku().getId()) &&
                        (item.type == ViewType.SUB_PALETTE_COLOR_1 || item.type == ViewType.SUB_PALETTE_COLOR_2 ||
                        item.type == ViewType.SUB_PALETTE_COLOR_3 || item.type == ViewType.SUB_PALETTE_COLOR_4 ||
                        item.type == ViewType.SUB_PALETTE_COLOR_5)) {
                    item.setColors(list);
                }
            }
            refresh();
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            final boolean selecting = isActivatedAt(position);
            // The activated state follows the highlight list on every bind, so a recycled row
            // never keeps an earlier highlight.
            holder.itemView.setActivated(selecting);
            final EyeShadowSkuItem item = (EyeShadowSkuItem) getItem(position);
            boolean hasName = item.getSku().isHot()||item.getSku().isNew() || item.getSku().isExclusive();
            boolean showName = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? hasName & ConsultationModeUnit.getInstance().isNameHiddenOnSelect() : hasName;
            EyeShadowSkuHolder eyeShadowSkuHolder = (EyeShadowSkuHolder) holder;
            eyeShadowSkuHolder.setThumbnail(EyeShadowPaletteAdapter.getThumbnail(item));
            eyeShadowSkuHolder.setName((CharSequence) EyeShadowPaletteAdapter.getDisplayName(item));
            // Unlike the face contour adapter, the name hides on any highlighted row, header
            // included, when showName holds, not only on the first highlighted row.
            eyeShadowSkuHolder.setNameVisibility( TextUtils.isEmpty(EyeShadowPaletteAdapter.getDisplayName(item)) || (selecting && showName) ? View.GONE: View.VISIBLE);
            // Only sub rows carry colors; NONE and PALETTE rows skip this block, and their
            // EyeShadowSkuHolder ignores colors anyway.
            if(item.type != ViewType.NONE && item.type != ViewType.PALETTE) {
                List<YMKPrimitiveData.Color> list;
                List<Integer> indexs = item.getSku().getSubPatternIndices();
                // Without indices, marker i tracks color i for each shown color. With indices,
                // indices past the color list are dropped while marker i still uses the loop
                // index. Example: indices [1, 6] over 4 colors show color 1 only and update marker
                // 0 alone.
                if(CollectionUtils.isEmpty(indexs)) {
                    list = item.getColors();
                    for (int i=0; i< list.size(); i++) {
                        eyeShadowSkuHolder.updateMarker(i, item, i);
                    }
                } else {
                    list = new ArrayList<>();
                    for(int i=0; i<indexs.size(); i++) {
                        int index = indexs.get(i);
                        if (index < item.getColors().size()) {
                            list.add(item.getColors().get(index));
                            eyeShadowSkuHolder.updateMarker(i, item, index);
                        }
                    }
                }
                eyeShadowSkuHolder.setColors(list);

                // The gap shows on the last sub row before the next header. Example: rows none,
                // header A, a1, a2, header B, b1: a2 at 3 is followed by a header at 4, so its gap
                // shows; b1 at 5 is the last row, so its gap is hidden.
                int i = position + 1;
                boolean visible = i < getDataCount() && ((EyeShadowSkuItem) getItem(i)).type == ViewType.PALETTE;
                eyeShadowSkuHolder.setGapVisible(visible);
            }
        }

        @Override
        protected GridHolders.GridViewHolder toSubPaletteHolder(Activity activity, GridHolders.PaletteSource paletteSource, GridHolders.GridViewHolder holder) {
            // A palette header maps to the sub palette row right after it.
            if (holder.getViewType() == ViewType.PALETTE.ordinal()) {
                // -1 for a missing palette becomes 0 here. Example: a header at 4 maps to the sub
                // row at 5. The list is scrolled first because findViewHolderForAdapterPosition
                // only finds holders that are laid out, and it can return null.
                final int position = indexOfSku(paletteSource.getPaletteGuid()) + 1;
                final RecyclerView recyclerView = this.recyclerRef.get();
                // If the list was collected, the given holder is returned as is.
                if (recyclerView != null) {
                    RecyclerViewHelper.scrollToPosition(recyclerView, position);
                    return (GridHolders.GridViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                }
            }

            return holder;
        }

        @Override
        protected GridHolders.GridViewHolder toPaletteHolder(Activity activity, GridHolders.PaletteSource paletteSource, GridHolders.GridViewHolder holder) {
            // A sub palette row maps back to its palette header.
            if (holder.getViewType() != ViewType.PALETTE.ordinal()) {
                final int position = indexOfSku(paletteSource.getPaletteGuid());
                RecyclerView recyclerView = this.recyclerRef.get();
                // A missing palette (-1) or a collected list returns the given holder unchanged.
                if (position != -1 && recyclerView != null) {
                    RecyclerViewHelper.scrollToPosition(this.recyclerRef.get(), position);
                    return (GridHolders.GridViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                }
            }
            return holder;
        }

        @Override
        public void setRecyclerView(RecyclerView rv) {
            // Replaces any earlier list with a new weak reference each time the adapter is
            // attached.
            recyclerRef = new WeakReference<>(rv);
        }

        public static final class EyeShadowSkuItem extends ColorItem {
            private final ViewType type;

            public EyeShadowSkuItem(SkuController.ColorSku sku, ViewType type) {
                super(sku);
                this.type = type;
            }
        }

        /**
         * Holder for sub rows of one to five colors. It looks up five color views and five adjust
         * markers in whichever layout was inflated, and it draws the gap before the next header.
         */
        public static class EyeShadowSkuColorsHolder extends EyeShadowSkuHolder {
            private final List<EyeShadowPaletteAdapter.ColorViews> colorViews;
            private final View gapView;
            private static final List<Integer> markerIds = ImmutableList.of(
                    R.id.colorPickerAdjustMarker1,
                    R.id.colorPickerAdjustMarker2,
                    R.id.colorPickerAdjustMarker3,
                    R.id.colorPickerAdjustMarker4,
                    R.id.colorPickerAdjustMarker5
            );

            EyeShadowSkuColorsHolder(View v) {
                super(v);
                // Built once per holder; setColors writes only the first list.size() entries, up
                // to five.
                colorViews = ImmutableList.of(
                        new EyeShadowPaletteAdapter.ColorViews(v.findViewById(R.id.color1)),
                        new EyeShadowPaletteAdapter.ColorViews(v.findViewById(R.id.color2)),
                        new EyeShadowPaletteAdapter.ColorViews(v.findViewById(R.id.color3)),
                        new EyeShadowPaletteAdapter.ColorViews(v.findViewById(R.id.color4)),
                        new EyeShadowPaletteAdapter.ColorViews(v.findViewById(R.id.color5)));
                gapView = findView(R.id.color_gap);
            }

            @Override
            void updateMarker(int i, EyeShadowSkuItem item, int index) {
                // The marker is looked up on each call by the shown position i. Its visibility
                // reflects the session's adjust state for that color index of the sku in this
                // palette.
                ViewGroupHelper.find(itemView, markerIds.get(i))
                        .setVisibility(ColorPickerSession.getInstance().isAdjusted(item.getSku().getSkuGuid(), item.getSku().getId(), index) ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void setColors(List<YMKPrimitiveData.Color> list) {
                // An empty list returns early and leaves a recycled holder's earlier colors in
                // place.
                if (CollectionUtils.isEmpty(list)) {
                    return;
                }

                for (int i = 0; i < colorViews.size(); ++i) {
                    if (i < list.size()) {
                        final YMKPrimitiveData.Color color = list.get(i);
                        final EyeShadowPaletteAdapter.ColorViews colorView = colorViews.get(i);
                        colorView.color.setColor(color.getColor());
                        // Shimmer colors show the shine border and hide the normal one, other
                        // colors the reverse, so exactly one border is visible per color.
                        colorView.normalBorder.setVisibility(color.isShimmer() ? View.INVISIBLE : View.VISIBLE);
                        colorView.shineBorder.setVisibility(color.isShimmer() ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            }

            @Override
            void setGapVisible(boolean visible) {
                // GONE rather than INVISIBLE, so a hidden gap takes no space.
                gapView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Base for header and none rows: name handling only, with no-op color, marker and gap
         * hooks that EyeShadowSkuColorsHolder overrides.
         */
        static class EyeShadowSkuHolder extends ColorViewHolder {
            private final TextView nameView;

            EyeShadowSkuHolder(View v) {
                super(v);
                nameView = (TextView) findView(R.id.itemName);
            }

            void setName(CharSequence name) {
                if (TextUtils.isEmpty(name)) {
                    nameView.setVisibility(View.INVISIBLE);
                } else {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(name);
                }
            }

            void setNameVisibility(int visibility) {
                if(this.nameView != null) {
                    this.nameView.setVisibility(visibility);
                }
            }

            void updateMarker(int i, EyeShadowSkuItem item, int index) {
            }

            public void setColors(List<YMKPrimitiveData.Color> list) {
            }

            void setGapVisible(boolean visible) {

            }

            @Override
            public void updateColors(List<YMKPrimitiveData.Color> list) {
            }
        }

        /**
         * Ordinals 0 to 6 in declaration order: NONE, PALETTE, then SUB_PALETTE_COLOR_1 to 5, each
         * inflating the layout for that many colors.
         */
        enum ViewType implements ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li , parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    return new EyeShadowSkuHolder(li.inflate(isVideoMode ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
                }
            },
            PALETTE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li , parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View v = inflater.inflate(R.layout.item_template_eye_shadow, parent, false);
                    // In video consultation, the header's name and border get the alternative
                    // backgrounds at inflation, so the styling is fixed per holder once it is
                    // created.
                    if (VideoConsultationUtility.isEnabled()) {
                        v.findViewById(R.id.itemName).setBackgroundResource(R.drawable.item_text_background_rounded_sku_ba);
                        v.findViewById(R.id.item_border).setBackgroundResource(R.drawable.eye_shadow_item_border_sku_ba);
                    }
                    return new EyeShadowSkuHolder(v);
                }
            },
            SUB_PALETTE_COLOR_1 {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View v = inflater.inflate(R.layout.item_palette_sku_1_color, parent, false);
                    return new EyeShadowSkuColorsHolder(v);
                }
            },
            SUB_PALETTE_COLOR_2 {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View v = inflater.inflate(R.layout.item_palette_sku_2_color, parent, false);
                    return new EyeShadowSkuColorsHolder(v);
                }
            },
            SUB_PALETTE_COLOR_3 {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View v = inflater.inflate(R.layout.item_palette_sku_3_color, parent, false);
                    return new EyeShadowSkuColorsHolder(v);
                }
            },
            SUB_PALETTE_COLOR_4 {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View v = inflater.inflate(R.layout.item_palette_sku_4_color, parent, false);
                    return new EyeShadowSkuColorsHolder(v);
                }
            },
            SUB_PALETTE_COLOR_5 {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View v = inflater.inflate(R.layout.item_palette_sku_5_color, parent, false);
                    return new EyeShadowSkuColorsHolder(v);
                }
            },
        }
    }

    /**
     * One preview row per palette showing its colors, or only the selected sub pattern colors when
     * the sku has a color number. Items prefer, and write back, the colors last applied in the
     * camera for eye shadow.
     */
    static final class EyeShadowPerfectPaletteAdapter extends CameraPaletteAdapter {
        EyeShadowPerfectPaletteAdapter(Activity activity, boolean isVideo) {
            super(activity, Arrays.asList(ViewType.values()), isVideo);
        }

        /** Heard each time the rows are set anew; {@link #setUpdateCallback}. */
        void setRefreshListener(Runnable listener) {
            // This adapter keeps the base setItems, so the listener fires each time the rows are
            // replaced.
            setUpdateCallback(listener);
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Every holder here is an EyeShadowPerfectHolder: NONE rows get the no-op setColors2
            // and PALETTE rows the five-chooser preview.
            List<YMKPrimitiveData.Color> list;
            // A color number means only the sub pattern colors are shown, and indices past the
            // color list are skipped. Example: indices [1, 3, 7] over five colors show colors 1
            // and 3.
            if(!TextUtils.isEmpty(getItem(position).getSku().getColorNumber())) {
                List<YMKPrimitiveData.Color> colors =
                        getItem(position).getColors();
                List<Integer> indexs = getItem(position).getSku().getSubPatternIndices();
                list = new ArrayList<>();
                for (int i = 0; i < indexs.size(); i++) {
                    if(indexs.get(i)<colors.size()){
                        list.add(colors.get(indexs.get(i)));
                    }
                }
            } else {
                list = getItem(position).getColors();
            }
            ((EyeShadowPerfectHolder) holder).setColors2(list);
        }

        @Override
        protected ColorItem toItem(SkuController.ColorSku colorSku) {
            return new EyeShadowPerfectItem(colorSku);
        }

        @Override
        public int getItemViewType(int position) {
            return isDefaultItemAt(position) ? ViewType.NONE.ordinal() : ViewType.PALETTE.ordinal();
        }

        static class EyeShadowPerfectItem extends ColorItem {
            public EyeShadowPerfectItem(SkuController.ColorSku sku) {
                super(sku);
            }

            @Override
            public List<YMKPrimitiveData.Color> getColors() {
                // An empty guid, or one that does not match the sku id case-insensitively, keeps
                // the palette's own colors.
                final String lastColorId = MakeupCameraManager.getInstance().getPaletteGuid(BeautyMode.EYE_SHADOW);
                final SkuController.ColorSku sku = getSku();
                // Prefer the colors last applied in the camera for this palette.
                if(TextUtils.isEmpty(lastColorId)|| !sku.getId().equalsIgnoreCase(lastColorId) )
                    return super.getColors();

                List<YMKPrimitiveData.Color> colors = MakeupCameraManager.getInstance().getColors(BeautyMode.EYE_SHADOW);
                // Null camera colors keep the palette's own colors and store nothing.
                if (colors == null) {
                    return super.getColors();
                }

                // With a color number, camera colors replace the base colors at the sub pattern
                // indices in order. Example: base c0..c4, indices [2, 4], camera [x, y] give c0,
                // c1, x, c3, y. Camera [x] alone gives c0, c1, x, c3, c4, since i must also be
                // below the camera list's size.
                if(!TextUtils.isEmpty(sku.getColorNumber())) {
                    List<YMKPrimitiveData.Color> colors1 = new ArrayList<>(super.getColors());
                    List<Integer> indexs = sku.getSubPatternIndices();
                    for (int i = 0; i < indexs.size(); i++) {
                        if(indexs.get(i)<colors1.size()&&i<colors.size()) {
                            colors1.set(indexs.get(i), colors.get(i));
                        }
                    }
                    colors = colors1;
                }
                // The result is stored on the sku's data, so reading colors writes into the
                // palette data whenever the camera's palette matches.
                sku.getData().setColors(colors);

                // An empty result falls back to the palette's own colors; otherwise a read-only
                // view of the list just stored is returned.
                return CollectionUtils.isEmpty(colors) ? super.getColors() : Collections.unmodifiableList(colors);
            }
        }

        static class EyeShadowPerfectHolder extends ColorViewHolder {
            EyeShadowPerfectHolder(View v) {
                super(v);
            }

            void setColors2(List<YMKPrimitiveData.Color> list) {
            }

            static final class EyeShadowPerfectPreviewHolder extends EyeShadowPerfectHolder {
                /**
                 * Static and shared by every preview holder, created with a bound of 64. create
                 * tries the base first, then decodes the drawable resource, and falls back to a
                 * 1x1 ARGB bitmap when neither is valid, so the BitmapDrawables below always get a
                 * bitmap.
                 */
                private static final BoundedCache<Integer> bitmapCache = new BoundedCache<Integer>(64) {
                    @Override
                    protected Bitmap create(Integer resId) {
                        return decodeThumbnail(resId);
                    }

                    protected Bitmap decodeThumbnail(Integer resId) {
                        Bitmap bitmap = super.create(resId);
                        if (Bitmaps.isValid(bitmap)) return bitmap;
                        bitmap = BitmapFactory.decodeResource(Globals.getContext().getResources(), resId);
                        return Bitmaps.isValid(bitmap) ? bitmap : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    }
                };
                private final ColorChooserPanel panel;

                EyeShadowPerfectPreviewHolder(View v) {
                    super(v);
                    // Five choosers, the first five ids of COLOR_CHOOSER_IDS.
                    panel = new ColorChooserPanel.Builder(v)
                        .setColorIds(ColorChooserPanel.COLOR_CHOOSER_IDS.subList(0, 5))
                            .setArrowIds(Collections.<Integer>emptyList())
                            .enableSelection()
                            .setActiveDrawable(new BitmapDrawable(Globals.getContext().getResources(), bitmapCache.get(Integer.valueOf(R.drawable.colorbtn_eyeshadow_color))))
                            .setInactiveDrawable(new BitmapDrawable(Globals.getContext().getResources(), bitmapCache.get(Integer.valueOf(R.drawable.colorbtn_eyeshadow_color_shine))))
                            .build();
                    findView(R.id.panel_beautify_template_close_icon).setVisibility(View.INVISIBLE);
                }

                @Override
                void setColors2(List<YMKPrimitiveData.Color> list) {
                    panel.setColors(list);
                }

                @Override
                public void updateColors(List<YMKPrimitiveData.Color> list) {
                }
            }
        }

        private enum ViewType implements ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li , parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    return new EyeShadowPerfectHolder(li.inflate(isVideoMode ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
                }
            },
            PALETTE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li , parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    return new EyeShadowPerfectHolder.EyeShadowPerfectPreviewHolder(li.inflate(R.layout.item_live_palette_color_previewer_multi_color, parent, false));
                }
            }
        }
    }

    /**
     * Eyelash list: the default row plus one template row per sku showing a thumbnail and a name,
     * with no color preview.
     */
    static class EyelashesAdapter extends CameraPaletteAdapter {

        EyelashesAdapter(Activity activity, boolean isVideo) {
            super(activity, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        public int getItemViewType(int position) {
            return isDefaultItemAt(position) ? ViewType.NONE.ordinal() : ViewType.PALETTE.ordinal();
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            EyelashHolder eyelashHolder = (EyelashHolder) holder;
            // The cast holds for every row because both view types create an EyelashHolder; the
            // default row is bound through bindItem as well.
            eyelashHolder.bindItem(getItem(position));
        }

        public enum ViewType implements ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public EyelashHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    return new EyelashHolder(li.inflate(isVideoMode ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
                }
            },
            PALETTE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public EyelashHolder inflateHolder(LayoutInflater li, ViewGroup parent) {

                    return new EyelashesAdapter.EyelashHolder(li.inflate(R.layout.item_template_eyelash_sku, parent, false));
                }
            }
        }

        static class EyelashHolder extends ColorViewHolder {
            private final TextView nameView;
            private final View closeIcon;
            private final View newIcon;

            EyelashHolder(View v) {
                super(v);
                nameView = (TextView) findView(R.id.panel_beautify_template_name);
                closeIcon = findView(R.id.panel_beautify_template_close_icon);
                // The close and new icons are hidden once at construction, and binding never shows
                // them again.
                closeIcon.setVisibility(View.GONE);
                newIcon = findView(R.id.panel_beautify_template_new_icon);
                newIcon.setVisibility(View.GONE);
            }

            void setName(CharSequence name) {
                nameView.setText(name);
            }

            final void setNameVisibility(int visibility) {
                if (this.nameView != null) {
                    this.nameView.setVisibility(visibility);
                }
            }

            void bindItem(ColorItem item) {
                // The thumbnail comes from the eyelash template info of the sku, not from the
                // item's colors.
                setThumbnail(LiveEyelashesPaletteAdapter.getTemplateInfo(item.getSku()).getThumbnail());
                setName((CharSequence) item.getName());
                // An empty name uses GONE, so it frees its space.
                setNameVisibility(TextUtils.isEmpty(item.getName()) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Hair dye list with a default row and single-color or two-color rows. Two-color rows decode
     * two texture thumbnails on a shared pool and set them as the background on the main thread;
     * single-color rows load one thumbnail with Glide.
     */
    static class LiveHairPaletteAdapter extends CameraPaletteAdapter {
        /**
         * Collects every decode subscription started by a bind. Each one is also tagged on its
         * view so that clearDrawable can cancel it.
         */
        private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

        LiveHairPaletteAdapter(Activity activity, boolean isVideo) {super(activity, Arrays.asList(ViewType.values()), isVideo);}

        @Override
        @SuppressLint("CheckResult")
        public void setItems(Iterable<SkuController.ColorSku> items) {
            final List<ColorItem> list = toItems(items);
            // The first item is replaced by the adapter's none item.
            list.set(0, defaultItem);
            // Position 0 is overwritten rather than inserted, so the row count equals the sku
            // count. Like the other overrides, this does not run the update callback.
            replaceItems(list);
        }

        @Override
        public int getItemViewType(int position) {
            // The type follows the item's color count: exactly two gives TWO_COLORS, any other
            // count gives COLOR.
            return isDefaultItemAt(position) ? ViewType.NONE.ordinal() :
                    (isTwoColors(position) ?  ViewType.TWO_COLORS : ViewType.COLOR).ordinal();
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            // NONE rows go through the bindItem branch, where NoneHairHolder does nothing.
            super.onBindViewHolder(holder, position);
            if (getItemViewType(position) == ViewType.TWO_COLORS.ordinal()) {
                LiveHairHolder hairHolder = (LiveHairHolder) holder;
                // The pending decode is cancelled and the background cleared before binding, so a
                // bitmap for an earlier item never lands on a recycled row.
                hairHolder.clearDrawable();
                hairHolder.bindColors(this, getItem(position).getColors());
            } else {
                ((LiveHairHolder) holder).bindItem(this, getItem(position));
            }
        }

        /**
         * Counts the item's colors; a TWO_COLORS row's decode then reads colors 0 and 1 of
         * getColors.
         */
        private boolean isTwoColors(int position) {
            final ColorItem item = getItem(position);
            return item.getColorCount() == 2;
        }

        static class LiveHairHolder extends ColorViewHolder {
            public LiveHairHolder(View v) {
               super(v);

                // Display rotation 90 turns the row 90 degrees and 270 turns it 270. Anything else
                // resets it to 0, because a recycled view may still carry an earlier rotation.
                if (Surface.ROTATION_90 == GridHolders.getRotation()) {
                    v.setRotation(90);
                } else if (Surface.ROTATION_270 == GridHolders.getRotation()) {
                    v.setRotation(270);
                } else  {
                    v.setRotation(0);
                }
            }

            /**
             * No-op hooks for the none holder; the single-color and two-color holders override the
             * ones they use.
             */
            void bindItem(CameraPaletteAdapter adapter, ColorItem item) {
            }

            void bindColors(LiveHairPaletteAdapter adapter, List<YMKPrimitiveData.Color> colors) {
            }

            void clearDrawable() {
            }

            private static class TwoColorHairHolder extends LiveHairHolder {
                private final View twoColorView;

                /**
                 * One scheduler for every two-color holder, backed by the pool from
                 * createExecutor.
                 */
                private static final io.reactivex.Scheduler executorScheduler = io.reactivex.schedulers.Schedulers.from(createExecutor());


                private static Optional runTask(FutureTask task) throws Exception {
                    // Runs the FutureTask on the current scheduler thread. A task cancelled before
                    // or during run yields absent instead of throwing from get; otherwise get
                    // returns the result or throws the task's failure wrapped by FutureTask.
                    task.run();
                    if (task.isCancelled()) {
                        return Optional.absent();
                    } else {
                        return (Optional) task.get();
                    }
                }

                private static void cancelTask(FutureTask task) throws Exception {
                    // cancel(true) interrupts the pool thread if the task is running, and
                    // HairDyeDrawableTask checks for that between its decodes.
                    task.cancel(true);
                }

                private static void logError(FutureTask task, Throwable e) throws Exception {
                    // Failures after cancellation are expected and not logged. Other failures are
                    // logged, such as get(1) throwing for a list with fewer than two colors.
                    if (!task.isCancelled()) {
                        Log.e("LiveHairPaletteAdapter", "Prepare drawable failed", e);
                    }
                }

                TwoColorHairHolder(View v) {
                    super(v);
                    this.twoColorView = findView(R.id.twoColorView);
                }

                @Override
                void clearDrawable() {
                    // The tag holds the Disposable of the last bindColors on this view; disposing
                    // it cancels the decode through doOnDispose.
                    final Object rx = this.twoColorView.getTag(R.id.LiveHairDyeSkuSetDrawableTask);
                    if (rx != null) {
                        ((io.reactivex.disposables.Disposable) rx).dispose();
                    }
                    // Cleared at once, so the row shows no stale pair until the new decode
                    // finishes.
                    this.twoColorView.setBackground(null);
                }

                @Override
                void bindColors(LiveHairPaletteAdapter adapter, final List<YMKPrimitiveData.Color> colors) {

                    // The colors list is kept by reference and read later on a pool thread.
                    final FutureTask<Optional<ShadeBitmapPair>> future = new FutureTask<>(new HairDyeDrawableTask(colors));

                    // Decodes on the pool, applies on the main thread; disposing cancels the decode.
                    final io.reactivex.disposables.Disposable rx = io.reactivex.Observable.fromCallable((Callable<Optional<ShadeBitmapPair>>) () -> runTask(future))
                            .subscribeOn(executorScheduler).filter((io.reactivex.functions.Predicate<Optional<ShadeBitmapPair>>) Optional::isPresent)
                            .map(Optional::get)
                            .doOnDispose(() -> cancelTask(future))
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe((io.reactivex.functions.Consumer<ShadeBitmapPair>) twoColorView::setBackground, (io.reactivex.functions.Consumer<Throwable>) t -> logError(future, t));
                    // Stored on the view so the next clearDrawable can cancel it, and also added
                    // to the adapter's composite.
                    this.twoColorView.setTag(R.id.LiveHairDyeSkuSetDrawableTask, rx);
                    adapter.disposables.add(rx);

                }

                private static Executor createExecutor() {
                    // Twice the processor count minus one: 4 processors give 7 threads and 1
                    // processor gives 1.
                    final int n = Runtime.getRuntime().availableProcessors() * 2 - 1;
                    // Core and maximum sizes are equal and the queue has no bound, so extra
                    // decodes wait in line. With allowCoreThreadTimeOut, threads idle for 10
                    // seconds exit.
                    final ThreadPoolExecutor executor = new ThreadPoolExecutor(n, n, 10, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(), new com.pf.common.concurrent.NamedThreadFactory() {
                        @Override
                        protected String getNamePrefix() {
                            return "LiveHairDyeSkuSetDrawableExecutor#";
                        }
                    });
                    executor.allowCoreThreadTimeOut(true);
                    return executor;
                }

                private static final class HairDyeDrawableTask implements Callable<Optional<ShadeBitmapPair>> {

                    private final List<YMKPrimitiveData.Color> colors;

                    HairDyeDrawableTask(List<YMKPrimitiveData.Color> colors) {
                        this.colors = colors;
                    }

                    @Override
                    public Optional<ShadeBitmapPair> call() throws Exception {
                        // Checks before and between the two decodes stop a cancelled task early.
                        // FutureTask discards the thrown InterruptedException once it is
                        // cancelled, and runTask then returns absent.
                        checkInterrupted();
                        // No colors yields absent, which the filter drops, so the background stays
                        // cleared.
                        if (CollectionUtils.isEmpty(colors)) {
                            Log.d("LiveHairPaletteAdapter", "No color can be used.");
                            return Optional.absent();
                        }
                        // Decodes the first two colors' thumbnails. BitmapFactory.decodeFile
                        // returns null for a missing or undecodable file, and the pair is built
                        // even then.
                        Bitmap bitmap = BitmapFactory.decodeFile(HairDyeCache.getThumbPath(colors.get(0).getTextureId(), colors.get(0).getTextureName()));
                        checkInterrupted();
                        Bitmap bitmap2 = BitmapFactory.decodeFile(HairDyeCache.getThumbPath(colors.get(1).getTextureId(), colors.get(1).getTextureName()));
                        checkInterrupted();
                        return Optional.of(new ShadeBitmapPair(bitmap, bitmap2));
                    }

                    private static void checkInterrupted() throws InterruptedException {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("Task might be canceled.");
                        }
                    }
                }
            }

            private static class SingleColorHairHolder extends LiveHairHolder {
                final ImageView colorTexture;

                public SingleColorHairHolder(View v) {
                    super(v);
                    colorTexture = (ImageView) v.findViewById(R.id.colorItemColorTexture);

                }

                @Override
                void bindItem(CameraPaletteAdapter adapter, ColorItem item) {
                    // Cleared first, so a recycled row shows nothing while Glide loads. The colors
                    // come from the sku rather than the item, and only the first color's texture
                    // thumbnail is loaded.
                    colorTexture.setImageBitmap(null);
                    if (item.getSku().getColors().isEmpty()) {
                        return;
                    }

                    final YMKPrimitiveData.Color color = (YMKPrimitiveData.Color) item.getSku().getColors().get(0);
                    // dontTransition skips the crossfade, so a rebound row swaps its image at
                    // once.
                    Glide.with(adapter.getActivity()).load(HairDyeCache.getThumbPath(color.getTextureId(), color.getTextureName())).transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().dontTransition()).into(colorTexture);
                }
            }

            private static class NoneHairHolder extends LiveHairHolder {
                public NoneHairHolder(View v) {
                    super(v);
                }
            }
        }

        /**
         * NONE is 0, COLOR is 1 and TWO_COLORS is 2, matching what getItemViewType returns.
         */
        enum ViewType implements ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public LiveHairHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    // The none row picks its layout from isVideoMode, which a hair camera start
                    // sets to true.
                    return new LiveHairHolder.NoneHairHolder(li.inflate(isVideoMode ? R.layout.item_color_none_hair : R.layout.item_color_none_hair_dye_camera, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public LiveHairHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    // useLargeHairLayout is read at inflation, so holders already created keep
                    // their layout.
                    return new LiveHairHolder.SingleColorHairHolder(li.inflate(useLargeHairLayout ? R.layout.item_color_hair_dye_large : R.layout.item_color_hair_dye_camera, parent, false));
                }
            },
            TWO_COLORS {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public LiveHairHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    return new LiveHairHolder.TwoColorHairHolder(li.inflate(useLargeHairLayout ? R.layout.item_two_colors_hair_dye_large : R.layout.item_two_colors_hair_dye_camera, parent, false));
                }
            }
        }
    }

    /**
     * Plain color list using LivePaletteAdapter's layouts; the rows are whatever the base toItems
     * builds.
     */
    static class LiveColorPaletteAdapter extends LivePaletteAdapter {
        LiveColorPaletteAdapter(Activity activity, boolean isVideo) {
            super(activity, isVideo);
        }

        @Override
        public void setItems(Iterable<SkuController.ColorSku> items) {
            // Unlike the base setItems, this does not run the update callback.
            replaceItems(toItems(items));
        }

        @Override
        public int getItemViewType(int position) {
            return isDefaultItemAt(position) ? ViewType.NONE.ordinal() : ViewType.COLOR.ordinal();
        }
    }

    /**
     * Ex-layout color rows with a gradient and a lipstick preview. Each bind stamps the current
     * color name on the row's sku, then draws the preview drawable and the cached lipstick data
     * for that sku.
     */
    static class HolographicPaletteAdapter extends LivePaletteExAdapter {
        HolographicPaletteAdapter(Activity activity, boolean isVideo) {
            super(activity, isVideo);
        }
        /**
         * Set by setPreview and shared by every row's bind.
         */
        BitmapDrawable previewDrawable;
        String colorName ="";

        /**
         * Loads holographic lipstick data for a guid on its first request. The builder sets no
         * size limit or expiry, so entries stay until refreshed or until the adapter is dropped.
         */
        private final LoadingCache<String, ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData> drawableCache = CacheBuilder.newBuilder().
                build(CacheLoader.from(HolographicPaletteAdapter::loadLipstick));

        private static ColorPatternRepository.ColorCacheEntryHolder.CachedLipstickData loadLipstick(String guid){
            return PanelDataCenter.getCachedLipstick(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getTypeName(), guid);
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            // Set before the base bind so everything the base draws from the sku sees the current
            // name; every row's sku gets the same name.
            getItem(position).getSku().setColorName(colorName);
            super.onBindViewHolder(holder, position);
            holder.bindGradient(getItem(position).getSku());
            LipstickPaletteAdapter.bindColor(holder, getItem(position).getSku(), previewDrawable, drawableCache);
        }

        public void setPreview(String path,String name) {
            // Loaded through ImageLoader2 for this activity; refresh then redraws every row with
            // the new drawable and name.
            previewDrawable = ImageLoader2.forActivity(getActivity()).getDrawable(path);
            this.colorName=name;
            refresh();
        }

        void refreshCache(String guid){
            // Reloads the lipstick data for the guid. Guava serves the old value until the reload
            // completes and keeps it if the reload fails.
            this.drawableCache.refresh(guid);
        }

        /**
         * A palette other than the default item is picked; only such a palette takes the
         * picker's edited colors.
         */
        boolean isCustomSelected() {
            return hasNonDefaultSelection();
        }

        /**
         * The guid of the picked palette, which keys its lipstick record in the cache.
         */
        String getSelectedGuid() {
            return getSelectedItem().getPaletteGuid();
        }
    }

    /**
     * Default row plus color rows using the ex layouts, with video or camera variants chosen by
     * isVideoMode at inflation.
     */
    static class LivePaletteExAdapter extends CameraPaletteAdapter {
        LivePaletteExAdapter(Activity activity, boolean isVideo) {
            super(activity, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        public int getItemViewType(int position) {
            return isDefaultItemAt(position) ? ViewType.NONE.ordinal() : ViewType.COLOR.ordinal();
        }

        /**
         * NONE is 0 and COLOR is 1, matching getItemViewType.
         */
        enum ViewType implements ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    return new ColorViewHolder(li.inflate(isVideoMode ? R.layout.item_color_none_ex_video : R.layout.item_color_none_ex_camera, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    return new ColorViewHolder(li.inflate(isVideoMode ? R.layout.item_color_ex_video : R.layout.item_color_ex_camera, parent, false));
                }
            }
        }
    }

    /**
     * Every row uses the COLOR type. setItems goes through resetItems and then runs the update
     * callback, unlike LiveColorPaletteAdapter.
     */
    protected static final class LiveColorSkuPaletteAdapter extends LivePaletteAdapter {
        LiveColorSkuPaletteAdapter(Activity activity, boolean isVideo) {
            super(activity, isVideo);
        }

        @Override
        public int getItemViewType(int position) {
            // There is no NONE check, so a default row, if present, also gets the color layout.
            return ViewType.COLOR.ordinal();
        }

        @Override
        public void setItems(Iterable<SkuController.ColorSku> items) {
            // resetItems replaces the rows; the callback runs afterwards so listeners see the new
            // rows.
            resetItems(items);
            getUpdateCallback().run();
        }
    }

    /**
     * Default row plus color rows; base for LiveColorPaletteAdapter and
     * LiveColorSkuPaletteAdapter. Layouts follow isVideoMode at inflation.
     */
    protected static class LivePaletteAdapter extends CameraPaletteAdapter {
        public LivePaletteAdapter(Activity activity, boolean isVideo) {
            super(activity, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        public int getItemViewType(int position) {
            return isDefaultItemAt(position) ? ViewType.NONE.ordinal() : ViewType.COLOR.ordinal();
        }

        /**
         * NONE is 0 and COLOR is 1, the ordinals returned by this class and its subclasses.
         */
        enum ViewType implements ViewTypeFactory<ColorViewHolder> {
            NONE {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    return new ColorViewHolder(li.inflate(isVideoMode ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorViewHolder createViewHolder(LayoutInflater li, ViewGroup parent) {
                    return inflateHolder(li, parent);
                }

                public ColorViewHolder inflateHolder(LayoutInflater li, ViewGroup parent) {
                    return new ColorViewHolder(li.inflate(isVideoMode ? R.layout.item_color_video : R.layout.item_color_camera, parent, false));
                }
            }
        }
    }
}
