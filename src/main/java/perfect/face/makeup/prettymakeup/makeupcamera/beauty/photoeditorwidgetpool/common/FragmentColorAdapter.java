/*
 * Adapter base for pattern rows in a fragment's grid, with one default row built at construction
 * and recognised by identity. The default checks and the selection test all go through that one
 * instance. getColorItems finds the first row of the default view type, looks up the palette ids
 * linked to that row's pattern in the color-pattern database, and turns each id into a color SKU
 * for the controller's selected SKU. When the lookup yields nothing it falls back to the
 * controller's default colors.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;

public abstract class FragmentColorAdapter<ITEM extends PaletteAdapterHost.PatternItemBase, VH extends PaletteAdapterHost.PatternHolderBase> extends PaletteAdapterHost<ITEM, VH> {
    public final ITEM defaultItem;

    public FragmentColorAdapter(Fragment fragment,
                                RecyclerView gridView,
                                List<? extends BaseRecyclerAdapter.ViewTypeFactory<VH>> viewTypeFactory) {
        super(fragment, gridView, viewTypeFactory);
        // createItem is abstract and runs inside this constructor, so a subclass implementation
        // sees its own fields still unset; the result is the one instance isDefaultItem compares
        // against.
        defaultItem = createItem(SkuController.PatternData.DEFAULT);
    }

    protected abstract ITEM createItem(SkuController.PatternData pattern);

    /**
     * The row for a pattern; the same as createItem unless a subclass builds its rows otherwise.
     */
    protected ITEM createPatternItem(SkuController.PatternData pattern) {
        return createItem(pattern);
    }

    public boolean isDefaultItem(final ITEM item) {
        // Identity, not equality: only the instance made in the constructor counts, so another
        // item built from PatternData.DEFAULT does not.
        return defaultItem == item;
    }

    public boolean isDefaultAt(int position) {
        // -1 (no selection) and positions at or past the end give false before getItem is reached.
        return position != -1
                && position < getItemCount()
                && isDefaultItem(getItem(position));
    }

    public boolean hasNonDefaultSelection() {
        int selection = getSelectedPosition();
        return selection != -1 &&
                !isDefaultAt(selection);
    }

    private int findDefaultViewPosition() {
        for (int pos = 0; pos < getItemCount(); ++pos) {
            // Goes by view type, not item identity; the first matching row wins, and -1 means no
            // row has that type.
            if (getItemViewType(pos) == getDefaultViewType()) {
                return pos;
            }
        }
        return -1;
    }


    public List<SkuController.ColorSku> getColorItems(SkuController skuController) {
        int defaultPos = findDefaultViewPosition();
        if (defaultPos == -1) {
            return Collections.emptyList();
        }

        List<SkuController.ColorSku> colorSkus = new ArrayList();
        final PaletteAdapterHost.PatternItemBase nonDefaultItem = getItem(defaultPos);
        final YMKPrimitiveData.Pattern lipstick = nonDefaultItem.getPattern().getData();
        // Palette ids linked to the found row's pattern guid.
        final List<String> skuGuidList = ColorPatternRepository.ColorPatternQuery.findPaletteIds(AppContextHolder.getReadableDatabase(), lipstick.getGuid(), null);
        if (!CollectionUtils.isEmpty(skuGuidList)) {
            for (final String skuGuid : skuGuidList) {
                // Each id is paired with the controller's currently selected SKU.
                final SkuController.ColorSku colorSku = new SkuController.ColorSku(skuController.getSelectedSku(), skuGuid);
                colorSkus.add(colorSku);
            }
        }
        // An empty or missing query result gives the controller's default colors instead, so a
        // pattern with no linked palettes still yields the defaults.
        return colorSkus.isEmpty() ? skuController.getDefaultColors() : colorSkus;
    }

}
