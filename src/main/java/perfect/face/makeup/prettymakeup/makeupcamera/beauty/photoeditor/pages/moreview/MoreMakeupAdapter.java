/*
 * Builds the flat item list for a recycler of makeup categories, which may start with a premium
 * section, and binds each item with a holder chosen by its type. buildItems wraps each category in
 * a MakeupListItem. Outside the China store, and when premium is not hidden, it puts a premium
 * title, the premium card and a free title first, then hands the list to replaceItems.
 * getItemViewType returns the enum ordinal, which matches each type's index in the values() list
 * given to the base adapter. onBindViewHolder calls the holder's bind and tags the item view with
 * its position.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.moreview;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.AppContext;
import com.pf.common.utility.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.StoreProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

public class MoreMakeupAdapter extends ListAdapter<MoreMakeupAdapter.MakeupListItem, MoreMakeupAdapter.BaseViewHolder> {

    /**
     * Each constant inflates its layout from the parent's context. The one-column and two-column
     * types build the same layout and holder and differ only in their ordinal.
     */
    public enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<BaseViewHolder> {
        ONE_COLUMN_CATEGORY {
            @Override
            public BaseViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {

                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.makeup_download_category_item, parent, false);
                return new CategoryViewHolder(view);
            }
        },
        TWO_COLUMN_CATEGORY {
            @Override
            public BaseViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {

                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.makeup_download_category_item, parent, false);
                return new CategoryViewHolder(view);
            }
        },
        PREMIUM_COLLECTIONS {
            @Override
            public BaseViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {

                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_premium_collection_view, parent, false);
                return new PremiumViewHolder(view);
            }
        },
        TITLE {
            @Override
            public BaseViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {

                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store_title_view, parent, false);
                return new TitleViewHolder(view);
            }
        }
    }

    /**
     * Only the field that matches the constructor is set: category items carry a category, titles
     * carry text, and the premium card carries neither.
     */
    public static class MakeupListItem implements ListAdapter.ListItem {
        private final ViewType type;
        // for Category
        private CategoryItemInfo category;
        // for Premium and Free titles
        private String title;

        private MakeupListItem(final ViewType type) {
            this.type = type;
        }

        private MakeupListItem(final ViewType type, final String title) {
            this.type = type;
            this.title = title;
        }

        private MakeupListItem(final ViewType type, final CategoryItemInfo category) {
            this.type = type;
            this.category = category;
        }

        public String getTitle() {
            // Returns an empty string when the title is null or empty, so a title holder never
            // shows null.
            return TextUtils.isEmpty(title) ? "" : title;
        }

        public CategoryItemInfo getCategory() {
            return category;
        }
    }

    public MoreMakeupAdapter(final Activity activity, final List<CategoryItemInfo> categories) {
        // values() order matters because getItemViewType returns ordinals that must line up with
        // this list.
        super(activity, Arrays.asList(ViewType.values()));
        this.buildItems(categories);
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        // The position tag is written on every bind, so a recycled view always holds its current
        // position.
        holder.bind(this.getItem(position));
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemViewType(final int position) {
        final MakeupListItem item = this.getItem(position);
        return item.type.ordinal();
    }

    /**
     * Replaces the whole list, premium section included, instead of merging into the old one.
     */
    public void setItems(final Iterable<CategoryItemInfo> categories) {
        this.buildItems(categories);
    }

    private void buildItems(final Iterable<CategoryItemInfo> categories) {
        List<MakeupListItem> resultList = new ArrayList<>();

        // The premium title, premium card and free title are added first, in that order, so the
        // categories follow them.
        if (!StoreProvider.CURRENT.isChina() && !QuickLaunchPreferenceHelper.Premium.isHidden()) {
            // premium title
            resultList.add(new MakeupListItem(ViewType.TITLE, AppContext.get().getString(R.string.premium_collections)));
            // premium item
            resultList.add(new MakeupListItem(ViewType.PREMIUM_COLLECTIONS));

            // free title
            resultList.add(new MakeupListItem(ViewType.TITLE, AppContext.get().getString(R.string.free_template)));
        }
        for (final CategoryItemInfo category : categories) {
            // One fixed category id is shown in one column; every other category is shown in two.
            final ViewType viewType = category.getId() == 1420059L ? ViewType.ONE_COLUMN_CATEGORY : ViewType.TWO_COLUMN_CATEGORY;

            resultList.add(new MakeupListItem(viewType, category));
        }

        this.replaceItems(resultList);
    }

    static class BaseViewHolder extends BaseRecyclerAdapter.BaseViewHolder {

        BaseViewHolder(final View view) {
            super(view);
        }

        /**
         * Does nothing, so a subclass that does not override it binds nothing.
         */
        public void bind(final MakeupListItem item) {

        }
    }

    static class TitleViewHolder extends BaseViewHolder {
        final TextView titleView;

        TitleViewHolder(final View view) {
            super(view);
            titleView = (TextView) findView(R.id.title);
        }

        public void bind(final MakeupListItem item) {
            super.bind(item);
            // Made visible on every bind, since a title row is never hidden.
            itemView.setVisibility(View.VISIBLE);
            this.titleView.setText(item.getTitle());
        }
    }

    static class PremiumViewHolder extends BaseViewHolder {
        final ImageView   newIcon;

        PremiumViewHolder(final View view) {
            super(view);
            newIcon = (ImageView) findView(R.id.categoryNewIcon);
        }

        public void bind(final MakeupListItem item) {
            super.bind(item);
            boolean isNewCategory = false;

            // The new icon stays visible until the premium collection is recorded as visited.
            if (!PreferenceHelper.isPremiumCollectionVisited()) {
                isNewCategory = true;
            }

            newIcon.setVisibility(isNewCategory ? View.VISIBLE : View.GONE);
        }
    }

    static class CategoryViewHolder extends BaseViewHolder {
        final ImageView   image;
        final TextView    name;
        final ImageView   newIcon;
        CategoryItemInfo category;

        CategoryViewHolder(final View view) {
            super(view);

            image = (ImageView) findView(R.id.categoryImage);
            name = (TextView) findView(R.id.categoryName);
            newIcon = (ImageView) findView(R.id.categoryNewIcon);
        }

        public void bind(final MakeupListItem item) {
            super.bind(item);

            this.category = item.getCategory();

            // A hidden category keeps its place in the list but takes no space.
            this.itemView.setVisibility(this.category.isVisible() ? View.VISIBLE : View.GONE);

            this.image.setImageDrawable(ResourceUtils.getDrawable(this.category.getImageId()));
            this.name.setText(this.category.getName());
            // INVISIBLE keeps the icon's space in the layout even when the category is not new.
            this.newIcon.setVisibility(this.category.isNew() ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
