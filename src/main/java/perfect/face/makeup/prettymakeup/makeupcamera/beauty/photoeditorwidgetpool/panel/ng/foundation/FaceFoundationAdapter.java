package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.foundation;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.DefaultItemColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

class FaceFoundationAdapter extends DefaultItemColorAdapter<BaseColorAdapter.ColorItem, FaceFoundationAdapter.FoundationViewHolder> {

    @Override
    public int getItemViewType(final int position) {
        // Positions for which isDefaultItemAt returns true use the "none" layout; all other
        // positions use the color layout. The ordinal is returned, so it must match the ViewType
        // list given to the constructor.
        return (isDefaultItemAt(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    FaceFoundationAdapter(final Activity activity) {
        // Passing every ViewType in declaration order lets each view type ordinal be looked up in
        // this list.
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public BaseColorAdapter.ColorItem createColorItem(final SkuController.ColorSku info) {
        return new BaseColorAdapter.ColorItem(info);
    }

    @Override
    public void onBindViewHolder(final FoundationViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // The checked item is shown as activated unless it is the currently selected one.
        holder.itemView.setActivated(position == getSelectedPosition() && position != selectedPosition);
    }

    /**
     * -1 means no item is selected, so the activated check depends only on the checked position.
     */
    private int selectedPosition = -1;

    /**
     * Checks the position in the list; the extra mark is set only when selected is true, and
     * deselecting always clears it to -1, whatever position is passed.
     */
    final void setSelectedPosition(final int position, final boolean selected) {
        this.selectedPosition = (selected ? position : -1);
        setSelectedPosition(position);
    }

    /**
     * Only positions inside the list can be selected.
     */
    public final boolean isSelectable(final int position) {
        return isValidPosition(position);
    }

    /**
     * Each constant inflates its own layout. The order of the constants defines the ordinals used
     * by getItemViewType.
     */
    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<FoundationViewHolder> {
        NONE {
            @Override
            public FoundationViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return inflateViewHolder(inflater, parent);
            }

            public FoundationViewHolder inflateViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                // attachToRoot is false because the RecyclerView attaches item views itself.
                return new FoundationViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        COLOR {
            @Override
            public FoundationViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return inflateViewHolder(inflater, parent);
            }

            public FoundationViewHolder inflateViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                return new FoundationViewHolder(inflater.inflate(R.layout.item_color_feature, parent, false));
            }
        },
    }

    public static class FoundationViewHolder extends BaseColorAdapter.ColorViewHolder {
        public FoundationViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        protected int getDefaultTextColor() {
            // This overrides the base default text color with the color used for foundation color
            // numbers.
            return itemView.getContext().getResources().getColor(R.color.text_color_foundation_color_number);
        }
    }

}
