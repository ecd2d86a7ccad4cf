/*
 * Shows the eye shadow palette categories as a list, one row per category with its image and text.
 * The constructor builds the list once and never changes it. The favorite category comes first,
 * and only when custom eye shadow palettes exist. After it come the fixed categories COLOR_5 down
 * to COLOR_1. Callers map between a category and its row with indexOf, and test a row with
 * isFavoritePosition.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ImageLoader2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;

final class EyeShadowPaletteCategoryAdapter extends ListAdapter<EyeShadowPaletteCategoryAdapter.CategoryItem, EyeShadowPaletteCategoryAdapter.CategoryViewHolder> {
    EyeShadowPaletteCategoryAdapter(Activity activity) {
        // Only one view type, CATEGORY, is registered, so every row uses the same holder and
        // layout.
        super(activity, Collections.singletonList(ViewType.CATEGORY));
        List<CategoryItem> l = new ArrayList<>();
        // The favorite category is only offered when custom eye shadow palettes exist.
        if (PanelDataCenter.hasItems(BeautyMode.EYE_SHADOW, YMKPrimitiveData.SourceType.CUSTOM)) {
            l.add(new CategoryItem(EyeShadowPanel.PaletteCategory.FAVORITE));
        }
        // The order of these adds fixes each row's position. With favorite present, COLOR_5 is at
        // 1 and COLOR_1 at 5. Without it, each shifts down by one, so COLOR_5 is at 0.
        l.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_5));
        l.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_4));
        l.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_3));
        l.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_2));
        l.add(new CategoryItem(EyeShadowPanel.PaletteCategory.COLOR_1));
        replaceItems(l);
    }

    @Override
    public final void onBindViewHolder(CategoryViewHolder holder, int position) {
        // The base binding runs first, then the holder fills in the category's image and text.
        super.onBindViewHolder(holder, position);
        holder.bind(getItem(position));
    }

    /**
     * Does a linear search over the rows and returns the first row whose category matches by
     * identity. It returns -1 when the category is absent, for example FAVORITE when no custom
     * palettes exist.
     */
    int indexOf(EyeShadowPanel.PaletteCategory category) {
        for (int i = 0; i < getItemCount(); ++i) {
            if (getItem(i).category == category) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same as {@link #isFavoritePosition(int)}.
     */
    boolean isFavorite(int position) {
        return isFavoritePosition(position);
    }

    /**
     * getItem(position) is called with no range check, so position must be a valid row.
     */
    boolean isFavoritePosition(int position) {
        return getItem(position).category == EyeShadowPanel.PaletteCategory.FAVORITE;
    }

    enum ViewType implements BaseRecyclerAdapter.ViewTypeFactory<CategoryViewHolder> {
        CATEGORY {
            @Override
            public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // The inflater argument is not used, and the layout is inflated from the parent's
                // context instead. attachToRoot is false because the RecyclerView adds the view
                // itself.
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sku_perfect_series, parent, false);
                return new CategoryViewHolder(v);
            }
        },
    }

    /**
     * Wraps one category so the base list adapter can hold it.
     */
    static class CategoryItem implements ListAdapter.ListItem {
        final EyeShadowPanel.PaletteCategory category;

        private CategoryItem(EyeShadowPanel.PaletteCategory category) {
            this.category = category;
        }

    }

    static class CategoryViewHolder extends BaseRecyclerAdapter.BaseViewHolder {
        private final ImageView seriesImage;
        private final ImageView thumbnailImage;
        private final TextView seriesText;

        CategoryViewHolder(View itemView) {
            super(itemView);
            seriesImage = (ImageView) findView(R.id.sku_series_image);
            thumbnailImage = (ImageView) findView(R.id.sku_series_thumbnail_image);
            seriesText = (TextView) findView(R.id.sku_series_text);
        }

        /**
         * The image path and text come straight from the category value. The thumbnail is made
         * INVISIBLE rather than GONE, so it still takes up its space in the row layout.
         */
        void bind(CategoryItem item) {
            ImageLoader2.show(seriesImage, item.category.imagePath);
            seriesText.setText(item.category.textRes);
            thumbnailImage.setVisibility(View.INVISIBLE);
        }
    }
}
