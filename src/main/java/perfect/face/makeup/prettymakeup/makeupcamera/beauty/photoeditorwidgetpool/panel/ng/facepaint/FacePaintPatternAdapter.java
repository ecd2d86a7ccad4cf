package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.facepaint;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.FragmentColorAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.item.BaseItem;

/**
 * Lists face art patterns behind a leading "none" item and tracks selected pattern keys.
 */
final class FacePaintPatternAdapter
        extends FragmentColorAdapter<PaletteAdapterHost.PatternItemBase, FacePaintPatternAdapter.PatternViewHolder> {
    /**
     * Shared directly by findDefaultViewPosition, so callers see later changes to the selection.
     */
    private final Set<String> selectedKeys = new HashSet<>();

    public FacePaintPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        loadPatterns();
    }

    Set<String> findDefaultViewPosition() {
        return selectedKeys;
    }

    void clearSelection() {
        selectedKeys.clear();
    }

    void addSelectedKey(String selected) {
        selectedKeys.add(selected);
    }

    /**
     * The "none" item always comes first; panel keys that are not available are skipped, so
     * positions after it need not match panelKeys indices.
     */
    public void loadPatterns() {
        List items = new ArrayList<>();
        items.add(NONE_ITEM);
        List<String> panelKeys = PanelDataCenter.getPanelKeys(BeautyMode.FACE_ART, true);
        for (int i = 0; i < panelKeys.size(); ++i) {
            if (!PanelDataCenter.hasPattern(panelKeys.get(i))) {
                continue;
            }
            items.add(new PaletteAdapterHost.PatternItemBase(new SkuController.PatternData(SkuManager2.PERFECT_SKU, panelKeys.get(i))));
        }
        setItems(items);
    }

    public List<String> getPatternNames() {
        List<String> list = new ArrayList<>();
        for (Integer pos : getAllPositions()) {
            // Items with an empty pattern key, such as the "none" item, are left out of the names.
            if (TextUtils.isEmpty(((PaletteAdapterHost.PatternItemBase) getItem(pos)).getPatternKey())) {
                continue;
            }
            list.add(((PaletteAdapterHost.PatternItemBase) getItem(pos)).getPatternKey());
        }
        return list;
    }

    @Override
    protected PaletteAdapterHost.PatternItemBase createItem(SkuController.PatternData patternData) {
        return new PaletteAdapterHost.PatternItemBase(patternData);
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Activated state drives the selected look of the item view.
        holder.itemView.setActivated(isSelectedAt(position));
        BaseItem item = (BaseItem) getItem(position);
        holder.bindPatterns(item.getPatternItems());
    }

    @Override
    protected int getDefaultViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // The default position uses the "none" layout; every other position is a pattern
        // thumbnail.
        return isDefaultAt(position) ? ViewType.NONE.ordinal() : ViewType.PATTERN.ordinal();
    }


    static class PatternViewHolder extends PaletteAdapterHost.PatternHolderBase {

        public PatternViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Ordinals are used as RecyclerView view types, so reordering the constants changes the type
     * ids.
     */
    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
                return new PatternViewHolder(view);
            }
        },
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumbnail_face_paint, parent, false);
                return new PatternViewHolder(view);
            }
        };
    }
}
