/*
 * Color adapter for mascara shades: a leading default item, then one item per color SKU. Each
 * position's view type picks the "none" layout or the plain color layout, and both build the base
 * ColorViewHolder. The remaining methods are thin wrappers over the base adapter's trigger,
 * selection and lookup calls.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.ListUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

class MascaraPaletteAdapter extends DefaultItemColorAdapter<BaseColorAdapter.ColorItem, BaseColorAdapter.ColorViewHolder> {

    MascaraPaletteAdapter(Activity activity, List<SkuController.ColorSku> itemBodies) {
        super(activity,
                Arrays.asList(ViewType.values()));
        List<BaseColorAdapter.ColorItem> child = toItems(itemBodies);
        // The default item is placed ahead of the SKU items, so the first SKU sits at position 1.
        List<BaseColorAdapter.ColorItem> nones = Collections.singletonList(defaultItem);
        replaceItems(ListUtil.concat(nones, child));
    }

    /**
     * Registers the listener for one view type through the base setTriggerListener.
     */
    public void registerTrigger(int viewType, TriggerListener listener) {
        setTriggerListener(viewType, listener);
    }

    public void resetSelection() {
        clearSelection();
    }

    int findPosition(SkuController.ColorSku sku) {
        return indexOf(sku);
    }

    @Override
    public int getItemViewType(int position) {
        // Chosen by position alone: the default slot gets NONE and every other slot gets COLOR.
        return (isDefaultItemAt(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @Override
    protected BaseColorAdapter.ColorItem createColorItem(SkuController.ColorSku body) {
        return new BaseColorAdapter.ColorItem(body);
    }

    /**
     * getItemViewType returns these ordinals, and the constructor passes the values in this same
     * order.
     */
    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<BaseColorAdapter.ColorViewHolder> {
        NONE {
            @Override
            public BaseColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = inflater.inflate(R.layout.item_color_feature_none, parent, false);
                return new BaseColorAdapter.ColorViewHolder(view);
            }
        },

        COLOR {
            @Override
            public BaseColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                return new BaseColorAdapter.ColorViewHolder(view);
            }
        },
    }
}
