/*
 * Supplies the eyebrow panel's tab strip to a RecyclerView. The constructor fills a fixed list of
 * five category tabs, each row inflates one tab layout, and binding shows the category's text
 * resource. Widths passed to setItemWidths are applied per position at bind time. getCategoryItem
 * maps a position back to its tab and returns null outside the list.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyebrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

public class EyeBrowsTabCategoryAdapter extends ListAdapter<EyeBrowsTabCategoryAdapter.TabCategoryItem,
        EyeBrowsTabCategoryAdapter.TabViewHolder> {
    /**
     * Width per position, applied at bind time; it starts empty, so no width is forced until
     * setItemWidths is called.
     */
    private List<Integer> itemWidths = Collections.emptyList();

    EyeBrowsTabCategoryAdapter(Activity context) {
        // Every ViewType constant, here only TAB, is handed to the base as the row factories.
        super(context, Arrays.asList(ViewType.values()));
        List<TabCategoryItem> items = new ArrayList<>();

        items.add(new TabCategoryItem(EyebrowsPanel.TabCategory.COLOR));
        items.add(new TabCategoryItem(EyebrowsPanel.TabCategory.PATTERN));
        items.add(new TabCategoryItem(EyebrowsPanel.TabCategory.ARCH));
        items.add(new TabCategoryItem(EyebrowsPanel.TabCategory.THICKNESS));
        items.add(new TabCategoryItem(EyebrowsPanel.TabCategory.PLACEMENT));
        // Add order is tab order: position 0 is COLOR and position 4 is PLACEMENT.
        replaceItems(items);
    }

    @Override
    public final void onBindViewHolder(TabViewHolder holder, int position) {
        // Positions past the end of the width list keep their inflated width; with three widths
        // for five tabs, positions 3 and 4 are left alone.
        if (position < itemWidths.size()) {
            holder.itemView.getLayoutParams().width = itemWidths.get(position);
        }
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position));
    }

    void setItemWidths(List<Integer> widths) {
        // The list is stored as given, not copied, and rows already bound keep their old width
        // until they are bound again.
        itemWidths = widths;
    }

    /**
     * The tab at the position, or null when the position is outside the list.
     */
    TabCategoryItem getCategoryItem(int position) {
        return isValidPosition(position) ? getItem(position) : null;
    }

    public static class TabCategoryItem implements ListAdapter.ListItem {
        private final int textRes;
        private final EyebrowsPanel.TabCategory category;

        private TabCategoryItem(EyebrowsPanel.TabCategory category) {
            this.category = category;
            // The text resource is read once from the category when the item is built.
            this.textRes = category.textRes;
        }

        public int getTextRes() {
            return textRes;
        }

        public EyebrowsPanel.TabCategory getCategory() {
            return category;
        }
    }

    static class TabViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        /**
         * Looked up once per holder and cast to TextView, so the tab layout must contain
         * R.id.tabText.
         */
        final TextView tabText = (TextView) findView(R.id.tabText);

        TabViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(TabCategoryItem item) {
            tabText.setText(item.getTextRes());
        }


    }

    public enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<TabViewHolder> {
        TAB {
            @Override
            public TabViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.unit_feature_room_tab_item, parent, false);
                return new TabViewHolder(view);
            }
        },
    }
}
