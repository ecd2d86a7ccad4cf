package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common;

import android.app.Activity;

import com.google.common.collect.ImmutableList;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;

/*
 * 在 Item 清單的開頭加入 Default
 */

public abstract class DefaultItemColorAdapter<ITEM extends BaseColorAdapter.ColorItem, VH extends BaseColorAdapter.ColorViewHolder> extends BaseColorAdapter<ITEM, VH> {
    /**
     * Compared by identity, so only this exact instance counts as the default, never an equal item
     * built elsewhere.
     */
    public final ITEM defaultItem;

    public DefaultItemColorAdapter(final Activity activity, final List<? extends BaseRecyclerAdapter.ViewTypeFactory<VH>> viewTypeFactory, boolean isAutoSetSelection) {
        super(activity, viewTypeFactory, isAutoSetSelection);
        defaultItem = createColorItem(SkuController.ColorSku.DEFAULT);
    }

    public DefaultItemColorAdapter(final Activity activity, final List<? extends BaseRecyclerAdapter.ViewTypeFactory<VH>> viewTypeFactory) {
        this(activity, viewTypeFactory, true);
    }

    @Override
    public void setItems(final Iterable<SkuController.ColorSku> items) {
        // toItems returns a fresh ArrayList, so inserting the default at index 0 is allowed;
        // resetItems skips this and yields a list with no default.
        final List<ITEM> layoutItems = toItems(items);
        layoutItems.add(0, defaultItem);
        replaceItems(layoutItems);
    }

    public void resetItems(final Iterable<SkuController.ColorSku> items) {
        replaceItems(toItems(items));
    }

    public boolean isDefaultItem(final ITEM item) {
        return defaultItem == item;
    }

    /**
     * Guards against -1 and out-of-range positions so callers can pass a selection index directly.
     */
    public boolean isDefaultItemAt(final int position) {
        return position != -1
                && position < getItemCount()
                && isDefaultItem(getItem(position));
    }

    /** The default item is the "none" row; the consultation panels ask for it under this name. */
    public boolean isNoneItem(final int position) {
        return isDefaultItemAt(position);
    }

    public boolean hasNonDefaultSelection() {
        int selection = getSelectedPosition();
        return selection != -1 && !isDefaultItemAt(selection);
    }

    // 為取得 Texture 用
    public int indexOfFirstNonDefault() {
        // Returns -1 when the list is empty or holds only the default.
        for (int idx = 0; idx < getItemCount(); ++idx) {
            if (!isDefaultItemAt(idx)) {
                return idx;
            }
        }
        return -1;
    }

    public boolean isOnlyDefault() {
        return indexOfFirstNonDefault() < 0;
    }

    // The names below are the ones the palette panels call; each one is the member it forwards to.

    /**
     * No palette rows besides the default one.
     */
    public boolean isEmpty() {
        return isOnlyDefault();
    }

    public boolean isNonePosition(int position) {
        return isDefaultItemAt(position);
    }

    public int getFirstPalettePosition() {
        return indexOfFirstNonDefault();
    }

    public int findPosition(String paletteGuid) {
        return indexOf(paletteGuid);
    }

    public int findSkuPosition(SkuController.ColorSku sku) {
        return indexOf(sku);
    }

    public boolean hasValidSelection() {
        return hasNonDefaultSelection();
    }

    public void setSkus(List<SkuController.ColorSku> skus) {
        setItems(skus);
    }

    public void refreshItems() {
        notifyItemsChanged();
    }

    /** The rows shown unfolded (a palette and its sub-palette row); empty when none is. */
    private List<Integer> expandedPositions = Collections.emptyList();

    /** Unfolds the rows at the positions and folds every other one. */
    public void setExpandedPositions(List<Integer> positions) {
        final List<Integer> old = expandedPositions;
        expandedPositions = positions != null ? new ArrayList<>(positions) : Collections.<Integer>emptyList();
        for (Integer position : old) {
            if (position != null && position >= 0 && position < getItemCount()) {
                notifyItemChanged(position);
            }
        }
        for (Integer position : expandedPositions) {
            if (position != null && position >= 0 && position < getItemCount()) {
                notifyItemChanged(position);
            }
        }
    }

    public boolean isExpandedPosition(int position) {
        return expandedPositions.contains(position);
    }

    /** Unfolds the row of the palette with the GUID, or folds all rows when it is not listed. */
    public void expandByGuid(String paletteGuid) {
        final int position = findPosition(paletteGuid);
        setExpandedPositions(position >= 0 ? Collections.singletonList(position) : Collections.<Integer>emptyList());
    }

    /** Whether the row at the position holds a palette whose colours may be edited: any row but the default one. */
    public boolean isEditablePosition(int position) {
        return position >= 0 && position < getItemCount() && !isDefaultItemAt(position);
    }

    /**
     * Same as {@link #getTextures(SkuController)}.
     */
    public final List<SkuController.PatternData> getPatterns(SkuController skuController) {
        return getTextures(skuController);
    }

    // grid 中 第一個不是 Default 的 item
    public List<SkuController.PatternData> getTextures(SkuController skuController) {
        int idx = indexOfFirstNonDefault();
        if (idx == -1) {
            return Collections.emptyList();
        }

        List<SkuController.PatternData> patternSkus = new ArrayList();
        final SkuController.ColorSku colorSku = getItem(idx).getSku();
        // With 3D support only patterns marked ALL or THREE_D are queried; otherwise no mode
        // filter is applied.
        final List<YMKPrimitiveData.TextureSupportedMode> textureSupportedModes = skuController.supportsThreeD() ?
                ImmutableList.of(YMKPrimitiveData.TextureSupportedMode.ALL, YMKPrimitiveData.TextureSupportedMode.THREE_D) : null;
        final List<String> patternGuids = ColorPatternRepository.ColorPatternQuery.queryPatternIds(AppContextHolder.getReadableDatabase(), colorSku.getId(), colorSku.getId(), null, null, textureSupportedModes);
        if (!CollectionUtils.isEmpty(patternGuids)) {
            for (final String patternId : patternGuids) {
                final SkuController.PatternData patternSku = new SkuController.PatternData(skuController.getSelectedSku(), patternId);
                patternSkus.add(patternSku);
            }
        }
        // Falls back to the controller's default patterns when the query finds nothing.
        return patternSkus.isEmpty() ? skuController.getDefaultPatterns() : patternSkus;
    }
}
