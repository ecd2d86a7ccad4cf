/*
 * Feeds the double-eyelid pattern grid: a none entry at position 0 followed by one entry per
 * pattern id that PanelDataCenter reports as present. The constructor gathers ids from the default
 * source, adding the collection and premium sources after a purchase, and shows the none entry at
 * once. It then resolves pattern items on a background scheduler and republishes the list on the
 * main thread. The panel uses getSelectedPattern and findPosition to convert between pattern guids
 * and grid positions, and ViewType maps positions to the two item layouts.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.doubleeyelid;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.PaletteAdapterHost;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

final class DoubleEyelidPatternAdapter extends PaletteAdapterHost<DoubleEyelidPatternAdapter.DoubleEyelidItem, DoubleEyelidPatternAdapter.ItemViewHolder> {
    DoubleEyelidPatternAdapter(@NonNull Fragment fragment, @NonNull RecyclerView gridView) {
        // Every ViewType constant is registered, so holders can be made for both layouts, with
        // each ordinal serving as the view type id.
        super(fragment, gridView, Arrays.asList(ViewType.class.getEnumConstants()));
        loadPatterns();
    }

    private void loadPatterns() {
        final List<String> defPatterns = PanelDataCenter.getPatternIds(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.DEFAULT);

        final List<String> patterns;

        // Without a purchase only default patterns are listed; with one, default ids come first,
        // then collection, then premium.
        if (!IAPInfo.getInstance().isPurchased()) {
            patterns = defPatterns;
        } else {
            final List<String> paidPatterns = PanelDataCenter.getPatternIds(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION);
            final List<String> agingPatterns = PanelDataCenter.getPatternIds(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM);
            patterns = defPatterns;
            patterns.addAll(paidPatterns);
            patterns.addAll(agingPatterns);
        }

        final List<DoubleEyelidItem> item = new ArrayList<>();

        // The none item is published straight away, so the grid shows it before the background
        // lookup ends.
        item.add(new DoubleEyelidItem.NoneItem());
        // The same list object is handed to buildItems, which appends to it on the background
        // thread. doFinally republishes it whether the lookup succeeds or fails, so items added
        // before an error still show.
        updateItems(item);
        // Resolve the pattern items off the main thread, then publish them on it.
        Single.fromCallable((Callable<List<DoubleEyelidItem>>) () -> buildItems(patterns, item))
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> refreshItems(item))
                .subscribe(com.pf.common.rx.Observers.ignoreResult());
    }

    @NonNull
    private static List<DoubleEyelidPatternAdapter.DoubleEyelidItem> buildItems(@NonNull List<String> patterns, @NonNull List<DoubleEyelidPatternAdapter.DoubleEyelidItem> item) throws Exception {
        // Ids PanelDataCenter lacks are skipped and order is kept, e.g. ids a, b, c with b missing
        // give none, a, c.
        for (int i = 0; i < patterns.size(); i++) {
            if (PanelDataCenter.hasPattern(patterns.get(i))) {

                // Every pattern item carries the default SKU.
                item.add(new DoubleEyelidPatternAdapter.DoubleEyelidItem.PatternItem(new SkuController.PatternData(SkuManager2.DEFAULT_SKU, patterns.get(i))));
            }
        }

        return item;
    }

    private void refreshItems(@NonNull List<DoubleEyelidItem> item) throws Exception {
        updateItems(item);
    }

    String getSelectedPattern() {
        String candidate = null;

        // Null when nothing is selected.
        if (hasSelection()) {
            candidate = (getItem(getSelectedPosition())).getGuid();
        }

        return candidate;
    }

    /**
     * Position of the item with the pattern guid, or -1 when the grid has none.
     */
    int findPosition(String patternGuid) {
        // Linear scan in which the first match wins; TextUtils.equals also lets a null guid match
        // an item whose guid is null.
        for (int i = 0; i < getItemCount(); i++) {
            if (TextUtils.equals(getItem(i).getGuid(), patternGuid)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The base class binds first, then the holder is given the item's pattern data.
        holder.bindPattern(getItem(position).getPattern());
    }

    @Override
    protected int getDefaultViewType() {
        // PATTERN is the fallback type.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // The first slot is always the "none" entry.
        return (position == 0 ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }

    /**
     * Ordinals are the view type ids used by getItemViewType and by the panel's trigger-listener
     * registration.
     */
    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<ItemViewHolder>
    {
        NONE {
            @NonNull
            @Override
            public ItemViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);

                return new ItemViewHolder(view);
            }
        },

        PATTERN {
            @NonNull
            @Override
            public ItemViewHolder createViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);

                return new ItemViewHolder(view);
            }
        },
    }

    /**
     * The private constructor limits items to two nested kinds: PatternItem wraps a loaded
     * pattern, NoneItem wraps PatternData.NONE.
     */
    static class DoubleEyelidItem extends PaletteAdapterHost.PatternItemBase {
        private DoubleEyelidItem(@NonNull SkuController.PatternData patternData) {
            super(patternData);
        }

        static final class PatternItem extends DoubleEyelidPatternAdapter.DoubleEyelidItem {
            PatternItem(@NonNull SkuController.PatternData patternData) {
                super(patternData);
            }
        }

        static final class NoneItem extends DoubleEyelidPatternAdapter.DoubleEyelidItem {
            NoneItem() {
                super(SkuController.PatternData.NONE);
            }
        }
    }

    static final class ItemViewHolder extends PaletteAdapterHost.PatternHolderBase {
        ItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
